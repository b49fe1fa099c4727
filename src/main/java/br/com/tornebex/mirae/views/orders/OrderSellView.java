/*
 * Sell-order form built on OrderView with OrderType.LIMITED, the sell layout, blue color and
 * Custody buttons instead of Orders. send requires valid authentication data, then a positive
 * quantity and a positive price. The first failure gets an alert and becomes the focus target.
 * When both pass it drops focus, hides the keyboard and marks the order validated, and confirm
 * hands quantity, price, validity and date to createSellOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OrderType;

public class OrderSellView extends OrderView {

    public OrderSellView(Context context) {
        super(context, OrderType.LIMITED, R.layout.view_order_sell, R.color.sell_blue);

        setupButtons(ButtonType.Custody, ButtonColor.Blue);
        clear();
    }

    @Override
    protected void send() {
        if (getListener() != null && getListener().hasValidAuthenticationData()) {
            String message = null;

            // Check for valid quantity
            if (getQuantity() <= 0) {
                message = getContext().getString(R.string.order_quantity);
                nextFocusedView = quantityEditText;
            }

            // Check for valid price
            if (message == null && getPrice() <= 0) {
                message = getContext().getString(R.string.order_price);
                nextFocusedView = priceEditText;
            }

            // Check if there is an invalid field
            if (message != null) {
                message = String.format(getContext().getString(R.string.error_incorrect_field), message);
                showAlertWithMessage(message);
            } else {

                // Clear the focus from the text fields
                quantityEditText.clearFocus();
                priceEditText.clearFocus();

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                // Validate order
                setValidated(true);
            }
        }
    }

    @Override
    protected void confirm() {
        getListener().createSellOrder(getQuantity(), getPrice(), getValidity(), getDate());
    }

}
