/*
 * Stop-buy form built on OrderView with OrderType.STOP, reading a trigger price and a limit price.
 * send checks, in order, for a positive quantity, a positive trigger, a positive limit, a trigger
 * below the limit, and a trigger above the current quote price when one can be read. Each check
 * after the first runs only while message is null, so one alert reports the first failure, with a
 * description added when there is one. On success confirm passes quantity, trigger, limit,
 * validity and date to createStopBuyOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OrderType;
import br.com.tornebex.mirae.util.MiraeUtils;

public class OrderStopBuyView extends OrderView {

    protected OrderStopBuyView(Context context) {
        super(context, OrderType.STOP, R.layout.view_order_stop_buy, R.color.buy_pink);

        setupButtons(ButtonType.Clear, ButtonColor.Red);
        clear();
    }

    @Override
    protected void send() {
        if (getListener() != null && getListener().hasValidAuthenticationData()) {
            String message = null;
            String description = null;

            // Check for valid quantity
            if (getQuantity() <= 0) {
                message = getContext().getString(R.string.order_quantity);
                nextFocusedView = quantityEditText;
            }

            // Check for valid trigger price
            double triggerPrice = getTriggerPrice();
            if (message == null && triggerPrice <= 0) {
                message = getContext().getString(R.string.order_trigger_price);
                nextFocusedView = triggerPriceEditText;
            }

            // Check for valid limit price
            double price = getPrice();
            if (message == null && price <= 0) {
                message = getContext().getString(R.string.order_limit_price);
                nextFocusedView = priceEditText;
            }

            // Trigger price must be lesser than limit price
            if (message == null && triggerPrice >= price) {
                message = getContext().getString(R.string.order_trigger_price);
                description = getContext().getString(R.string.error_trigger_greater_or_equal_limit_price);
                nextFocusedView = triggerPriceEditText;
            }

            // Check if trigger price is lesser than the current asset price
            if (message == null && quote != null && quote.price != null && quote.price.length() > 0) {
                double currentPrice = MiraeUtils.doubleFromCurrency(MiraeUtils.removeSignal(quote.price));
                if (currentPrice > 0 && triggerPrice <= currentPrice) {
                    message = getContext().getString(R.string.order_trigger_price);
                    description = getContext().getString(R.string.error_trigger_lesser_or_equal_current_price);
                    nextFocusedView = triggerPriceEditText;
                }
            }

            // Check if there is an invalid field
            if (message != null) {
                message = String.format(getContext().getString(R.string.error_incorrect_field), message);
                if (description != null) {
                    // The description, when set, is appended after a space to the formatted field
                    // error.
                    message = message + " " + description;
                }
                showAlertWithMessage(message);
            } else {

                // Clear the focus from the text fields
                quantityEditText.clearFocus();
                triggerPriceEditText.clearFocus();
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
        getListener().createStopBuyOrder(getQuantity(), getTriggerPrice(), getPrice(), getValidity(), getDate());
    }

}
