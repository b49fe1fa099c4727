/*
 * Shows a stock's order book as two lists, buy offers and sell offers, above a quote panel.
 * requestData hides the table, starts the loading indicator and asks the shared HomeBrokerBusiness
 * instance for the current stock's offers. Answers arrive through answerReceived, which drops any
 * answer whose key is not the current stock. A full offers answer replaces the held snapshot
 * through setOffers, and single-offer answers are merged into that snapshot by updateOffers. Both
 * adapters read the one shared offers field, so notifying them redraws both lists from it. Answers
 * reach this view only after addListeners has been called.
 */
package br.com.tornebex.mirae.views.quotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Answer.Name;
import br.com.tornebex.mirae.services.models.Answer.Result;
import br.com.tornebex.mirae.services.models.Offer;
import br.com.tornebex.mirae.services.models.StockOfferAnswer;
import br.com.tornebex.mirae.services.models.StockOffersAnswer;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockInfoPanel;
import br.com.tornebex.widget.LoadingView;

public class QuotesOffersView extends FrameLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
	/**
	 * Passed as the first argument of every offers request this view makes.
	 */
	private final int OFFERS_WINDOW_KEY = 123454321;
	
	private StockInfoPanel stockInfoPanel;
	private ListView buyList;
	private ListView sellList;
	private LinearLayout table;
	private LoadingView loadingView;
	
	/**
	 * Snapshot read by both adapters; null means no data, and both lists then report zero rows.
	 */
	private StockOffersAnswer offers;
	private OffersListAdapter buyListAdapter;
	private OffersListAdapter sellListAdapter;
	
	
	/**
	 * The rest of the class null-checks stockInfoPanel, so a layout without that panel is
	 * tolerated; the other views found here are used without checks.
	 */
	public QuotesOffersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_quotes_offers, this, true);
		
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		buyList  = (ListView) findViewById(R.id.buy_list);
		sellList = (ListView) findViewById(R.id.sell_list);
		table = (LinearLayout) findViewById(R.id.table);
		loadingView = (LoadingView) findViewById(R.id.list_loading);
	}
	
	@Override
	public void addListeners() {
		// Registers once for each of the three answer names this view handles in answerReceived.
		HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockOffers, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockOffer, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Name.StockQuote, this);
	}
	
	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
	}

	@Override
	public void requestData() {
		table.setVisibility(GONE);
		loadingView.setVisibility(VISIBLE);
		loadingView.startAnimating();
		// The key is read when the request is sent, and answers are checked against the current
		// key when they arrive, so an answer for a stock the user has since left is discarded.
		String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
		HomeBrokerBusiness.getInstance(getContext()).getStockOffers(OFFERS_WINDOW_KEY, stockKey);
	}
	
	@Override
	public void answerReceived(Answer answer) {
		// A failed offers answer empties both lists and the panel and puts the loading indicator
		// back; a failed quote, which may be another stock's, leaves them as they are.
		if (answer.result == Result.Success) {
	    	if (answer.name == Name.StockOffers) {
	    		StockOffersAnswer offers = (StockOffersAnswer) answer;
	    		// Offers for any stock other than the current one are ignored, so a late answer
	    		// cannot overwrite the lists.
	    		if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(offers.key)) {
	    			setOffers(offers);
	    		}
	    	}
	    	else if (answer.name == Name.StockOffer) {
	    		StockOfferAnswer offersUpdate = (StockOfferAnswer) answer;
	    		if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(offersUpdate.key)) {
	    			updateOffers(offersUpdate);
	    		}
	    	}
	    	else if (answer.name == Name.StockQuote && stockInfoPanel != null) {
	    		StockQuoteAnswer stockQuote = (StockQuoteAnswer) answer;
	    		if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(stockQuote.key)) {
	    			stockInfoPanel.setStockQuote(stockQuote.quote);
	    		}
	    	}
		}
		else if (answer.name != Name.StockQuote) {
			clear();
		}
	}
	
	/**
	 * setOffers(null) leaves visibility alone, so clear hides the table and restarts the indicator
	 * itself.
	 */
	public void clear() {
		setOffers(null);
		if (stockInfoPanel != null) {
			stockInfoPanel.clear();
		}
		table.setVisibility(GONE);
		loadingView.setVisibility(VISIBLE);
		loadingView.startAnimating();
	}
	
	/**
	 * The adapters are created lazily on the first call, even when that call passes null. Both are
	 * created together, so checking both for null is the same as checking either.
	 */
	public void setOffers(StockOffersAnswer offers) {
		if (offers != null) {
			table.setVisibility(VISIBLE);
			loadingView.stopAnimating();
			loadingView.setVisibility(GONE);
		}
		this.offers = offers;
		if (buyListAdapter == null && sellListAdapter == null) {
			buyListAdapter = new OffersListAdapter(getContext(), OffersListAdapter.BUY_ADAPTER);
			buyList.setAdapter(buyListAdapter);
			sellListAdapter = new OffersListAdapter(getContext(), OffersListAdapter.SELL_ADAPTER);
			sellList.setAdapter(sellListAdapter);
		}
		// Both adapters are notified even when only one side changed, because each reads the
		// shared field.
		buyListAdapter.notifyDataSetChanged();
		sellListAdapter.notifyDataSetChanged();
	}
	
	public void updateOffers(StockOfferAnswer offersUpdate) {
		// An update that arrives before any full snapshot is dropped, not buffered. Once offers is
		// non-null, setOffers has already run, so both adapters exist.
		if (offers != null) {
			offers.updateOffers(offersUpdate);
			buyListAdapter.notifyDataSetChanged();
			sellListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * One class serves both lists; adapterType chooses which side of the shared snapshot is read
	 * and which item layout is inflated.
	 */
	private class OffersListAdapter extends BaseAdapter {
		static final int BUY_ADAPTER = 1;
		static final int SELL_ADAPTER = 2;
		
		private LayoutInflater inflater;
		private int adapterType;
		
		public OffersListAdapter(Context context, int adapterType) {
			inflater = LayoutInflater.from(context);
			this.adapterType = adapterType;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Rows are display only and cannot be selected or clicked.
			return false;
		}

		@Override
		public int getCount() {
			// For example, a snapshot with 5 buy offers and 3 sell offers gives 5 rows in the buy
			// list and 3 in the sell list.
			return (offers == null ? 0 : (adapterType == BUY_ADAPTER ? offers.buyOffers.size() : offers.sellOffers.size()));
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Offer; callers must read the snapshot themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			// getCount is zero while offers is null, so the list does not ask for rows in that
			// state.
			if (offers != null) {							
				TextView broker;
				TextView quantity;
				TextView price;
				Offer offer;
				if (adapterType == BUY_ADAPTER) {
					// Each adapter inflates only one item layout, so a recycled convertView always
					// has the layout for its own side.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.view_quotes_offers_buy_item, null);
					}
					offer = offers.buyOffers.get(position);
				}
				else {
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.view_quotes_offers_sell_item, null);
					}
					offer = offers.sellOffers.get(position);
				}
				// Both item layouts must define broker_name, quantity and price.
				broker = (TextView) convertView.findViewById(R.id.broker_name);
				quantity = (TextView) convertView.findViewById(R.id.quantity);
				price = (TextView) convertView.findViewById(R.id.price);
				broker.setText(offer.brokerShortName);
				quantity.setText(MiraeUtils.shorten(offer.quantity));
				price.setText(MiraeUtils.formatPrice(offer.price));
				view = convertView;
			}
			
			return view;
		}
	}

}
