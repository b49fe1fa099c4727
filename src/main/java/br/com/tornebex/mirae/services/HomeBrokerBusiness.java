/*
 * Acts as the app's single gateway to the home broker service. Each request method builds a
 * slash-separated command string and publishes it through the current HomeBrokerClient. Every
 * answer coming back is posted to a Handler; a failed one becomes a retry dialog or generated
 * error answers, and any other answer goes to the listeners registered for its answer name. Login
 * creates a fresh client, registers a LoginListener and sends Login; GetAccounts follows once the
 * Login answer arrives, and the result reaches LoginActivity when the Accounts answer arrives. A
 * closed connection with a logged-in user sets a reconnecting flag, and the next established
 * connection logs in again with the stored credentials, while the tracked activity, its
 * ActivityHelper and an optional connection component let dialogs and reconnect notices reach the
 * screen that is showing.
 */
package br.com.tornebex.mirae.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.models.Account;
import br.com.tornebex.mirae.services.models.AccountsAnswer;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.Command;
import br.com.tornebex.mirae.services.models.LoginAnswer;
import br.com.tornebex.mirae.services.models.NewsAnswer;
import br.com.tornebex.mirae.services.models.OfferType;
import br.com.tornebex.mirae.services.models.OrderStatusFilter;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockOrderValidity;
import br.com.tornebex.mirae.services.models.User;
import br.com.tornebex.mirae.util.HomeBrokerActivity;
import br.com.tornebex.mirae.views.login.LoginActivity;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.SharedPreferencesCompat;
import br.com.tornebex.util.TaskCancelable;
import br.com.tornebex.util.WeakHashSet;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with each new client as both the answer listener and the connection listener in
 * setupClient.
 */
public class HomeBrokerBusiness implements HomeBrokerAnswerListener, HomeBrokerClient.ConnectionListener, TaskCancelable {

	private static boolean isProduction;

	private static final long LOGIN_TIMEOUT = 60 * 1000;

	public static boolean isProduction(){
		// Throws until getInstance has run once, because the flag is only read from resources
		// there; setupClient calls this, so it only works after the singleton exists.
		if (instance == null) throw new IllegalStateException(
				"HomeBrokerBusiness.isProduction called before the singleton creation");
		return isProduction;
	}

	// o refresh rate é enviado fixo com os valores zero
	private static final String TRADING_PRICE_REFRESH_RATE = "00";

	private static final String PRICE_HISTORY_IKEY = "2";
	private static final String TRADING_PRICE_IKEY = "2";

	private static HomeBrokerBusiness instance = null;

	/**
	 * Only the first call builds the instance and reads the production flag; contexts passed later
	 * are ignored. The application context is kept, so the singleton holds no reference to the
	 * calling activity.
	 */
	public static HomeBrokerBusiness getInstance(Context context){
		if (instance == null){
			instance = new HomeBrokerBusiness(context.getApplicationContext());
			isProduction = context.getResources().getBoolean(R.bool.production_service);
		}
		return instance;
	}

	private Context applicationContext;
	/**
	 * Weak so a finished activity can be collected; set to null by setActivityDestroyed for the
	 * current one.
	 */
	private WeakReference<HomeBrokerActivity> currentActivity;

	private HomeBrokerClient client;
	private HomeBrokerConnectionComponent connectionComponent;

	private StocksManager stocksManager;
	/**
	 * Millisecond timestamp of the last established connection; 0 means no open connection is
	 * being timed.
	 */
	private long connectionStart = 0;

	private Lock answerListenersLock;
	/**
	 * True only while publishAnswer walks a listener set; add and remove calls made then are
	 * queued in the pending lists instead of changing the sets. Because answerListenersLock is
	 * reentrant, this flag is what catches a listener changing registrations from inside its own
	 * callback on the same thread.
	 */
	private boolean iteratingAnswerListeners;
	private Map<Answer.Name, Set<HomeBrokerAnswerListener>> answerListeners; // we use
																		// WeakHashSet
																		// to
																		// automatically
																		// remove
																		// listeners
																		// that
																		// have
																		// no
																		// strong
																		// references
																		// outside
																		// this
																		// HashSet
																		// anymore
	private List<Pair<Answer.Name, HomeBrokerAnswerListener>> answerListenersToAdd, answerListenersToRemove;

	private User user;
	private Account account;
	private LoginListener loginListener; // held here: the answer listener sets hold it weakly
	/**
	 * Starts as the index stock and is replaced in the constructor when the default_stock resource
	 * parses.
	 */
	private Stock stock = new Stock("IBOV", "IBOVESPA");
	/**
	 * Last Login and Accounts answers seen by LoginListener, written under loginLock and
	 * accountsLock respectively.
	 */
	private Answer loginAnswer, accountsAnswer;
	private Lock loginLock = new ReentrantLock(), accountsLock = new ReentrantLock();
	/**
	 * Signalled when loginAnswer or accountsAnswer is set, waking any thread awaiting them under
	 * the matching lock.
	 */
	private Condition hasLoginAnswer = loginLock.newCondition(), hasAccountsAnswer = accountsLock.newCondition();

	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Last command string sent per Command, filled by prepareCommand and read by the retry dialog.
	 * A new map comes with each client, and logout sets it to null, which stops recording and
	 * disables the retry dialog.
	 */
	private Map<Command, String> lastCommands;

