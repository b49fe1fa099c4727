/*
 * Builds the orders screen in one of two layouts, picked by screen size, and routes order forms,
 * quotes and best offers between them. On large screens a four-panel view holds the quote details,
 * six order forms, the best offers and the order list, and one stock name, authentication and
 * small best-offers view is moved into whichever form tab is active. On smaller screens a tab bar
 * switches between the order list and one form at a time inside a fixed container. An
 * OrdersController owns the order views, and a shared HomeBrokerBusiness singleton supplies
 * answers and the current stock key. addListeners and removeListeners bracket the active period,
 * and requestData reloads best offers and, when the list is visible, the orders.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockBestOffersAnswer;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.BestOffersView;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.StockInfoPanel;
import br.com.tornebex.mirae.views.StockNameView;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.TopBar;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.mirae.views.quotes.QuotesStockDetails;
import br.com.tornebex.util.Helper;

/**
 * Receives broker answers and connection events, and follows changes of the current stock, through
 * the four interfaces it implements.
 */
public class OrdersView extends FrameLayout implements HomeBrokerAnswerListener, HomeBrokerConnectionComponent, HomeBrokerDataComponent, HomeBrokerBusiness.OnCurrentStockChangedListener {
    
    private FourViewsPanelView fourViewsPanel;
    /**
     * Created only on large screens and null otherwise; it exists so it can be moved between order
     * forms.
     */
    private StockNameView stockNameView;
    private OrderAuthenticationView authenticationView;
    /**
     * Set in both modes: on large screens a standalone small view that travels with the active
     * form, on smaller screens taken from the layout where it stays put.
     */
    private BestOffersView embeddedBestOffersView;
    private QuotesStockDetails detailsView;
    private BestOffersView bestOffersView;
    private OrdersController ordersController;            
    private ViewsPanel topLeftViewsPanel;
    private ViewsPanel topRightViewsPanel;
    private ViewsPanel bottomLeftViewsPanel;
    private ViewsPanel bottomRightViewsPanel;
    /**
     * This field and the three below are looked up only on smaller screens and stay null on large
     * ones, which is why clear and answerReceived check them for null.
     */
    private ViewGroup contentView;
    private StockInfoPanel stockInfoPanel;
    private ViewGroup orderContentView;
    private TabBar tabBar;
            
    public OrdersView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        // The controller is created before inflation and owns the list view and the six form views
        // added below in either mode.
        ordersController = new OrdersController(context);
        
        // Inflates into this view, so the layout must contain either four_views_panel or the
        // small-screen ids used in the other branch.
        LayoutInflater.from(context).inflate(R.layout.view_orders, this, true);
        
