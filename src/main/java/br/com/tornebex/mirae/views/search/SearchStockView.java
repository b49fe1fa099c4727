/*
 * Shows a searchable list of stocks. On show, it asks HomeBrokerBusiness for all stocks, with the
 * adapter registered as the answer listener and a cancelable spinner up until the answer arrives.
 * Typing filters the loaded list by name or key and leaves out any key on the ignore list. Tapping
 * a row either passes the stock and current mode to the listener and hides, or finishes the host
 * activity with the stock as an OK result. The container must be set before setExtras or hide,
 * because both read it.
 */
package br.com.tornebex.mirae.views.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StocksAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.ContainerView;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class SearchStockView extends FrameLayout implements ContainerView {

	public static final String EXTRA_KEY_STOCKS_TO_IGNORE = "STOCKS_TO_IGNORE";
	public static final String EXTRA_KEY_STOCK = "STOCK";
	
	public static final int REQUEST_CODE_SET_CURRENT_STOCK = 7777;
	public static final int REQUEST_CODE_ADD_STOCK_CODE = 7778;
	
	public interface SearchStockViewListener {
		void onSearchStockViewStockSelected(Stock stock, Mode mode);
	}
	
    public enum Mode {
    	SetAsCurrent,
    	AddNew
    }
    
	private SearchStockViewListener listener;
	private ProgressDialog progressDialog;
	private ListView listView;
	private EditText searchField;	
	private SearchStockAdapter searchAdapter;
	private ContainerActivity container;
	/**
	 * Sent to the listener on selection; hide puts it back to SetAsCurrent, so AddNew lasts for
	 * one showing only.
	 */
	private Mode mode = Mode.SetAsCurrent;
	
	public SearchStockView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_search, this, true);
		
		listView = (ListView) findViewById(R.id.list);

		searchAdapter = new SearchStockAdapter(context);
		listView.setAdapter(searchAdapter);
		listView.setOnItemClickListener(new OnSelectStockListener());

		searchField = (EditText) findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit and filters the list already held in memory, without sending
				// a new request.
				searchAdapter.searchStock(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }

		});
	}

	public SearchStockViewListener getListener() {
		return listener;
	}

	public void setListener(SearchStockViewListener listener) {
		this.listener = listener;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		
		// True only when the list was empty and a request was sent, so a list that is already
		// loaded appears with no spinner.
		boolean waiting = searchAdapter.getStocks();
		if (waiting)
			showProgress();
	}
	
	public void showSearchToAdd(List<String> stocksToIgnore) {
		// Takes effect the next time updateSearchResults runs, which is when the answer arrives or
		// the text changes.
		searchAdapter.stocksToIgnore = stocksToIgnore;
		mode = Mode.AddNew;
		show();
	}

	public void hide() {
		// Unregistering here stops a pending answer from filling or alerting over a view that is
		// already hidden.
		HomeBrokerBusiness.getInstance(getContext()).removeListener(searchAdapter);
		searchAdapter.stocksToIgnore = null;
		mode = Mode.SetAsCurrent;

		// When Helper.isScreenLayoutSizeBiggerThanLarge returns true, the view is only made
		// invisible and stays reusable; otherwise the hosting container is finished with a
		// cancelled result.
		if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext()))
			setVisibility(View.INVISIBLE);
		else {
			container.setResult(Activity.RESULT_CANCELED);
			container.finish();
		}
	}
	
	private void showProgress() {
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Carregando...");
		progressDialog.show();
		progressDialog.setCancelable(true);
		// Backing out of the spinner hides the whole search, which also unregisters the adapter
		// from the pending request.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide();
			}
		});
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// Cleared so the next showProgress builds a fresh dialog.
			progressDialog = null;
		}
	}
	
	private class OnSelectStockListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Assumes the view was inflated with an Activity context; any other context makes this
			// cast throw.
			Activity activity = (Activity) getContext();
			ActivityHelper.hideSoftKeyboard(activity, searchField);
			
			// The Stock comes from the row tag set in getView, because getItem returns only the
			// position.
			Stock stock = (Stock)view.getTag();
			if (getListener() != null) {
				getListener().onSearchStockViewStockSelected(stock, mode);
				hide();
			} else {
				// With no listener set, the stock is returned under EXTRA_KEY_STOCK to whatever
				// activity started this one.
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_KEY_STOCK, stock);
		        activity.setResult(Activity.RESULT_OK, returnIntent);
		        activity.finish();
			}
		}
	}
	
	private class SearchStockAdapter extends BaseAdapter implements HomeBrokerAnswerListener {
		/**
		 * Holds the subset that the list shows; results holds every stock from the last successful
		 * answer.
		 */
		private List<Stock> searchResults = new ArrayList<Stock>();
		private List<Stock> results = new ArrayList<Stock>();
		private LayoutInflater inflater;
		private List<String> stocksToIgnore;
		
		public SearchStockAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		/** Requests the stock list if it isn't loaded yet; returns true while waiting for it. */
		public boolean getStocks() {
			boolean waiting = false;
			
			// Also catches a null list, in case a successful answer carried no stocks.
			if (results == null || results.size() == 0) {
				HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.GetStocks, this);
				HomeBrokerBusiness.getInstance(getContext()).getAllStocks();
				waiting = true;
			}
			
			return waiting;
		}
		
		public void searchStock(String text) {
			updateSearchResults(text);
		}
		
		@Override
		public int getCount() {
			return searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and both texts and the tag are overwritten, so no row
			// keeps a previous stock.
			if (convertView == null) 
				convertView = inflater.inflate(R.layout.view_search_list_item, null);

			TextView keyView = (TextView) convertView.findViewById(R.id.stock_key);
			TextView nameView = (TextView) convertView.findViewById(R.id.stock_name);
			Stock s = searchResults.get(position);
			
			keyView.setText(s.key);
			nameView.setText(s.name);
			
			convertView.setTag(s);
			
			return convertView;
		}

		@Override
		public void answerReceived(Answer answer) {
			// The spinner is dismissed on any answer, whether it succeeded or failed.
			hideProgress();
			
			if (answer.result == Answer.Result.Success) {
				// The listener is removed only on success; on failure the retry dialog decides
				// what happens next.
				HomeBrokerBusiness.getInstance(getContext()).removeListener(this);

				StocksAnswer stocksAnswer = (StocksAnswer)answer;
				this.results = stocksAnswer.stocks;
				// A null filter text fills the list with every stock that is not ignored.
				updateSearchResults(null);
				notifyDataSetChanged();
			} else {
				getStocksError();
			}
		}
		
		/**
		 * For example, typing "pet" matches a stock keyed "PETR4" because both sides are
		 * upper-cased, but that stock is dropped if the ignore list holds "petr4", since keys are
		 * compared ignoring case.
		 */
		private void updateSearchResults(String text) {
			searchResults.clear();
			for (Stock stock : results) {
				boolean ignore = false;
				
				if (stocksToIgnore != null) {
					for (String ignoreKey : stocksToIgnore) {
						if (stock.key.equalsIgnoreCase(ignoreKey)) {
							ignore = true;
							break;
						}
					}
				}
				
				if (!ignore) {
					if (text == null || text.length() == 0 || stock.name.toUpperCase().contains(text.toUpperCase())
							|| stock.key.toUpperCase().contains(text.toUpperCase())) {
						searchResults.add(stock);
					}
				}
			}
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Offers to retry the download; the positive button requests again and shows the spinner if
	 * waiting, while the negative button hides the search.
	 */
	private void getStocksError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.app_name)
				.setMessage(R.string.error_get_xml_stocks)
				.setCancelable(false)
				.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (searchAdapter.getStocks())
							showProgress();
					}
				})
				.setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						hide();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void setContainer(ContainerActivity container) {
		this.container = container;
	}

	@Override
	public void setExtras(Parcelable extras) {
		List<String> stocksToIgnore = null;
		// The extras parameter is not read; the ignore list comes from the container's intent, so
		// setContainer must run first.
		Intent intent = container.getIntent();
		if (intent != null)
			stocksToIgnore = intent.getStringArrayListExtra(EXTRA_KEY_STOCKS_TO_IGNORE);
		
		searchAdapter.stocksToIgnore = stocksToIgnore;
		show();
	}
}
