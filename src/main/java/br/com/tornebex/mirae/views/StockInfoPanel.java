/*
 * Shows one stock quote's fields in a panel whose layout, full or small, is chosen by the
 * panelType XML attribute. The constructor inflates the layout, looks up each label and blanks
 * them with clear(), and setStockQuote then fills them from a StockQuote. Labels missing from the
 * chosen layout come back null from findViewById and are skipped. Key, open, high, low, price and
 * changes are used without checks, so both layouts must contain them. When the stock name is not
 * known locally, the panel registers for the GetStocks answer and fills the name in
 * answerReceived.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.util.MiraeUtils;

public class StockInfoPanel extends FrameLayout implements HomeBrokerAnswerListener {

	/**
	 * The ordinal is the integer stored in the panelType attribute: 0 selects Normal and 1 selects
	 * Small.
	 */
	public static enum PanelType { Normal, Small }
	
	private TextView stockKey;
	private TextView stockName;
	private TextView roundLot;
	private TextView market;
	private TextView priceOpen;
	private TextView dayHighPrice;
	private TextView dayLowPrice;
	private TextView previousTradingQuantity;
	private TextView previousClosePrice;
	private TextView volume;
	private TextView price;
	private TextView changes;
	private PanelType panelType;

	public StockInfoPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StockInfoPanel);
		// The value defaults to Normal's ordinal when the attribute is absent; recycle() releases
		// the TypedArray once the int has been read out.
		int typeNumber = a.getInt(R.styleable.StockInfoPanel_panelType, PanelType.Normal.ordinal());
		a.recycle();

		// The integer is used directly as an index into values(), so only 0 and 1 are in range.
		panelType = PanelType.values()[typeNumber];
		switch (panelType) {
		case Normal:
			LayoutInflater.from(context).inflate(R.layout.view_stock_info_panel, this, true);
			break;
		case Small:
			LayoutInflater.from(context).inflate(R.layout.view_stock_info_panel_small, this, true);
			break;
		default:
			break;
		}

		stockKey = (TextView) findViewById(R.id.stock_key);
		stockName = (TextView) findViewById(R.id.stock_name);
		roundLot = (TextView) findViewById(R.id.round_lot);
		market = (TextView) findViewById(R.id.market);
		priceOpen = (TextView) findViewById(R.id.price_open);
		dayHighPrice = (TextView) findViewById(R.id.day_high_price);
		dayLowPrice = (TextView) findViewById(R.id.day_low_price);
		previousTradingQuantity = (TextView) findViewById(R.id.previous_trading_quantity);
		previousClosePrice = (TextView) findViewById(R.id.previous_closed_price);
		volume = (TextView) findViewById(R.id.volume);
		price = (TextView) findViewById(R.id.price);
		changes = (TextView) findViewById(R.id.changes);

        // Every label shows "-" until setStockQuote is called.
        clear();
	}

    public void clear() {
        stockKey.setText("-");
        if (stockName != null) stockName.setText("-");
        if (roundLot != null) roundLot.setText("-");
        if (market != null) market.setText("-");
        priceOpen.setText("-");
        dayHighPrice.setText("-");
        dayLowPrice.setText("-");
        if (previousTradingQuantity != null) previousTradingQuantity.setText("-");
        if (previousClosePrice != null) previousClosePrice.setText("-");
        if (volume != null) volume.setText("-");
        // Passing null instead of a price resets any color that setStockQuote derived from an
        // earlier quote.
        price.setTextColor(MiraeUtils.colorToValue(null));
        price.setText("-");
        changes.setTextColor(MiraeUtils.colorToValue(null));
        changes.setText("-");
    }

	public void setStockQuote(StockQuote quote) {

		// The name is looked up only when the key differs from the one on display; after clear()
		// that text is "-". If the name is not known locally, the panel listens for the GetStocks
		// answer instead.
		if (stockName != null && !stockKey.getText().equals(quote.key)) {
            String stockName = HomeBrokerBusiness.getInstance(getContext()).stockNameByKey(quote.key);
			if (stockName != null) {
				this.stockName.setText(stockName);
			} else {
				HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.GetStocks, this);
			}
		}

		// The key is written only after the name check above, because that check compares against
		// the previous key. answerReceived later reads this label to resolve the name.
		stockKey.setText(quote.key);

		// Optional fields keep their previous text when the quote has them null or empty, rather
		// than being reset to "-".
		if (roundLot != null && quote.roundLot != null && quote.roundLot.length() > 0) {
			roundLot.setText(quote.roundLot);
		}

		if (market != null && quote.type != null && quote.type.length() > 0) {
			market.setText(quote.type);
		}

		priceOpen.setText(MiraeUtils.removeSignal(quote.priceOpen));
		dayHighPrice.setText(MiraeUtils.removeSignal(quote.dayHigh));
		dayLowPrice.setText(MiraeUtils.removeSignal(quote.dayLow));

		if (previousTradingQuantity != null && quote.previousTradingQuantity != null
				&& quote.previousTradingQuantity.length() > 0) {
			previousTradingQuantity.setText(MiraeUtils.shorten(quote.previousTradingQuantity));
		}

		if (previousClosePrice != null && quote.previousClose != null && quote.previousClose.length() > 0) {
			previousClosePrice.setText(quote.previousClose);
		}

		if (this.volume != null) {
			this.volume.setText(MiraeUtils.shorten(quote.tradingVolume));
		}

		price.setTextColor(MiraeUtils.colorToValue(quote.price));
		price.setText(MiraeUtils.formatPrice(quote.price));

		// The change text is built from both fields; for example, a change of "0.50" after
		// removeSignal and a percentage of "1.2" give "0.50  1.2%", with two spaces.
		String c = MiraeUtils.removeSignal(quote.changeInReais) + "  " + quote.changeInPct + "%";
		// The direction comes from a "+" in the price string, not from the change fields, so any
		// price without "+" gets the down triangle.
		if (quote.price.contains("+")) {
			c = (String) getResources().getText(R.string.triangle_up) + " " + c;
		} else {
			c = (String) getResources().getText(R.string.triangle_down) + " " + c;
		}

		changes.setTextColor(MiraeUtils.colorToValue(quote.price));
		changes.setText(c);

	}

	@Override
	public void answerReceived(Answer answer) {
		// Only a success unregisters; after a failure the panel stays registered for a later
		// GetStocks answer. The name is resolved from the key on display at that moment, which may
		// belong to a later quote than the one that caused the request.
		if (answer.result == Answer.Result.Success) {
			HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
			String stockName = HomeBrokerBusiness.getInstance(getContext()).stockNameByKey(
					stockKey.getText().toString());
			this.stockName.setText(stockName);
		}
	}

}
