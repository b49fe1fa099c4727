/*
 * Shows the current stock's day-by-day price history as a scrollable table, with a quote panel
 * above it. The constructor defines the columns, builds a TableColumnAdapter with a row updater,
 * and places the adapter's header above the list. requestData shows the loading indicator and asks
 * for the history; answerReceived keeps only answers for the current stock. A history answer
 * replaces the held one, and each quote answer is merged into it through PriceHistoryAnswer.update
 * and also shown in the panel. Every change reaches the table through updatePriceHistoryList,
 * which passes the answer's list to the adapter.
 */
package br.com.tornebex.mirae.views.quotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
import br.com.tornebex.mirae.services.models.PriceHistoryAnswer;
import br.com.tornebex.mirae.services.models.StockDailyPrice;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockInfoPanel;
import br.com.tornebex.mirae.views.TableColumn;
import br.com.tornebex.mirae.views.TableColumnAdapter;
import br.com.tornebex.mirae.views.TableColumnRowUpdater;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.LoadingView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QuotesPriceHistoryView extends FrameLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
	/**
	 * Ordinals serve as column ids, and the row updater maps an id back with values()[id].
	 * Reordering these constants or adding one without a matching column shifts which cell shows
	 * which value.
	 */
	enum TableColumnId {
		Date,
		PriceOpen,
		DayHigh,
		DayLow,
		LastPrice,
		ChangeInReais,
		ChangeInPercentage,
		Volume
	}
	
	private StockInfoPanel stockInfoPanel;
	private ListView listView;
	private HorizontalScrollView table;
	private LoadingView loadingView;
	
	private PriceHistoryAnswer priceHistory;
	/**
	 * The empty list is given to the adapter at construction; later it is replaced by the answer's
	 * own list, or by null when cleared.
	 */
	private List<StockDailyPrice> dailyPrices = new ArrayList<StockDailyPrice>();

	
	public QuotesPriceHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Each column's id is its enum ordinal, so the updater can map the id back to the
		// constant.
		List<TableColumn> columns = new ArrayList<TableColumn>();
		columns.add(new TableColumn("Data", 			TableColumnId.Date.ordinal(), 				false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Abertura", 		TableColumnId.PriceOpen.ordinal(), 			false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Máximo", 			TableColumnId.DayHigh.ordinal(), 			false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Mínimo", 			TableColumnId.DayLow.ordinal(), 			false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Último", 			TableColumnId.LastPrice.ordinal(), 			false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("R$", 				TableColumnId.ChangeInReais.ordinal(), 		false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("%", 				TableColumnId.ChangeInPercentage.ordinal(), false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Volume", 			TableColumnId.Volume.ordinal(), 			false, -1, UnitUtils.dipToPx(30)));
		
		// The adapter is built before inflating because it needs only the context, the columns and
		// the list.
		TableColumnAdapter<StockDailyPrice> adapter = new TableColumnAdapter<StockDailyPrice>(context, columns, dailyPrices);
		adapter.setLineClickEnabled(false);
		adapter.setUpdater(new PriceHistoryRowUpdater());
		
		LayoutInflater.from(context).inflate(R.layout.view_quotes_price_history, this, true);
		
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		// Index 0 puts the header above the list inside the content layout, so it does not scroll
		// with the rows.
		content.addView(adapter.buildHeader(UnitUtils.dipToPx(30)), 0);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		table = (HorizontalScrollView) findViewById(R.id.table);
		loadingView = (LoadingView) findViewById(R.id.list_loading);
	}
	
	@Override
	public void addListeners() {
		HomeBrokerBusiness.getInstance(getContext()).addListener(Name.PriceHistory, this);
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
		String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
		// The key is checked again when the answer arrives, so switching stocks before it returns
		// discards it.
		HomeBrokerBusiness.getInstance(getContext()).getPriceHistory(stockKey);
	}
	
	@Override
	public void answerReceived(Answer answer) {
		if (answer.result == Result.Success) {
	    	if (answer.name == Name.PriceHistory) {
	    		PriceHistoryAnswer priceHistory = (PriceHistoryAnswer) answer;
	    		if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(priceHistory.key)) {
	    			priceHistoryReceived(priceHistory);
	    		}
	    	}
	    	else if (answer.name == Name.StockQuote) {
	    		StockQuoteAnswer stockQuote = (StockQuoteAnswer) answer;
	    		if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(stockQuote.key)) {
	    			// The quote reaches the history only if a history is already loaded; the panel
	    			// is updated either way.
	    			updatePriceHistory(stockQuote.quote);
	    			if (stockInfoPanel != null) {
	    				stockInfoPanel.setStockQuote(stockQuote.quote);
	    			}
	    		}
	    	}
		}
		// A failed quote, which may be another stock's, leaves the loaded history as it is.
		else if (answer.name != Name.StockQuote) {
			clear();
		}
	}

	public void clear() {
		// Passing null empties the table. priceHistoryReceived leaves visibility unchanged for
		// null, so clear switches back to the indicator itself.
		priceHistoryReceived(null);
		if (stockInfoPanel != null) {
			stockInfoPanel.clear();
		}
		table.setVisibility(GONE);
		loadingView.setVisibility(VISIBLE);
		loadingView.startAnimating();
	}
	
	private void priceHistoryReceived(PriceHistoryAnswer priceHistory) {
		if (priceHistory != null) {
			table.setVisibility(VISIBLE);
			loadingView.stopAnimating();
			loadingView.setVisibility(GONE);
		}
		this.priceHistory = priceHistory;
		updatePriceHistoryList();
	}

	private void updatePriceHistory(StockQuote quote) {
		// Quotes that arrive before the history are dropped, not kept for later.
		if (priceHistory != null) {
			priceHistory.update(quote);
			updatePriceHistoryList();
		}
	}
	
	private void updatePriceHistoryList() {
		// The field refers to the answer's own list rather than a copy, so changes made by update
		// show up on the next setData.
		dailyPrices = (priceHistory != null ? priceHistory.priceHistory : null);
		@SuppressWarnings("unchecked")
		TableColumnAdapter<StockDailyPrice> adapter = (TableColumnAdapter<StockDailyPrice>) listView.getAdapter();
		adapter.setData(dailyPrices);
	}
	
	private class PriceHistoryRowUpdater implements TableColumnRowUpdater<StockDailyPrice> {
		/**
		 * Dates arrive as eight-digit year-month-day strings and are shown as day/month/year.
		 */
		private DateFormat iDateFormat = new SimpleDateFormat("yyyyMMdd");
		private DateFormat oDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		@Override
		public void updateColumnRow(int columnId, TextView textView, StockDailyPrice priceHistory) {
			switch(TableColumnId.values()[columnId]) {
				case Date: {
					// A missing date and a date that fails to parse both show "-". A parse failure
					// is only printed and does not stop the row from rendering.
					if (priceHistory.date != null) {
						Date date = null;
						try {
							date = iDateFormat.parse(priceHistory.date);
						} catch (ParseException e) {
							System.err.println("Error converting StockOrderAnswer time: " + priceHistory.date);
							e.printStackTrace();
						}
						if (date != null) {
							textView.setText(oDateFormat.format(date));
						}
						else {
							textView.setText("-");
						}
					}
					else {
						textView.setText("-");
					}
					break;
				}
				case PriceOpen: {
					// Each price cell takes its text color from MiraeUtils.colorToValue of the
					// same value it displays.
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.open));
					textView.setText(MiraeUtils.formatPrice(priceHistory.open));
					break;
				}
				case DayHigh: {
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.high));
					textView.setText(MiraeUtils.formatPrice(priceHistory.high));
					break;
				}
				case DayLow: {
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.low));
					textView.setText(MiraeUtils.formatPrice(priceHistory.low));
					break;
				}
				case LastPrice: {
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.last));
					textView.setText(MiraeUtils.formatPrice(priceHistory.last));
					break;
				}
				case ChangeInReais: {
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.changeInReais));
					textView.setText(MiraeUtils.formatChangeInReais(priceHistory.changeInReais, getContext()));
					break;
				}
				case ChangeInPercentage: {
					textView.setTextColor(MiraeUtils.colorToValue(priceHistory.changeInPct));
					// The percentage is shown as stored, without any MiraeUtils formatting, unlike
					// the other price columns.
					textView.setText(priceHistory.changeInPct);
					break;
				}
				case Volume: {
					// Volume is left uncolored and shortened the same way as offer quantities in
					// the offers view.
					textView.setText(MiraeUtils.shorten(priceHistory.quantity));
					break;
				}
				default: {
					textView.setText("-");
					break;
				}
			}
		}
	}
}
