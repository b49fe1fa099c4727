/*
 * Cancel form built on OrderView with no order type, the cancel layout and purple color. send
 * requires a selected order and then a positive quantity; no price is checked, since cancelling
 * takes none. confirm passes the selected order's omsg, stock and offerType, together with the
 * quantity typed in the form, to the listener's cancelOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;

public class OrderCancelView extends OrderView {

    public OrderCancelView(Context context) {
        super(context, null, R.layout.view_order_cancel, R.color.cancel_purple);

        setupButtons(ButtonType.Orders, ButtonColor.Purple);
        clear();
    }

    @Override
    protected void send() {
        if (getListener() != null && getListener().hasValidAuthenticationData()) {
            String message = null;

            // Check if there is order selected
            if (order == null) {
                message = getContext().getString(R.string.error_cancel_order_not_selected);
                showAlertWithMessage(message);
                return;
            }

            // Check for valid quantity
            if (getQuantity() <= 0) {
                message = getContext().getString(R.string.order_quantity);
                nextFocusedView = quantityEditText;
            }

            // Check if there is an invalid field
            if (message != null) {
                message = String.format(getContext().getString(R.string.error_incorrect_field), message);
                showAlertWithMessage(message);
            } else {

                // Clear the focus from the text fields
                quantityEditText.clearFocus();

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
        getListener().cancelOrder(order.omsg, order.stock, order.offerType, getQuantity());
    }
}
