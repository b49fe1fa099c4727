/*
 * Runs the login screen: a tap on the button shows a progress dialog, reads login and password
 * from LoginView and runs them through a background DoLogin task, which cancelTask can log out and
 * cancel. Outside production, a debug user's credentials come from a string array resource, chosen
 * by an integer resource and cached in a static field on first use, with login at index 0,
 * password at 1 and electronic password at 2. With a debug user, LoginView fills in those
 * credentials itself, so onResume prefills the last login only in production.
 */
package br.com.tornebex.mirae.views.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.util.HomeBrokerActivity;
import br.com.tornebex.util.ActivityHelper;
import br.com.tornebex.util.TaskCancelable;
import br.com.tornebex.util.UnitUtils;

import java.lang.ref.WeakReference;

public class LoginActivity extends HomeBrokerActivity implements TaskCancelable {

	/**
	 * Key in the default shared preferences whose value onResume puts into the login field.
	 */
	private static final String PREFERENCES_LAST_LOGIN = "LastLogin";

	/**
	 * Stays null while no matching array resource exists, so each lookup tries the resource again.
	 */
	private static String[] debugUserArray;

	public LoginView loginView;
	public ActivityHelper helper;
	private DoLogin loginTask;

	/**
	 * Depends only on the production flag; the context is not read.
	 */
	public static boolean hasDebugUser(Context context) {
		return !HomeBrokerBusiness.isProduction();
	}

	public static String getDebugUserLogin(Context context) {
		return debugUserInfoAtIndex(context, 0);
	}

	public static String getDebugUserPassword(Context context) {
		return debugUserInfoAtIndex(context, 1);
	}

	public static String getDebugUserElectronicPassword(Context context) {
		return debugUserInfoAtIndex(context, 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeBrokerBusiness.getInstance(this);
		UnitUtils.setup(this);
		this.helper = new ActivityHelper(this);
		this.setContentView(R.layout.activity_login);
		this.loginView = (LoginView) this.findViewById(R.id.login_view);
		// The listener holds the activity through a weak reference.
		this.loginView.getLoginButton().setOnClickListener(
				new LoginOnClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With a debug user, LoginView has already filled both fields, and prefilling here would
		// replace the debug login.
		if (!LoginActivity.hasDebugUser(this)) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this.getApplicationContext());
			if (preferences.contains(LoginActivity.PREFERENCES_LAST_LOGIN)) {
				this.loginView.setLogin(preferences.getString(
						LoginActivity.PREFERENCES_LAST_LOGIN, null));
			}
		}
	}

	@Override
	public void cancelTask() {
		// Logs out first, then cancels with interruption allowed; the field is cleared so the next
		// click builds a new task, since an AsyncTask executes only once.
		HomeBrokerBusiness.getInstance(this).logout();
		this.loginTask.cancel(true);
		this.loginTask = null;
	}

	/**
	 * The resource name is built from an integer resource, e.g. a value of 2 gives
	 * "service_debug_user_2", looked up as an array; getIdentifier returns 0 when no such resource
	 * exists, which leaves the cache null.
	 */
	private static void loadDebugUser(Context context) {
		if (LoginActivity.debugUserArray == null
				&& LoginActivity.hasDebugUser(context)) {
			int debugUserIndex = context.getResources().getInteger(
					R.integer.service_debug_user);
			String debugUser = "service_debug_user_" + debugUserIndex;
			int debugUserId = context.getResources().getIdentifier(debugUser,
					"array", "br.com.tornebex.mirae");
			if (debugUserId > 0) {
				LoginActivity.debugUserArray = context.getResources()
						.getStringArray(debugUserId);
			}
		}
	}

	/**
	 * Returns null in production, without a debug array, or when the array is too short, e.g. a
	 * two-entry array gives null for the electronic password at index 2.
	 */
	private static String debugUserInfoAtIndex(Context context, int index) {
		String s = null;
		if (LoginActivity.hasDebugUser(context)) {
			LoginActivity.loadDebugUser(context);
			if (LoginActivity.debugUserArray != null
					&& LoginActivity.debugUserArray.length > index) {
				s = LoginActivity.debugUserArray[index];
			}
		}
		return s;
	}

	private static class DoLogin extends AsyncTask<String, Void, Answer> {

		private WeakReference<LoginActivity> loginActivity;

		public DoLogin(LoginActivity loginActivity) {
			this.loginActivity = new WeakReference<>(loginActivity);
		}

		@Override
		protected Answer doInBackground(String... params) {
			// Login runs only with exactly two parameters, login then password, in the order
			// onClick passes them.
			if (params.length == 2) {
				String login = params[0];
				String password = params[1];
				HomeBrokerBusiness.getInstance(this.loginActivity.get()).login(
						login, password);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Answer result) {

		}

	}

	/**
	 * Stores each new task in the activity so cancelTask can reach it.
	 */
	private static class LoginOnClickListener implements View.OnClickListener {

		private WeakReference<LoginActivity> loginActivity;

		public LoginOnClickListener(LoginActivity loginActivity) {
			this.loginActivity = new WeakReference<>(loginActivity);
		}

		@Override
		public void onClick(View v) {
			this.loginActivity.get().helper.showProgressDialog(
					R.string.progress_login, true);
			String login = this.loginActivity.get().loginView.getLogin();
			String password = this.loginActivity.get().loginView
					.getPassword();
			this.loginActivity.get().loginTask = new DoLogin(this.loginActivity.get());
			this.loginActivity.get().loginTask.execute(login, password);
		}

	}

}