        // This branch decides which fields are non-null, and every show method repeats the same
        // check to pick the matching tab control.
        if (Helper.isScreenLayoutSizeBiggerThanLarge(context)) {
            stockNameView  = new StockNameView(context, null);
            authenticationView = new OrderAuthenticationView(context, null);
            embeddedBestOffersView = new BestOffersView(context, BestOffersView.ViewType.Small);
            
            fourViewsPanel = (FourViewsPanelView)findViewById(R.id.four_views_panel);
            
            // Detalhes de Cotações
            detailsView = new QuotesStockDetails(context, null);
            topLeftViewsPanel = fourViewsPanel.getTopLeftViewsPanel();
            topLeftViewsPanel.addTab(context.getString(R.string.title_details), detailsView);
            
            // Ofertas
            topRightViewsPanel = fourViewsPanel.getTopRightViewsPanel();
            // These titles are later compared by isTabSelected, so each must match the strings
            // used there and must be unique.
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_buy), ordersController.getBuyView());
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_sell), ordersController.getSellView());
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_edit), ordersController.getEditView());
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_cancel), ordersController.getCancelView());
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_stop_buy), ordersController.getStopBuyView());
            topRightViewsPanel.addTab(context.getString(R.string.title_orders_stop_sell), ordersController.getStopSellView());
            
            // Buy is the first form tab, so the shared views start inside the buy form; later tab
            // changes move them through OrdersFourViewsPanelListener.
            embedViewsIntoView(ordersController.getBuyView());
            
            // Melhores Ofertas
            bestOffersView = new BestOffersView(context);
            
            bottomLeftViewsPanel = fourViewsPanel.getBottomLeftViewsPanel();
            bottomLeftViewsPanel.addTab(context.getString(R.string.title_best_offers), bestOffersView);
            
            // Ordens
            bottomRightViewsPanel = fourViewsPanel.getBottomRightViewsPanel();
            bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_list), ordersController.getListView());
            
            // Lets this view react to tab changes and refresh requests from any of the four
            // panels.
            fourViewsPanel.setListener(new OrdersFourViewsPanelListener());
        } else {
            // On smaller screens the authentication and best-offers views come from the layout and
            // are never moved.
            authenticationView = (OrderAuthenticationView)findViewById(R.id.authentication);
            embeddedBestOffersView = (BestOffersView)findViewById(R.id.embedded_best_offers);
            
            TopBar topBar = (TopBar)findViewById(R.id.top_bar);
            topBar.setOnTopBarButtonClickListener(new OnTopBarButtonClickListener());
            
            contentView = (ViewGroup)findViewById(R.id.content);
            
            stockInfoPanel = (StockInfoPanel)findViewById(R.id.stock_info_panel);
            
            orderContentView = (ViewGroup)findViewById(R.id.order_content);
            
            tabBar = (TabBar)findViewById(R.id.tab_bar);
            // The list tab is added first; tab changes are resolved by title, not by index, so
            // this order only affects display.
            tabBar.addTab(context.getString(R.string.title_orders_list));
            tabBar.addTab(context.getString(R.string.title_orders_buy));
            tabBar.addTab(context.getString(R.string.title_orders_sell));
            tabBar.addTab(context.getString(R.string.title_orders_edit));
            tabBar.addTab(context.getString(R.string.title_orders_cancel));
            tabBar.addTab(context.getString(R.string.title_orders_stop_buy));
            tabBar.addTab(context.getString(R.string.title_orders_stop_sell));
            tabBar.setOnTabSelectedListener(new OnOrderTabSelectedListener());
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The list view is added once and afterwards only shown or hidden by
            // OnOrderTabSelectedListener.
            contentView.addView(ordersController.getListView(), params);
            
            // Stock info and the form container start hidden so only the order list is shown until
            // a form tab is chosen.
            stockInfoPanel.setVisibility(View.GONE);
            orderContentView.setVisibility(View.GONE);
        }
        
        // Done after the branch because authenticationView is assigned in both modes.
        ordersController.setAuthenticationView(authenticationView);
        // A price tapped in the embedded offers view fills the price of the active form; see
        // OnOfferClickListener.
        embeddedBestOffersView.setOnOfferClickListener(new OnOfferClickListener());       
    }
    
    /**
     * On large screens the order list always has its own panel, so there is nothing to select.
     */
    public void showOrders() {
        if (!Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_list));
        }
    }
    
    /**
     * A null price only switches the tab and leaves the buy form's current price; a non-null one
     * is passed through MiraeUtils.removeSignal first.
     */
    public void showBuy(String price) {
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_buy));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_buy));
        }
        
        if (price != null) {
            ordersController.getBuyView().setPrice(MiraeUtils.removeSignal(price));
        }
    }
    
    public void showSell(String price) {
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_sell));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_sell));
        }
        
        if (price != null) {
            ordersController.getSellView().setPrice(MiraeUtils.removeSignal(price));
        }
    }
    
    /**
     * A null order only switches to the cancel tab and keeps whatever order the cancel view
     * already holds.
     */
    public void showCancel(StockOrderAnswer order) {                
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_cancel));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_cancel));
        }
        
        if (order != null) {
            ordersController.getCancelView().setOrder(order);
        }
    }
    
    /**
     * Same pattern as showCancel, for the edit form.
     */
    public void showEdit(StockOrderAnswer order) {
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_edit));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_edit));
        }
        
        if (order != null) {
            ordersController.getEditView().setOrder(order);
        }
    }
    
    /**
     * Stop forms take no preset value; the price is set only by offer clicks.
     */
    public void showStopBuy() {
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_stop_buy));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_stop_buy));
        }
    }
    
    public void showStopSell() {
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
            topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_stop_sell));
        } else {
            tabBar.selectTabWithTitle(getContext().getString(R.string.title_orders_stop_sell));
        }
    }

    /**
     * Ends any transaction in progress before clearing the controller's views; the other views are
     * cleared only when asked and only if this screen mode created them.
     */
    private void clear(boolean clearBestOffers) {
        ordersController.finishCurrentTransaction();
        ordersController.clear();
        
        if (clearBestOffers) {
            if (bestOffersView != null) {
                bestOffersView.clear();
            }
            
            if (stockInfoPanel != null) {
                stockInfoPanel.clear();
            }
            
            if (detailsView != null) {
                detailsView.clear();
            }
            
            if (embeddedBestOffersView != null) {
                embeddedBestOffersView.clear();
            }
        }
    }
    
    /**
     * Used by the top-bar Refresh button and on a change of the current stock, so old values are
     * wiped before new data is requested.
     */
    private void refresh() {
        clear(true);
        requestData();
    }

    /**
     * Only clears here; data is requested again in reconnected.
     */
    @Override
    public void reconnecting() {
        clear(true);
    }

    @Override
    public void reconnected() {
        requestData();
    }

    /**
     * Registers for stock changes and for quote and best-offer answers; on large screens the
     * separate best offers view registers its own listeners.
     */
    @Override
    public void addListeners() {
        HomeBrokerBusiness.getInstance(getContext()).addOnCurrentStockChangedListener(this);
        
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockQuote, this);
        HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockBestOffers, this);
        
        if (bestOffersView != null) {
            bestOffersView.addListeners();
        }
        
        ordersController.addListeners();
    }

    /**
     * Undoes addListeners, then clears all views so stale values are not shown when listening
     * resumes.
     */
    @Override
    public void removeListeners() {
        HomeBrokerBusiness.getInstance(getContext()).removeOnCurrentStockChangedListener(this);
        
        HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
        
        if (bestOffersView != null) {
            bestOffersView.removeListeners();
        }
        
        ordersController.removeListeners();
        
        clear(true);
    }

    /**
     * Best offers are always requested for the current stock key. The order list is reloaded only
     * when it is visible, which is always on large screens and only with the list tab selected on
     * smaller ones.
     */
    @Override
    public void requestData() {        
        String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
        HomeBrokerBusiness.getInstance(getContext()).getStockBestOffers(stockKey);
        
        if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext()) || isTabSelected(R.string.title_orders_list)) {
            ordersController.requestData();
        }
    }

    @Override
    public void answerReceived(Answer answer) {
        // Only the two answer names registered in addListeners are handled; any other name falls
        // through the switch.
        switch (answer.name) {
            case StockQuote:
                // A failed quote is ignored and leaves the last shown values.
                if (answer.result != Answer.Result.Success)
                    break;
                StockQuoteAnswer quoteAnswer = (StockQuoteAnswer)answer;

                // The listener is shared with other screens, so quotes for any stock other than
                // the current one are skipped.
                if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(quoteAnswer.key)) {
                    if (stockInfoPanel != null) {
                        stockInfoPanel.setStockQuote(quoteAnswer.quote);    
                    }
                    
                    if (detailsView != null) {
                        detailsView.updateStockQuote(quoteAnswer.quote);
                    }

                    if (embeddedBestOffersView !=null) {
                        embeddedBestOffersView.updateStockQuote(quoteAnswer.quote);
                    }
                }
                
                break;
            case StockBestOffers:
                // Only the embedded view is fed here; the large-screen bestOffersView gets its
                // answers through its own listeners.
                if (embeddedBestOffersView != null) {
                    if (answer.result == Answer.Result.Success) {
                        StockBestOffersAnswer bestOffersAnswer = (StockBestOffersAnswer)answer;

                        if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(bestOffersAnswer.key)) {
                            embeddedBestOffersView.updateBestOffers(bestOffersAnswer);
                        }
                    } else {
                        embeddedBestOffersView.clear();
                    }
                }
                
                break;
        }
    }

    /**
     * Selecting a form tab in the top-right panel moves the shared stock name, authentication and
     * offers views into that form; tabs in other panels do nothing here.
     */
    private class OrdersFourViewsPanelListener implements FourViewsPanelView.FourViewsPanelListener {
        @Override
        public void onFourViewsPanelTabSelected(ViewsPanel viewsPanel, View view) {
            if (viewsPanel == topRightViewsPanel) {
                embedViewsIntoView(view);
            }
        }

        @Override
        public void onFourViewsPanelEditView(ViewsPanel viewsPanel, View view) {
        }

        /**
         * The order-list panel reloads orders. Any other panel clears its own view and re-requests
         * best offers for the current stock key, with the new values arriving through
         * answerReceived.
         */
        @Override
        public void onFourViewsPanelRefreshView(ViewsPanel viewsPanel, View view) {
            if (viewsPanel == bottomRightViewsPanel) {
                ordersController.requestData();
            } else {
                if (viewsPanel == topLeftViewsPanel) {
                    detailsView.clear();
                } else if (viewsPanel == topRightViewsPanel) {
                    embeddedBestOffersView.clear();
                } else if (viewsPanel == bottomLeftViewsPanel) {
                    bestOffersView.clear();
                }

                String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
                HomeBrokerBusiness.getInstance(getContext()).getStockBestOffers(stockKey);
            }
        }
    }
    
    /**
     * Only the Refresh button is handled; other button types are ignored.
     */
    private class OnTopBarButtonClickListener implements TopBar.OnTopBarButtonClickListener {
        @Override
        public void onTopBarButtonClick(TopBar.ButtonType buttonType) {
            switch (buttonType) {
                case Refresh:
                    refresh();
                    break;
            }
        }    
    }
    
    /**
     * The tab index is unused; the selected tab is identified by its title through isTabSelected.
     */
    private class OnOrderTabSelectedListener implements TabBar.OnTabSelectedListener {
        @Override
        public void onTabSelected(int tabIndex) {
            // Clears the controller before switching so the new form does not show values from the
            // previous one.
            ordersController.clear();
            
            // The container keeps its first child and holds at most one form after it, so the
            // previously shown form is removed before another is added.
            if (orderContentView.getChildCount() > 1) {
                orderContentView.removeViewAt(1);
            }
            
            if (isTabSelected(R.string.title_orders_list)) {
                ordersController.getListView().setVisibility(View.VISIBLE);
                
                stockInfoPanel.setVisibility(View.GONE);
                orderContentView.setVisibility(View.GONE);
                
                // Switching back to the list always reloads orders, since requestData skips them
                // while a form tab is shown.
                ordersController.requestData();
            } else {
                ordersController.getListView().setVisibility(View.GONE);
                
                stockInfoPanel.setVisibility(View.VISIBLE);
                orderContentView.setVisibility(View.VISIBLE);
                
                View viewToAdd = null;
                
                if (isTabSelected(R.string.title_orders_buy)) {
                    viewToAdd = ordersController.getBuyView();
                } else if (isTabSelected(R.string.title_orders_sell)) {
                    viewToAdd = ordersController.getSellView();
                } else if (isTabSelected(R.string.title_orders_edit)) {
                    viewToAdd = ordersController.getEditView();
                } else if (isTabSelected(R.string.title_orders_cancel)) {
                    viewToAdd = ordersController.getCancelView();
                } else if (isTabSelected(R.string.title_orders_stop_buy)) {
                    viewToAdd = ordersController.getStopBuyView();
                } else if (isTabSelected(R.string.title_orders_stop_sell)) {
                    viewToAdd = ordersController.getStopSellView();
                }
                
                // Stays null if the selected title matches none of the six forms, in which case
                // the container is left without a form.
                if (viewToAdd != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    orderContentView.addView(viewToAdd, params);
                    viewToAdd.invalidate();
                }
            }
        }        
    }
    
    /**
     * A tapped price goes only to the buy, sell, stop buy or stop sell form; with the list, edit
     * or cancel tab selected the click is ignored. Unlike showBuy and showSell, the price is not
     * passed through MiraeUtils.removeSignal.
     */
    private class OnOfferClickListener implements BestOffersView.OnOfferClickListener {
        @Override
        public void onClickOfferPriced(String price) {
            if (isTabSelected(R.string.title_orders_buy)) {
                ordersController.getBuyView().setPrice(price);
            } else if (isTabSelected(R.string.title_orders_sell)) {
                ordersController.getSellView().setPrice(price);
            } else if (isTabSelected(R.string.title_orders_stop_buy)) {
                ordersController.getStopBuyView().setPrice(price);
            } else if (isTabSelected(R.string.title_orders_stop_sell)) {
                ordersController.getStopSellView().setPrice(price);
            }
        }
        
    }

    /**
     * A new stock makes every shown value stale, so everything is cleared and requested again.
     */
    @Override
    public void onCurrentStockChanged(Stock newStock) {
        refresh();
    }

    /**
     * Compares the localized title with the tab bar's selection (on large screens the forms
     * panel's), so it depends on the tab titles being unique.
     */
    private boolean isTabSelected(int titleId) {
        // A null tabBar means large-screen mode, where the tab bar inside the top-right panel is
        // looked up instead.
        TabBar bar = tabBar != null ? tabBar : (TabBar) topRightViewsPanel.findViewById(R.id.tab_bar);
        return getContext().getString(titleId).equals(bar.getSelectedTabTitle());
    }
    
    /**
     * Moves view into the container with id contentId inside parentView. The view must be detached
     * from its current parent first, because Android throws if a child that already has a parent
     * is added again.
     */
    private void addViewToContentView(View view, int contentId, View parentView) {        
        // The cast assumes any current parent is a FrameLayout, which holds for the containers
        // this method adds to.
        FrameLayout parent = (FrameLayout)view.getParent();
        
        if (parent != null) {
            parent.removeView(view);
        }
        
        FrameLayout content = (FrameLayout)parentView.findViewById(contentId);
        // The container is looked up inside the target form only, so each form must have its own
        // container with that id.
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // parentView must be an OrderView; once it is validated the moved view and all its
        // children are disabled, otherwise they are enabled again.
        OrderView.setViewAndSubviewsEnabled(view, !((OrderView)parentView).isValidated());
    }

    /**
     * Each target form must contain all three containers, stock_name_content,
     * authentication_content and best_offers_content, or findViewById returns null and the add
     * fails.
     */
    private void embedViewsIntoView(View view) {
        addViewToContentView(stockNameView, R.id.stock_name_content, view);
        addViewToContentView(authenticationView, R.id.authentication_content, view);
        addViewToContentView(embeddedBestOffersView, R.id.best_offers_content, view);
    }
    
}
