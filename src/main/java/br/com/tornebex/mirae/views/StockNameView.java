/*
 * Header view that shows the current stock's key and name, with a button that opens search in the
 * main activity. It registers with HomeBrokerBusiness for current-stock changes and calls its own
 * handler once during construction, so the labels are filled right away.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.views.main.MainActivity;

public class StockNameView extends FrameLayout implements HomeBrokerBusiness.OnCurrentStockChangedListener {

	private TextView stockKeyTextView;
	private TextView stockNameTextView;

	public StockNameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_stock_name, this);

		// Buttons.
		findViewById(R.id.bt_search_stock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.getInstance().showSearch();
			}
		});

		// Labels.
		stockKeyTextView = (TextView) findViewById(R.id.stock_key);
		stockNameTextView = (TextView) findViewById(R.id.stock_name);

		HomeBrokerBusiness.getInstance(getContext()).addOnCurrentStockChangedListener(this);
		// The labels are filled directly from the current stock; newStock is used without a null
		// check, so a current stock must exist when this view is inflated.
		onCurrentStockChanged(HomeBrokerBusiness.getInstance(getContext()).getCurrentStock());

	}

	@Override
	public void onCurrentStockChanged(Stock newStock) {
		stockKeyTextView.setText(newStock.key);
		stockNameTextView.setText(newStock.name);
	}

}
