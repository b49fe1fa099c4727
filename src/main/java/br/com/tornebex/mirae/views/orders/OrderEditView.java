/*
 * Edit form for an existing order, built on OrderView with OrderType.LIMITED, the edit layout and
 * green color. send first requires a selected order and returns after an alert if there is none.
 * It then checks quantity and price in that order, reporting only the first failure. On success it
 * drops focus from both fields, hides the keyboard and marks the order validated. confirm sends
 * the order's offerType, omsg and stock with the new quantity, price, validity and date to the
 * listener's editOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OrderType;

public class OrderEditView extends OrderView {

    /**
     * The constructor is protected, so only this package and subclasses can create the view.
     */
    protected OrderEditView(Context context) {
        super(context, OrderType.LIMITED, R.layout.view_order_edit, R.color.edit_green);

        setupButtons(ButtonType.Orders, ButtonColor.Green);
        clear();
    }

    @Override
    protected void send() {
        if (getListener() != null && getListener().hasValidAuthenticationData()) {
            String message = null;

            // Check if there is order selected
            if (order == null) {
                message = getContext().getString(R.string.error_edit_order_not_selected);
                showAlertWithMessage(message);
                return;
            }

            // Check for valid quantity
            long quantity = getQuantity();
            if (quantity <= 0) {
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
        getListener().editOrder(order.offerType, order.omsg, order.stock, getQuantity(), getPrice(), getValidity(), getDate());
    }

}
