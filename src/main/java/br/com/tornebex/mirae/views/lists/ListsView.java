/*
 * A custom Android view that shows the user's stock lists and two market rankings as tabs, and
 * lets the user create, edit and delete lists. Data arrives asynchronously: requestData asks
 * HomeBrokerBusiness for the groups, setGroups builds the tabs, a tab selection calls
 * getGroupAtIndex, and answerReceived shows the matching group or rank and then subscribes to live
 * quotes for its stocks. The boolean flags and previouslySelectedGroupName are shared state
 * between these callbacks, so answers for a tab that is no longer selected are ignored. Editing
 * swaps the browse views for ListsEditListView, and saving goes through AddGroup or ChangeGroup
 * answers before a refresh.
 */
package br.com.tornebex.mirae.views.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.HomeBrokerConnectionComponent;
import br.com.tornebex.mirae.services.HomeBrokerDataComponent;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.GroupAnswer;
import br.com.tornebex.mirae.services.models.GroupsAnswer;
import br.com.tornebex.mirae.services.models.MarketRankAnswer;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.TopBar;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.Helper;
import br.com.tornebex.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own connection, data and answer listener, so all server replies for this screen are
 * routed through answerReceived.
 */
public class ListsView extends FrameLayout implements HomeBrokerConnectionComponent, HomeBrokerDataComponent, HomeBrokerAnswerListener {

	public enum Mode { Normal, Small }

	/**
	 * The same key is used to subscribe to quote updates in getStockListQuote and to unsubscribe
	 * in clear and removeListeners.
	 */
	private static final int STOCK_LIST_QUOTE_WINDOW_KEY = 42;
	public static final String SECTOR_CODE_BOVESPA_CASH = "998";
	public static final String SUBSECTOR_CODE_ALL = "999";
	public static final String SECTOR_CODE_ALL = "999";

	private Mode mode;

	private ActivityHelper helper;

	private TopBar topBar;
	private TextView listTitleTextView;
	private Button refreshButton;
	private Button plusButton;
	private Button okButton;

	private ViewGroup listsContent;
	private LoadingView listsLoadingView;
	private TabBar tabBar;
	private LoadingView listLoadingView;
	private ListsListView listView;

	private ListsEditListView editListView;

	private Button createButton;
	private Button editButton;
	private Button deleteButton;
	public AlertDialog editDialog;

	/**
	 * Tab titles in tab order: the server's group names followed by the rise and fall rank titles
	 * that answerReceived appends, so the last two indices are always the rankings.
	 */
	private List<String> groups;

	/**
	 * Title of the tab being loaded or shown; it is set when a tab is requested and later compared
	 * with incoming Group and rank answers, and setGroups reselects it after a reload.
	 */
	private String previouslySelectedGroupName;

	/**
	 * True once a quote subscription has been sent, so clear and removeListeners know an
	 * unsubscribe is owed.
	 */
	private boolean registeredToUpdates;
	/**
	 * Set on smaller screens while the search screen is open to pick a stock; while true,
	 * listeners stay registered and requestData does not reload.
	 */
	private boolean searchingToAdd;
	/**
	 * Marks that a search just ended (stock picked or cancelled), so the next requestData only
	 * resets the search flags and keeps the edit in progress.
	 */
	private boolean hasJustStoppedSearching;
	private boolean editing;

	public ListsView(Context context, Mode mode) {
		super(context, null);

		this.mode = mode;

		createView();
	}

	public ListsView(Context context) {
		super(context, null);

		mode = Mode.Normal;

		createView();
	}

