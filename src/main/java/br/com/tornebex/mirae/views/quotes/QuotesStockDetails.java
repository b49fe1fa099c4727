/*
 * Shows a detail sheet for the currently selected stock: a two-column table of labelled values, a
 * StockInfoPanel, and a loading view that stands in until data arrives. The constructor inflates
 * the layout and builds eighteen rows, keeping each row's value TextView in a field. requestData
 * asks HomeBrokerBusiness for the current stock's quote. The answer comes back through
 * answerReceived, which passes on only successful quote answers for the stock that is still
 * current. updateStockQuote merges each such answer into the single quote this view holds, swaps
 * the loading view for the content and rewrites every row, while clear drops the held quote so the
 * next answer starts a fresh merge.
 */
package br.com.tornebex.mirae.views.quotes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockInfoPanel;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.NoDataLoadingView;

public class QuotesStockDetails extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {

	private StockInfoPanel stockInfoPanel;
	private LinearLayout content;
	private LinearLayout leftTable, rightTable;
	/**
	 * Value views of the rows built by createEntries, one per quote field. The title views are not
	 * kept because their text never changes.
	 */
	TextView priceTextView, percentageTextView, changeInReaisTextView, sellPriceTextView;
	TextView buyPriceTextView, priceOpenTextView, dayLowTextView, dayHighTextView;
	TextView averageTextView, previousCloseTextView, previousTradingQuantityTextView, tradingQuantityTextView;
	TextView tradingVolumeTextView, totalListedNumberTextView, marketCapitalizationTextView, roudLotTextView;
	TextView theoreticianPriceTextView,	theoreticianQuantityTextView;
	
	/**
	 * Merged quote shown by the rows. It is null until the first answer after construction or
	 * clear, which makes updateStockQuote start a new one.
	 */
	private StockQuote quote;
	
