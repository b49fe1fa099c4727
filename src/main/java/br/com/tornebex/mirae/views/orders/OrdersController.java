/*
 * Connects the order screens to the brokerage backend. One controller owns an order list view and
 * six order forms, and acts as the listener for the forms. It forwards each form submission to the
 * HomeBrokerBusiness singleton, together with the account and password read from the
 * authentication view. Replies arrive later through answerReceived. That method pushes quotes to
 * every form, ends or aborts the pending transaction, and merges order status results into the
 * shared orders vector. The pending transaction is held in currentOrderView and
 * currentOrderNumber, and finishCurrentTransaction resets both. setAuthenticationView must be
 * called before clear, requestData or any create, edit or cancel call, because each of them
 * dereferences authenticationView.
 */
package br.com.tornebex.mirae.views.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Command;
import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.services.models.OrderStatusFilter;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockOrderValidity;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.services.models.TransactionAnswer;
import br.com.tornebex.util.ActivityHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OrdersController implements HomeBrokerAnswerListener, HomeBrokerDataComponent, OrderViewListener {
    /**
     * Dialog id for validation errors. ErrorDialogClickListener reacts only to this id, moving
     * focus to the invalid field. Every other dialog here passes -1, so its button triggers
     * nothing.
     */
    private static final int DIALOG_ID_FORM_ERROR = 1;

    /**
     * Held weakly so the controller does not keep the activity alive. Every context.get() call
     * here assumes the activity still exists.
     */
    private WeakReference<Context> context;
    private ActivityHelper activityHelper;
    /**
     * Field chosen by hasValidAuthenticationData to receive focus after its error dialog is
     * clicked. The posted runnable resets it to null.
     */
    private View nextFocusedView;
    private OrderAuthenticationView authenticationView;
    /**
     * Orders shown in the list, in order of first arrival. updateOrder replaces entries matched by
     * orderNumber, and requestData and clear empty the vector.
     */
    private Vector<StockOrderAnswer> orders = new Vector<StockOrderAnswer>();
    private OrdersListView listView;
    private OrderBuyView buyView;
    private OrderSellView sellView;
    private OrderCancelView cancelView;
    private OrderEditView editView;
    private OrderStopBuyView stopBuyView;
    private OrderStopSellView stopSellView;
    /**
     * Rejections already reported, keyed by order number, so a repeated rejection result shows its
     * dialog only once. clear does not empty this map, so the record survives a reload.
     */
    private Map<String, StockOrderAnswer> rejectedOrdersByNumber = new HashMap<String, StockOrderAnswer>();
    /**
     * Failed results keyed by target order number. Once a target is stored here, later results for
     * that target show no dialog.
     */
    private Map<String, StockOrderAnswer> failedOrdersByTargetOrder = new HashMap<String, StockOrderAnswer>();
    /**
     * Order number returned when a create command is acknowledged. updateOrder waits for a result
     * with this number. It is null when no create is pending.
     */
    private String currentOrderNumber;
    /**
     * Form that started the pending transaction. When the transaction ends, it gets
     * finishTransaction, cancel or clear.
     */
    private OrderView currentOrderView;

    /**
     * The context is cast to Activity for ActivityHelper, so it must be an Activity. Each form
     * gets this controller as its listener; the list view does not.
     */
    public OrdersController(Context context) {
        this.context = new WeakReference<Context>(context);
        this.activityHelper = new ActivityHelper((Activity) context);
        this.activityHelper.setDialogClickListener(new ErrorDialogClickListener());

        this.listView = new OrdersListView(context);

        this.buyView = new OrderBuyView(context);
        this.buyView.setListener(this);

        this.sellView = new OrderSellView(context);
        this.sellView.setListener(this);

        this.cancelView = new OrderCancelView(context);
        this.cancelView.setListener(this);

        this.editView = new OrderEditView(context);
        this.editView.setListener(this);

        this.stopBuyView = new OrderStopBuyView(context);
        this.stopBuyView.setListener(this);

        this.stopSellView = new OrderStopSellView(context);
        this.stopSellView.setListener(this);
    }

    public void setAuthenticationView(OrderAuthenticationView authenticationView) {
        this.authenticationView = authenticationView;
    }

    public OrdersListView getListView() {
        return this.listView;
    }

    public OrderBuyView getBuyView() {
        return this.buyView;
    }

    public OrderSellView getSellView() {
        return this.sellView;
    }

    public OrderCancelView getCancelView() {
        return this.cancelView;
    }

    public OrderEditView getEditView() {
        return this.editView;
    }

    public OrderStopBuyView getStopBuyView() {
        return this.stopBuyView;
    }

    public OrderStopSellView getStopSellView() {
        return this.stopSellView;
    }

    /**
     * Ends the pending transaction first, which dismisses the progress dialog and clears the
     * password. It then empties the list and every form. The two dedup maps are kept.
     */
    public void clear() {
        finishCurrentTransaction();
        activityHelper.dismissAlertDialog();

        this.orders.clear();
        this.listView.clear();
        this.buyView.clear();
        this.sellView.clear();
        this.editView.clear();
        this.cancelView.clear();
        this.stopBuyView.clear();
        this.stopSellView.clear();
    }

    /**
     * Runs at the end of every transaction, successful or failed, so the password is cleared each
     * time.
     */
    void finishCurrentTransaction() {
        authenticationView.clearPassword();
        activityHelper.dismissProgressDialog();

        this.currentOrderView = null;
        this.currentOrderNumber = null;
    }

    @Override
    public void addListeners() {
        // Only these three answer names are subscribed. removeListeners drops all three in one
        // call.
        HomeBrokerBusiness.getInstance(context.get()).addListener(Answer.Name.StockQuote, this);
        HomeBrokerBusiness.getInstance(context.get()).addListener(Answer.Name.StockOrder, this);
        HomeBrokerBusiness.getInstance(context.get()).addListener(Answer.Name.StockOrderResult, this);
    }

    @Override
    public void removeListeners() {
        HomeBrokerBusiness.getInstance(context.get()).removeListener(this);
    }

    @Override
    public void requestData() {
        // Orders are emptied before the request because they come back one by one as
        // StockOrderResult answers through updateOrder. The GetMyOrders StockOrder answer only
        // stops the loading indicator.
        this.orders.clear();
        this.listView.clear();
        this.listView.startLoading();

        HomeBrokerBusiness.getInstance(context.get()).getMyOrders(getAccountNumber(), OrderStatusFilter.All);
    }

    @Override
    public void answerReceived(Answer answer) {
        System.out.println(">> answerReceived");
       // A successful quote goes to all six forms. Failed quotes are ignored.
       if (answer.name == Answer.Name.StockQuote && answer.result == Answer.Result.Success) {
            StockQuoteAnswer quoteAnswer = (StockQuoteAnswer) answer;
            this.buyView.updateQuote(quoteAnswer.quote);
            this.sellView.updateQuote(quoteAnswer.quote);
            this.editView.updateQuote(quoteAnswer.quote);
            this.cancelView.updateQuote(quoteAnswer.quote);
            this.stopBuyView.updateQuote(quoteAnswer.quote);
            this.stopSellView.updateQuote(quoteAnswer.quote);
        } else if (answer.name == Answer.Name.StockOrder) {
            if (answer.result == Answer.Result.Success) {
                if (answer.command == Command.GetMyOrders) {
                    this.listView.stopLoading();
                } else {
                    // The cast assumes that every successful StockOrder answer other than
                    // GetMyOrders is a TransactionAnswer.
                    TransactionAnswer transaction = (TransactionAnswer) answer;
                    // Cancel and edit end as soon as they are acknowledged. A create only records
                    // its order number here and waits in updateOrder for a matching
                    // StockOrderResult.
                    if (answer.command == Command.CancelOrder || answer.command == Command.EditOrder) {
                        if (this.currentOrderView != null) {
                            this.currentOrderView.finishTransaction(transaction.orderNumber);
                            this.currentOrderView = null;
                        }
                        finishCurrentTransaction();
                    } else {
                        this.currentOrderNumber = transaction.orderNumber;
                    }
                }
            } else {
                // Any failed StockOrder answer aborts the pending form and then resets the whole
                // screen through clear, which also empties the orders list.
                if (this.currentOrderView != null) {
                    this.currentOrderView.cancel();
                    this.currentOrderView = null;
                }

                finishCurrentTransaction();
                clear();
                this.listView.stopLoading();
            }
        } else if (answer.name == Answer.Name.StockOrderResult) {

            // No result check is made, so every StockOrderResult is merged into the list.
            StockOrderAnswer order = (StockOrderAnswer) answer;

            updateOrder(order);
        }
        System.out.println("<< answerReceived");
    }

    private void updateOrder(StockOrderAnswer order) {
        // A result with no order number is dropped. It neither closes a transaction nor enters the
        // list.
        if (order.orderNumber == null || order.orderNumber.length() <= 0) {
            return;
        }

        // Only a result whose number matches the pending created order closes the transaction. For
        // example, pending "123" with a result "123" that is not Rejected calls
        // finishTransaction("123"). Number "0" or a Rejected status resets the sending form
        // instead and tells why.
        if (this.currentOrderNumber != null && this.currentOrderNumber.equals(order.orderNumber)) {
            if (order.orderNumber.equals("0") || order.status == StockOrderAnswer.OrderStatus.Rejected) {
                if (this.currentOrderView != null) {
                    this.currentOrderView.clear();
                }
                finishCurrentTransaction();
                // Runs after finishCurrentTransaction, so currentOrderNumber is already null by
                // then.
                checkError(order);
            } else {
                if (this.currentOrderView != null) {
                    this.currentOrderView.finishTransaction(order.orderNumber);
                }
                finishCurrentTransaction();
            }
        }

        // Linear search by orderNumber. The first match is replaced in place, keeping its
        // position; otherwise the order is appended. Example: with orders [10, 11], a new result
        // for 11 gives [10, new 11] and the size stays 2.
        boolean found = false;
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>");
        for (int i = 0; i < orders.size(); i++) {
            StockOrderAnswer storedOrder = orders.get(i);
            System.out.println("ORDER: " +order.orderNumber);
            if (order.orderNumber.equals(storedOrder.orderNumber)) {
                this.orders.set(i, order);
                found = true;
                break;
            }
        }
        System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<");

        if (!found) {
            this.orders.add(order);
        }

        // The list view always receives the whole vector, not just the changed order.
        this.listView.updateOrders(this.orders);
    }

    /**
     * Two paths. A result that names a target order shows at most one dialog per target.
     * Otherwise, a Rejected result with no transactionOrderNumber clears any form showing that
     * order's finish screen, then reports once per order number.
     */
    private void checkError(StockOrderAnswer order) {
        if (order.targetOrderNumber != null && order.targetOrderNumber.length() > 0) {
            if (!this.failedOrdersByTargetOrder.containsKey(order.targetOrderNumber)) {
                // A "0" result gets a default message if it has none and is shown, but it is not
                // stored. A later "0" for the same target therefore shows the dialog again.
                if (order.orderNumber.equals("0")) {
                    if (order.errorMessage == null || order.errorMessage.length() == 0) {
                        order.errorMessage = "Não foi possível criar a Ordem (número de ordem 0).";
                    }
                } else {
                    if (order.errorMessage == null || order.errorMessage.length() == 0) {
                        // A numbered result with an empty message shows nothing and is not
                        // recorded, so a later result for the same target can still report.
                        return;
                    }
                    this.failedOrdersByTargetOrder.put(order.targetOrderNumber, order);
                }

                // Dialog id -1, so clicking the button has no follow-up action.
                activityHelper.showDialog(order.errorMessage, context.get().getString(android.R.string.ok), null, -1);
            }
        } else if (order.status == StockOrderAnswer.OrderStatus.Rejected &&
                (order.transactionOrderNumber == null || order.transactionOrderNumber.length() <= 0)) {
            if (this.buyView.isShowingTransactionFinish(order.orderNumber)) {
                this.buyView.clear();
            }
            if (this.sellView.isShowingTransactionFinish(order.orderNumber)) {
                this.sellView.clear();
            }
            if (this.editView.isShowingTransactionFinish(order.orderNumber)) {
                this.editView.clear();
            }
            if (this.cancelView.isShowingTransactionFinish(order.orderNumber)) {
                this.cancelView.clear();
            }
            if (this.stopBuyView.isShowingTransactionFinish(order.orderNumber)) {
                this.stopBuyView.clear();
            }
            if (this.stopSellView.isShowingTransactionFinish(order.orderNumber)) {
                this.stopSellView.clear();
            }
            if (!this.rejectedOrdersByNumber.containsKey(order.orderNumber)) {
                this.rejectedOrdersByNumber.put(order.orderNumber, order);

                // The order number, a side word ("compra" for BUY and "venda" for any other type),
                // the stock and the server message fill the string resource's format arguments in
                // this order.
                String message = String.format(context.get().getString(R.string.error_order_rejected),
                        order.orderNumber,
                        order.offerType == OfferType.BUY ? "compra" : "venda",
                        order.stock,
                        order.errorMessage);
                activityHelper.showDialog(message, context.get().getString(android.R.string.ok), null, -1);
            }
        }
    }

    private String getAccountNumber() {
        return authenticationView.getAccountNumber();
    }

    private String getPassword() {
        return authenticationView.getPassword();
    }

    /**
     * Create calls take the stock from the business singleton's current key. Edit and cancel
     * receive the stock from the form instead.
     */
    private String getCurrentStock() {
        return HomeBrokerBusiness.getInstance(context.get()).getCurrentStockKey();
    }

    @Override
    public boolean hasValidAuthenticationData() {
        String message = null;
        if (!authenticationView.hasValidAccount()) {
            message = "Conta";
            this.nextFocusedView = authenticationView.getAccountSelectorView();
        }
        if (message == null && !authenticationView.hasValidPassword()) {
            message = context.get().getString(R.string.electronic_password);
            this.nextFocusedView = authenticationView.getPasswordEditText();
        }

        if (message != null) {
            message = String.format(context.get().getString(R.string.error_incorrect_field), message);

            activityHelper.showDialog(message, context.get().getString(android.R.string.ok), null, DIALOG_ID_FORM_ERROR);
            return false;
        }

        // Only on success is focus taken away from the password field.
        authenticationView.getPasswordEditText().clearFocus();
        return true;
    }

    @Override
    public void createBuyOrder(long quantity, double priceLimit, StockOrderValidity validity, Date validityDate) {
        if (hasValidAuthenticationData()) {
            currentOrderView = this.buyView;
            activityHelper.showProgressDialog(R.string.progress_creating_buy_order, false);
            HomeBrokerBusiness.getInstance(context.get()).createBuyOrder(
                    getAccountNumber(), getPassword(), getCurrentStock(), quantity, priceLimit, validity, validityDate);
        }
    }

    @Override
    public void createSellOrder(long quantity, double priceLimit, StockOrderValidity validity, Date validityDate) {
        if (hasValidAuthenticationData()) {
            currentOrderView = this.sellView;
            activityHelper.showProgressDialog(R.string.progress_creating_sell_order, false);
            HomeBrokerBusiness.getInstance(context.get()).createSellOrder(
                    getAccountNumber(), getPassword(), getCurrentStock(), quantity, priceLimit, validity, validityDate);
        }
    }

    @Override
    public void createStopBuyOrder(long quantity, double triggerPrice, double priceLimit, StockOrderValidity validity, Date validityDate) {
        if (hasValidAuthenticationData()) {
            currentOrderView = this.stopBuyView;
            activityHelper.showProgressDialog(R.string.progress_creating_stop_buy_order, false);
            HomeBrokerBusiness.getInstance(context.get()).createBuyStopOrder(
                    getAccountNumber(), getPassword(), getCurrentStock(), quantity, triggerPrice, priceLimit, validity, validityDate);
        }
    }

    @Override
    public void createStopSellOrder(long quantity, double triggerPrice, double priceLimit, double gainTriggerPrice, double gainPriceLimit, StockOrderValidity validity, Date validityDate) {
        if (hasValidAuthenticationData()) {
            currentOrderView = this.stopSellView;
            activityHelper.showProgressDialog(R.string.progress_creating_stop_sell_order, false);
            HomeBrokerBusiness.getInstance(context.get()).createSellStopOrder(
                    getAccountNumber(), getPassword(), getCurrentStock(), quantity, triggerPrice, priceLimit, gainTriggerPrice, gainPriceLimit, validity, validityDate);
        }
    }

    @Override
    public void editOrder(OfferType type,String omsg, String stock, long quantity, double priceLimit, StockOrderValidity validity, Date validityDate) {
        if (hasValidAuthenticationData()) {
            this.currentOrderView = this.editView;
            activityHelper.showProgressDialog(R.string.progress_editing_order, false);
            HomeBrokerBusiness.getInstance(context.get()).editOrder(
                    getAccountNumber(), getPassword(),type, omsg, stock, quantity, priceLimit, validity, validityDate);
        }
    }

    @Override
    public void cancelOrder(String omsg,String stock,OfferType offerType,long quantity) {
        if (hasValidAuthenticationData()) {
            currentOrderView = this.cancelView;
            activityHelper.showProgressDialog(R.string.progress_canceling_order, false);
            HomeBrokerBusiness.getInstance(context.get()).cancelOrder(getAccountNumber(), getPassword(),omsg,stock,offerType,quantity);
        }
    }

    /**
     * Inner, non-static class so it can read and reset nextFocusedView and reach
     * authenticationView.
     */
    public class ErrorDialogClickListener implements ActivityHelper.DialogClickListener {
        @Override
        public void dialogButtonClicked(ButtonType buttonType, int dialogId) {
            switch (dialogId) {
                case DIALOG_ID_FORM_ERROR:
                    if (nextFocusedView != null) {
                        // Posted so the focus request runs later on the view's message queue, not
                        // inside the click callback. nextFocusedView is read when the runnable
                        // runs and then set to null.
                        authenticationView.post(new Runnable() {
                            @Override
                            public void run() {
                                nextFocusedView.requestFocus();
                                nextFocusedView = null;
                            }
                        });
                    }
                    break;
            }
        }
    }
}