	public ListsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListsView);
		// The mode attribute maps onto Mode.values() by ordinal, so 0 is Normal and 1 is Small. A
		// value outside that range would fail at the array lookup.
		int modeInt = typedArray.getInt(R.styleable.ListsView_mode, Mode.Normal.ordinal());
		typedArray.recycle();

		mode = Mode.values()[modeInt];

		createView();
	}

	/**
	 * The helper owns the confirmation and progress dialogs; its positive button click reaches
	 * deleteList through DeleteListDialogClickListener.
	 */
	private void createView() {
		helper = new ActivityHelper((Activity)getContext());
		helper.setDialogClickListener(new DeleteListDialogClickListener());

		// Views looked up below with null checks may be absent from one of the two layouts;
		// listView, tabBar and both loading views are used unchecked by clear(), so both layouts
		// must contain them.
		switch(mode) {
			case Normal:
				LayoutInflater.from(getContext()).inflate(R.layout.view_lists, this, true);
				break;

			case Small:
				LayoutInflater.from(getContext()).inflate(R.layout.view_lists_small, this, true);
				setBackgroundResource(android.R.color.transparent);
				break;
		}

		topBar = (TopBar)findViewById(R.id.top_bar);
		if (topBar != null) {
			topBar.setOnTopBarButtonClickListener(new OnTopBarButtonClickListener());
		}

		listTitleTextView = (TextView)findViewById(R.id.list_title_text_view);

		refreshButton = (Button)findViewById(R.id.refresh_button);
		if (refreshButton != null) {
			refreshButton.setOnClickListener(new RefreshOnClickListener());
		}

		plusButton = (Button)findViewById(R.id.plus_button);
		if (plusButton != null) {
			plusButton.setOnClickListener(new PlusOnClickListener());
		}

		okButton = (Button)findViewById(R.id.ok_button);
		if (okButton != null) {
			okButton.setOnClickListener(new OkOnClickListener());
		}

		listsContent = (ViewGroup) findViewById(R.id.lists_content);

		listsLoadingView = (LoadingView)findViewById(R.id.lists_loading);
		tabBar = (TabBar)findViewById(R.id.tab_bar);
		listLoadingView = (LoadingView)findViewById(R.id.list_loading);
		listView = (ListsListView)findViewById(R.id.list_view);

		editListView = (ListsEditListView)findViewById(R.id.edit_list_view);
		if (editListView != null) {
			editListView.setTitleTextView(listTitleTextView);
		}

		createButton = (Button)findViewById(R.id.create_button);
		if (createButton != null) {
			createButton.setOnClickListener(new CreateOnClickListener());
		}

		editButton = (Button)findViewById(R.id.edit_button);
		if (editButton != null) {
			editButton.setOnClickListener(new EditOnClickListener());
		}

		deleteButton = (Button)findViewById(R.id.delete_button);
		if (deleteButton != null) {
			deleteButton.setOnClickListener(new DeleteOnClickListener());
		}

		// Leaves the view in its empty loading state; nothing is fetched until requestData or
		// refresh is called.
		clear();
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Swaps between browsing (tabs and list) and the edit list, and toggles refresh against plus
	 * and ok buttons.
	 */
	public void setEditing(boolean editing) {
		this.editing = editing;

		// Topbar
		if (topBar != null) {
			topBar.setMode(isEditing() ? TopBar.Mode.Edit : TopBar.Mode.Normal);
		}

		// Buttons
		if (refreshButton != null)
			refreshButton.setVisibility(editing ? View.GONE : View.VISIBLE);
		if (plusButton != null)
			plusButton.setVisibility(editing ? View.VISIBLE : View.GONE);
		if (okButton != null)
			okButton.setVisibility(editing ? View.VISIBLE : View.GONE);

		// Lists
		if (listsContent != null) {
			// Layouts with a listsContent container hide it as a whole; otherwise the tab bar is
			// disabled and only the list is hidden.
			listsContent.setVisibility(isEditing() ? View.GONE : View.VISIBLE);
		} else {
			tabBar.setEnabled(!editing);
			listView.setVisibility(isEditing() ? View.GONE : View.VISIBLE);
		}

		if (editListView != null) {
			editListView.setVisibility(!isEditing() ? View.GONE : View.VISIBLE);
		}

		updateButtonsState();
	}

	/**
	 * On screens bigger than large the edit list sits beside the search, so picked stocks are
	 * added directly; on smaller screens only a search started with the plus button adds them.
	 */
	public void addStock(Stock stock) {
		if (Helper.isScreenLayoutSizeBiggerThanLarge(getContext()) || searchingToAdd) {
			// Add on editing list
			if (editListView != null)
				editListView.addStockCode(stock.key);

			// Lets the requestData that follows the return from search keep the edit state instead
			// of reloading the groups.
			if (searchingToAdd) hasJustStoppedSearching = true;
		}
	}

	public void addStockCanceled() {
		if (searchingToAdd) hasJustStoppedSearching = true;
	}

	/**
	 * These only record which tab title setGroups should try to select on the next groups load;
	 * null clears the choice.
	 */
	public void showLists() {
		previouslySelectedGroupName = null;
	}

	public void showRankOfRise() {
		previouslySelectedGroupName = getContext().getString(R.string.rank_of_rise);
	}

	public void showRankOfFall() {
		previouslySelectedGroupName = getContext().getString(R.string.rank_of_fall);
	}

	/**
	 * Only smaller screens set searchingToAdd; on bigger ones the search runs alongside this view,
	 * which keeps receiving answers. The current stock codes are passed to the search screen.
	 */
	private void searchStockToAdd() {
		if (!Helper.isScreenLayoutSizeBiggerThanLarge(getContext())) {
			searchingToAdd = true;
		}
		MainActivity.getInstance().showSearchToAdd(editListView.getEditedGroupStockCodes());
	}

	/**
	 * A new list has no group code, so it is first created by name only; its stocks are sent by a
	 * second call after the AddGroup answer sets the code.
	 */
	private void saveEditedGroup() {
		if (editListView.getGroupCode() == null) {
			helper.showProgressDialog(R.string.progress_creating_list, false);
			HomeBrokerBusiness.getInstance(getContext()).addGroup(editListView.getEditedGroupName());
		} else {
			helper.showProgressDialog(R.string.progress_saving_list, false);
			// The group code is held as a string and must parse as an integer here.
			int groupCode = Integer.valueOf(editListView.getGroupCode());
			HomeBrokerBusiness.getInstance(getContext()).changeGroup(groupCode, editListView.getEditedGroupName(), editListView.getEditedGroupStockCodes());
		}
	}

	/**
	 * Dialog id 0 and a delete/cancel pair; the positive button leads to deleteList, which removes
	 * the group shown in listView.
	 */
	public void askForListDelete() {
		String message = String.format(getContext().getString(R.string.are_you_sure_to_delete_list), listView.getGroup().groupName);
		helper.showDialog(message, getContext().getString(R.string.delete), getContext().getString(android.R.string.cancel), 0, true);
	}

	private void deleteList() {
		helper.showProgressDialog(R.string.progress_deleting_list, false);
		int groupCode = Integer.valueOf(listView.getGroup().groupCode);
		HomeBrokerBusiness.getInstance(getContext()).removeGroup(groupCode);
	}

	/**
	 * Editing starts from the group currently shown in listView, so the edit button is enabled
	 * only while a group, not a rank, is shown.
	 */
	private void editList() {
		editListView.setGroup(listView.getGroup());
		setEditing(true);
	}

	/**
	 * Picks the first default name not already used, ignoring case. Example: with "Lista" and
	 * "lista 2" present, i=0 gives "Lista" (taken), i=1 gives "Lista 2" (taken), i=2 gives "Lista
	 * 3", which is used. The name "Lista 1" is never produced.
	 */
	private void createList() {
		String listName = null;
		int i = 0;
		while (true) {
			listName = i == 0 ? "Lista" : String.format("Lista %d", i + 1);

			boolean listNamePresent = false;
			for (String groupName : groups) {
				if (groupName.equalsIgnoreCase(listName)) {
					listNamePresent = true;
					break;
				}
			}

			if (!listNamePresent) break;

			i++;
		}

		// The new group has a name but no code, which later makes saveEditedGroup call addGroup.
		GroupAnswer groupAnswer = new GroupAnswer();
		groupAnswer.groupName = listName;
		editListView.setGroup(groupAnswer);
		setEditing(true);
	}

	/**
	 * Resets to the initial loading state: drops the quote subscription, leaves edit mode, hides
	 * all content, empties the tabs and title, and closes any open dialogs.
	 */
	public void clear() {
		if (registeredToUpdates) {
			HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(STOCK_LIST_QUOTE_WINDOW_KEY);
			registeredToUpdates = false;
		}

		// setEditing would show listsContent or listView again, so they are hidden again right
		// after it.
		setEditing(false);

		if (listsContent != null){
			listsContent.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
		}
		if (editListView != null) {
			editListView.setVisibility(View.GONE);
		}
		listView.clear();

		listLoadingView.stopAnimating();
		// The lists spinner runs while nothing is shown; because it is animating,
		// updateButtonsState below disables all three buttons.
		listsLoadingView.startAnimating();

		tabBar.clear();

		if (listTitleTextView != null)
			listTitleTextView.setText(null);

		helper.dismissAlertDialog();
		helper.dismissProgressDialog();

		// editDialog is also nulled by its dismiss listener, so this branch only acts when the
		// menu is still on screen.
		if (editDialog != null && editDialog.isShowing()) {
			editDialog.dismiss();
			editDialog = null;
		}

		updateButtonsState();
	}

	public void refresh() {
		clear();
		requestData();
	}

    /**
     * A lost connection empties the view; reconnected then reloads the groups from scratch.
     */
    @Override
    public void reconnecting() {
        clear();
    }

    @Override
    public void reconnected() {
        requestData();
    }

    /**
     * Skipped while searching to add, so listeners registered before the search stay in place
     * while the search screen is shown.
     */
    @Override
    public void addListeners() {
		if (!searchingToAdd) {
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.Groups, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.Group, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.RankOfRise, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.RankOfFall, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.StockQuote, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.RemoveGroup, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.AddGroup, this);
			HomeBrokerBusiness.getInstance(getContext()).addListener(Answer.Name.ChangeGroup, this);
		}
    }

    /**
     * Also skipped while searching, which keeps the quote subscription alive until the user
     * returns from the search.
     */
    @Override
    public void removeListeners() {
		if (!searchingToAdd) {
			if (registeredToUpdates) {
				HomeBrokerBusiness.getInstance(getContext()).unregisterFromUpdates(STOCK_LIST_QUOTE_WINDOW_KEY);
				registeredToUpdates = false;
			}
			HomeBrokerBusiness.getInstance(getContext()).removeListener(this);
		}
    }

	/**
	 * Returning from a search consumes the search flags and loads nothing, so an open edit is not
	 * replaced by a reload. A plain call shows the lists spinner, hides the tabs, list and edit
	 * list, and requests the groups.
	 */
	@Override
	public void requestData() {
		if (hasJustStoppedSearching) {
			hasJustStoppedSearching = false;
			searchingToAdd = false;
		} else if (!searchingToAdd) {
			if (listsContent != null)
				listsContent.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			listLoadingView.setVisibility(View.GONE);
			listLoadingView.stopAnimating();
			listView.clear();
			listsLoadingView.setVisibility(View.VISIBLE);
			listsLoadingView.startAnimating();
			if (editListView != null)
				editListView.setVisibility(View.GONE);

			HomeBrokerBusiness.getInstance(getContext()).getGroups();
		}
	}

	@Override
	public void answerReceived(Answer answer) {
		switch (answer.name) {
			case Groups:
				if (answer.result == Answer.Result.Success) {
					GroupsAnswer groupsAnswer = (GroupsAnswer)answer;
					// An empty or missing group list still gets the two rank tabs, so setGroups
					// always receives at least two titles on success.
					if (groupsAnswer.groups == null)
						groupsAnswer.groups = new ArrayList<String>();
					groupsAnswer.groups.add(getContext().getString(R.string.rank_of_rise));
					groupsAnswer.groups.add(getContext().getString(R.string.rank_of_fall));
					setGroups(groupsAnswer.groups);
				} else {
					clear();
				}
				break;

			case Group:
				if (answer.result == Answer.Result.Success) {
					GroupAnswer groupAnswer = (GroupAnswer)answer;
					// Answers for a tab the user has since left are dropped; only the group whose
					// name matches the current selection is shown and subscribed to.
					if (previouslySelectedGroupName != null && previouslySelectedGroupName.equals(groupAnswer.groupName)) {
						listLoadingView.stopAnimating();
						listLoadingView.setVisibility(View.GONE);

						listView.setVisibility(View.VISIBLE);
						listView.showGroup(groupAnswer);

						getStockListQuote(groupAnswer.stocks);
						updateButtonsState();
					}
				} else {
					clear();
				}
				break;

			case RankOfRise:
			case RankOfFall:
				if (answer.result == Answer.Result.Success) {
					MarketRankAnswer rankAnswer = (MarketRankAnswer)answer;

					if (previouslySelectedGroupName != null) {
						// Shows the rank only when the answer kind matches the selected title: a
						// RankOfRise answer needs the rise title selected, and a RankOfFall answer
						// the fall title.
						if (!((answer.name == Answer.Name.RankOfRise && !previouslySelectedGroupName.equals(getContext().getString(R.string.rank_of_rise))) ||
								(answer.name == Answer.Name.RankOfFall && !previouslySelectedGroupName.equals(getContext().getString(R.string.rank_of_fall))))) {

							listLoadingView.stopAnimating();
							listLoadingView.setVisibility(View.GONE);

							listView.setVisibility(View.VISIBLE);
							listView.showRank(rankAnswer);
							getStockListQuote(rankAnswer.rank);
							updateButtonsState();
						}
					}
				} else {
					clear();
				}
				break;

			case StockQuote:
				if (answer.result == Answer.Result.Success) {
					StockQuoteAnswer stockQuoteAnswer = (StockQuoteAnswer)answer;
					// Updates are applied to whatever list is shown; a non-success quote answer is
					// ignored.
					listView.updateStockQuote(stockQuoteAnswer.quote);
				}
				break;

			case RemoveGroup:
				helper.dismissProgressDialog();
				if (answer.result == Answer.Result.Success) {
					// The removed group's name stays in previouslySelectedGroupName; if
					// selectTabWithTitle reports no match after the reload, the first tab is
					// loaded instead.
					refresh();
				}
				break;

			case AddGroup:
				helper.dismissProgressDialog();
				if (answer.result == Answer.Result.Success) {
					GroupAnswer addGroupAnswer = (GroupAnswer)answer;
					// Storing the new code makes the next saveEditedGroup take the changeGroup
					// path.
					editListView.setGroupCode(addGroupAnswer.groupCode, addGroupAnswer.groupName);

					// A new list with stocks needs a second request to store them; an empty one is
					// already complete.
					if (editListView.getEditedGroupStockCodes().size() > 0)
						saveEditedGroup();
					else
						refresh();
				}
				break;

			case ChangeGroup:
				helper.dismissProgressDialog();
				if (answer.result == Answer.Result.Success) {
					GroupAnswer changeGroupAnswer = (GroupAnswer)answer;
					// The saved name is remembered so the reload reopens the tab of the list just
					// saved, including after a rename.
					previouslySelectedGroupName = changeGroupAnswer.groupName;
					refresh();
				}
				break;
		}
	}

	/**
	 * All buttons are off while editing or while either spinner runs; a shown group allows create,
	 * edit and delete, a shown rank allows only create.
	 */
	private void updateButtonsState() {
		if (isEditing() || listsLoadingView.isAnimating() || listLoadingView.isAnimating()) {
			setButtonsEnabled(false, false, false);
		} else {
			if (listView.isShowingGroup()) {
				setButtonsEnabled(true, true, true);
			} else if (listView.isShowingRank()) {
				setButtonsEnabled(true, false, false);
			} else {
				setButtonsEnabled(false, false, false);
			}
		}
	}

	/**
	 * Disabled buttons are dimmed by lowering their background alpha from 255 to 122.
	 */
	private void setButtonsEnabled(boolean createEnabled, boolean editEnabled, boolean deleteEnabled) {
		if (createButton != null) {
			createButton.setEnabled(createEnabled);
			createButton.getBackground().setAlpha(createEnabled ? 255 : 122);
		}
		if (editButton != null) {
			editButton.setEnabled(editEnabled);
			editButton.getBackground().setAlpha(editEnabled ? 255 : 122);
		}
		if (deleteButton != null) {
			deleteButton.setEnabled(deleteEnabled);
			deleteButton.getBackground().setAlpha(deleteEnabled ? 255 : 122);
		}
	}

	/**
	 * With an empty or null list the view falls back to its loading state via clear.
	 */
	private void setGroups(List<String> groups) {
		this.groups = groups;

		if (this.groups != null && this.groups.size() > 0) {
			String groupToSelect = previouslySelectedGroupName;

			tabBar.clear();
			// The tab listener is detached while tabs are added and reattached afterwards, so the
			// load comes from selectTabWithTitle or the index 0 fallback below.
			tabBar.setOnTabSelectedListener(null);
			for (String tabTitle : groups) {
				tabBar.addTab(tabTitle);
			}
			tabBar.setOnTabSelectedListener(new OnListTabSelectedListener());

			// If the remembered title has no tab, the first tab is requested directly.
			if (!tabBar.selectTabWithTitle(groupToSelect))
				getGroupAtIndex(0);

			tabBar.setVisibility(View.VISIBLE);

			listsLoadingView.stopAnimating();
			listsLoadingView.setVisibility(View.GONE);
		} else {
			clear();
		}
	}

	/**
	 * Maps a tab index to a request. Example with five titles (three groups, then rise, then
	 * fall): indices 0 to 2 request groups 1 to 3, index 3 requests the rise rank, index 4 the
	 * fall rank; any other index returns without changing state.
	 */
	public void getGroupAtIndex(int index) {
		// Groups are requested by one-based position, so index 0 asks for group 1.
		if (index >= 0 && index < groups.size() - 2) {
			// Get group
			HomeBrokerBusiness.getInstance(getContext()).getGroup(index + 1);
		} else if (index == groups.size() - 2) {
			// Get rank of rise
			HomeBrokerBusiness.getInstance(getContext()).getRankOfRise(SECTOR_CODE_BOVESPA_CASH, SUBSECTOR_CODE_ALL, 0);
		} else if (index == groups.size() - 1) {
			// Get rank of fall
			HomeBrokerBusiness.getInstance(getContext()).getRankOfFall(SECTOR_CODE_BOVESPA_CASH, SUBSECTOR_CODE_ALL, 0);
		} else {
			return;
		}

		// Recording the title before the answer arrives is what lets answerReceived discard
		// replies for other tabs.
		previouslySelectedGroupName = groups.get(index);
		if (listTitleTextView != null)
			listTitleTextView.setText(previouslySelectedGroupName);

		listView.clear();
		listView.setVisibility(View.GONE);
		listLoadingView.setVisibility(View.VISIBLE);
		listLoadingView.startAnimating();

		updateButtonsState();
	}

	/**
	 * Null or empty lists send nothing and leave registeredToUpdates unchanged.
	 */
	private void getStockListQuote(List<StockQuote> stocks) {
		if (stocks != null && stocks.size() > 0) {
			List<String> stockCodes = new ArrayList<String>(stocks.size());
			for (StockQuote stockQuote : stocks) {
				stockCodes.add(stockQuote.key);
			}

			// The flag is set before the request so any later clear or removeListeners
			// unsubscribes this key.
			registeredToUpdates = true;
			HomeBrokerBusiness.getInstance(getContext()).getStockListQuote(STOCK_LIST_QUOTE_WINDOW_KEY, stockCodes);
		}
	}

	private class RefreshOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			refresh();
		}
	}

	private class OnListTabSelectedListener implements TabBar.OnTabSelectedListener {
		@Override
		public void onTabSelected(int tabIndex) {
			getGroupAtIndex(tabIndex);
		}
	}

	/**
	 * Handles the top bar buttons and also serves as click and dismiss listener for the edit menu
	 * it builds.
	 */
	private class OnTopBarButtonClickListener implements TopBar.OnTopBarButtonClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
		@Override
		public void onTopBarButtonClick(TopBar.ButtonType buttonType) {
			// The keyboard is closed first so a pending title edit does not stay on screen after
			// any top bar action.
			ActivityHelper.hideSoftKeyboard((Activity)getContext(), editListView.getTitleEditText());

			switch (buttonType) {
				case Refresh:
					refresh();
					break;

				case Edit: {
					if (listView.isShowingGroup() || listView.isShowingRank()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(R.string.action_edit);
						builder.setCancelable(true);

						// Item order here must match the which values handled in onClick: 0
						// delete, 1 edit, 2 create.
						if (listView.isShowingGroup()) {
							builder.setItems(new CharSequence[] {getContext().getString(R.string.action_delete_list), getContext().getString(R.string.action_edit_list),
									getContext().getString(R.string.action_create_list)}, this);
						} else if (listView.isShowingRank()) {
							builder.setItems(new CharSequence[] {getContext().getString(R.string.action_create_list)}, this);
						}

						editDialog = builder.create();
						// Clearing editDialog on dismiss stops clear() from acting on a menu that
						// is already closed.
						editDialog.setOnDismissListener(this);
						editDialog.show();
					}
				}
				break;

				case Ok:
					saveEditedGroup();
					break;

				case Plus:
					searchStockToAdd();
					break;
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			editDialog = null;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The shown content is checked again to decode which, since the rank menu holds only
			// the create item at index 0.
			if (listView.isShowingGroup()) {
				switch (which) {
					case 0:
						askForListDelete();
						break;

					case 1:
						editList();
						break;

					case 2:
						createList();
						break;
				}
			} else if (listView.isShowingRank()) {
				createList();
			}
			dialog.dismiss();
		}
	}

	private class PlusOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			searchStockToAdd();
		}
	}

	private class OkOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			saveEditedGroup();
		}
	}

	public class DeleteOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			askForListDelete();
		}
	}

	public class EditOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			editList();
		}
	}

	public class CreateOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			createList();
		}
	}

	/**
	 * Only the positive button acts; any other button leaves the list in place.
	 */
	private class DeleteListDialogClickListener implements ActivityHelper.DialogClickListener {
		@Override
		public void dialogButtonClicked(ButtonType which, int dialogId) {
			switch (which) {
				case Positive:
					deleteList();
					break;
			}
		}
	}
}
