/*
 * Shows stock order answers as a horizontally scrollable table whose columns are defined once in
 * the constructor and filled row by row by the inner OrderListRowUpdater. Callers hand in the full
 * list through updateOrders; a radio group selects all, buy or non-buy orders, and
 * updateFilteredOrders copies the matching ones into filteredOrders, the list the adapter was
 * built on, then notifies the adapter. The same NoDataLoadingView serves as both the loading
 * spinner and the empty message, swapping visibility with the list. Tapping a row opens
 * StockTapActivity for the order at that position in the filtered list.
 */
package br.com.tornebex.mirae.views.orders;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.services.models.OrderType;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.TableColumn;
import br.com.tornebex.mirae.views.TableColumnAdapter;
import br.com.tornebex.mirae.views.TableColumnRowUpdater;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.NoDataLoadingView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrdersListView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Holds the caller's list itself, not a copy, so clear() empties the list the caller passed
	 * in.
	 */
	private List<StockOrderAnswer> orders;
	/**
	 * The adapter keeps this exact instance, so it is only cleared and refilled, never reassigned,
	 * or the table would stop seeing updates.
	 */
	private List<StockOrderAnswer> filteredOrders = new ArrayList<StockOrderAnswer>();

	private RadioGroup filterRadioGroup;
	private ActivityHelper activityHelper;

	private HorizontalScrollView contentScrollView;
	private ListView listView;

	private NoDataLoadingView loadingView;
	
	/**
	 * Each constant's ordinal is used as a column id and turned back into the constant in
	 * updateColumnRow, so ids and constants must stay in step.
	 */
	enum TableColumnId {
		Time,
		Code,
		OfferType,
		Price,
		PriceStop,
		TriggerLoss,
		TriggerGain,
		PriceGain,
		Quantity,
		Status,
		Number
	}
	
	public OrdersListView(Context context) {
		super(context);

		// Columns are added in display order, which differs from the enum order; the enum ordinal
		// only ties each column to its case in the row updater.
		List<TableColumn> columns = new ArrayList<TableColumn>();
		columns.add(new TableColumn("Hora", TableColumnId.Time.ordinal(), false, UnitUtils.dipToPx(78)));
		columns.add(new TableColumn("Status", TableColumnId.Status.ordinal(), false, UnitUtils.dipToPx(70)));
		columns.add(new TableColumn("Código", TableColumnId.Code.ordinal(), true, UnitUtils.dipToPx(70)));
		columns.add(new TableColumn("C/V", TableColumnId.OfferType.ordinal(), false, UnitUtils.dipToPx(30)));
		columns.add(new TableColumn("Preço", TableColumnId.Price.ordinal(), false, UnitUtils.dipToPx(50)));
		columns.add(new TableColumn("Prç. Stop", TableColumnId.PriceStop.ordinal(), false, UnitUtils.dipToPx(80)));
		columns.add(new TableColumn("Prç. Disp. Loss", TableColumnId.TriggerLoss.ordinal(), false, UnitUtils.dipToPx(90)));
		columns.add(new TableColumn("Prç. Disp. Gain", TableColumnId.TriggerGain.ordinal(), false, UnitUtils.dipToPx(90)));
		columns.add(new TableColumn("Prç. Gain", TableColumnId.PriceGain.ordinal(), false, UnitUtils.dipToPx(80)));
		columns.add(new TableColumn("Qtd.", TableColumnId.Quantity.ordinal(), false, UnitUtils.dipToPx(50)));
		columns.add(new TableColumn("Order No", TableColumnId.Number.ordinal(), false, UnitUtils.dipToPx(65)));

		TableColumnAdapter<StockOrderAnswer> adapter = new TableColumnAdapter<StockOrderAnswer>(context, columns, filteredOrders);
		adapter.setUpdater(new OrderListRowUpdater());


		LayoutInflater.from(context).inflate(R.layout.view_orders_list, this, true);

		filterRadioGroup = (RadioGroup) this.findViewById(R.id.filter_radio_group);
		if (filterRadioGroup != null) {
			// All orders are shown by default, and the listener is attached after the initial
			// check.
			filterRadioGroup.check(R.id.bt_filter_all);
			filterRadioGroup.setOnCheckedChangeListener(OrdersListView.this);
		}

		contentScrollView = (HorizontalScrollView) this.findViewById(R.id.content_scrollview);
		LinearLayout content = (LinearLayout) this.findViewById(R.id.content);

		View tableHeader = adapter.buildHeader();

		// The header goes at index 0 so it sits above the list inside the horizontal scroll view
		// and scrolls sideways with it.
		content.addView(tableHeader, 0);

		this.listView = (ListView) this.findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener());

		loadingView = (NoDataLoadingView) this.findViewById(R.id.list_loading);	
		// Hidden until startLoading or an update decides what to show.
		loadingView.setVisibility(View.GONE);

	}

	/**
	 * Resets to an empty table: the stored orders are emptied, the no-data message appears, and
	 * the scroll returns to the first column.
	 */
	public void clear() {
		if (orders != null)
			orders.clear();
		this.stopLoading();
		this.updateFilteredOrders();

		this.contentScrollView.scrollTo(0, 0);
	}
	
	public void startLoading() {
		loadingView.startAnimating();
		loadingView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		
		
	}
	
	/**
	 * Swaps the spinner for the no-data message but leaves visibility alone; the list only
	 * reappears when updateFilteredOrders finds matching orders.
	 */
	public void stopLoading() {
		
		// The loading view is reused to show the no-data message
		loadingView.showNoData();
	}


	public void updateOrders(List<StockOrderAnswer> answers) {

		this.orders = answers;

		updateFilteredOrders();
	}

	/**
	 * Rebuilds filteredOrders from orders using the checked radio button, then toggles the list
	 * and no-data view and refreshes the adapter.
	 */
	private void updateFilteredOrders() {
		this.filteredOrders.clear();

		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");


		if (orders != null) {
			int filter = filterRadioGroup.getCheckedRadioButtonId();
			for (StockOrderAnswer answer : orders) {
				// With "all" checked every order passes; otherwise both sides of == must agree, so
				// with buy checked, true == isBuy keeps only BUY orders, and with any other id,
				// false == isBuy keeps only non-BUY orders.
				if (filter == R.id.bt_filter_all || (filter == R.id.bt_filter_buy) == (answer.offerType == OfferType.BUY))
					this.filteredOrders.add(answer);
			}
		}

		// An empty result, including a null orders list, shows the no-data message instead of an
		// empty list.
		if (filteredOrders.size() == 0) {
			loadingView.showNoData();
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			loadingView.stopAnimating();
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateFilteredOrders();
	}
	
	private class OnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Requires this view to have been created with an Activity as its context; position
			// indexes the filtered list, not the full one.
			Activity activity = (Activity) getContext();
			StockTapActivity.startWithOrder(activity, view, filteredOrders.get(position));
		}
		
	}

	private class OrderListRowUpdater implements TableColumnRowUpdater<StockOrderAnswer> {

		/**
		 * Incoming times carry date and time; only the time part is displayed, using timeFormat.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
		private DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		@Override
		public void updateColumnRow(int columnId, TextView columnView, StockOrderAnswer row) {
			// Maps the column id back to its enum constant, the reverse of the ordinal used when
			// the columns were built.
			TableColumnId tableColumnId = TableColumnId.values()[columnId];
			switch (tableColumnId) {
			case Code:
				columnView.setText(row.stock);
				break;

			case OfferType:
				columnView.setText(row.translatedAbbreviatedOfferType());
				break;
				
			case Price:
				// The same price field feeds this column for LIMITED orders and the Prç. Stop
				// column for STOP orders, so each order shows it in only one of them.
				if (row.orderType == OrderType.LIMITED && row.price != null) {
					columnView.setText(MiraeUtils.formatPrice(row.price));
					columnView.setTextColor(MiraeUtils.colorToValue(row.price));
				} else{
					columnView.setText("-");
					// Colour is set in both branches because the TextView may still carry a colour
					// from a value shown earlier.
					columnView.setTextColor(getResources().getColor(R.color.black));
				}
				break;

			case PriceStop:
				if (row.orderType == OrderType.STOP && row.price != null) {
					columnView.setText(MiraeUtils.formatPrice(row.price));
					columnView.setTextColor(MiraeUtils.colorToValue(row.price));
				} else{
					columnView.setText("-");
					columnView.setTextColor(getResources().getColor(R.color.black));
				}
				break;
				
			case TriggerLoss:
				// Trigger and gain columns are filled only for STOP orders with that field
				// present; any other case shows a dash in black.
				if (row.orderType == OrderType.STOP && row.triggerPrice != null) {
					columnView.setText(MiraeUtils.formatPrice(row.triggerPrice));
					columnView.setTextColor(MiraeUtils.colorToValue(row.triggerPrice));
				} else{
					columnView.setText("-");
					columnView.setTextColor(getResources().getColor(R.color.black));
				}
				break;
				
			case TriggerGain:
				if (row.orderType == OrderType.STOP && row.triggerPriceGain != null) {
					columnView.setText(MiraeUtils.formatPrice(row.triggerPriceGain));
					columnView.setTextColor(MiraeUtils.colorToValue(row.triggerPriceGain));
				} else{
					columnView.setText("-");
					columnView.setTextColor(getResources().getColor(R.color.black));
				}
				break;
				
			case PriceGain:
				if (row.orderType == OrderType.STOP && row.priceGain != null) {
					columnView.setText(MiraeUtils.formatPrice(row.priceGain));
					columnView.setTextColor(MiraeUtils.colorToValue(row.priceGain));
				} else{
					columnView.setText("-");
					columnView.setTextColor(getResources().getColor(R.color.black));
				}
				break;

			case Time:
				if (row.time != null) {
					Date date = null;
					try {
						// A time that does not match the pattern is logged and shown as a dash
						// instead of failing the row.
						date = dateFormat.parse(row.time);
					} catch (ParseException e) {
						System.err.println("Error converting StockOrderAnswer time: " + row.time);
						e.printStackTrace();
					}
					if (date != null) {
						columnView.setText(timeFormat.format(date));
					} else {
						columnView.setText("-");
					}
				} else {
					columnView.setText("-");
				}
				break;

			case Quantity:
				columnView.setText(String.valueOf(row.quantity));
				break;

			case Status:
				columnView.setText(row.translatedAcronymStatus());
				break;
				
			case Number:
				columnView.setText(row.sequentialOrderNumber());
				break;
			default:
				columnView.setText("-");
				break;
			}
		}
	}

}
