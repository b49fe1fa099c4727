/*
 * Displays the trades of a brokerage note in a ListView, with one block per trade: a title line
 * followed by label/value lines. As a ContainerView it receives its data through setExtras, which
 * casts the extras to a BrokerageNoteRealtimeAnswer and hands its trade list to showTrades.
 * showTrades stores the list and notifies the adapter. The adapter then rebuilds each visible row
 * on demand, and getView builds those rows with the view's private helpers. Until a list arrives,
 * the adapter reports zero rows.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.BrokerageNoteRealtimeAnswer;
import br.com.tornebex.mirae.services.models.BrokerageNoteRealtimeAnswer.Trade;
import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.util.UnitUtils;

import java.util.List;

public class AccountBrokerageNoteTradesView  extends LinearLayout implements ContainerView {

	public final static String EXTRA_TRADES = "EXTRA_TRADES";
	
	//+ Variables -------------------------------------------------------------

	private List<Trade> trades;
	
	/**
	 * Its adapter reads the trades field directly, so that field and this list must change
	 * together through showTrades.
	 */
	private ListView listView;
	
	//+ Constructor -----------------------------------------------------------

	public AccountBrokerageNoteTradesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_account_brokerage_note_trades, this, true);
		
		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new TradesListAdapter());
	}

	//+ Public Methods --------------------------------------------------------
	
	public void showTrades(List<Trade> trades) {
		// The list is kept by reference and is not copied; notifying the adapter makes the
		// ListView ask for every row again.
		this.trades = trades;
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
	
	//+ Private Methods -------------------------------------------------------
	
	private void addTitle(String title, LinearLayout content) {
		// Builds the row's header: a fixed label followed by the bold specification. Both use
		// wrap_content, so they sit side by side from the left rather than splitting the width.
		LinearLayout line = new LinearLayout(getContext(), null);
		line.setGravity(Gravity.LEFT);
		line.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(7), UnitUtils.dipToPx(5), UnitUtils.dipToPx(7));
		line.setBackgroundColor(getResources().getColor(R.color.light_grey));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		{
			TextView textView = new TextView(getContext(), null);
			textView.setTextSize(14);
			textView.setTextColor(getResources().getColor(R.color.dark_grey));
			textView.setBackgroundColor(getResources().getColor(R.color.light_grey));
			textView.setText("Especifica\u00e7\u00e3o do T\u00edtulo: ");
			line.addView(textView, params);
		}
		{
			TextView textView = new TextView(getContext(), null);
			textView.setTextSize(14);
			textView.setTextColor(getResources().getColor(R.color.dark_grey));
			textView.setBackgroundColor(getResources().getColor(R.color.light_grey));
			textView.setTypeface(null, Typeface.BOLD);
			textView.setText(title);
			line.addView(textView, params);
		}
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.addView(line, lineParams);
	}
	
	/**
	 * Each line splits its width equally between the bold label on the left and the value on the
	 * right, using shared weight-1.0 params. The method appends a divider itself, so callers never
	 * add one between lines.
	 */
	private void addValueLine(String title, String value, LinearLayout content) {
		LinearLayout line = new LinearLayout(getContext(), null);
		line.setGravity(Gravity.CENTER);
		line.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		{
			TextView textView = new TextView(getContext(), null);
			textView.setTextSize(12);
			textView.setGravity(Gravity.LEFT);
			textView.setTextColor(getResources().getColor(R.color.dark_grey));
			textView.setText(title);
			textView.setTypeface(null, Typeface.BOLD);
			line.addView(textView, params);
		}
		{
			TextView textView = new TextView(getContext(), null);
			textView.setTextSize(12);
			textView.setGravity(Gravity.RIGHT);
			textView.setTextColor(getResources().getColor(R.color.dark_grey));
			textView.setText(value);
			line.addView(textView, params);
		}
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.addView(line, lineParams);
		
		addDivider(content);
	}
	

	private void addDivider(LinearLayout content) {
		LinearLayout divider = new LinearLayout(getContext());
		divider.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
		// The height is one pixel, not one dip.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		content.addView(divider, params);
	}
	
	//+ Override --------------------------------------------------------------
	
	@Override
	public void setExtras(Parcelable extras) {
		// Any Parcelable other than a BrokerageNoteRealtimeAnswer fails the cast with a
		// ClassCastException.
		showTrades(((BrokerageNoteRealtimeAnswer) extras).trades);
	}
	
	@Override
	public void setContainer(ContainerActivity container) {}

	//+ List Adapter
	private class TradesListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// A null list reads as empty, so the ListView can render before setExtras has been
			// called.
			return trades != null ? trades.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Trade; getView looks up the trade by position
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row is created only when the ListView has no view to recycle; otherwise
				// the recycled LinearLayout is reused.
				convertView = new LinearLayout(getContext(), null);
			}
			
			LinearLayout content = (LinearLayout) convertView;
			content.setOrientation(LinearLayout.VERTICAL);
			// recycled rows still hold the previous trade's lines
			content.removeAllViews();
			
			// Each row holds exactly one title line and five value lines, and each value line is
			// followed by its own divider.
			Trade trade = trades.get(position);
			addTitle(trade.specification, content);
			// Only BUY shows "C". Any other offer type shows "V".
			addValueLine("C/V", trade.offerType == OfferType.BUY ? "C" : "V", content);
			// marketType and valueOrAdjust are shown with toString; quantity and priceOrAdjust are
			// passed straight through as strings.
			addValueLine("Tipo de Mercado", trade.marketType.toString(), content);
			addValueLine("Quantidade", trade.quantity, content);
			addValueLine("Pre\u00e7o Ajuste", trade.priceOrAdjust, content);
			addValueLine("P. Vinc", trade.valueOrAdjust.toString(), content);
			
			return convertView;
		}		
	}
}