	/**
	 * Created with no Looper argument, so it posts onto the thread that constructed the singleton;
	 * answers, reconnect notices and login results all run there.
	 */
	private android.os.Handler handler = new android.os.Handler();

	private Set<OnCurrentAccountChangedListener> onCurrentAccountChangedListeners;
	private Set<OnCurrentStockChangedListener> onCurrentStockChangedListeners;

	private ActivityHelper helper;

	/**
	 * Set by connectionClosed when a user was logged in; read and cleared by login to tell a
	 * reconnect from a fresh login.
	 */
	private boolean reconnecting;

	public interface OnCurrentAccountChangedListener {
		void onCurrentAccountChanged(Account account);
	}

	public interface OnCurrentStockChangedListener {
		void onCurrentStockChanged(Stock stock);
	}

	private HomeBrokerBusiness(Context applicationContext) {
		this.applicationContext = applicationContext;
		answerListenersLock = new ReentrantLock();
		answerListeners = new HashMap<Answer.Name, Set<HomeBrokerAnswerListener>>();
		answerListenersToAdd = new ArrayList<Pair<Answer.Name, HomeBrokerAnswerListener>>();
		answerListenersToRemove = new ArrayList<Pair<Answer.Name, HomeBrokerAnswerListener>>();
		onCurrentAccountChangedListeners = new WeakHashSet<OnCurrentAccountChangedListener>();
		onCurrentStockChangedListeners = new WeakHashSet<OnCurrentStockChangedListener>();
		// Built before the default stock is applied, since setCurrentStock may ask it for the
		// stock name.
		stocksManager = new StocksManager(applicationContext, this);
		String defaultStock = applicationContext.getString(br.com.tornebex.mirae.R.string.default_stock);
		// The resource must split on '/' into exactly two parts; anything else, such as "A/B/C"
		// (three parts) or "A/" (one part, since split drops the trailing empty string), keeps the
		// default stock.
		if (defaultStock.contains("/")) {
			String[] parsedStock = defaultStock.split("\\/");
			if (parsedStock.length == 2) {
				setCurrentStock(new Stock(parsedStock[0], parsedStock[1]));
			}
		}
	}

	public void setCurrentActivity(HomeBrokerActivity activity) {
		// A new helper, with the retry listener attached, is made only when a different activity
		// arrives; calling again for the same activity keeps the existing helper and its dialogs.
		if (currentActivity == null || currentActivity.get() != activity) {
			currentActivity = new WeakReference<HomeBrokerActivity>(activity);
			helper = new ActivityHelper(activity);
			helper.setDialogClickListener(new RetryDialogClickListener());
		}
		// Recomputed on every call, so an activity that is not a connection component clears the
		// previous one and gets no reconnect notices.
		if (activity instanceof HomeBrokerConnectionComponent) {
			connectionComponent = (HomeBrokerConnectionComponent) activity;
		} else {
			connectionComponent = null;
		}
	}

	public void setActivityDestroyed(HomeBrokerActivity activity) {
		// Clears only when the destroyed activity is still the current one, so a late destroy of
		// an old screen does not drop the newer screen's helper.
		if (currentActivity != null && currentActivity.get() == activity) {
			currentActivity = null;
			helper = null;
		}
	}

	public User getUser() {
		return user;
	}

	public List<Account> getAccounts() {
		// Null before login and after logout.
		return user != null ? user.accounts : null;
	}

	public Account getCurrentAccount() {
		return account;
	}

	public void setCurrentAccount(Account account) {
		// Listeners are told only on a real change by equals; setting the same account again is
		// silent.
		if (this.account == null || !this.account.equals(account)) {
			this.account = account;
			for (OnCurrentAccountChangedListener listener : onCurrentAccountChangedListeners) {
				listener.onCurrentAccountChanged(getCurrentAccount());
			}
		}
	}

	public void addOnCurrentAccountChangedListener(OnCurrentAccountChangedListener listener) {
		onCurrentAccountChangedListeners.add(listener);
	}

	public void removeOnCurrentAccountChangedListener(OnCurrentAccountChangedListener listener) {
		onCurrentAccountChangedListeners.remove(listener);
	}

	public Stock getCurrentStock() {
		return stock;
	}

	public String getCurrentStockKey() {
		return stock != null ? stock.key : null;
	}

	public boolean isCurrentStockKey(String key) {
		return stock != null && stock.key != null && stock.key.equals(key);
	}

	public void setCurrentStock(Stock stock) {
		// Same change rule as the account. A missing or empty name is filled from StocksManager,
		// writing into the Stock object passed in, before listeners see it.
		if (this.stock == null || !this.stock.equals(stock)) {
			this.stock = stock;
			if (this.stock.name == null || this.stock.name.length() == 0) {
				this.stock.name = stockNameByKey(this.stock.key);
			}
			for (OnCurrentStockChangedListener listener : onCurrentStockChangedListeners) {
				listener.onCurrentStockChanged(getCurrentStock());
			}
		}
	}

	public void addOnCurrentStockChangedListener(OnCurrentStockChangedListener listener) {
		onCurrentStockChangedListeners.add(listener);
	}

	public void removeOnCurrentStockChangedListener(OnCurrentStockChangedListener listener) {
		onCurrentStockChangedListeners.remove(listener);
	}

