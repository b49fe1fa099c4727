/*
 * Builds a four-panel trading screen for the current stock. Stock lists sit top left, offers and
 * details top right, and history, prices, orders, account and news tabs bottom left. The buy,
 * sell, edit, cancel and stop order forms sit bottom right. Data comes from the shared
 * HomeBrokerBusiness instance, which calls back on answers, stock or account changes and
 * reconnects. Requests this view sends itself go through a queue where only the head is in flight;
 * an answer with the matching name removes the head and sends the next. A stock-name view, an
 * authentication view and a small best-offers view are shared by all order forms and moved into
 * whichever form is selected.
 */
package br.com.tornebex.mirae.views.synthesis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Account;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Command;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockBestOffersAnswer;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.BestOffersView;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.StockNameView;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.mirae.views.account.AccountBalanceView;
import br.com.tornebex.mirae.views.account.AccountMyPositionView;
import br.com.tornebex.mirae.views.lists.ListsView;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.mirae.views.news.NewsView;
import br.com.tornebex.mirae.views.orders.OrderAuthenticationView;
import br.com.tornebex.mirae.views.orders.OrderView;
import br.com.tornebex.mirae.views.orders.OrdersController;
import br.com.tornebex.mirae.views.quotes.QuotesOffersView;
import br.com.tornebex.mirae.views.quotes.QuotesPriceHistoryView;
import br.com.tornebex.mirae.views.quotes.QuotesStockDetails;
import br.com.tornebex.mirae.views.quotes.QuotesTradingPricesView;

import java.util.ArrayList;
import java.util.List;

