/*
 * Stop-sell form built on OrderView with OrderType.STOP, holding a loss pair (trigger and limit)
 * and an optional gain pair. send validates quantity, then the loss pair, then the gain pair if
 * either gain value is non-zero, and the message == null guards stop it at the first failure. Both
 * triggers are compared with the current quote price when it parses to a positive number. On
 * success it clears focus from all five fields, hides the keyboard and marks the order validated;
 * confirm passes every value, gain values included, to createStopSellOrder.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OrderType;
import br.com.tornebex.mirae.util.MiraeUtils;

public class OrderStopSellView extends OrderView {

    public OrderStopSellView(Context context) {
        super(context, OrderType.STOP, R.layout.view_order_stop_sell, R.color.sell_blue);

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

            // Check for valid loss trigger price
            double lossTriggerPrice = getTriggerPrice();
            if (message == null && lossTriggerPrice <= 0) {
                message = getContext().getString(R.string.order_trigger_loss_price);
                nextFocusedView = triggerPriceEditText;
            }

            // Check for valid loss limit price
            double lossPrice = getPrice();
            if (message == null && lossPrice <= 0) {
                message = getContext().getString(R.string.order_limit_loss_price);
                nextFocusedView = priceEditText;
            }

            // Loss trigger price must be greater than loss limit price
            if (message == null && lossTriggerPrice <= lossPrice) {
                message = getContext().getString(R.string.order_trigger_loss_price);
                description = getContext().getString(R.string.error_loss_trigger_lesser_or_equal_limit_price);
                nextFocusedView = triggerPriceEditText;
            }

            // Check if loss trigger price is greater than the current asset price
            double currentPrice = 0;
            if (quote != null && quote.price != null && quote.price.length() > 0) {
                currentPrice = MiraeUtils.doubleFromCurrency(MiraeUtils.removeSignal(quote.price));
            }
            // The loss trigger must be below the current price: with a price of 20.00, a trigger
            // of 18.00 passes and a trigger of 20.00 fails.
            if (message == null && currentPrice > 0 && lossTriggerPrice >= currentPrice) {
                message = getContext().getString(R.string.order_trigger_loss_price);
                description = getContext().getString(R.string.error_loss_trigger_greater_or_equal_current_price);
                nextFocusedView = triggerPriceEditText;
            }

            // Check for valid non-zero gain fields, if informed
            double gainTriggerPrice = getTriggerPriceGain();
            double gainPrice = getPriceGain();
            // The gain fields count as not filled only when both are exactly zero. Filling just
            // one, such as a trigger of 22.00 with a limit of 0, fails the gain limit check below.
            if (message == null && (gainTriggerPrice != 0 || gainPrice != 0)) {

                // Check for valid gain trigger price
                if (gainTriggerPrice <= 0) {
                    message = getContext().getString(R.string.order_trigger_gain_price);
                    nextFocusedView = triggerPriceGainEditText;
                }

                // Check for valid gain limit price
                if (message == null && gainPrice <= 0) {
                    message = getContext().getString(R.string.order_limit_gain_price);
                    nextFocusedView = priceGainEditText;
                }

                // Gain trigger price must be greater than gain limit price
                if (message == null && gainTriggerPrice <= gainPrice) {
                    message = getContext().getString(R.string.order_trigger_gain_price);
                    description = getContext().getString(R.string.error_gain_trigger_lesser_or_equal_limit_price);
                    nextFocusedView = triggerPriceGainEditText;
                }

                // Check if gain trigger price is lesser than the current asset price
                if (message == null && currentPrice > 0 && gainTriggerPrice <= currentPrice) {
                    message = getContext().getString(R.string.order_trigger_gain_price);
                    description = getContext().getString(R.string.error_gain_trigger_lesser_or_equal_current_price);
                    nextFocusedView = triggerPriceGainEditText;
                }
            }

            // Check if there is an invalid field
            if (message != null) {
                message = String.format(getContext().getString(R.string.error_incorrect_field), message);
                if (description != null) {
                    message = message + " " + description;
                }
                showAlertWithMessage(message);
            } else {

                // Clear the focus from the text fields
                quantityEditText.clearFocus();
                triggerPriceEditText.clearFocus();
                priceEditText.clearFocus();
                triggerPriceGainEditText.clearFocus();
                priceGainEditText.clearFocus();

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
        // Gain values are sent even when they were left at zero and skipped by send.
        getListener().createStopSellOrder(getQuantity(), getTriggerPrice(), getPrice(), getTriggerPriceGain(), getPriceGain(), getValidity(), getDate());
    }
}