	/**
	 * Sets are created lazily per answer name as WeakHashSets. While publishAnswer is iterating,
	 * the pair is queued and later applied by flushPendingAnswerListenersChanges.
	 */
	public void addListener(Answer.Name answerName, HomeBrokerAnswerListener listener) {
		answerListenersLock.lock();
		try {
			if (iteratingAnswerListeners) {
				answerListenersToAdd.add(new Pair<Answer.Name, HomeBrokerAnswerListener>(answerName, listener));
			} else {
				Set<HomeBrokerAnswerListener> listeners = answerListeners.get(answerName);
				if (listeners == null) {
					listeners = new WeakHashSet<HomeBrokerAnswerListener>();
					answerListeners.put(answerName, listeners);
				}
				listeners.add(listener);
			}
		} finally {
			answerListenersLock.unlock();
		}
	}

	public void removeListener(Answer.Name answerName, HomeBrokerAnswerListener listener) {
		answerListenersLock.lock();
		try {
			if (iteratingAnswerListeners) {
				answerListenersToRemove.add(new Pair<Answer.Name, HomeBrokerAnswerListener>(answerName, listener));
			} else {
				Set<HomeBrokerAnswerListener> listeners = answerListeners.get(answerName);
				// An answer name whose set becomes empty is dropped from the map, so publishAnswer
				// finds null for it.
				if (listeners != null && listeners.remove(listener)) {
					if (listeners.isEmpty()) {
						answerListeners.remove(answerName);
					}
				}
			}
		} finally {
			answerListenersLock.unlock();
		}
	}

