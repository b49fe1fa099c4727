/*
 * Buy-order form built on OrderView with OrderType.LIMITED, the buy layout, pink color and Orders
 * buttons. send checks quantity and then price, shows one alert for the first bad field and makes
 * it the next focus target. When both are positive it drops focus, hides the keyboard and marks
 * the order validated. confirm passes quantity, price, validity and date to the listener's
 * createBuyOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OrderType;

public class OrderBuyView extends OrderView {

    public OrderBuyView(Context context) {
        super(context, OrderType.LIMITED, R.layout.view_order_buy, R.color.buy_pink);

        setupButtons(ButtonType.Orders, ButtonColor.Green);
        clear();
    }

    @Override
    protected void send() {
        // Nothing happens, not even an alert, when there is no listener or its authentication data
        // is invalid.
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
        getListener().createBuyOrder(getQuantity(), getPrice(), getValidity(), getDate());
    }

}
