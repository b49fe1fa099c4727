/*
 * Shows a stock's best offers: five sell rows and five buy rows of offer count, quantity and
 * price, totals for each side and their difference, plus an optional StockInfoPanel, in a Large or
 * Small layout. A host calls addListeners, then requestData, which hides the table behind a
 * loading view and requests the current stock's offers. Successful answers are applied only while
 * their key is still the current stock, so stale answers are dropped. updateBestOffers fills the
 * prebuilt BlinkingTextView cells, and updateCurrentPriceFrame frames every price cell equal to
 * the last quoted price kept in currentPrice. Tapping a price either passes it to
 * OnOfferClickListener (Small) or opens BestOfferTapActivity (Large).
 */
package br.com.tornebex.mirae.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Offer;
import br.com.tornebex.mirae.services.models.StockBestOffersAnswer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.util.TypeUtils;
import br.com.tornebex.widget.LoadingView;

public class BestOffersView extends FrameLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent, View.OnClickListener {
	
	/**
	 * Placeholders for cells without an offer; EMPTY_PRICE also marks a price cell as empty in
	 * onClick.
	 */
	private static final String EMPTY_OFFERS = "-";
	private static final String EMPTY_QUANTITY = "-";
	private static final String EMPTY_PRICE = "0,00";
	/**
	 * Number of cells built in each column and filled on each update.
	 */
	private static final int NUMBER_OF_OFFERS = 5;
	
	public interface OnOfferClickListener {
		public void onClickOfferPriced(String value);
	}
	
	private LinearLayout sellOffersView;
	private LinearLayout sellQuantityView;
	private LinearLayout sellPricesView;
	private TextView sellTotalQuantityView;
	
	private LinearLayout buyOffersView;
	private LinearLayout buyQuantityView;
	private LinearLayout buyPricesView;
	private TextView buyTotalQuantityView;
	
	/**
	 * Shows the buy total minus the sell total.
	 */
	private TextView quantityDiferenceView;
	/**
	 * Last quoted price with its sign removed, which matches how price cells are shown; it is null
	 * after clear.
	 */
	private String currentPrice;
	
	private ViewType viewType;
	private OnOfferClickListener onOfferClickListener;
	private StockInfoPanel stockInfoPanel;
	private LinearLayout table;
	private LoadingView loadingView;
	
	public BestOffersView(Context context, ViewType viewType) {
		super(context);
		this.viewType = viewType;
		setup();
	}
	
