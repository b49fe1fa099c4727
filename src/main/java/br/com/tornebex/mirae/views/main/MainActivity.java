/*
 * Hosts the main screen: a content frame shows one section view at a time (quotes, orders,
 * account, lists, news, and synthesis on screens bigger than large), chosen by the tab bar, the
 * top bar menu or results from child activities. Only the current view gets data: if it implements
 * HomeBrokerDataComponent, listeners are added and data requested while the activity is resumed or
 * a modal is shown, and removed on pause, on a view switch or on destroy. Modal screens reach it
 * through getInstance and use setShowingModal, modalResumed, modalPaused and modalWillHide, so
 * data keeps flowing while the modal covers it. Connection events go to the current view.
 */
package br.com.tornebex.mirae.views.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.HomeBrokerActivity;
import br.com.tornebex.mirae.util.ModalActivity;
import br.com.tornebex.mirae.views.BestOfferTapActivity;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.account.AccountView;
import br.com.tornebex.mirae.views.lists.ListsView;
import br.com.tornebex.mirae.views.menu.MenuView;
import br.com.tornebex.mirae.views.news.NewsView;
import br.com.tornebex.mirae.views.orders.OrdersView;
import br.com.tornebex.mirae.views.quotes.QuotesView;
import br.com.tornebex.mirae.views.search.SearchStockView;
import br.com.tornebex.mirae.views.synthesis.SynthesisView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends HomeBrokerActivity implements HomeBrokerConnectionComponent {

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
	 * newer instance keeps its reference when an older one is destroyed later.
	 */
	private static MainActivity instance;
	private FrameLayout content;
	private MainTabBar tabBar;
	private MainTopBar topBar;
	private View currentView;
	private SynthesisView synthesisView;
	private QuotesView quotesView;
	private OrdersView ordersView;
	private AccountView accountView;
	private ListsView listsView;
	private NewsView newsView;
	/**
	 * Stays true until the first view is set; that first view's data is started by onResume, not
	 * by setCurrentView.
	 */
	private boolean firstTime = true;
	private boolean showingModal;
    /**
     * Set by modalWillHide so the next onResume only clears the modal state.
     */
    private boolean modalWillHide;
    /**
     * True between onResume and onPause; setCurrentView starts data for a new view only while this
     * holds or a modal is shown.
     */
    private boolean resumed;
	private ModalActivity modal;
	
	public static MainActivity getInstance() {
		return MainActivity.instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainActivity.instance = this;
		
		this.setContentView(R.layout.activity_main);
		this.content = (FrameLayout)this.findViewById(R.id.content);
		
		// Built only on screens bigger than large, so each use checks it for null.
		if(br.com.tornebex.util.Helper.isScreenLayoutSizeBiggerThanLarge(this)) {
			synthesisView = new SynthesisView(this, null);
		}
		
		this.quotesView = new QuotesView(this, null);
		this.ordersView = new OrdersView(this, null);
		this.accountView = new AccountView(this, null);
		this.listsView = new ListsView(this);
		this.newsView = new NewsView(this);
		this.tabBar = (MainTabBar) this.findViewById(R.id.tab_bar);
		
		if(this.tabBar != null) {
			this.tabBar.setOnCheckedChangeListener(new OnTabCheckedChangeListener(this));
			// Checking the tab fires the listener above, which makes the lists view current.
			this.tabBar.check(R.id.bt_tab_lists);
		}
		
		this.topBar = (MainTopBar) this.findViewById(R.id.main_top_bar);
		
		if(this.topBar != null) {
			this.topBar.setMenuListener(new TopBarMenuListener(this));
			this.topBar.setSearchListener(new TopBarSearchListener(this));
			
			// Without the synthesis view, the view that the tab bar set stays current.
			if(this.synthesisView != null) {
				this.setCurrentView(this.synthesisView);
			}
		}
		
		HomeBrokerBusiness.getInstance(this.getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        resumed = true;
        // When a modal said it will hide, the modal state is cleared and no new request is made;
        // while showingModal was set, onPause left the listeners in place.
        if (modalWillHide) {
            modalWillHide = false;
            showingModal = false;
            modal = null;
        } else if (!showingModal) {
            startRetrievingData();
        }
	}
    /**
     * Lets a modal restart the current view's data while this activity lies paused beneath it.
     */
    public void modalResumed() {
        startRetrievingData();
    }

    private void startRetrievingData() {
        if (currentView instanceof HomeBrokerDataComponent) {
            HomeBrokerDataComponent dataComponent = (HomeBrokerDataComponent) currentView;
            // Listeners are added before the request, so data that arrives in reply has a
            // receiver.
            dataComponent.addListeners();
            dataComponent.requestData();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        resumed = false;

        if (!showingModal) {
            stopRetrievingData();
        }
    }
    /**
     * Lets a modal stop the current view's data while this activity lies paused beneath it.
     */
    public void modalPaused() {
        stopRetrievingData();
    }

    private void stopRetrievingData() {
        if (currentView instanceof HomeBrokerDataComponent) {
            HomeBrokerDataComponent dataComponent = (HomeBrokerDataComponent)currentView;
            dataComponent.removeListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the current view's inner state (lists editing, synthesis or account
        // modal, news content) and leaves the activity only when none applies.
        if (currentView == listsView && listsView.isEditing()) {
            listsView.setEditing(false);
        } else if (synthesisView != null && currentView == synthesisView && synthesisView.isShowingModal()) {
            synthesisView.hideModal();
        } else if (currentView == accountView && accountView.isShowingModal()) {
            accountView.hideModal();
        } else if (currentView == newsView && newsView.isShowingNewsContent()) {
            newsView.hideNewsContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
	protected void onDestroy() {
        // Runs before the references are cleared, since it acts on currentView.
        stopRetrievingData();
        this.content = null;
		this.tabBar = null;
		this.synthesisView = null;
		this.quotesView = null;
		this.ordersView = null;
		this.accountView = null;
		this.listsView = null;
		this.newsView = null;
        this.currentView = null;
        this.modal = null;
        
        if(MainActivity.instance == this) {
			MainActivity.instance = null;
		}
        
		super.onDestroy();
	}
	
	/**
	 * With a tab bar, checking the tab fires its listener, which calls setCurrentViewForTab;
	 * without one the view is set directly, so both paths end in setCurrentView.
	 */
	private void selectTab(int tabId) {
		if(this.tabBar != null) {
			this.tabBar.check(tabId);
		} else {
			this.setCurrentViewForTab(tabId);
		}
	}
	
	private void setCurrentViewForTab(int tabId) {
		View view = this.getViewForTabId(tabId);
		
		if(view != null) {
			this.setCurrentView(view);
		}
	}
	
	/**
	 * Setting the view already shown does nothing, so its data is not restarted; otherwise the old
	 * view is removed and its listeners dropped before the new one is added.
	 */
	private void setCurrentView(View view) {
		if(this.currentView != view) {
			if(this.currentView != null) {
				this.content.removeAllViews();
                stopRetrievingData();
			}
			
			this.currentView = view;
			
			if(this.currentView != null) {
				// While paused without a modal (back from the menu), onResume starts it.
				if(!this.firstTime && (this.resumed || this.showingModal)) {
                    startRetrievingData();
				}
				this.firstTime = false;
				this.content.addView(this.currentView);				
			}
		}
	}
	
	public void setShowingModal(boolean showingModal) {
		this.showingModal = showingModal;
	}
    
    public void setModalBeingShown(ModalActivity modal) {
        this.modal = modal;
    }
    
    public void modalWillHide() {
        this.modalWillHide = true;
    }
	
	public void showLists() {
		this.selectTab(R.id.bt_tab_lists);
		this.listsView.showLists();
	}
	
	public void showQuote(String stockCode) {
		// The stock is set before the switch, so it is already current when the switch starts the
		// quotes view's data request.
		HomeBrokerBusiness.getInstance(this).setCurrentStock(new Stock(stockCode, null));
		this.selectTab(R.id.bt_tab_quotes);
	}
	
	/**
	 * When synthesis is current it handles the request in place; otherwise the tab owning the
	 * feature is selected first and then told which page to show, as in the show methods below.
	 */
	public void showBestOffers() {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showBestOffers();
		} else {
			this.selectTab(R.id.bt_tab_quotes);
			this.quotesView.showBestOffers();
		}
	}
	
	public void showOrders() {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showOrders();
		} else {
			this.selectTab(R.id.bt_tab_orders);
			this.ordersView.showOrders();
		}
	}
	
	public void showSell(String stockCode) {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showSell(stockCode);
		} else {
			this.selectTab(R.id.bt_tab_orders);
			this.ordersView.showSell(stockCode);
		}
	}
	
	public void showBuy(String stockCode) {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showBuy(stockCode);
		} else {
			this.selectTab(R.id.bt_tab_orders);
			this.ordersView.showBuy(stockCode);
		}
	}
	
	public void showCancel(StockOrderAnswer order) {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showCancel(order);
		} else {
			this.selectTab(R.id.bt_tab_orders);
			this.ordersView.showCancel(order);
		}
	}
	
	public void showEdit(StockOrderAnswer order) {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showEdit(order);
		} else {
			this.selectTab(R.id.bt_tab_orders);
			this.ordersView.showEdit(order); 
		}
	}
	
	public void showMyPosition() {
		if(this.synthesisView != null && this.currentView == this.synthesisView) {
			this.synthesisView.showMyPosition();
		} else {
			this.selectTab(R.id.bt_tab_account);
			this.accountView.showMyPosition();
		}
	}
	
	public void showSearch() {
		// Larger screens search in the top bar; otherwise ContainerActivity hosts SearchStockView,
		// and its result sets the current stock in onActivityResult.
		if(br.com.tornebex.util.Helper.isScreenLayoutSizeBiggerThanLarge(this)) {
			this.topBar.showSearch();
		} else {
			Intent intent = new Intent(this, ContainerActivity.class);
			intent.putExtra("EXTRA_VIEW_CLASS", SearchStockView.class.getName());
			this.startActivityForResult(intent, SearchStockView.REQUEST_CODE_SET_CURRENT_STOCK);
		}
	}
	
	public void showSearchToAdd(List<String> stocksToIgnore) {
		if(br.com.tornebex.util.Helper.isScreenLayoutSizeBiggerThanLarge(this)) {
			this.topBar.showSearchToAdd(stocksToIgnore);
		} else {
			Intent intent = new Intent(this, ContainerActivity.class);
			intent.putExtra("EXTRA_VIEW_CLASS", SearchStockView.class.getName());
			// The list is copied into an ArrayList, which the Serializable extra accepts.
			intent.putExtra("STOCKS_TO_IGNORE", new ArrayList<String>(stocksToIgnore));			
			this.startActivityForResult(intent, SearchStockView.REQUEST_CODE_ADD_STOCK_CODE);
		}
	}
	
	public void showMenu() {
		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtra("EXTRA_VIEW_CLASS", MenuView.class.getName());
		this.startActivityForResult(intent, MenuView.REQUEST_CODE_GO_TO);
	}
	
	/**
	 * There is no synthesis tab; an unknown id gives null, which setCurrentViewForTab ignores.
	 */
	private View getViewForTabId(int id) {
		View view;
		
		switch (id) {
		case R.id.bt_tab_quotes:
			view = this.quotesView;
			break;
		case R.id.bt_tab_orders:
			view = this.ordersView;
			break;
		case R.id.bt_tab_account:
			view = this.accountView;
			break;
		case R.id.bt_tab_lists:
			view = this.listsView;
			break;
		case R.id.bt_tab_news:
			view = this.newsView;
			break;
		default:
			view = null;
			break;
		}
		
		return view;
	}
	
	/**
	 * The synthesis entry gives null on screens where that view was not built; the menu listener
	 * then ignores the click.
	 */
	public View getViewForMenuId(int id) {
		View view;
		
		switch (id) {
		case R.id.bt_quotes:
			view = this.quotesView;
			break;
		case R.id.bt_synthesis:
			view = this.synthesisView;
			break;
		case R.id.bt_orders:
			view = this.ordersView;
			break;
		case R.id.bt_lists:
			view = this.listsView;
			break;
		case R.id.bt_news:
			view = this.newsView;
			break;
		case R.id.bt_account:
			view = this.accountView;
			break;
		default:
			view = null;
			break;
		}
		
		return view;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results are dispatched by request code; unknown codes go to the superclass.
		switch (requestCode) {
		case StockTapActivity.REQUEST_CODE:
			if(resultCode == RESULT_OK) {
				String stockKey = data.getStringExtra("STOCK");
				
				StockTapActivity.ReturnAction action = (StockTapActivity.ReturnAction) data.getSerializableExtra("RETURN_ACTION");
				
				switch (action) {
				case ShowBestOffers:
					// A missing or empty stock key leaves the current stock as it was; the show
					// call gets a null code and works with whatever stock is current.
					if(stockKey != null && stockKey.length() > 0) {
						Stock stock = new Stock(stockKey, null);
						HomeBrokerBusiness.getInstance(this).setCurrentStock(stock);
					}
					this.showBestOffers();
					break;
				case ShowBuy:
					if(stockKey != null && stockKey.length() > 0) {
						Stock stock = new Stock(stockKey, null);
						HomeBrokerBusiness.getInstance(this).setCurrentStock(stock);
					}
					this.showBuy(null);
					break;
				case ShowSell:
					if(stockKey != null && stockKey.length() > 0) {
						Stock stock = new Stock(stockKey, null);
						HomeBrokerBusiness.getInstance(this).setCurrentStock(stock);
					}
					this.showSell(null);
					break;
				case ShowCancel:
					StockOrderAnswer order = data.getParcelableExtra("ORDER");
					this.showCancel(order);
					break;
				case ShowEdit:
					StockOrderAnswer orderToEdit = data.getParcelableExtra("ORDER");
					this.showEdit(orderToEdit);
					break;
				default:
					break;
				}
			}
			break;
		// Each menu entry selects its tab and then a page of that view; entries with a show method
		// let synthesis handle them when it is current.
		case MenuView.REQUEST_CODE_GO_TO:
			if(resultCode == RESULT_OK) {
				MenuView.MenuEntry entry = (MenuView.MenuEntry) data.getSerializableExtra("MENU_ENTRY");
				switch (entry) {
				case QuotesBestOffers:
					this.showBestOffers();
					break;
				case QuotesTradingPrices:
					this.selectTab(R.id.bt_tab_quotes);
					this.quotesView.showTradingPrices();
					break;
				case QuotesPriceHistory:
					this.selectTab(R.id.bt_tab_quotes);
					this.quotesView.showPriceHistory();
					break;
				case QuotesOffers:
					this.selectTab(R.id.bt_tab_quotes);
					this.quotesView.showOffers();
					break;
				case OrdersBuy:
					this.showBuy(null);
					break;
				case OrdersSell:
					this.showSell(null);
					break;
				case OrdersEdit:
					this.showEdit(null);
					break;
				case OrdersCancel:
					this.showCancel(null);
					break;
				case OrdersStopBuy:
					this.selectTab(R.id.bt_tab_orders);
					this.ordersView.showStopBuy();
					break;
				case OrdersStopSell:
					this.selectTab(R.id.bt_tab_orders);
					this.ordersView.showStopSell();
					break;
				case AccountMyPosition:
					this.showMyPosition();
					break;
				case AccountInvestments:
					this.selectTab(R.id.bt_tab_account);
					this.accountView.showInvestments();
					break;
				case AccountCustodyPositionExtract:
					this.selectTab(R.id.bt_tab_account);
					this.accountView.showCustodyPositionExtract();
					break;
				case AccountBrokerageNote:
					this.selectTab(R.id.bt_tab_account);
					this.accountView.showBrokerageNote();
					break;
				case ListsLists:
					this.showLists();
					break;
				case ListsRankOfRise:
					this.selectTab(R.id.bt_tab_lists);
					this.listsView.showRankOfRise();
					break;
				case ListsRankOfFall:
					this.selectTab(R.id.bt_tab_lists);
					this.listsView.showRankOfFall();
					break;
				case NewsNews:
					this.selectTab(R.id.bt_tab_news);
					break;
				}
			}
			break;
		case BestOfferTapActivity.REQUEST_CODE:
			if(resultCode == RESULT_OK) {
				// Buy and sell get the key value from the tapped offer directly instead of a
				// current stock set first.
				String keyValue = data.getStringExtra("EXTRA_KEY_VALUE");
				StockTapActivity.ReturnAction action = (StockTapActivity.ReturnAction) data.getSerializableExtra("RETURN_ACTION");
				switch (action) {
				case ShowBuy:
					this.showBuy(keyValue);
					break;
				case ShowSell:
					this.showSell(keyValue);
					break;
				default:
					break;
				}
			}
			break;
		case SearchStockView.REQUEST_CODE_SET_CURRENT_STOCK: 
			if(resultCode == RESULT_OK) {
				Stock stock = data.getParcelableExtra("STOCK");
				HomeBrokerBusiness.getInstance(this.getApplicationContext()).setCurrentStock(stock);
			}
			break;
		// Any result other than OK is reported to the lists view as a canceled add.
		case SearchStockView.REQUEST_CODE_ADD_STOCK_CODE: 
			if(resultCode == RESULT_OK) {
				Stock stock = data.getParcelableExtra("STOCK");
				this.listsView.addStock(stock);
			} else {
				this.listsView.addStockCanceled();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * An open modal is canceled before the current view hears of the reconnect.
	 */
	@Override
	public void reconnecting() {
		if(this.modal != null) {
			this.modal.cancel();
		}
		if(this.currentView instanceof HomeBrokerConnectionComponent) {
			((HomeBrokerConnectionComponent) this.currentView).reconnecting();
		}
	}
	
	@Override
	public void reconnected() {
		if(this.currentView instanceof HomeBrokerConnectionComponent) {
			((HomeBrokerConnectionComponent) this.currentView).reconnected();
		}
	}
	
	/**
	 * SetAsCurrent changes the current stock only when account, lists or news is not shown; AddNew
	 * adds only while the lists view is current and editing; otherwise the selection is ignored.
	 */
	public static class TopBarSearchListener implements SearchStockView.SearchStockViewListener {
		
		private WeakReference<MainActivity> mainActivity;
		
		public TopBarSearchListener(MainActivity mainActivity) {
			this.mainActivity = new WeakReference<>(mainActivity);
		}
		
		@Override
		public void onSearchStockViewStockSelected(Stock stock, SearchStockView.Mode mode) {
			switch (mode) {
			case SetAsCurrent:
				if(this.mainActivity.get().currentView != this.mainActivity.get().accountView && this.mainActivity.get().currentView != this.mainActivity.get().listsView && this.mainActivity.get().currentView != this.mainActivity.get().newsView) {
					HomeBrokerBusiness.getInstance(this.mainActivity.get()).setCurrentStock(stock);
				}
				break;
			case AddNew:
				if(this.mainActivity.get().currentView == this.mainActivity.get().listsView && this.mainActivity.get().listsView.isEditing()) {
					this.mainActivity.get().listsView.addStock(stock);
				}
				break;
			}
		}
		
		
	}
	
	/**
	 * The logout button logs out; any other button switches the view directly through
	 * getViewForMenuId, without changing which tab is checked.
	 */
	public static class TopBarMenuListener implements MainTopBarMenu.MainTopBarMenuListener {

		private WeakReference<MainActivity> mainActivity;
		
		public TopBarMenuListener(MainActivity mainActivity) {
			this.mainActivity = new WeakReference<>(mainActivity);
		}
		
		@Override
		public void onTopBarMenuButtonClicked(View view) {
			if(view.getId() == R.id.bt_logout) {
				HomeBrokerBusiness.getInstance(this.mainActivity.get()).logout();
			} else {
				View newView = this.mainActivity.get().getViewForMenuId(view.getId());
				if(newView != null) {
					this.mainActivity.get().setCurrentView(newView);
				}
			}
		}
		
	}
	
	/**
	 * Forwards the checked tab id to setCurrentViewForTab.
	 */
	private static class OnTabCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

		private WeakReference<MainActivity> mainActivity;
		
		public OnTabCheckedChangeListener(MainActivity mainActivity) {
			this.mainActivity = new WeakReference<>(mainActivity);
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			this.mainActivity.get().setCurrentViewForTab(checkedId);
		}

	}

}