public class SynthesisView extends FrameLayout implements HomeBrokerAnswerListener, HomeBrokerConnectionComponent, HomeBrokerDataComponent,
															HomeBrokerBusiness.OnCurrentStockChangedListener, HomeBrokerBusiness.OnCurrentAccountChangedListener
{
	/**
	 * Subscription key passed with GetStockOffers, so that unregisterFromUpdates with the same key
	 * can later stop the offers updates started for this view.
	 */
	private static final int WINDOW_KEY_OFFERS = 223654;
	
	/**
	 * Requests waiting in order. Index 0 has already been sent and stays until an answer with the
	 * matching name arrives, so an empty list means none of this view's own requests is in flight.
	 */
	private List<Command> pendingCommands = new ArrayList<Command>();

	// Views regions
	private FourViewsPanelView fourViewsPanel;
	
	// TopLeft
	private ViewsPanel topLeftViewsPanel;
	// Lists
	private ListsView listsView;

	// TopRight
	private ViewsPanel topRightViewsPanel;
	// BestOffers
	private BestOffersView bestOffers;
	// Offers
	private QuotesOffersView offers;
	// StockDetails
	private QuotesStockDetails stockDetails;

	// BottomLeft
	private ViewsPanel bottomLeftViewsPanel;
	// Orders
	private OrdersController ordersController;
	// Price History
	private QuotesPriceHistoryView priceHistory;
	// Trading Prices
	private QuotesTradingPricesView tradingPrices;
	// Account Balance
	private AccountBalanceView balance;
	// My Position
	private AccountMyPositionView myPosition;
	// News
	private NewsView newsView;

	// BottomRight
	private ViewsPanel bottomRightViewsPanel;
	// StockNameView
	private StockNameView stockNameView;
	// AuthenticationView
	private OrderAuthenticationView authenticationView;
	// Best Offers
	private BestOffersView embeddedBestOffersView;
	
	/**
	 * Inflates the four-panel layout, creates every tab view, adds each to its panel and wires the
	 * order forms together. Bottom-right tabs are added by resolved title strings, the other
	 * panels by resource ids. Nothing is registered with the broker here; that happens in
	 * addListeners.
	 */
	public SynthesisView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_synthesis, this, true);
		
		fourViewsPanel = (FourViewsPanelView) findViewById(R.id.four_views_panel);
		
		listsView = new ListsView(context, ListsView.Mode.Small);
		
		topLeftViewsPanel = fourViewsPanel.getTopLeftViewsPanel();
		// Only the top-left panel shows an edit button, which is why onFourViewsPanelEditView only
		// has to handle the lists view.
		topLeftViewsPanel.setEditButtonVisible(true);
		topLeftViewsPanel.setContent(listsView);
		
		bestOffers = new BestOffersView(context);
		offers = new QuotesOffersView(context, null);
		stockDetails = new QuotesStockDetails(context, null);

		topRightViewsPanel = fourViewsPanel.getTopRightViewsPanel();
		topRightViewsPanel.addTab(R.string.title_best_offers, bestOffers);
		topRightViewsPanel.addTab(R.string.title_offers, offers);
		topRightViewsPanel.addTab(R.string.title_details, stockDetails);
		
		ordersController = new OrdersController(context);
		priceHistory = new QuotesPriceHistoryView(context, null);
		tradingPrices = new QuotesTradingPricesView(context, null);
		balance = new AccountBalanceView(context, null);
		myPosition = new AccountMyPositionView(context, null);
		newsView = new NewsView(context, NewsView.Mode.Small);
		
		bottomLeftViewsPanel = fourViewsPanel.getBottomLeftViewsPanel();
		bottomLeftViewsPanel.addTab(R.string.title_price_history, priceHistory);
		bottomLeftViewsPanel.addTab(R.string.title_trading_price, tradingPrices);
		bottomLeftViewsPanel.addTab(R.string.title_orders_list, ordersController.getListView());
		bottomLeftViewsPanel.addTab(R.string.title_account_balance, balance);
		bottomLeftViewsPanel.addTab(R.string.title_account_my_position, myPosition);
		myPosition.setParentViewsPanel(bottomLeftViewsPanel);
		bottomLeftViewsPanel.addTab(R.string.title_news, newsView);
		newsView.setParentViewsPanel(bottomLeftViewsPanel);
		
		stockNameView = new StockNameView(context, null);
		authenticationView = new OrderAuthenticationView(context, null);
		// The same authentication view instance is handed to the controller and is later moved
		// between order forms by embedViewsIntoView.
		ordersController.setAuthenticationView(authenticationView);
		embeddedBestOffersView = new BestOffersView(context, BestOffersView.ViewType.Small);
		// Clicking a price in this small view copies it into the selected order form; see
		// OnOfferClickListener.
		embeddedBestOffersView.setOnOfferClickListener(new OnOfferClickListener());
		
		bottomRightViewsPanel = fourViewsPanel.getBottomRightViewsPanel();
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_buy), ordersController.getBuyView());
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_sell), ordersController.getSellView());
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_edit), ordersController.getEditView());
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_cancel), ordersController.getCancelView());
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_stop_buy), ordersController.getStopBuyView());
		bottomRightViewsPanel.addTab(context.getString(R.string.title_orders_stop_sell), ordersController.getStopSellView());
		
		// Begin with buy view selected and add other views to it
		embedViewsIntoView(ordersController.getBuyView());
		
		// Set last, after every tab exists, because the listener's callbacks compare the selected
		// view against these fields.
		fourViewsPanel.setListener(new SynthesisFourViewsPanelListener());
	}

	/**
	 * True as soon as any one of the four panels shows a modal.
	 */
	public boolean isShowingModal()
	{
		return (topLeftViewsPanel != null && topLeftViewsPanel.isShowingModal())
				|| (topRightViewsPanel != null && topRightViewsPanel.isShowingModal())
				|| (bottomLeftViewsPanel != null && bottomLeftViewsPanel.isShowingModal())
				|| (bottomRightViewsPanel != null && bottomRightViewsPanel.isShowingModal());
	}

	/**
	 * Each panel is checked on its own, so several open modals close in one call; clear relies on
	 * this before wiping the tab contents.
	 */
	public void hideModal()
	{
		// Hide modal on views
		if (topLeftViewsPanel != null && topLeftViewsPanel.isShowingModal())
		{
			topLeftViewsPanel.hideModal();
		}
		if (topRightViewsPanel != null && topRightViewsPanel.isShowingModal())
		{
			topRightViewsPanel.hideModal();
		}
		if (bottomLeftViewsPanel != null && bottomLeftViewsPanel.isShowingModal())
		{
			bottomLeftViewsPanel.hideModal();
		}
		if (bottomRightViewsPanel != null && bottomRightViewsPanel.isShowingModal())
		{
			bottomRightViewsPanel.hideModal();
		}
	}

	/**
	 * Tabs are found by their visible title, so these strings must stay the same as the ones
	 * passed to addTab.
	 */
	public void showOrders()
	{
		bottomLeftViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_list));
	}

	public void showMyPosition()
	{
		bottomLeftViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_account_my_position));
	}
	
	/**
	 * Switches to the buy form and, when a price is given, fills it after passing it through
	 * MiraeUtils.removeSignal; a null price keeps whatever the form already holds.
	 */
	public void showBuy(String price)
	{
		bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_buy));
		
		if (price != null)
		{
			ordersController.getBuyView().setPrice(MiraeUtils.removeSignal(price));
		}
	}

	/**
	 * Same as showBuy, for the sell form.
	 */
	public void showSell(String price)
	{
		bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_sell));
		
		if (price != null)
		{
			ordersController.getSellView().setPrice(MiraeUtils.removeSignal(price));
		}
	}
	
	public void showBestOffers()
	{
		topRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_best_offers));
	}

	/**
	 * Switches to the cancel form and loads the order into it; with a null order the form keeps
	 * its previous content.
	 */
	public void showCancel(StockOrderAnswer order)
	{
		bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_cancel));
		
		if (order != null)
		{
			ordersController.getCancelView().setOrder(order);
		}
	}

	/**
	 * Same as showCancel, for the edit form.
	 */
	public void showEdit(StockOrderAnswer order)
	{
		bottomRightViewsPanel.selectTabWithTitle(getContext().getString(R.string.title_orders_edit));
		
		if (order != null)
		{
			ordersController.getEditView().setOrder(order);
		}
	}

	/**
	 * Drops all shown data and the request queue; the stock-name and authentication views are left
	 * untouched. With the queue empty, answers still due for earlier requests advance nothing
	 * until requestData fills it again.
	 */
	private void clear()
	{
		hideModal();
		
		// Clear the commands pending registration
		pendingCommands.clear();
		
		listsView.clear();
		bestOffers.clear();
		offers.clear();
		stockDetails.clear();
		ordersController.clear();
		priceHistory.clear();
		tradingPrices.clear();
		balance.clear();
		myPosition.clear();
		newsView.clear();
		
		embeddedBestOffersView.clear();
	}

	/**
	 * Only the bottom-left tab currently shown is refreshed for the new account. The other account
	 * tabs get fresh data when next selected, since refreshTabs requests data for them.
	 */
	@Override
	public void onCurrentAccountChanged(Account newAccount)
	{
		if (bottomLeftViewsPanel.getSelectedTabView() == balance)
		{
			balance.refresh();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == myPosition)
		{
			myPosition.refresh();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == ordersController.getListView())
		{
			ordersController.requestData();
		}
	}

	/**
	 * A new stock makes every shown value stale, so all tabs are wiped and the selected ones are
	 * requested again for the new stock.
	 */
	@Override
	public void onCurrentStockChanged(Stock newStock)
	{
		clear();
		requestData();
	}

	/**
	 * Data is wiped as soon as the link drops and is requested again only when reconnected is
	 * called.
	 */
	@Override
	public void reconnecting()
	{
		clear();
	}
	
	@Override
	public void reconnected()
	{
		requestData();
	}

	/**
	 * Starts with clear so nothing from before the registration stays on screen. Only the selected
	 * top-right and bottom-left tabs get their own listeners here; others get theirs from
	 * refreshTabs when selected. The five answer names at the end include the answer of each
	 * command the queue can send, which keeps the queue moving.
	 */
	@Override
	public void addListeners()
	{
		clear();
		
		HomeBrokerBusiness.getInstance(getContext()).addOnCurrentAccountChangedListener(this);
		HomeBrokerBusiness.getInstance(getContext()).addOnCurrentStockChangedListener(this);

		listsView.addListeners();

		if (topRightViewsPanel.getSelectedTabView() == bestOffers)
		{
			bestOffers.addListeners();
		}
		else if (topRightViewsPanel.getSelectedTabView() == offers)
		{
			offers.addListeners();
		}
		else if (topRightViewsPanel.getSelectedTabView() == stockDetails)
		{
			stockDetails.addListeners();
		}
		
		ordersController.addListeners();
		
		if (bottomLeftViewsPanel.getSelectedTabView() == priceHistory)
		{
			priceHistory.addListeners();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == tradingPrices)
		{
			tradingPrices.addListeners();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == balance)
		{
			balance.addListeners();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == myPosition)
		{
			myPosition.addListeners();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == newsView)
		{
			newsView.addListeners();
		}
		
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.PriceHistory, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.TradingPrice, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockBestOffers, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockQuote, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockOffers, this);
	}

	/**
	 * Unlike addListeners, this removes the listeners of every tab, selected or not. The final
	 * call takes no answer name and undoes the five addListener calls.
	 */
	@Override
	public void removeListeners()
	{
		HomeBrokerBusiness.getInstance(getContext()).removeOnCurrentAccountChangedListener(this);
		HomeBrokerBusiness.getInstance(getContext()).removeOnCurrentStockChangedListener(this);

		listsView.removeListeners();

		bestOffers.removeListeners();
		offers.removeListeners();
		stockDetails.removeListeners();
		
		ordersController.removeListeners();
		
		priceHistory.removeListeners();
		tradingPrices.removeListeners();
		balance.removeListeners();
		myPosition.removeListeners();
		newsView.removeListeners();

		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
	}
	
	/**
	 * Rebuilds the queue from scratch for the current tabs; tabs that ask the broker through their
	 * own requestData are not queued. Example: price history at bottom left and offers at top
	 * right give GetPriceHistory, GetStockBestOffers, GetStockOffers. Only the first is sent now,
	 * and each matching answer sends the next.
	 */
	@Override
	public void requestData()
	{
		// The old offers subscription is dropped before the queue is rebuilt; if offers is still
		// selected, the GetStockOffers queued below opens it again.
		HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(WINDOW_KEY_OFFERS);

		pendingCommands.clear();

		listsView.requestData();

		if (bottomLeftViewsPanel.getSelectedTabView() == priceHistory)
		{
			pendingCommands.add(Command.GetPriceHistory);
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == tradingPrices)
		{
			pendingCommands.add(Command.GetTradingPrice);
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == ordersController.getListView())
		{
			ordersController.requestData();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == balance)
		{
			balance.requestData();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == myPosition)
		{
			myPosition.requestData();
		}
		else if (bottomLeftViewsPanel.getSelectedTabView() == newsView)
		{
			newsView.requestData();
		}
		// Always queued because the small best-offers view inside the order forms shows them
		// whatever tab is selected.
		pendingCommands.add(Command.GetStockBestOffers);
		if (topRightViewsPanel.getSelectedTabView() == offers)
		{
			pendingCommands.add(Command.GetStockOffers);
		}
		
		// Sends only the head; the rest follow through processReceivedAnswer.
		processPendingCommands();
	}
	
	/**
	 * Only StockQuote and StockBestOffers update this view directly, and only for the current
	 * stock, so answers for a stock left earlier are ignored. Every answer, failed or not, is then
	 * passed to the queue, so a failed request still lets the next one be sent.
	 */
	@Override
	public void answerReceived(Answer answer)
	{
		switch (answer.name)
		{
			case StockQuote:
			{
				// A failed quote leaves the small view as it is, while a failed best-offers answer
				// below clears it.
				if (answer.result != Answer.Result.Success)
					break;
				StockQuoteAnswer quoteAnswer = (StockQuoteAnswer) answer;
				if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(quoteAnswer.key))
				{
					embeddedBestOffersView.updateStockQuote(quoteAnswer.quote);
				}
				break;
			}
			case StockBestOffers:
			{
				if (answer.result == Answer.Result.Success)
				{
					StockBestOffersAnswer bestOffersAnswer = (StockBestOffersAnswer) answer;
					if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(bestOffersAnswer.key))
					{
						embeddedBestOffersView.updateBestOffers(bestOffersAnswer);
					}
				}
				else
				{
					embeddedBestOffersView.clear();
				}
				break;
			}
		}

		processReceivedAnswer(answer.name);
	}

	/**
	 * Returns null on an empty queue instead of letting get(0) throw.
	 */
	private Command getFirstPendingCommand()
	{
		return pendingCommands.isEmpty() ? null : pendingCommands.get(0);
	}
	
	/**
	 * Sends the head without removing it; it stays until its answer arrives. Calling this again
	 * while the head is in flight sends it a second time, which is why refreshTabs only calls it
	 * when the queue was empty. The stock key is read at send time, so each command uses the stock
	 * current when its turn comes.
	 */
	private void processPendingCommands()
	{
		if (!pendingCommands.isEmpty())
		{
			Command command = getFirstPendingCommand();
			String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
			
			switch (command)
			{
				case GetStockBestOffers:
					HomeBrokerBusiness.getInstance(getContext()).getStockBestOffers(stockKey);
					break;
				case GetPriceHistory:
					HomeBrokerBusiness.getInstance(getContext()).getPriceHistory(stockKey);
					break;
				case GetStockOffers:
					HomeBrokerBusiness.getInstance(getContext()).getStockOffers(WINDOW_KEY_OFFERS, stockKey);
					break;
				case GetTradingPrice:
					HomeBrokerBusiness.getInstance(getContext()).getTradingPrice(stockKey);
					break;
			}
		}
	}
	
	/**
	 * Matching is by answer name only: any StockBestOffers answer completes a pending
	 * GetStockBestOffers, even one from an earlier request. An answer that does not match the
	 * head, such as a StockQuote, leaves the queue as it is.
	 */
	private void processReceivedAnswer(Answer.Name answerName)
	{
		// Check if there is a pending command
		Command pendingCommand = getFirstPendingCommand();
		if (pendingCommand != null)
		{
			boolean commandAnswerReceived = false;
			
			if (pendingCommand == Command.GetStockBestOffers && answerName == Answer.Name.StockBestOffers)
			{
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetPriceHistory  && answerName == Answer.Name.PriceHistory)
			{
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetTradingPrice && answerName == Answer.Name.TradingPrice)
			{
				commandAnswerReceived = true;
			}
			else if (pendingCommand == Command.GetStockOffers && answerName == Answer.Name.StockOffers)
			{
				commandAnswerReceived = true;
			}
			
			if (commandAnswerReceived)
			{
				// Removed before processPendingCommands so the next command, not this one, becomes
				// the head and is sent.
				pendingCommands.remove(0);
				// Process next pending command
				processPendingCommands();
			}
		}
	}
	
	/**
	 * Moves the three shared views into the given order form. The form must be an OrderView whose
	 * layout holds the stock name, authentication and best-offers content frames.
	 */
	private void embedViewsIntoView(View view)
	{
		addViewToContentView(stockNameView, R.id.stock_name_content, view);
		addViewToContentView(authenticationView, R.id.authentication_content, view);
		addViewToContentView(embeddedBestOffersView, R.id.best_offers_content, view);
	}

	/**
	 * An Android view can have only one parent, so the view is first detached from where it was;
	 * that parent must be a FrameLayout for the cast. The content frame is looked up inside
	 * parentView. The moved view is disabled when that form's isValidated returns true, enabled
	 * otherwise.
	 */
	private void addViewToContentView(View view, int contentId, View parentView)
	{
		FrameLayout parent = (FrameLayout) view.getParent();
		if (parent != null)
		{
			parent.removeView(view);
		}
		
		FrameLayout content = (FrameLayout) parentView.findViewById(contentId);
		content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		OrderView.setViewAndSubviewsEnabled(view, !((OrderView) parentView).isValidated());
	}
	
	private class SynthesisFourViewsPanelListener implements FourViewsPanelView.FourViewsPanelListener
	{
		@Override
		public void onFourViewsPanelTabSelected(ViewsPanel viewsPanel, View view)
		{
			if (viewsPanel == bottomRightViewsPanel)
			{
				embedViewsIntoView(view);
			}
			else
			{
				refreshTabs(viewsPanel, view);
			}
		}

		@Override
		public void onFourViewsPanelEditView(ViewsPanel viewsPanel, View view)
		{
			// Opens the full lists screen through the main activity; other views have no edit
			// handling.
			if (view == listsView)
			{
				MainActivity.getInstance().showLists();
			}
		}

		@Override
		public void onFourViewsPanelRefreshView(ViewsPanel viewsPanel, View view)
		{
			if (view == listsView)
			{
				listsView.refresh();
			}
			else
			{
				refreshTabs(viewsPanel, view);
			}
		}
		
		/**
		 * Clears the given tab and queues what it needs, adding to requests already pending rather
		 * than replacing them. idle is read before anything is queued. If the queue was empty,
		 * nothing is in flight and the head must be sent at the end; otherwise the current head's
		 * answer sends the new entries in turn.
		 */
		private void refreshTabs(ViewsPanel viewsPanel, View view)
		{
			boolean idle = pendingCommands.isEmpty();
			
			if (view == bestOffers)
			{
				bestOffers.clear();
			}
			else if (view == offers)
			{
				offers.clear();
			}
			else if (view == stockDetails)
			{
				stockDetails.clear();
			}
			else if (view == priceHistory)
			{
				priceHistory.clear();
			}
			else if (view == tradingPrices)
			{
				tradingPrices.clear();
			}
			else if (view == balance)
			{
				balance.clear();
			}
			else if (view == myPosition)
			{
				myPosition.clear();
			}
			else if (view == newsView)
			{
				newsView.clear();
			}
			else if (viewsPanel == bottomRightViewsPanel)
			{
				embeddedBestOffersView.clear();
				queue(Command.GetStockBestOffers);
			}
			
			// Listeners are swapped so that the shown data tab is registered; then its data is
			// queued or requested directly, and best offers are queued for the order forms.
			if (viewsPanel == bottomLeftViewsPanel)
			{
				priceHistory.removeListeners();
				tradingPrices.removeListeners();
				newsView.removeListeners();
				
				if (view instanceof HomeBrokerDataComponent)
				{
					((HomeBrokerDataComponent) view).addListeners();
				}
				
				if (view == priceHistory)
				{
					queue(Command.GetPriceHistory);
				}
				else if (view == tradingPrices)
				{
					queue(Command.GetTradingPrice);
				}
				else if (view == ordersController.getListView())
				{
					ordersController.requestData();
				}
				else if (view == balance)
				{
					balance.requestData();
				}
				else if (view == myPosition)
				{
					myPosition.requestData();
				}
				else if (view == newsView)
				{
					newsView.requestData();
				}

				// Entries are appended to the existing queue without clearing it, and only an
				// idle queue has its head sent here; a busy one moves on with its head's answer.
				queue(Command.GetStockBestOffers);
				if (topRightViewsPanel.getSelectedTabView() == offers)
				{
					queue(Command.GetStockOffers);
				}
				
			}
			// Only the shown top-right tab keeps its listeners; every tab in this panel is cast to
			// HomeBrokerDataComponent here.
			if (viewsPanel == topRightViewsPanel)
			{
				// Drops the offers subscription; a GetStockOffers sent after it renews it.
				HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(WINDOW_KEY_OFFERS);
				bestOffers.removeListeners();
				offers.removeListeners();
				stockDetails.removeListeners();
				((HomeBrokerDataComponent) view).addListeners();

				queue(Command.GetStockBestOffers);
				if (view == offers)
				{
					queue(Command.GetStockOffers);
				}
			}
			
			if (idle)
			{
				processPendingCommands();
			}
		}
		
		/**
		 * Queues the command unless it already waits unsent. The head, already sent, may be queued
		 * once more: its answer may come from before this refresh (or before the unregister above).
		 */
		private void queue(Command command)
		{
			// Example: with [GetStockBestOffers] pending, a call adds a second copy (last index
			// 0); a further call adds nothing (last index 1).
			if (pendingCommands.lastIndexOf(command) < 1)
			{
				pendingCommands.add(command);
			}
		}
	}
	
	/**
	 * Copies a clicked price into the shown order form; on the edit and cancel forms the click is
	 * ignored. Unlike showBuy and showSell, the price is used without removeSignal.
	 */
	private class OnOfferClickListener implements BestOffersView.OnOfferClickListener
	{
		@Override
		public void onClickOfferPriced(String price)
		{
			if (bottomRightViewsPanel.getSelectedTabView() == ordersController.getBuyView())
			{
				ordersController.getBuyView().setPrice(price);
			}
			else if (bottomRightViewsPanel.getSelectedTabView() == ordersController.getSellView())
			{
				ordersController.getSellView().setPrice(price);
			}
			else if (bottomRightViewsPanel.getSelectedTabView() == ordersController.getStopBuyView())
			{
				ordersController.getStopBuyView().setPrice(price);
			}
			else if (bottomRightViewsPanel.getSelectedTabView() == ordersController.getStopSellView())
			{
				ordersController.getStopSellView().setPrice(price);
			}
		}
	}
}
