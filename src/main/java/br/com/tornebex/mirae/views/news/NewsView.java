/*
 * Hosts a news list with search, a date filter and a detail display, fed by answers from the
 * HomeBrokerBusiness singleton. Requests go out keyed by NEWS_WINDOW_KEY and come back through
 * answerReceived, which either appends a page to the shared results list or shows one item's
 * content. Typing is debounced through a posted NewsSearchTimer, picking a date turns on useDate,
 * and scrolling to the end asks for the next page using the last answer. The detail goes to a
 * parent panel's modal, to an inline NewsContent, or to a new ContainerActivity, whichever is
 * available.
 */
package br.com.tornebex.mirae.views.news;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.NewsAnswer;
import br.com.tornebex.mirae.services.models.NewsContentAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.views.TopBar;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.util.Helper;
import br.com.tornebex.widget.LoadingView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class NewsView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerDataComponent {

	/**
	 * dateFormat renders the picked day on the button as day/month/year, and outDateFormat gives
	 * the compact year-month-day digits sent with date-filtered requests.
	 */
	private final static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private final static DateFormat outDateFormat = new SimpleDateFormat("yyyyMMdd");
    
    private final int NEWS_WINDOW_KEY = 123454322;
	/**
	 * Search needs at least this many characters: "ab" reloads the plain list, while "abc"
	 * searches.
	 */
	private final int MIN_CHAR_TO_SEARCH = 3;
	
	private LinearLayout newsList;
	private NewsContent newsContent;
	private TextView titleTextView;
	private View refreshButton;
	private Button dateButton;
	private EditText searchField;
	private ListView listView;
	private NewsSearchTimer searchTimer;
	/**
	 * The list adapter built in setupView shares this list, so every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private List<NewsAnswer.News> results = new ArrayList<NewsAnswer.News>();;
	
	private NewsAnswer lastNewsAnswer;
	private NewsAnswer.News newsToShow;
	/**
	 * Gates the scroll listener's next-page request. It is cleared while a page is pending or
	 * being applied.
	 */
	private boolean searchOnScroll = true;
	private LoadingView loadingView;
	private Calendar calendar = GregorianCalendar.getInstance();
	private Mode mode = Mode.Normal;
	private ViewsPanel parentViewsPanel;
	/**
	 * When true, list and search requests carry the day held in calendar. The date picker sets it,
	 * and addListeners and refresh reset it.
	 */
	public boolean useDate;
	
	public enum Mode {
		Normal,
		Small
	}
	
	
	public NewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NewsView);

		// The mode attribute is read as a Mode ordinal, so 0 is Normal and 1 is Small, and any
		// other value makes Mode.values() throw.
		int modeInt = typedArray.getInt(R.styleable.NewsView_mode, Mode.Normal.ordinal());
		typedArray.recycle();
		
		mode = Mode.values()[modeInt];
		setupView();
	}
	
	public NewsView(Context context) {
		super(context, null);
		setupView();
	}
	
	public NewsView(Context context, Mode mode) {
		super(context, null);
		this.mode = mode;
		setupView();
	}

	private void setupView() {
		switch (mode) {
			case Normal:
				LayoutInflater.from(getContext()).inflate(R.layout.view_news, this, true);
				break;
			case Small:
				LayoutInflater.from(getContext()).inflate(R.layout.view_news_small, this, true);
				break;
		}
		
		
		// A layout with a top bar offers refresh only through it and leaves the title, list
		// container, buttons and inline content unset. The other branch looks these up and
		// attaches listeners only to the buttons it finds.
		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		if (topBar != null) {
			topBar.setOnTopBarButtonClickListener(new OnTopBarButtonClickListener());
		} else {
			titleTextView = (TextView) findViewById(R.id.title_textview);
			newsList = (LinearLayout) findViewById(R.id.news_list);
			refreshButton = findViewById(R.id.refresh_button);
			if (refreshButton != null) {
				refreshButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						refresh();
					}});
			}
			View cancelButton = findViewById(R.id.cancel_button);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						refresh();
					}});
			}
			dateButton = (Button) findViewById(R.id.date_button);
			if (dateButton != null) {
				updateDateButtonText();
				dateButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						showDateDialog();
					}});
			}
			
			newsContent = (NewsContent) findViewById(R.id.news_content);
		}
		
		// The search field and list view are used without null checks, so both layouts must
		// contain them.
		searchField = (EditText) findViewById(R.id.search_field);
		searchField.addTextChangedListener(new SearchTextWatcher());
		searchField.setOnKeyListener(new SearchKeyListener());
		
		listView = (ListView) findViewById(R.id.list_view);
		// Only Normal mode, when Helper.isScreenLayoutSizeBiggerThanLarge is true, gets the table
		// adapter, and its header row is inserted at the top of the content layout. Everything
		// else uses NewsListAdapter.
		if (mode == Mode.Normal && Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			NewsLargeListAdapter adapter = new NewsLargeListAdapter(getContext(), results);
			listView.setAdapter(adapter);
			
			LinearLayout content = (LinearLayout) findViewById(R.id.content);
			content.addView(adapter.buildHeader(), 0);
		} else {
			listView.setAdapter(new NewsListAdapter(getContext(), results));
		}
		listView.setOnItemClickListener(new NewsItemClickListener());
		listView.setOnScrollListener(new NewsListScrollListener());
		
		loadingView = (LoadingView) findViewById(R.id.list_loading);
	}
	
	public void setParentViewsPanel(ViewsPanel parentViewsPanel) {
		this.parentViewsPanel = parentViewsPanel;
	}
	
	@Override
	public void addListeners() {
		// Subscribes to both list and content answers, then starts from an undated, empty state
		// with the detail hidden.
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.News, this);
		HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.NewsContent, this);
		useDate = false;
		clear();
	}
	
	@Override
	public void removeListeners() {
		HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
	}
	
	@Override
	public void requestData() {		
		// A field of at least MIN_CHAR_TO_SEARCH characters turns this into a search. Otherwise
		// any pending search is cancelled, the list is replaced by the loading view, and news is
		// fetched from the chosen date or unfiltered.
		if (searchField.length() >= MIN_CHAR_TO_SEARCH){
			requestData(searchField.getText().toString());
		}
		else{
			if (searchTimer != null) {
				removeCallbacks(searchTimer);
				searchTimer = null;
			}
			
			results.clear();
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimating();
			
			if(useDate){
				HomeBrokerBusiness.getInstance(getContext()).getNewsSince(NEWS_WINDOW_KEY, outDateFormat.format(getDate()));
			}
			else{
				HomeBrokerBusiness.getInstance(getContext()).getNews(NEWS_WINDOW_KEY);
			}
		}
	}
	
	/**
	 * Searches right away. It cancels any pending debounced search and empties the list first, so
	 * the answer's items replace the old ones. Unlike requestData() it keeps the list visible and
	 * shows no loading view.
	 */
	public void requestData(String searchText) {
		if (searchTimer != null) {
			removeCallbacks(searchTimer);
			searchTimer = null;
		}
		
		results.clear();
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		
		if(useDate){
			HomeBrokerBusiness.getInstance(getContext()).getNews(NEWS_WINDOW_KEY, searchText, outDateFormat.format(getDate()));
		}
		else{
			HomeBrokerBusiness.getInstance(getContext()).getNewsWithText(NEWS_WINDOW_KEY, searchText);
		}
	}
	
	/**
	 * Remembers the tapped item so showNewsContent can hand it to the content answer when that
	 * arrives.
	 */
	private void requestNewsContentData(NewsAnswer.News news) {
		newsToShow = news;
		HomeBrokerBusiness.getInstance(getContext()).getNewsContent(news);
	}

	@Override
	public void answerReceived(Answer answer) {
		if (answer.result == Answer.Result.Success) {
			if (answer.name == Answer.Name.News) {
				// A News answer is appended to results. Requests that start a new list empty it
				// beforehand, while next-page requests rely on this append.
				populateNews((NewsAnswer)answer);
			} else if (answer.name == Answer.Name.NewsContent) {
				showNewsContent((NewsContentAnswer)answer);
			}
		} else {
			// Any failed answer, whether for the list or for content, empties the list and closes
			// the detail view. The empty list then replaces the loading view.
			clear();
			listView.setVisibility(View.VISIBLE);
			loadingView.stopAnimating();
			loadingView.setVisibility(View.GONE);
		}
	}
	
	private void populateNews(NewsAnswer news) {
		listView.setVisibility(View.VISIBLE);
		loadingView.stopAnimating();
		loadingView.setVisibility(View.GONE);
		
		lastNewsAnswer = news;
		results.addAll(news.news);
		// The flag is off during the adapter refresh so that any scroll callback run meanwhile
		// cannot start another page request. Turning it back on allows the next page.
		searchOnScroll = false;
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		searchOnScroll = true;
	}

	public boolean isShowingNewsContent() {
		// True only in the inline layout while the NewsContent child is visible. A modal or a
		// separate activity never counts.
		return newsContent != null && newsContent.getVisibility() == View.VISIBLE;
	}
	
	public void hideNewsContent() {
		if (titleTextView != null) titleTextView.setText(R.string.title_news);
		if (refreshButton != null) refreshButton.setVisibility(View.VISIBLE);
		if (newsList != null) newsList.setVisibility(View.VISIBLE);
		if (newsContent != null) newsContent.setVisibility(View.GONE);
	}
	
	private void showNewsContent(NewsContentAnswer news) {
		// Hands the item saved by requestNewsContentData to the answer, then forgets it.
		news.fillWithNews(newsToShow);
		newsToShow = null;

		// A parent panel takes priority and gets a fresh NewsContent as a modal. Next comes the
		// inline swap, which expects the title and refresh button to exist whenever the list and
		// content do. Otherwise a ContainerActivity starts with the view class name and the answer
		// as extras.
		if (parentViewsPanel != null) {
			NewsContent newsContentView = new NewsContent(getContext(), null);
			newsContentView.setExtras(news);
			parentViewsPanel.showModal(getContext().getString(R.string.title_news_content), newsContentView);
		} else if (newsList != null && newsContent != null) {
			titleTextView.setText(R.string.title_news_content);
			refreshButton.setVisibility(View.GONE);
			
			newsContent.setExtras(news);
			
			newsList.setVisibility(View.GONE);
			newsContent.setVisibility(View.VISIBLE);
		} else {
			Intent intent = new Intent(getContext(), ContainerActivity.class);
			intent.putExtra("EXTRA_VIEW_CLASS", NewsContent.class.getName());
			intent.putExtra("EXTRA_EXTRAS_VIEW", news);
			getContext().startActivity(intent);
		}

	}

	
	private class NewsItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0 && position < results.size()) {
				NewsAnswer.News news = results.get(position);
				requestNewsContentData(news);
			}
		}
	}
	
		
	/**
	 * Debounces typing: each call cancels the pending timer and posts a new one a second later, so
	 * only the last edit within a second fires. Text shorter than three characters posts a null
	 * search, which reruns requestData(); that reloads the plain list if the field is still short.
	 */
	public void searchNews(String searchText) {
		if (searchTimer != null) {
			removeCallbacks(searchTimer);
			searchTimer = null;
		}
		
		if (searchText.length() >= MIN_CHAR_TO_SEARCH)
			searchTimer = new NewsSearchTimer(searchText);
		else
			searchTimer = new NewsSearchTimer(null);
		
		postDelayed(searchTimer, 1000);
	}
	
	public void refresh() {
		// Drops the date filter and clears the list and detail before fetching again.
		useDate = false;
		clear();
		requestData();
	}
	
	public void clear() {
		hideNewsContent();
		
		if (dateButton != null){
			// The calendar goes back to the current time only when a date button exists to show
			// it.
			calendar = GregorianCalendar.getInstance();
			updateDateButtonText();
		}

		results.clear();
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();;
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			searchNews(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	private class NewsListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    // Fires when the last row is visible in a scrolled list, after a non-empty answer,
		    // while the gate is open. For example, first 10 + visible 5 = total 15 requests more.
		    // The gate stays closed until populateNews reopens it, and the last answer's save
		    // value goes where the date would.
		    if (firstVisibleItem + visibleItemCount == totalItemCount && firstVisibleItem != 0 && lastNewsAnswer != null && !lastNewsAnswer.news.isEmpty() && searchOnScroll) {
		    	searchOnScroll = false;
		    	if (searchField.getText().length() >= MIN_CHAR_TO_SEARCH)
		    		HomeBrokerBusiness.getInstance(getContext()).getNews(NEWS_WINDOW_KEY, searchField.getText().toString(), lastNewsAnswer.save);
				else
					HomeBrokerBusiness.getInstance(getContext()).getNewsSince(NEWS_WINDOW_KEY, lastNewsAnswer.save);
		    }
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {	
		}
	}
	
	private class SearchKeyListener implements OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter searches or reloads at once, skipping the debounce. Returning false lets the
			// field still handle the key.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				requestData();
			}
			return false;
		}
	}

	private class NewsSearchTimer implements Runnable {
		private String searchText;
		
		public NewsSearchTimer(String searchText) {
			this.searchText = searchText;
		}
		
		@Override
		public void run() {
			if (searchText == null)
				requestData();
			else
				requestData(searchText);
		}
	}
	
	private class OnTopBarButtonClickListener implements TopBar.OnTopBarButtonClickListener {
		@Override
		public void onTopBarButtonClick(TopBar.ButtonType buttonType) {
			switch (buttonType) {
				// Only the Refresh button is handled; other top bar buttons do nothing here.
				case Refresh:
					refresh();
					break;
			}
		}
	}
	

    protected void showDateDialog() {
        Dialog dialog = new DatePickerDialog(getContext(),
                new DateOnDateSetListener(),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private class DateOnDateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Stores the picked day, updates the button and turns on the date filter before
            // requesting data. That request searches within the day if the field holds enough
            // text.
            calendar.set(year, monthOfYear, dayOfMonth);
            updateDateButtonText();
            useDate = true;
            requestData();
        }
    }

    private void updateDateButtonText() {
        Date date = getDate();
        dateButton.setText(dateFormat.format(date));
    }

    /**
     * Builds a new Date from the calendar's instant, so later calendar changes do not alter it.
     */
    private Date getDate() {
        return new Date(calendar.getTimeInMillis());
    }
    

}
