/*
 * Shows an account's balance and settlement figures as a list of label/value rows, filling them in
 * when a balance answer arrives from the HomeBroker service. The caller registers the view with
 * addListeners, then calls requestData (or refresh), which shows the loading indicator and asks
 * the service for the current account's balance. answerReceived rebuilds the rows from a
 * successful answer, or falls back to clear(), which shows the no-data state. Every rebuild goes
 * through populateData, which regenerates all rows inside the content layout. The loadingView and
 * content layout are toggled as a pair, so only one of them is visible at a time.
 */
package br.com.tornebex.mirae.views.account;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.BalanceStatusAnswer;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.util.UnitUtils;
import br.com.tornebex.widget.NoDataLoadingView;

public class AccountBalanceView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {

	/**
	 * Container this view detaches itself from when the OK button is pressed; it must be assigned
	 * before that happens.
	 */
	public ViewGroup parent;
	
	private NoDataLoadingView loadingView;
	private LinearLayout content;

	public AccountBalanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_account_balance, this, true);
		
		loadingView = (NoDataLoadingView) findViewById(R.id.list_loading);
		content = (LinearLayout) findViewById(R.id.content);
		
		ImageButton okButton = (ImageButton) findViewById(R.id.bt_ok);
		if (okButton != null) {
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeItself();
				}
			});
		}
		// Starts in the no-data state with placeholder rows, so the view is never blank before the
		// first answer.
		clear();
	}
	
	public void removeItself() {
		parent.removeView(this);
	}
	
	
	@Override
	public void addListeners() {
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.BalanceStatus, this);
	}

	@Override
	public void removeListeners() {
		removeListeners(true);
	}
	
	/**
	 * The clear flag lets a caller unsubscribe without resetting the display; the public overload
	 * always passes true.
	 */
	private void removeListeners(boolean clear) {
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
		if (clear) {
			this.clear();
		}
	}

	@Override
	public void requestData() {
		// The reply is not returned here; it comes back asynchronously through answerReceived.
		String account = HomeBrokerBusiness.getInstance(getContext()).getCurrentAccount().number;
		
		content.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startAnimating();
		
		HomeBrokerBusiness.getInstance(getContext()).getBalance(account);
	}

	@Override
	public void answerReceived(Answer answer) {
		// Answers with any other name are ignored, leaving the current display as it is.
		if (answer.name == Answer.Name.BalanceStatus) {
			if (answer.result == Answer.Result.Success) {
				// The rows are rebuilt before content is shown, so stale or placeholder values are
				// never visible alongside the new state.
				populateData((BalanceStatusAnswer) answer);
				
				content.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				loadingView.stopAnimating();
			} else {
				// A failed answer discards the previous figures instead of keeping the old values
				// on screen.
				clear();
			}
		}
	}

	
	public void refresh() {
		// Resetting first makes any earlier figures disappear before the new request goes out.
		clear();
		requestData();
	}
	
	public void clear() {
		populateData(null);
		
		content.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		loadingView.showNoData();
	}
	
	
	/**
	 * Removing all views first keeps repeated calls from stacking duplicate rows. A null balance
	 * still builds every row, with each value formatted from null; the d0 to d3 toString calls
	 * only run on the non-null branch of each ternary.
	 */
	private void populateData(BalanceStatusAnswer balance) {
		content.removeAllViews();
		
		addHeader("Saldo");
		addValue("Saldo de abertura", MiraeUtils.formatCurrency(balance == null ? null : balance.openingBalance));
		addDivider();
		addValue("Saldo em conta", MiraeUtils.formatCurrency(balance == null ? null : balance.accountBalance));
		addDivider();
		addValue("Saldo op\u00e7\u00f5es", MiraeUtils.formatCurrency(balance == null ? null : balance.optionBalance));
		addDivider();
		addValue("Limite operacional", MiraeUtils.formatCurrency(balance == null ? null : balance.operationLimit));
		addHeader("Liquida\u00e7\u00e3o");
		addValue("D+0", MiraeUtils.formatCurrency(balance == null ? null : balance.d0.toString()));
		addDivider();
		addValue("D+1", MiraeUtils.formatCurrency(balance == null ? null : balance.d1.toString()));
		addDivider();
		addValue("D+2", MiraeUtils.formatCurrency(balance == null ? null : balance.d2.toString()));
		addDivider();
		addValue("D+3", MiraeUtils.formatCurrency(balance == null ? null : balance.d3.toString()));
		addDivider();
		addValue("Valor bloqueado", MiraeUtils.formatCurrency(balance == null ? null : balance.blockedAmount));
	}
	
	
	
	private void addHeader(String title) {
		TextView header = new TextView(getContext());
		header.setText(title);
		header.setGravity(Gravity.CENTER);
		header.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
		header.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		// 7 dip of padding above and below sets the header apart from the tighter 5 dip value
		// rows.
		header.setPadding(0, UnitUtils.dipToPx(7), 0, UnitUtils.dipToPx(7));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.addView(header, params);
	}

	private void addValue(String title, String value) {
		//+ Title ----------------------------------
		TextView titleView = new TextView(getContext());
		titleView.setText(title);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		titleView.setPadding(UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), 0, UnitUtils.dipToPx(5));
		titleView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		
		//+ Value ----------------------------------
		TextView valueView = new TextView(getContext());
		valueView.setText(value);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueView.setPadding(0, UnitUtils.dipToPx(5), UnitUtils.dipToPx(5), UnitUtils.dipToPx(5));
		valueView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		
		//+ Line ----------------------------------
		LinearLayout line = new LinearLayout(getContext());
		
		// One LayoutParams with weight 1.0 is shared by both cells, so the title and value split
		// the row equally. The title is left-aligned and the value right-aligned within their
		// halves.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		line.addView(titleView, params);
		
		line.addView(valueView, params);
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.addView(line, lineParams);
	}

	private void addDivider() {
		LinearLayout divider = new LinearLayout(getContext());
		divider.setBackgroundColor(getContext().getResources().getColor(R.color.light_grey));
		// The divider is one pixel high, not one dip, so it stays a hairline on every screen
		// density.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		content.addView(divider, params);
	}

}