	public QuotesStockDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view, so the findViewById calls below find its children.
		// createEntries must run after leftTable and rightTable are assigned, because it adds rows
		// to them.
		LayoutInflater.from(context).inflate(R.layout.view_quotes_stock_details, this, true);
		loadingView = (NoDataLoadingView) findViewById(R.id.list_loading);
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		content = (LinearLayout) findViewById(R.id.content);
		leftTable = (LinearLayout) findViewById(R.id.left_table);
		rightTable = (LinearLayout) findViewById(R.id.right_table);
		createEntries();
	}
	
	/**
	 * Adds nine rows to the left table and nine to the right, in call order, so the order of these
	 * calls is the on-screen order.
	 */
	private void createEntries() {
		priceTextView = createEntry(getContext().getString(R.string.quotes_details_price), leftTable);
		percentageTextView = createEntry(getContext().getString(R.string.quotes_details_percentage), leftTable);
		changeInReaisTextView = createEntry(getContext().getString(R.string.quotes_details_change_in_reais), leftTable);
		sellPriceTextView = createEntry(getContext().getString(R.string.quotes_details_sell_price), leftTable);
		buyPriceTextView = createEntry(getContext().getString(R.string.quotes_details_buy_price), leftTable);
		priceOpenTextView = createEntry(getContext().getString(R.string.quotes_details_price_open), leftTable);
		dayLowTextView = createEntry(getContext().getString(R.string.quotes_details_day_low), leftTable);
		dayHighTextView = createEntry(getContext().getString(R.string.quotes_details_day_high), leftTable);
		averageTextView = createEntry(getContext().getString(R.string.quotes_details_average), leftTable);
		
		previousCloseTextView = createEntry(getContext().getString(R.string.quotes_details_previous_close), rightTable);
		previousTradingQuantityTextView = createEntry(getContext().getString(R.string.quotes_details_previous_trading_quantity), rightTable);
		tradingQuantityTextView = createEntry(getContext().getString(R.string.quotes_details_trading_quantity), rightTable);
		tradingVolumeTextView = createEntry(getContext().getString(R.string.quotes_details_trading_volume), rightTable);
		totalListedNumberTextView = createEntry(getContext().getString(R.string.quotes_details_total_listed_number), rightTable);
		marketCapitalizationTextView = createEntry(getContext().getString(R.string.quotes_details_market_capitalization), rightTable);
		roudLotTextView = createEntry(getContext().getString(R.string.quotes_details_round_lot), rightTable);
		theoreticianPriceTextView = createEntry(getContext().getString(R.string.quotes_details_theoretician_price), rightTable);
		theoreticianQuantityTextView = createEntry(getContext().getString(R.string.quotes_details_theoretician_quantity), rightTable);
	}

	/**
	 * Builds one row with a bold title pinned left, an empty value view pinned right and a light
	 * grey line along the bottom. It appends the row to container and returns the value view for
	 * updateStockQuote to fill. The paddings of 5 are raw pixels, not dip.
	 */
	private TextView createEntry(String title, LinearLayout container) {
		RelativeLayout line = new RelativeLayout(getContext(), null);
		line.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView titleView = new TextView(getContext(), null);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setPadding(5, 0, 0, 0);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(title);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		line.addView(titleView, titleParams);
		
		TextView valueView = new TextView(getContext(), null);
		valueView.setPadding(0, 0, 5, 0);
		valueView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		valueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		valueParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		line.addView(valueView, valueParams);
		
		View separator = new View(getContext(), null);
		separator.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UnitUtils.dipToPx(1));
		separatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line.addView(separator, separatorParams);

		// Weight 1 on every row makes the rows share the container's space equally along its
		// orientation.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		container.addView(line, params);
		return valueView;
	}
	
	@Override
	public void addListeners() {
		// Registers for StockQuote answers only. answerReceived still checks the name before it
		// casts.
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockQuote, this);
	}

	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
	}
	
	private NoDataLoadingView loadingView;
	
	@Override
	public void requestData() {
		// The held quote is kept here, so the next answer is merged into it unless clear ran
		// first.
		content.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
		// The key is read when the request is made. answerReceived compares each answer's key with
		// the current one, so an answer for a stock selected earlier is dropped.
		String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
		HomeBrokerBusiness.getInstance(getContext()).getStockQuote(stockKey);
	}

	@Override
	public void answerReceived(Answer answer) {
		// Failed answers, other answer types and quotes for a stock no longer current are ignored,
		// which leaves the loading view up if no quote has arrived yet. The casts run only after
		// the name test passes, because && stops at the first false test.
		if (answer.name == Answer.Name.StockQuote && answer.result == Answer.Result.Success
				&& HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(((StockQuoteAnswer) answer).key))
			updateStockQuote(((StockQuoteAnswer) answer).quote);
	}

	/**
	 * Resets the view for a new stock: the next quote answer builds a new merged quote rather than
	 * updating the old one.
	 */
	public void clear() {
		quote = null;
		stockInfoPanel.clear();
		
		content.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
	}
	
	public void updateStockQuote(StockQuote quote) {
		// The first quote after a clear is copied into a new one, so later updateWith calls never
		// change an answer's quote. The panel and every row show the merged result.
		if (this.quote == null)
			this.quote = new StockQuote();
		this.quote.updateWith(quote);
		
		// Content becomes visible on every successful update, including the first one after a
		// clear.
		content.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		loadingView.stopAnimating();
		
		stockInfoPanel.setStockQuote(this.quote);
		
		// Prices go through formatPrice, changes through formatCurrency with a percent sign
		// appended to the percentage, and counts and sizes through shorten. The round lot is shown
		// as received.
		priceTextView.setText(MiraeUtils.formatPrice(this.quote.price));
		percentageTextView.setText(MiraeUtils.formatCurrency(this.quote.changeInPct) + "%");
		changeInReaisTextView.setText(MiraeUtils.formatCurrency(this.quote.changeInReais));
		sellPriceTextView.setText(MiraeUtils.formatPrice(this.quote.sellPrice));
		buyPriceTextView.setText(MiraeUtils.formatPrice(this.quote.buyPrice));
		priceOpenTextView.setText(MiraeUtils.formatPrice(this.quote.priceOpen));
		dayLowTextView.setText(MiraeUtils.formatPrice(this.quote.dayLow));
		dayHighTextView.setText(MiraeUtils.formatPrice(this.quote.dayHigh));
		averageTextView.setText(MiraeUtils.formatPrice(this.quote.average));
		previousCloseTextView.setText(MiraeUtils.formatPrice(this.quote.previousClose));
		previousTradingQuantityTextView.setText(MiraeUtils.shorten(this.quote.previousTradingQuantity));
		tradingQuantityTextView.setText(MiraeUtils.shorten(this.quote.tradingQuantity));
		tradingVolumeTextView.setText(MiraeUtils.shorten(this.quote.tradingVolume));
		totalListedNumberTextView.setText(MiraeUtils.shorten(this.quote.totalListedNumber));
		marketCapitalizationTextView.setText(MiraeUtils.shorten(this.quote.marketCapitalization));
		roudLotTextView.setText(this.quote.roundLot);
		theoreticianPriceTextView.setText(MiraeUtils.formatPrice(this.quote.theoreticianPrice));
		theoreticianQuantityTextView.setText(MiraeUtils.shorten(this.quote.theoreticianQuantity));
	}

}
