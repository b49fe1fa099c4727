/*
 * Shows stock quote data in one of two layouts chosen at construction: if the inflated layout has
 * a top bar, a tab bar swaps one of four views into a content area; otherwise a four-panel view
 * shows best offers, details, offers and either price history or trading prices at once. In tab
 * mode, data requests go to the current view. For offers, price history and trading prices, a
 * stock quote for the stock info panel is fetched first, and the view's own request starts when
 * that quote arrives. In panel mode on screens larger than large, requests go through a queue: the
 * head is sent, removed when an answer of the matching name comes back, and then the next command
 * is sent. A refresh, a stock change or a reconnect clears the views and the queue before data is
 * asked for again.
 */
package br.com.tornebex.mirae.views.quotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Answer.Name;
import br.com.tornebex.mirae.services.models.Answer.Result;
import br.com.tornebex.mirae.services.models.Command;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.views.BestOffersView;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.FourViewsPanelView.FourViewsPanelListener;
import br.com.tornebex.mirae.views.StockInfoPanel;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.TopBar;
import br.com.tornebex.mirae.views.TopBar.ButtonType;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class QuotesView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerConnectionComponent, HomeBrokerDataComponent, HomeBrokerBusiness.OnCurrentStockChangedListener, TabBar.OnTabSelectedListener {

	/**
	 * Key passed both to getStockOffers and to unregisterFromUpdates, so stopping updates targets
	 * the offers subscription this view started.
	 */
	private static final int WINDOW_KEY_OFFERS = 123654;
	/**
	 * True until the first setCurrentView call, made in the constructor; that call only shows the
	 * view, without adding listeners or requesting data.
	 */
	private boolean firstTime = true;
	/**
	 * Commands for panel mode; the head has been sent and stays until an answer of the matching
	 * name arrives, after which the next one is sent.
	 */
	private List<Command> pendingCommands = new ArrayList<Command>();
	private ViewGroup content;
	private View currentView;
	/**
	 * Set when requestData asks for a stock quote on behalf of offers, price history or trading
	 * prices; a successful quote answer starts that view's own request and resets all three.
	 */
	private boolean requestOffers, requestPriceHistory, requestTradingPrice;
	private StockInfoPanel stockInfoPanel;
	private BestOffersView bestOffers;
	private QuotesOffersView offers;
	private QuotesPriceHistoryView priceHistory;
	private QuotesTradingPricesView tradingPrices;
	private QuotesStockDetails stockDetails;
	private TabBar tabBar;
	private FourViewsPanelView fourViewsPanel;
	private ViewsPanel topLeftViewsPanel;
	private ViewsPanel topRightViewsPanel;
	private ViewsPanel bottomLeftViewsPanel;
	private ViewsPanel bottomRightViewsPanel;
	
	public QuotesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflating with attachToRoot true makes the layout's children part of this view, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.view_quotes, this, true);
		
		content = (ViewGroup) findViewById(R.id.content);
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		// These views are built in code, not taken from the layout, and are placed either in the
		// content area or in the four panels.
		bestOffers = new BestOffersView(context);
		offers = new QuotesOffersView(context, null);
		priceHistory = new QuotesPriceHistoryView(context, null);
		tradingPrices = new QuotesTradingPricesView(context, null);
		stockDetails = new QuotesStockDetails(context, null);
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		
		// A top bar in the layout selects tab mode; without one, tabBar stays null, and the show
		// methods test for that to tell the modes apart.
		if (topBar != null) {
			topBar.setOnTopBarButtonClickListener(new OnTopBarButtonClickListener());
	
			tabBar = (TabBar) findViewById(R.id.tab_bar);
			tabBar.setOnTabSelectedListener(this);
	
			// Tab order fixes the indices that onTabSelected maps: 0 best offers, 1 offers, 2
			// price history, 3 trading price; details get no tab in this mode.
			tabBar.addTab(context.getString(R.string.title_best_offers));
			tabBar.addTab(context.getString(R.string.title_offers));
			tabBar.addTab(context.getString(R.string.title_price_history));
			tabBar.addTab(context.getString(R.string.title_trading_price));
	
			// Runs with firstTime still true, so the view is shown, but no listeners are added and
			// no data is requested yet.
			setCurrentView(this.bestOffers);
		}
		else {
			fourViewsPanel = (FourViewsPanelView) findViewById(R.id.four_views_panel);
			
			topLeftViewsPanel = fourViewsPanel.getTopLeftViewsPanel();
			topLeftViewsPanel.addTab(R.string.title_best_offers, bestOffers);
			
			topRightViewsPanel = fourViewsPanel.getTopRightViewsPanel();
			topRightViewsPanel.addTab(R.string.title_details, stockDetails);
			
			bottomLeftViewsPanel = fourViewsPanel.getBottomLeftViewsPanel();
			bottomLeftViewsPanel.addTab(R.string.title_offers, offers);
			
			bottomRightViewsPanel = fourViewsPanel.getBottomRightViewsPanel();
			bottomRightViewsPanel.addTab(R.string.title_price_history, priceHistory);
			// Price history and trading prices share the bottom-right panel, so only one is
			// visible; addListeners, requestData and refreshTabs check which tab it has selected.
			bottomRightViewsPanel.addTab(R.string.title_trading_price, tradingPrices);
			
			fourViewsPanel.setListener(new QuotesFourViewsPanelListener());
		}
	}
	
	private class QuotesFourViewsPanelListener implements FourViewsPanelListener {
		@Override
		public void onFourViewsPanelTabSelected(ViewsPanel viewsPanel, View selectedTabView) {
			// Selecting a tab reloads it the same way the panel's refresh action does.
			refreshTabs(selectedTabView);
		}

		@Override
		public void onFourViewsPanelEditView(ViewsPanel viewsPanel, View viewToEdit) {
		}

		@Override
		public void onFourViewsPanelRefreshView(ViewsPanel viewsPanel, View viewToRefresh) {
			refreshTabs(viewToRefresh);
		}
		
		/**
		 * Best offers and offers are always re-queued. Price history and trading price share a
		 * panel, so only the selected one keeps listeners and has its command queued ahead of
		 * them. A head already sent is not sent again here: the queue moves on with its answer.
		 */
		private void refreshTabs(View viewToRefresh) {
			// Taken before anything is queued, so the new head is sent here only if nothing was
			// already waiting.
			boolean idle = pendingCommands.isEmpty();
			
			if (viewToRefresh == bestOffers) {
				bestOffers.clear();
			}
			else if (viewToRefresh == stockDetails) {
				stockDetails.clear();
			}
			else if (viewToRefresh == offers) {
				offers.clear();
			}
			else if (viewToRefresh == tradingPrices) {
				tradingPrices.clear();
			}
			else if (viewToRefresh == priceHistory) {
				priceHistory.clear();
			}
			
			// Refreshing any of these three views queues both best offers and offers.
			if (viewToRefresh == bestOffers || viewToRefresh == stockDetails || viewToRefresh == offers) {
				queue(Command.GetStockBestOffers);
				queue(Command.GetStockOffers);
			}
			else {
				// Dropping both listeners first and adding back only the chosen one leaves exactly
				// one of the shared panel's views listening. Any view not matched above, null
				// included, takes this branch and is treated like trading prices.
				tradingPrices.removeListeners();
				priceHistory.removeListeners();
				
				if (viewToRefresh == priceHistory) {
					priceHistory.addListeners();
					queue(Command.GetPriceHistory);
				}
				else {
					tradingPrices.addListeners();
					queue(Command.GetTradingPrice);
				}

				queue(Command.GetStockBestOffers);
				queue(Command.GetStockOffers);
			}
			
			if (idle)
				processPendingCommands();
		}
		
		/** Queues the command unless it already waits unsent; the head, already sent, may be queued once more. */
		private void queue(Command command) {
			// lastIndexOf is -1 when the command is absent and 0 when only the head holds it.
			// Example: with [GetStockBestOffers] already sent, queuing it gives
			// [GetStockBestOffers, GetStockBestOffers]; queuing it again finds index 1 and adds
			// nothing.
			if (pendingCommands.lastIndexOf(command) < 1)
				pendingCommands.add(command);
		}
	}
	
	@Override
	public void onTabSelected(int index) {
		// Indices outside 0 to 3 change nothing.
		switch (index) {
			case 0:
				setCurrentView(this.bestOffers);
				break;
				
			case 1:
				setCurrentView(this.offers);
				break;
				
			case 2:
				setCurrentView(this.priceHistory);
				break;
				
			case 3:
				setCurrentView(this.tradingPrices);
				break;
		}
	}
	
	public void showBestOffers() {
		// In panel mode best offers have a panel of their own, so nothing is selected.
		if (tabBar != null)
			tabBar.selectTabWithTitle(getContext().getString(R.string.title_best_offers));
	}
	
	public void showTradingPrices() {
		// In panel mode this view shares the bottom-right panel with price history, so that
		// panel's tab is selected instead.
		if (tabBar != null)
			tabBar.selectTabWithTitle(getContext().getString(R.string.title_trading_price));
		else
			bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_trading_price));
	}
	
	public void showPriceHistory() {
		if (tabBar != null)
			tabBar.selectTabWithTitle(getContext().getString(R.string.title_price_history));
		else
			bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_price_history));
	}

	public void showOffers() {
		if (tabBar != null)
			tabBar.selectTabWithTitle(getContext().getString(R.string.title_offers));
	}
	
	private void setCurrentView(View view) {
		// Selecting the view already shown does nothing, so no data is cleared or requested again.
		if (currentView != view) {
			
			// Empties the queue and every view's data but keeps the stock info panel.
			clear(false);
			
			if (currentView != null) {
				// The old view is detached and stops listening before the new one takes its place.
				content.removeAllViews();
				
				if (currentView instanceof HomeBrokerDataComponent) {
					HomeBrokerDataComponent c = (HomeBrokerDataComponent) currentView;
					c.removeListeners();
				}
			}
			
			currentView = view;
			
			if (currentView != null) {
				// Skipped on the constructor's call; listeners come later through addListeners.
				if (currentView instanceof HomeBrokerDataComponent && ! firstTime) {
					HomeBrokerDataComponent c = (HomeBrokerDataComponent) currentView;
					c.addListeners();
					c.requestData();
				}
				
				firstTime = false;
				content.addView(currentView);
			}
		}
	}
	
	private void clear(boolean updateStockPanel) {
		if (updateStockPanel && stockInfoPanel != null)
			stockInfoPanel.clear();
		
		// Emptying the queue forgets the sent head as well; the next requestData builds a fresh
		// queue.
		pendingCommands.clear();
		
		bestOffers.clear();
		offers.clear();
		priceHistory.clear();
		tradingPrices.clear();
		stockDetails.clear();
	}
	
	public void refresh() {
		// Passing true also clears the stock info panel, along with the views and the queue.
		clear(true);
		
		requestData();
	}
	
	@Override
	public void reconnecting() {
		// Only clears; data is asked for again when reconnected is called.
		clear(true);
	}
	
	@Override
	public void reconnected() {
		requestData();
	}

	
	@Override
	public void addListeners() {
		// Every view and the queue are emptied before listening starts, so no earlier data stays
		// on screen.
		clear(true);
		
		HomeBrokerBusiness.getInstance(getContext()).addOnCurrentStockChangedListener(this);
		
		// Stock quote answers are needed only where the stock info panel exists.
		if (stockInfoPanel != null)
			HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockQuote, this);
		
		// In tab mode only the shown view listens. Panel mode never sets a current view, so the
		// next branch applies there on screens larger than large.
		if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
			HomeBrokerDataComponent c = (HomeBrokerDataComponent) currentView;
			c.addListeners();
		}
		else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			bestOffers.addListeners();
			stockDetails.addListeners();
			offers.addListeners();
			
			// Only the visible one of the shared bottom-right pair listens.
			if (bottomRightViewsPanel.getSelectedTabView() == priceHistory)
				priceHistory.addListeners();
			else
				tradingPrices.addListeners();
			
			// These four answer names reach processReceivedAnswer, which advances the queue.
			HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockBestOffers, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Name.PriceHistory, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Name.TradingPrice, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockOffers, this);
		}
	}

	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(getContext()).removeOnCurrentStockChangedListener(this);
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
		
		if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
			HomeBrokerDataComponent c = (HomeBrokerDataComponent) currentView;
			c.removeListeners();
		}
		else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			// Stops the offers updates started under the same key in processPendingCommands.
			HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(WINDOW_KEY_OFFERS);
			bestOffers.removeListeners();
			stockDetails.removeListeners();
			offers.removeListeners();
			priceHistory.removeListeners();
			tradingPrices.removeListeners();
		}
	}
	
	@Override
	public void requestData() {
		if (currentView != null && currentView instanceof HomeBrokerDataComponent) {
			// With a stock info panel these three views wait: a quote is requested first, and
			// answerReceived starts the view's own request once that quote arrives.
			if (currentView == offers && stockInfoPanel != null) {
				requestOffers = true;

				String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
				HomeBrokerBusiness.getInstance(getContext()).getStockQuote(stockKey);
			}
			else if (currentView == priceHistory && stockInfoPanel != null) {
				requestPriceHistory = true;

				String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
				HomeBrokerBusiness.getInstance(getContext()).getStockQuote(stockKey);
			}
			else if (currentView == tradingPrices && stockInfoPanel != null) {
				requestTradingPrice = true;

				String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
				HomeBrokerBusiness.getInstance(getContext()).getStockQuote(stockKey);
			}
			else {
				// Best offers, or any view when there is no stock info panel, request data at
				// once.
				HomeBrokerDataComponent c = (HomeBrokerDataComponent) currentView;
				c.requestData();
			}
		}
		else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			// Cancels offers updates from an earlier run before the queue is rebuilt.
			HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(WINDOW_KEY_OFFERS);
			
			pendingCommands.clear();
			
			// Queue order is the selected one of price history or trading price, then best offers,
			// then offers; with price history selected it is [GetPriceHistory, GetStockBestOffers,
			// GetStockOffers].
			if (bottomRightViewsPanel.getSelectedTabView() == priceHistory)
				pendingCommands.add(Command.GetPriceHistory);
			else
				pendingCommands.add(Command.GetTradingPrice);
			
			pendingCommands.add(Command.GetStockBestOffers);
			pendingCommands.add(Command.GetStockOffers);
			
			// Sends only the head; the rest go out one at a time as answers come back.
			processPendingCommands();
		}
	}
	
	@Override
	public void answerReceived(Answer answer) {
		// With a stock info panel, stock quote answers are handled here; every other answer, and
		// stock quotes when there is no panel, goes to the queue on screens larger than large.
		if (stockInfoPanel != null && answer.name == Name.StockQuote) {
			if (answer.result == Result.Success) {
				stockInfoPanel.setStockQuote(((StockQuoteAnswer) answer).quote);
					
				// The deferred request starts only if its view is still shown; otherwise its flag
				// is simply reset below.
				if (currentView == offers && requestOffers) {
					offers.requestData();
				}
				else if (currentView == priceHistory && requestPriceHistory) {
					priceHistory.requestData();
				}
				else if (currentView == tradingPrices && requestTradingPrice) {
					tradingPrices.requestData();
				}
				
				// All three flags reset after any successful quote, so a quote requested for one
				// view cannot start another view's request later.
				requestOffers = false;
				requestPriceHistory = false;
				requestTradingPrice = false;
			}
			else {
				// On failure the flags keep their values, so a later successful quote still starts
				// the waiting request.
				stockInfoPanel.clear();
			}
		}
		else if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			processReceivedAnswer(answer.name);
		}
	}
	
	private Command getFirstPendingCommand() {
		// Reads without removing: the head stays in place until its answer arrives.
		return pendingCommands.isEmpty() ? null : pendingCommands.get(0);
	}
	
	@SuppressWarnings("incomplete-switch")
	private void processPendingCommands() {
		if (! pendingCommands.isEmpty()) {
			Command command = getFirstPendingCommand();
			// The stock key is read at send time, so each queued command uses the stock that is
			// current when it goes out.
			String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();

			switch (command) {
				case GetStockBestOffers:
					HomeBrokerBusiness.getInstance(getContext()).getStockBestOffers(stockKey);
					break;
					
				case GetPriceHistory:
					HomeBrokerBusiness.getInstance(getContext()).getPriceHistory(stockKey);
					break;
					
				case GetTradingPrice:
					HomeBrokerBusiness.getInstance(getContext()).getTradingPrice(stockKey);
					break;

				case GetStockOffers:
					// Offers are the one request made under WINDOW_KEY_OFFERS, which
					// removeListeners and requestData use to stop its updates.
					HomeBrokerBusiness.getInstance(getContext()).getStockOffers(WINDOW_KEY_OFFERS, stockKey);
					break;
			}
		}
	}
	
	private void processReceivedAnswer(Name answerName) {
		// Only an answer matching the head advances the queue; any other answer changes nothing.
		// Example: with [GetTradingPrice, GetStockBestOffers, GetStockOffers], a StockOffers
		// answer is ignored, while a TradingPrice answer removes the head and sends
		// GetStockBestOffers.
		Command pendingCommand = getFirstPendingCommand();
		
		if (pendingCommand != null) {
			boolean commandAnswerReceived = false;
			
			if (pendingCommand == Command.GetStockBestOffers && answerName == Name.StockBestOffers) {
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetPriceHistory && answerName == Name.PriceHistory) {
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetTradingPrice && answerName == Name.TradingPrice) {
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetStockOffers && answerName == Name.StockOffers) {
				commandAnswerReceived = true;
			}
			
			if (commandAnswerReceived) {
				pendingCommands.remove(0);
				processPendingCommands();
			}
		}
	}
	
	@Override
	public void onCurrentStockChanged(Stock newStock) {
		// Clears every view and the stock info panel, then asks for data on the new current stock.
		refresh();
	}

	private class OnTopBarButtonClickListener implements TopBar.OnTopBarButtonClickListener {
		@Override
		public void onTopBarButtonClick(ButtonType type) {
			// Only the refresh button acts; other button types are ignored here.
			switch (type) {
				case Refresh:
					refresh();
					break;
					
				default:
					break;
			}
		}
	}
}