	public BestOffersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BestOffersView);
		// The attribute holds the enum ordinal. A value outside the enum range throws here.
		int viewTypeInt = a.getInt(R.styleable.BestOffersView_viewType, ViewType.Large.ordinal());
		a.recycle();
		viewType = ViewType.values()[viewTypeInt];
		setup();
	}
	
	public BestOffersView(Context context) {
		super(context);
		this.viewType = ViewType.Large;
		setup();
	}
	
	/**
	 * viewType must be set before this runs because it picks the layout. Column views a layout
	 * lacks stay null and are skipped by the null checks elsewhere. table and loadingView are used
	 * without checks.
	 */
	private void setup() {
		switch (viewType) {
		case Large: {
			LayoutInflater.from(getContext()).inflate(R.layout.view_best_offers_large, this, true);
		} break;
		case Small: {
			LayoutInflater.from(getContext()).inflate(R.layout.view_best_offers_small, this, true);
		} break;
		}
		
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		
		sellOffersView = (LinearLayout) findViewById(R.id.sell_offers_view);
		sellQuantityView = (LinearLayout) findViewById(R.id.sell_quantity_view);
		sellPricesView = (LinearLayout) findViewById(R.id.sell_prices_view);
		sellTotalQuantityView = (TextView) findViewById(R.id.sell_quantity_total_txt_view);
		
		buyOffersView = (LinearLayout) findViewById(R.id.buy_offers_view);
		buyQuantityView = (LinearLayout) findViewById(R.id.buy_quantity_view);
		buyPricesView = (LinearLayout) findViewById(R.id.buy_prices_view);
		buyTotalQuantityView = (TextView) findViewById(R.id.buy_quantity_total_txt_view);
		
		quantityDiferenceView = (TextView) findViewById(R.id.quantity_diference_txt_view);
		
		table = (LinearLayout) findViewById(R.id.table);
		loadingView = (LoadingView) findViewById(R.id.list_loading);
		
		setupLabels();
	}
	
	/**
	 * Inserts each cell at index i, so children 0 to 4 are the cells that updateBestOffers reads
	 * with getChildAt(i).
	 */
	private void setupLabels() {
		for (int i = 0; i < NUMBER_OF_OFFERS; i++) {
			if (sellOffersView != null) {
				sellOffersView.addView(createTextView(), i);
			}

			if (sellQuantityView != null) {
				sellQuantityView.addView(createTextView(), i);
			}
			
			if (sellPricesView != null) {
				sellPricesView.addView(createPriceTextView(), i);
			}
			
			if (buyOffersView != null) {
				buyOffersView.addView(createTextView(), i);
			}
			
			if (buyQuantityView != null) {
				buyQuantityView.addView(createTextView(), i);
			}
			
			if (buyPricesView != null) {
				buyPricesView.addView(createPriceTextView(), i);
			}
		}
	}
	
	/**
	 * Weight 1.0 shares each column equally between cells; blinking is on so changed values flash.
	 */
	private BlinkingTextView createTextView() {
		BlinkingTextView value = new BlinkingTextView(getContext(), null);
		value.setTextSize(14.0f);
		value.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		value.setTypeface(null, Typeface.BOLD);
		value.setGravity(Gravity.CENTER);
		value.setBlinkEnabled(true);
		value.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,
				1.0f));
		return value;
	}
	
	/**
	 * Only price cells are clickable.
	 */
	private BlinkingTextView createPriceTextView() {
		BlinkingTextView value = createTextView();
		value.setOnClickListener(this);
		return value;
	}
	
	public OnOfferClickListener getOnOfferClickListener() {
		return onOfferClickListener;
	}
	
	public void setOnOfferClickListener(OnOfferClickListener onOfferClickListener) {
		this.onOfferClickListener = onOfferClickListener;
	}
	
	@Override
	public void addListeners() {
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockBestOffers, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockQuote, this);
	}
	
	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
	}
	
	@Override
	public void requestData() {
		table.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
		String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
		HomeBrokerBusiness.getInstance(getContext()).getStockBestOffers(stockKey);
	}

	@Override
	public void answerReceived(Answer answer) {
		// A failed quote clears only the info panel, while failed offers reset the whole table
		// back to loading.
		switch (answer.name) {
		case StockQuote: {
			if (answer.result == Answer.Result.Success) {
				StockQuoteAnswer quoteAnswer = (StockQuoteAnswer) answer;
				if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(quoteAnswer.key)) {
					updateStockQuote(quoteAnswer.quote);
				}
			} else {
				if (stockInfoPanel != null) {
					stockInfoPanel.clear();
				}
			}
		} break;

		case StockBestOffers: {
			if (answer.result == Answer.Result.Success) {
				StockBestOffersAnswer bestOffersAnswer = (StockBestOffersAnswer) answer;
				if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(bestOffersAnswer.key)) {
					updateBestOffers(bestOffersAnswer);
				}
			} else {
				clear();
			}
		} break;

		default:
			break;
		}
	}

	/**
	 * quote must not be null, since its price is read directly.
	 */
	public void updateStockQuote(StockQuote quote) {
		if (stockInfoPanel != null) {
			stockInfoPanel.setStockQuote(quote);
		}
		currentPrice = MiraeUtils.removeSignal(quote.price);
		updateCurrentPriceFrame();
	}

	/**
	 * Compares cell text case-insensitively. With currentPrice null, every cell is unframed.
	 */
	private void updateCurrentPriceFrame() {
		int i;
		for (i = 0; i < sellPricesView.getChildCount(); i++) {
			BlinkingTextView value = (BlinkingTextView) sellPricesView.getChildAt(i);
			value.setFramed(currentPrice != null && currentPrice.equalsIgnoreCase(value.getText().toString()));
		}
		
		for (i = 0; i < buyPricesView.getChildCount(); i++) {
			BlinkingTextView value = (BlinkingTextView) buyPricesView.getChildAt(i);
			value.setFramed(currentPrice != null && currentPrice.equalsIgnoreCase(value.getText().toString()));
		}
	}

	/**
	 * A null answer resets every cell and total to its placeholder and leaves the table and
	 * loading views as they are; clear relies on this.
	 */
	public void updateBestOffers(StockBestOffersAnswer answer) {
		if (answer != null) {
			table.setVisibility(View.VISIBLE);
			loadingView.stopAnimating();
			loadingView.setVisibility(View.GONE);
		}

		// Update sell offers
		for (int i = 0, j = 4; i < NUMBER_OF_OFFERS; i++, j--) {
			Offer sellOffer = null;
			if (answer != null && answer.sellOffers != null && j < answer.sellOffers.size()) {
				sellOffer = answer.sellOffers.get(j);
			}

			if (sellOffersView != null) {
				BlinkingTextView value = (BlinkingTextView) sellOffersView.getChildAt(i);
				value.setText(sellOffer != null ? MiraeUtils.removeSignal(sellOffer.numberOfOffers) : EMPTY_OFFERS);
			}
			
			if (sellQuantityView != null) {
				BlinkingTextView value = (BlinkingTextView) sellQuantityView.getChildAt(i);
				value.setText(sellOffer != null ? MiraeUtils.shorten(sellOffer.quantity) : EMPTY_QUANTITY);
			}

			if (sellPricesView != null) {
				BlinkingTextView value = (BlinkingTextView) sellPricesView.getChildAt(i);
				String price = sellOffer != null ? sellOffer.price : EMPTY_PRICE;
				// The color is derived from the price before its sign is removed.
				value.setTextColor(MiraeUtils.colorToValue(price));
				value.setText(MiraeUtils.removeSignal(price));
			}
		}

		// Update buy offers
		for (int i = 0, j = 0; i < NUMBER_OF_OFFERS; i++, j++) {
			Offer buyOffer = null;
			if (answer != null && answer.buyOffers != null && j < answer.buyOffers.size()) {
				buyOffer = answer.buyOffers.get(j);
			}
			
			if (buyOffersView != null) {
				TextView value = (TextView) buyOffersView.getChildAt(i);
				value.setText(buyOffer != null ? MiraeUtils.removeSignal(buyOffer.numberOfOffers) : EMPTY_OFFERS);
			}

			if (buyQuantityView != null) {
				TextView value = (TextView) buyQuantityView.getChildAt(i);
				value.setText(buyOffer != null ? MiraeUtils.shorten(buyOffer.quantity) : EMPTY_QUANTITY);
			}

			if (buyPricesView != null) {
				TextView value = (TextView) buyPricesView.getChildAt(i);
				String price = buyOffer != null ? buyOffer.price : EMPTY_PRICE;
				value.setTextColor(MiraeUtils.colorToValue(price));
				value.setText(MiraeUtils.removeSignal(price));
			}
		}

		// Totals become null when there is no answer.
		String sellTotalVolume = answer != null ? answer.sellTotalVolume : null;
		String buyTotalVolume = answer != null ? answer.buyTotalVolume : null;

		// Update totals
		if (sellTotalQuantityView != null) {
			sellTotalQuantityView.setText(MiraeUtils.shorten(sellTotalVolume));
		}
		
		if (buyTotalQuantityView != null) {
			buyTotalQuantityView.setText(MiraeUtils.shorten(buyTotalVolume));
		}
		
		if (quantityDiferenceView != null) {
			// For example, totals parsed as 1500 and 1000 give 500.0, and its text "500.0" is
			// passed to shorten.
			Double diference = TypeUtils.safeDoubleFromString(buyTotalVolume) - TypeUtils.safeDoubleFromString(sellTotalVolume);
			quantityDiferenceView.setText(MiraeUtils.shorten(diference.toString()));
		}
		
		// Runs after every price cell has been rewritten, so the frame follows the new prices.
		updateCurrentPriceFrame();
	}

	/**
	 * currentPrice is cleared first so the reframe inside updateBestOffers unframes every cell;
	 * the view then returns to the loading state.
	 */
	public void clear() {
		currentPrice = null;
		updateBestOffers(null);
		if (stockInfoPanel != null) {
			stockInfoPanel.clear();
		}
		table.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
	}

	/**
	 * Only price cells have this listener. In Small mode a cell reading "0,00" is ignored,
	 * including a real zero price. In Large mode the context must be an Activity.
	 */
	@Override
	public void onClick(View v) {
		TextView value = (TextView) v;
		if (viewType == ViewType.Small) {
			if (!EMPTY_PRICE.equals(value.getText().toString()) && getOnOfferClickListener() != null) {
				getOnOfferClickListener().onClickOfferPriced(value.getText().toString());
			}
		} else {
			Activity activity = (Activity) getContext();
			BestOfferTapActivity.startWithValue(activity, value, value.getText().toString());
		}
	}

	/**
	 * The XML attribute stores the ordinal, so reordering these values changes which layout
	 * existing attributes select.
	 */
	public static enum ViewType {
		Large, Small;
	}
	
}
