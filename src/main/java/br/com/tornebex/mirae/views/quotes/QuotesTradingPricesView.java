/*
 * Shows the trades of the currently selected stock as an eight-column table, with a StockInfoPanel
 * and a loading view. The constructor builds the columns, a TableColumnAdapter whose
 * TradingPriceRowUpdater fills each cell, and the adapter's header. requestData asks
 * HomeBrokerBusiness for the current stock's trading prices. A successful answer for the current
 * stock replaces the held TradingPriceAnswer and its list is handed to the adapter. Later quote
 * answers for the same stock update the panel and are passed to that answer's update before the
 * list is refreshed, while clear empties the table and panel and shows the loading view again.
 */
package br.com.tornebex.mirae.views.quotes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.services.models.TradingPriceAnswer;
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

public class QuotesTradingPricesView extends FrameLayout
implements HomeBrokerAnswerListener, HomeBrokerDataComponent {
	
	/**
	 * Column ids are these ordinals, and the row updater maps an id back with values()[columnId],
	 * so every column's id must come from this enum.
	 */
	enum TableColumnId { Time, LastPrice, ChangeInReais, ChangeInPercentage,
		ExecutedQuantity, SellPrice, BuyPrice, Volume };
	
	/**
	 * Given to the adapter at construction. updateTradingPriceList later replaces it with the held
	 * answer's list, or with null, and passes that to the adapter.
	 */
	public List<StockQuote> prices = new ArrayList<StockQuote>();
	/**
	 * Latest trading price answer for the current stock. It is null before one arrives and after
	 * clear, and quote answers are applied only while it is set.
	 */
	private TradingPriceAnswer tradingPrice;
	private StockInfoPanel stockInfoPanel;
	
	private ListView listView;
	private HorizontalScrollView table;
	private LoadingView loadingView;
	
	public QuotesTradingPricesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final List<TableColumn> columns = new ArrayList<TableColumn>();
		// Columns appear in the order added. Only the time column passes a fifth argument, 30 dip
		// converted to pixels.
		columns.add(new TableColumn("Hora", TableColumnId.Time.ordinal(), false, -1, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Último", TableColumnId.LastPrice.ordinal(), false, -1));
		columns.add(new TableColumn("R$", TableColumnId.ChangeInReais.ordinal(), false, -1));
		columns.add(new TableColumn("%", TableColumnId.ChangeInPercentage.ordinal(), false, -1));
		columns.add(new TableColumn("Qtd. Exec.", TableColumnId.ExecutedQuantity.ordinal(), false, -1));
		columns.add(new TableColumn("Venda", TableColumnId.SellPrice.ordinal(), false, -1));
		columns.add(new TableColumn("Compra", TableColumnId.BuyPrice.ordinal(), false, -1));
		columns.add(new TableColumn("Volume", TableColumnId.Volume.ordinal(), false, -1));
		
		final TableColumnAdapter<StockQuote> adapter =
				new TableColumnAdapter<StockQuote>(context, columns, prices);
		// Rows cannot be clicked, and every cell is filled by TradingPriceRowUpdater.
		adapter.setLineClickEnabled(false);
		adapter.setUpdater(new TradingPriceRowUpdater());

		LayoutInflater.from(context).inflate(R.layout.view_quotes_trading_prices, this, true);
		stockInfoPanel = (StockInfoPanel) findViewById(R.id.stock_info_panel);
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		// The header is inserted at index 0, so it comes before the layout's own children in
		// content.
		content.addView(adapter.buildHeader(UnitUtils.dipToPx(30)), 0);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		table = (HorizontalScrollView) findViewById(R.id.table);
		loadingView = (LoadingView) findViewById(R.id.list_loading); 
	}
	
	@Override
	public void addListeners() {
		// Trading price answers fill the table, and quote answers update the held rows and the
		// panel.
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.TradingPrice, this);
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
		// The key is read now, and answerReceived drops any answer whose key is no longer current.
		String stockKey = HomeBrokerBusiness.getInstance(getContext()).getCurrentStockKey();
		HomeBrokerBusiness.getInstance(getContext()).getTradingPrice(stockKey);
	}

	@Override
	public void answerReceived(Answer answer) {
		// A failed trading price answer empties the table and puts the loading view back; a failed
		// quote, which may be another stock's, leaves it as it is.
		if (answer.result == Answer.Result.Success) {
			if (answer.name == Answer.Name.TradingPrice) {
				TradingPriceAnswer tradingPriceAnswer = (TradingPriceAnswer) answer;
				if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(tradingPriceAnswer.key))
					tradingPriceReceived(tradingPriceAnswer);
			}
			else if (answer.name == Answer.Name.StockQuote) {
				StockQuoteAnswer quoteAnswer = (StockQuoteAnswer) answer;
				if (HomeBrokerBusiness.getInstance(getContext()).isCurrentStockKey(quoteAnswer.key)) {
					// A quote that arrives before any trading price answer reaches only the panel,
					// because updateTradingPrice does nothing while tradingPrice is null.
					updateTradingPrice(quoteAnswer.quote);
					// findViewById returns null when the inflated layout has no stock_info_panel,
					// hence the checks here and in clear.
					if (stockInfoPanel != null)
						stockInfoPanel.setStockQuote(quoteAnswer.quote);
				}
			}
		}
		else if (answer.name != Answer.Name.StockQuote)
			clear();
	}
	
	public void clear() {
		// Passing null drops the held answer and gives the adapter null data. Visibility is set
		// below because tradingPriceReceived changes it only for a non-null answer.
		tradingPriceReceived(null);
		if (stockInfoPanel != null)
			stockInfoPanel.clear();
		table.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
	}
	
	private void tradingPriceReceived(TradingPriceAnswer tradingPrice) {
		// Only a real answer hides the loading view. For null, the caller decides what is shown.
		if (tradingPrice != null) {
			table.setVisibility(View.VISIBLE);
			loadingView.stopAnimating();
			loadingView.setVisibility(View.GONE);
		}
		this.tradingPrice = tradingPrice;
		updateTradingPriceList();
	}

	private void updateTradingPrice(StockQuote quote) {
		if (tradingPrice != null) {
			// The quote is applied to the held answer before the list is read again, so the
			// adapter receives the list as it stands after the update.
			tradingPrice.update(quote);
			updateTradingPriceList();
		}
	}

	private void updateTradingPriceList() {
		// Reads the held answer's list on every call instead of keeping the list given to the
		// adapter at construction.
		prices = this.tradingPrice != null ? this.tradingPrice.tradingPrice : null;
		// getAdapter returns the ListAdapter set in the constructor, so the unchecked cast back to
		// TableColumnAdapter<StockQuote> holds.
		@SuppressWarnings("unchecked") final TableColumnAdapter<StockQuote> adapter =
				(TableColumnAdapter<StockQuote>) this.listView.getAdapter();
		adapter.setData(prices);
	}

	private class TradingPriceRowUpdater implements TableColumnRowUpdater<StockQuote> {
		/**
		 * Each format is created once per updater and reused for every row. Times arrive as six
		 * digits: "093015" parses and is shown as "09:30:15".
		 */
		private DateFormat iDateFormat = new SimpleDateFormat("HHmmss");
		private DateFormat oDateFormat = new SimpleDateFormat("HH:mm:ss");

		@Override
		public void updateColumnRow(int columnId, TextView textView, StockQuote data) {
			// columnId is an ordinal of TableColumnId, set in the constructor.
			switch (TableColumnId.values()[columnId]) {
				case Time:
					if (data.orderTime != null) {
						Date orderTime = null;
						// A time that fails to parse is logged and shown as "-", the same as a
						// missing time.
						try { orderTime = iDateFormat.parse(data.orderTime); }
						catch (ParseException e) {
							System.err.println("Error converting StockOrderAnswer time: " + data.orderTime);
							e.printStackTrace();
						}
						if (orderTime != null)
							textView.setText(oDateFormat.format(orderTime));
						else
							textView.setText("-");
					}
					else
						textView.setText("-");
					break;
	
				case LastPrice:
					// Each price, change and quantity cell takes its colour from colorToValue
					// applied to its own value, while the volume cell keeps the default colour.
					textView.setTextColor(MiraeUtils.colorToValue(data.price));
					textView.setText(MiraeUtils.formatPrice(data.price));
					break;
	
				case ChangeInReais:
					textView.setTextColor(MiraeUtils.colorToValue(data.changeInReais));
					textView.setText(MiraeUtils.formatChangeInReais(data.changeInReais, getContext()));
					break;
	
				case ChangeInPercentage:
					textView.setTextColor(MiraeUtils.colorToValue(data.changeInPct));
					// The percentage text is shown exactly as received, without formatting.
					textView.setText(data.changeInPct);
					break;
				
				case ExecutedQuantity:
					textView.setTextColor(MiraeUtils.colorToValue(data.executeSize));
					// The quantity is shortened and then passed through removeSignal, while its
					// colour still comes from the raw value.
					textView.setText(MiraeUtils.removeSignal(MiraeUtils.shorten(data.executeSize)));
					break;
					
				case SellPrice:
					textView.setTextColor(MiraeUtils.colorToValue(data.sellPrice));
					textView.setText(MiraeUtils.formatPrice(data.sellPrice));
					break;
					
				case BuyPrice:
					textView.setTextColor(MiraeUtils.colorToValue(data.buyPrice));
					textView.setText(MiraeUtils.formatPrice(data.buyPrice));
					break;
					
				case Volume:
					// The Volume column shows tradingQuantity, shortened.
					textView.setText(MiraeUtils.shorten(data.tradingQuantity));
					break;
					
				// Any id without its own case gets "-".
				default:
					textView.setText("-");
					break;
			}
		}
	}
	
}