	public void removeListener(HomeBrokerAnswerListener listener) {
		answerListenersLock.lock();
		try {
			if (iteratingAnswerListeners) {
				// A null name in the pending pair marks removal from every answer name when the
				// queue is flushed.
				answerListenersToRemove.add(new Pair<Answer.Name, HomeBrokerAnswerListener>(null, listener));
			} else {
				Iterator<Map.Entry<Answer.Name, Set<HomeBrokerAnswerListener>>> iterator = answerListeners.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Answer.Name, Set<HomeBrokerAnswerListener>> entry = iterator.next();
					if (entry.getValue().remove(listener)) {
						if (entry.getValue().isEmpty()) {
							iterator.remove();
						}
					}
				}
			}
		} finally {
			answerListenersLock.unlock();
		}
	}

	/**
	 * Replays queued changes once iteration has finished: all adds first, then all removes, so a
	 * listener both added and removed during one dispatch ends up removed. The nested calls
	 * re-enter the reentrant lock and, with the flag clear, change the sets directly.
	 */
	private void flushPendingAnswerListenersChanges() {
		answerListenersLock.lock();
		try {
			if (!iteratingAnswerListeners) {
				for (Pair<Answer.Name, HomeBrokerAnswerListener> pair : answerListenersToAdd) {
					addListener(pair.first, pair.second);
				}
				answerListenersToAdd.clear();
				for (Pair<Answer.Name, HomeBrokerAnswerListener> pair : answerListenersToRemove) {
					if (pair.first == null) {
						removeListener(pair.second);
					} else {
						removeListener(pair.first, pair.second);
					}
				}
				answerListenersToRemove.clear();
			}
		} finally {
			answerListenersLock.unlock();
		}
	}

	/**
	 * Each login builds a fresh client. The Login and Accounts listeners are registered before the
	 * Login command is sent so neither reply is missed. A failed connect ends the login screen's wait
	 * with error_couldnt_connect; connection exceptions are only printed.
	 */
	public void login(final String login, final String password) {
		// A new login replaces the old client (a reconnect's answer channel the server no longer
		// knows); a reconnect keeps the user and accounts already loaded.
		final boolean relogin = reconnecting;
		// Cleared first, so a connectionEstablished callback from the new client does not trigger
		// another login.
		reconnecting = false;
		if (client != null) {
			client.disconnect();
		}
		// setupClient also replaces lastCommands, so retry history from the old client is lost.
		client = setupClient();
		try {
			if (client.connect()) {
				// On a reconnect the LoginListener is not registered again, so the Login and
				// Accounts answers that follow do not rerun onPostExecute or rebuild the user.
				if (!relogin) {
					// register answer listeners
					loginListener = new LoginListener(login, password);
					addListener(Answer.Name.Login, loginListener);
					addListener(Answer.Name.Accounts, loginListener);
				}
				// try to login
				syncLogin(login, password);

			} else if (!relogin && client != null) { // a null client: the login was cancelled
				// Built only for a fresh login; the error reaches onPostExecute through the
				// handler, which shows the failure dialog on the LoginActivity.
				final Answer answer = new Answer(Answer.Name.Login, Answer.Result.Error, Command.Login);
				answer.errorMessage = applicationContext.getString(R.string.error_couldnt_connect);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(answer);
					}
				});
			}
		} catch (Exception e) {
			// Any exception from connecting or sending stops here, so the reconnect branch below
			// still runs.
			e.printStackTrace();
		}
		// On reconnect, the progress dialog is dismissed and the component is told it reconnected.
		if (relogin) {
			if (helper != null)
				helper.dismissProgressDialog();
			reconnected();
		}
	}

	/**
	 * Always returns true. The unregister-all and Logoff commands are sent before the client is
	 * dropped, and the user is then sent to LoginActivity unless it is already the current screen.
	 */
	public boolean logout() {
		helper.dismissProgressDialog();
		reconnecting = false;
		// Nulling this stops prepareCommand from recording and keeps any late error answer from
		// opening a retry dialog.
		lastCommands = null;
		// A login cancelled after its Login was sent must not act on the answers.
		removeListener(loginListener);
		user = null;
		// Cleared without telling the listeners: the account views would refresh for no account.
		account = null;
		if (client != null) {
			unregisterFromUpdates();
			String command = prepareCommand(Command.Logoff);
			sendCommand(command);
			// client is cleared before disconnect, so sendCommand drops any command issued while
			// the connection closes. The disconnect runs on the serial AsyncTask executor, after the
			// two publish tasks queued above.
			final HomeBrokerClient tmp = client;
			client = null;
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					tmp.disconnect();
					return null;
				}
			}.execute();
		}
		if (currentActivity != null && !(currentActivity.get() instanceof LoginActivity)) {
			Intent intent = new Intent(currentActivity.get(), LoginActivity.class);
			// SINGLE_TOP with CLEAR_TOP reuses a LoginActivity already in the task and finishes
			// the activities above it instead of stacking a new login screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			currentActivity.get().startActivity(intent);
		}
		return true;
	}

	/**
	 * Requires the current activity to be a LoginActivity, since both branches cast to it. Called
	 * through the handler for a failed connect, and from LoginListener with the stored Login
	 * answer once the Accounts answer arrives.
	 */
	private void onPostExecute(Answer answer) {
		ActivityHelper helper = ((LoginActivity) currentActivity.get()).helper;
		Context context = currentActivity.get();

		if (answer.result != Answer.Result.Success) {
			helper.dismissProgressDialog();
			String message = answer.errorMessage;
			// Falls back to the error_number text followed by the code when the answer carries no
			// message.
			if (message == null || message.length() == 0) {
				message = context.getString(R.string.error_number) + answer.errorCode;
			}
			helper.showDialog(context.getString(R.string.error_login_failed) + " " + message, null, context.getString(android.R.string.ok), -1);
		} else {
			helper.dismissProgressDialog();
			// save successful login attemp
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			// Stores the login from the login view under the "LastLogin" key of the default
			// preferences.
			editor.putString("LastLogin", ((LoginActivity) currentActivity.get()).loginView.getLogin());
			SharedPreferencesCompat.apply(editor);
			// clear password
			if (!LoginActivity.hasDebugUser(context)) {
				((LoginActivity) currentActivity.get()).loginView.clearPassword();
			}
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
		}
	}

	public boolean getAllStocks() {
		return stocksManager.getAllStocks();
	}

	public String stockNameByKey(String key) {
		return stocksManager.stockNameByKey(key);
	}

	public void cancelGetAllStocks() {
		stocksManager.cancelGetAllStocks();
	}

	public boolean unregisterFromUpdates() {
		return unregisterFromUpdates(0);
	}

	/**
	 * 
	 * @param windowKey
	 *            0 para todas.
	 * @return
	 */
	public boolean unregisterFromUpdates(int windowKey) {
		String command = prepareCommand(Command.UnregisterFromUpdates, String.valueOf(windowKey));
		return sendCommand(command);
	}

	public boolean getStockQuote(String stock) {
		String command = prepareCommand(Command.GetStockQuote, stock);
		return sendCommand(command);
	}

	public boolean getStockListQuote(int windowKey, List<String> stocksCodes) {
		// One slot for the window key plus one per code: window 3 with PETR4 and VALE3 gives
		// parameters 3, PETR4, VALE3, so the command ends in "/3/PETR4/VALE3". An empty list sends
		// only the window key.
		String[] parameters = new String[stocksCodes.size() + 1];
		int index = 0;
		parameters[index++] = String.valueOf(windowKey);
		for (String stockCode : stocksCodes) {
			parameters[index++] = stockCode;
		}
		String command = prepareCommand(Command.GetStockListQuote, parameters);
		return sendCommand(command);
	}

	public boolean getStockBestOffers(String stock) {
		String command = prepareCommand(Command.GetStockBestOffers, stock);
		return sendCommand(command);
	}

	public boolean getGroups() {
		String command = prepareCommand(Command.GetGroups);
		return sendCommand(command);
	}

	public boolean getGroup(int groupCode) {
		String command = prepareCommand(Command.GetGroup, String.valueOf(groupCode));
		return sendCommand(command);
	}

	public boolean addGroup(String groupName) {
		String command = prepareCommand(Command.AddGroup, groupName);
		return sendCommand(command);
	}

	public boolean removeGroup(int groupCode) {
		String command = prepareCommand(Command.RemoveGroup, String.valueOf(groupCode));
		return sendCommand(command);
	}

	public boolean changeGroup(int groupCode, String groupName, List<String> stocksCodes) {
		// Stock codes travel as one comma-joined field: group 5 named Tech with A and B ends in
		// "/5/Tech/A,B"; an empty list leaves an empty last field.
		StringBuilder sb = new StringBuilder();
		for (String stock : stocksCodes) {
			if (sb.length() == 0) {
				sb.append(stock);
			} else {
				sb.append(',').append(stock);
			}
		}
		String stocks = sb.toString();
		String command = prepareCommand(Command.ChangeGroup, String.valueOf(groupCode), groupName, stocks);
		return sendCommand(command);
	}

	public boolean getRankOfRise(String sectorCode, String subSectorCode, int page) {
		String command = prepareCommand(Command.GetRankOfRise, sectorCode, subSectorCode, String.valueOf(page));
		return sendCommand(command);
	}

	public boolean getRankOfFall(String sectorCode, String subSectorCode, int page) {
		String command = prepareCommand(Command.GetRankOfFall, sectorCode, subSectorCode, String.valueOf(page));
		return sendCommand(command);
	}

	// obtém os negócios de uma determinada ação. Ex.: PETR4
	public boolean getTradingPrice(String stockCode) {
		String command = prepareCommand(Command.GetTradingPrice, stockCode, TRADING_PRICE_IKEY, TRADING_PRICE_REFRESH_RATE);
		return sendCommand(command);
	}

	// Obtém os preços de abertura, preço máximo, mínimo e fechamento de uma determinada ação. Ex.: PETR4.
	public boolean getPriceHistory(String stockCode) {
		String command = prepareCommand(Command.GetPriceHistory, stockCode, PRICE_HISTORY_IKEY);
		return sendCommand(command);
	}

	public boolean getStockOffers(int windowKey, String stockCode) {
		String command = prepareCommand(Command.GetStockOffers, String.valueOf(windowKey), stockCode);
		return sendCommand(command);
	}

	/**
	 * 
	 * @param windowKey
	 *            key gerada pelo lado do cliente que deve ser enviada junto de todos o comandos associados a uma mesma tela
	 * @return
	 */
	public boolean getNews(int windowKey) {
		return getNews(windowKey, null, null);
	}

	public boolean getNewsSince(int windowKey, String since) {
		return getNews(windowKey, null, since);
	}

	public boolean getNewsWithText(int windowKey, String searchText) {
		return getNews(windowKey, searchText, null);
	}

	/**
	 * 
	 * @param windowKey
	 *            key gerada pelo lado do cliente que deve ser enviada junto de todos o comandos associados a uma mesma tela
	 * @param searchText
	 *            filtra o texto (se houver) na resposta
	 * @param since
	 *            especifica quando buscar o início das notícias
	 */
	public boolean getNews(int windowKey, String searchText, String since) {
		// difr becomes "N" only when a since value is given; otherwise it, like a missing
		// searchText or since, goes out as an empty field.
		String difr = "";

		if (searchText == null) {
			searchText = "";
		}

		if (since == null) {
			since = "";
		} else {
			difr = "N";
		}

		// Today's date in the yyyyMMdd form of dateFormat is sent on every news request. With
		// getNewsWithText(4, "oil") the tail reads "/4/<today>/1/1/1/oil//".
		String nowString = dateFormat.format(new Date());
		String command = prepareCommand(Command.GetNews, String.valueOf(windowKey), nowString, "1", "1", "1", searchText, since, difr);
		return sendCommand(command);
	}

	// Busca a notícia completa
	public boolean getNewsContent(NewsAnswer.News news) {
		// Each field is taken straight from the NewsAnswer.News item passed in.
		String command = prepareCommand(Command.GetNewsContent, news.sequenceNumber, news.date, news.agency, news.time, news.subg);
		return sendCommand(command);
	}

	/**
	 * Para obter as ordens/ofertas de uma conta.
	 * 
	 * @param account
	 *            conta no qual serão retornadas.
	 * @return
	 */
	public boolean getMyOrders(String account, OrderStatusFilter filter) {
		String command = prepareCommand(Command.GetMyOrders, account, filter.toString());
		return sendCommand(command);
	}

	/**
	 * Para criar uma ordem de compra.
	 * 
	 * @param date
	 *            may be null for some validities
	 */
	public boolean createBuyOrder(String account, String password, String stockCode, long quantity, double price, StockOrderValidity validity, Date date) {
		String command;
		// Only ValidToDate adds a date field; with any other validity the date is not read and may
		// be null. Quantity and price go out through String.valueOf, so a price of 10 becomes
		// "10.0".
		if (validity == StockOrderValidity.ValidToDate) {
			command = prepareCommand(Command.CreateBuyOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(price), validity.toString(),
					dateFormat.format(date));
		} else {
			command = prepareCommand(Command.CreateBuyOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(price), validity.toString());
		}
		return sendCommand(command);
	}

	/**
	 * Para criar uma ordem de venda.
	 * 
	 * @param date
	 *            may be null for some validities
	 */
	public boolean createSellOrder(String account, String password, String stockCode, long quantity, double price, StockOrderValidity validity, Date date) {
		String command;
		// Same field layout and date rule as createBuyOrder, under the CreateSellOrder command.
		if (validity == StockOrderValidity.ValidToDate) {
			command = prepareCommand(Command.CreateSellOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(price), validity.toString(),
					dateFormat.format(date));
		} else {
			command = prepareCommand(Command.CreateSellOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(price), validity.toString());
		}
		return sendCommand(command);
	}

	/**
	 * Para criar uma ordem de compra stop.
	 * 
	 * @param date
	 *            may be null for some validities
	 */
	public boolean createBuyStopOrder(String account, String password, String stockCode, long quantity, double triggerPrice, double price, StockOrderValidity validity,
			Date date) {
		String command;
		// The trigger price precedes the limit price; the date rule matches the plain orders.
		if (validity == StockOrderValidity.ValidToDate) {
			command = prepareCommand(Command.CreateBuyStopOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(triggerPrice), String.valueOf(price),
					validity.toString(), dateFormat.format(date));
		} else {
			command = prepareCommand(Command.CreateBuyStopOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(triggerPrice), String.valueOf(price),
					validity.toString());
		}
		return sendCommand(command);
	}

	/**
	 * Para criar uma ordem de venda stop gain. Os valores de gain são enviados como zero quando o gain não foi ativado.
	 * 
	 * @param date
	 *            may be null for some validities
	 */
	public boolean createSellStopOrder(String account, String password, String stockCode, long quantity, double triggerPrice, double price, double triggerPriceGain, double priceGain,
			StockOrderValidity validity, Date date) {

		String triggerPriceGainString, priceGainString;
		// With both gain values at zero the literal "0" is sent twice; if either is non-zero both
		// go through String.valueOf, so gains 12.5 and 0 become "12.5" and "0.0".
		if (triggerPriceGain == 0 && priceGain == 0) // não foi ativado o Gain
		{
			triggerPriceGainString = "0";
			priceGainString = "0";
		} else {
			triggerPriceGainString = String.valueOf(triggerPriceGain);
			priceGainString = String.valueOf(priceGain);
		}

		String command;
		if (validity == StockOrderValidity.ValidToDate) {
			command = prepareCommand(Command.CreateSellStopOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(triggerPrice), String.valueOf(price), triggerPriceGainString,
					priceGainString, validity.toString(), dateFormat.format(date));
		} else {
			command = prepareCommand(Command.CreateSellStopOrder, account, password, stockCode, String.valueOf(quantity), String.valueOf(triggerPrice), String.valueOf(price), triggerPriceGainString,
					priceGainString, validity.toString());
		}
		return sendCommand(command);
	}

	/**
	 * Para cancelar uma ordem. Você deve informar a oferta e a conta.
	 */
	public boolean cancelOrder(String account, String password, String omsg, String stockCode, OfferType offerType, long quantity) {
		// Field order here is account, password, omsg, stock, offer type, quantity; in editOrder
		// the offer type comes before omsg.
		String command = prepareCommand(Command.CancelOrder, account, password, omsg, stockCode, offerType.toString(), String.valueOf(quantity));
		return sendCommand(command);
	}

	public boolean editOrder(String account, String password, OfferType offerType, String omsg, String stockCode, long quantity, double price, StockOrderValidity validity,
			Date date) {
		String command;
		// Same date rule as order creation; the new quantity and price follow the stock code.
		if (validity == StockOrderValidity.ValidToDate) {
			command = prepareCommand(Command.EditOrder, account, password, offerType.toString(), omsg, stockCode, String.valueOf(quantity), String.valueOf(price),
					validity.toString(), dateFormat.format(date));
		} else {
			command = prepareCommand(Command.EditOrder, account, password, offerType.toString(), omsg, stockCode, String.valueOf(quantity), String.valueOf(price),
					validity.toString());
		}
		return sendCommand(command);
	}

	// OBTER O PORTFÓLIO DE ATIVOS
	// Para obter o portfólio de ativos de uma determinada conta (comitente).
	public boolean getMyPosition(String account) {
		String command = prepareCommand(Command.GetMyPosition, account);
		return sendCommand(command);

	}

	// OBTER SALDOS E MOVIMENTAÇÃO DE CUSTÓDIA
	// Para obter os saldos e movimentações de custódia de acordo com um determinado mês e um ano.
	public boolean getCustodyPositionExtract(String account, String year, String month) {
		String command = prepareCommand(Command.GetCustodyPositionExtract, account, year, month);
		return sendCommand(command);

	}

	// OBTER SITUAÇÃO DE INVESTIMENTOS (a.k.a. INFORME DE RENDIMENTOS)
	// Para obter a situação de investimentos de uma determinada conta.
	public boolean getInvestmentsStatus(String account, Date date) {
		String command = prepareCommand(Command.GetInvestmentsStatus, account, dateFormat.format(date));
		return sendCommand(command);
	}

	// OBTER SALDO DE FINANCEIRO DE CARTEIRA
	// Para obter o saldo financeiro de uma carteira.
	public boolean getBalance(String account) {
		String command = prepareCommand(Command.GetBalance, account);
		return sendCommand(command);
	}

	// OBTER DETALHES DE NOTA DE CORRETAGEM
	// Para obter detalhes da nota de corretagem de um determinado ano e mês.
	public boolean getBrokerageNote(String account, String year, String month) {
		String command = prepareCommand(Command.GetBrokerageNote, account, year, month);
		return sendCommand(command);
	}

	// OBTER DETALHES DE NOTA DE CORRETAGEM
	// Para obter detalhes da nota de corretagem de um determinada data, ano, mês e dia.
	public boolean getBrokerageNote(String account, String year, String month, String day) {
		// Adds the day as a fourth field to the same GetBrokerageNote command; both overloads
		// share one lastCommands slot, so a retry resends whichever was called last.
		String command = prepareCommand(Command.GetBrokerageNote, account, year, month, day);
		return sendCommand(command);
	}

	/**
	 * The URL comes from the production or debug resource according to the flag read in
	 * getInstance; the channel names are the same for both.
	 */
	private HomeBrokerClient setupClient() {
		String url;
		if(isProduction()){
			url = applicationContext.getString(R.string.service_production_url);
		} else {
			url = applicationContext.getString(R.string.service_debug_url);
		}
		String publishChannel = applicationContext.getString(R.string.service_publish_channel);
		String answerChannel = applicationContext.getString(R.string.service_answer_channel);

		HomeBrokerClient client = new HomeBrokerClient(url, publishChannel, answerChannel);
		client.setAnswerListener(this);
		client.setConnectionListener(this);
		// Each new client starts with an empty retry history.
		lastCommands = new HashMap<Command, String>();
		return client;
	}

	/**
	 * Login, Logoff, GetAccounts and UnregisterFromUpdates are never recorded, so their failures
	 * skip the retry dialog. One string is kept per Command: getStockQuote("A") then
	 * getStockQuote("B") leaves only the B string to retry.
	 */
	private String prepareCommand(Command command, String... params) {
		String string = contatenateCommand(command, params);
		if (lastCommands != null) {
			if (command != Command.Login && command != Command.Logoff && command != Command.GetAccounts && command != Command.UnregisterFromUpdates) {
				lastCommands.put(command, string);
			}
		}
		return string;
	}

	/**
	 * Writes the command name, then each parameter after a '/'; a command with parameters 7 and X
	 * gives "<name>/7/X", and a null parameter appears as the text "null".
	 */
	private String contatenateCommand(Command command, String... params) {
		StringBuilder sb = new StringBuilder();
		sb.append(command.toString());
		for (String string : params) {
			sb.append('/').append(string);
		}
		return sb.toString();
	}

	private boolean sendCommand(String command) {
		// Returns false without sending when there is no client, as after logout; otherwise
		// returns the client's publish result.
		return client == null ? false : client.publish(command);
	}

	@Override
	public void connectionEstablished() {
		// A reconnect logs in again only with full stored credentials; during a fresh login
		// reconnecting is false and nothing more happens here.
		connectionStart = System.currentTimeMillis();
		if (reconnecting && user != null && user.login != null && user.password != null) {
			login(user.login, user.password);
		}
	}

	@Override
	public void connectionClosed() {
		// Prints the duration only when a start was recorded; 1500 ms prints as "1.50s". Resetting
		// to 0 keeps a second close from printing again.
		if (connectionStart > 0) {
			long duration = System.currentTimeMillis() - connectionStart;
			System.err.println("Connection lasted " + (String.format("%.02f", duration / 1000.)) + "s");
			connectionStart = 0;
		}
		// Only a logged-in user is logged in again once the connection is back.
		reconnecting = user != null;
		reconnecting();
	}

	private void reconnected() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, since the component may have changed or been cleared
				// by then.
				if (connectionComponent != null) {
					connectionComponent.reconnected();
				}
			}
		});

	}

	private void reconnecting() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// No helper once the current activity is destroyed.
				if (helper != null)
					helper.dismissProgressDialog();
				if (connectionComponent != null) {
					connectionComponent.reconnecting();
				}
			}
		});

	}

	@Override
	public void cancelTask() {
	}

	@Override
	public void answerReceived(final Answer answer) {
		// Posting moves all answer handling, listener calls included, onto the handler's thread,
		// whichever thread the client reports from.
		handler.post(new Runnable() {

			@Override
			public void run() {
				System.out.println("Answer received " + answer + " -- " + answer.name + " --- " + answer.errorCode + " --- " + answer.errorMessage);
				// An answer counts as a failure when it is named Error or its result is not
				// Success.
				if (answer.name == Answer.Name.Error || answer.result != Answer.Result.Success) {
					// A retry dialog is shown only for recorded commands and only when a screen's
					// helper exists; the dialog id is the command's ordinal, which
					// RetryDialogClickListener maps back to the Command.
					if (lastCommands != null && lastCommands.containsKey(answer.command) && helper != null) {
						String message = applicationContext.getString(R.string.error_it_wasnt_possible_to);
						message = String.format(message, applicationContext.getString(answer.command.getTranstaledStringId()));
						String error = null;
						// The error text prefers code and message together, then code alone, then
						// message alone; with neither, only the base sentence is shown.
						if (answer.errorCode != null && answer.errorCode.length() > 0 && answer.errorMessage != null && answer.errorMessage.length() > 0) {
							error = String.format(applicationContext.getString(R.string.error_error_number_message), answer.errorCode, answer.errorMessage);
						} else if (answer.errorCode != null && answer.errorCode.length() > 0) {
							error = String.format(applicationContext.getString(R.string.error_error_number), answer.errorCode);
						} else if (answer.errorMessage != null && answer.errorMessage.length() > 0) {
							error = answer.errorMessage;
						}
						if (error != null) {
							message += " " + error;
						}
						message = message.trim();
						// A full stop is added only when the text does not already end in ASCII
						// punctuation, so "... falhou" becomes "... falhou." before the try-again
						// question.
						if (!endsWithPunctuation(message)) {
							message += ".";
						}
						message += " " + applicationContext.getString(R.string.error_would_like_to_try_again);
						helper.showDialog(message, applicationContext.getString(R.string.try_again), applicationContext.getString(android.R.string.cancel), answer.command.ordinal());
						// Returning here holds the failure back from listeners; a cancel in the
						// dialog publishes the generated error answers later.
						return;
					}
					
					// Commands that generate other answers report the failure through those
					// instead of the original answer; others fall through and publish the failed
					// answer itself.
					if(publishGeneratedErrorAnswers(answer.command))
					{
						// exit
						return;
					}
				}
				publishAnswer(answer);
			}

			private boolean endsWithPunctuation(String string) {
				// \\p{Punct} is Java's ASCII punctuation class, and $ anchors it to the last
				// character.
				Pattern p = Pattern.compile("(\\p{Punct}$)");

				// first create a matcher for the given pattern... and a test string
				Matcher m = p.matcher(string);

				// try to find the next subsequence of the  
				// input sequence that matches the pattern
				return m.find();
			}

		});

	}

	// Publish the service answer to the listeners registered for its name.
	private void publishAnswer(Answer answer) {
		// The lock is held for the whole walk, so other threads' add and remove calls wait;
		// same-thread calls from inside a listener re-enter the lock and are queued because of the
		// flag.
		answerListenersLock.lock();
		iteratingAnswerListeners = true;
		try {
			Set<HomeBrokerAnswerListener> listeners = answerListeners.get(answer.name);
			if (listeners != null) {
				for (HomeBrokerAnswerListener listener : listeners) {
					listener.answerReceived(answer);
				}
			}
		} finally {
			iteratingAnswerListeners = false;
			answerListenersLock.unlock();
		}
		// Runs after the unlock and after the flag is cleared, so the queued changes are applied
		// to the sets.
		flushPendingAnswerListenersChanges();
	}
	
	// Publish error answers for the answers generated by the command.
	private boolean publishGeneratedErrorAnswers(Command command)
	{
		// Returns false for a null command or one with no generated answers; otherwise it
		// publishes one Error answer per listed name (two names give two publishes) and returns
		// true.
		if(command != null)
		{
			Answer.Name [] genAnsw = command.getGeneratedWtsAnswers();
			if((genAnsw != null) && (genAnsw.length != 0))
			{
				for (Answer.Name answerName : genAnsw) 
				{
					Answer genAnswer = new Answer(answerName, Answer.Result.Error, command);
					
					publishAnswer(genAnswer);
				}
				return true;
			}
		}
		return false;
	}

	private boolean syncLogin(String login, String password) {

		// The Login command is sent while holding loginLock; the result is always true, whether or
		// not the send succeeded.
		loginLock.lock();
		try {
			String command = prepareCommand(Command.Login, login, password);
			sendCommand(command);
		} finally {
			loginLock.unlock();
		}
		return true;
	}

	private boolean syncGetAccounts() {
		String command = prepareCommand(Command.GetAccounts);
		sendCommand(command);

		// The result reflects accounts the user already holds, not the reply to this request,
		// which arrives later as an Accounts answer.
		return user != null && user.accounts != null && user.accounts.size() > 0;
	}

	private class LoginListener implements HomeBrokerAnswerListener {
		/**
		 * Credentials are kept so the User built from the Login answer can be logged in again
		 * after a reconnect.
		 */
		private final String login, password;

		LoginListener(String login, String password) {
			this.login = login;
			this.password = password;
		}

		@Override
		public void answerReceived(Answer answer) {
			System.out.println("Answer received " + answer + " -- " + answer.name + " --- " + answer.errorCode + " --- " + answer.errorMessage);
			switch (answer.name) {
			case Login:
				// GetAccounts is sent on any Login answer, before the user is built; the login
				// screen learns the Login result only once the Accounts answer comes back.
				syncGetAccounts();// chama soh o get accounts
				loginLock.lock();
				try {
					loginAnswer = answer;
					// A User is created only for a LoginAnswer; any other answer leaves user as it
					// was.
					if (loginAnswer != null && loginAnswer instanceof LoginAnswer) {
						user = new User();
						user.name = ((LoginAnswer) loginAnswer).user;
						user.login = login;
						user.password = password;
					}
					hasLoginAnswer.signal();
				} finally {
					loginLock.unlock();
				}
				break;
			case Accounts:
				accountsLock.lock();
				try {
					accountsAnswer = answer;
					hasAccountsAnswer.signal();
					// Reports the stored Login answer, not the Accounts one, to the login screen.
					onPostExecute(loginAnswer);
					// The login is over: a later Login answer (a reconnect's) is not this one's.
					removeListener(this);
					// Accounts are attached only when a user exists and the answer is an
					// AccountsAnswer.
					if (user != null && accountsAnswer != null && accountsAnswer instanceof AccountsAnswer) {
						user.accounts = ((AccountsAnswer) accountsAnswer).accounts;
						if (user.accounts != null && user.accounts.size() > 0) {
							// Choosing the first account is posted, so it runs after the current
							// dispatch and notifies the account listeners then.
							handler.post(new Runnable() {
								@Override
								public void run() {
									setCurrentAccount(user.accounts.get(0));
								}
							});
						}
					}
				} finally {
					accountsLock.unlock();
				}
				break;
			default:
				break;
			}
		}
	}

	private class RetryDialogClickListener implements ActivityHelper.DialogClickListener {
		@Override
		public void dialogButtonClicked(ActivityHelper.DialogClickListener.ButtonType buttonType, int dialogId) {
			// dialogId is the ordinal set in answerReceived.
			Command command = Command.values()[dialogId];
			// Try again resends the exact last string stored for that command.
			if (buttonType == ActivityHelper.DialogClickListener.ButtonType.Positive) {
				String string = lastCommands.get(command);
				if (string != null) {
					sendCommand(string);
					return;
				}
			}
			// Reached on cancel or when no string is stored, so waiting listeners still get the
			// failure through the generated error answers; a command with none publishes nothing.
			publishGeneratedErrorAnswers(command);
		}
	}

}
