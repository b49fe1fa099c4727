package br.com.tornebex.mirae.views.login;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.views.main.MainActivity;

import broker.SessionCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void startsWithTheFormFilledWithTheDebugUser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Entry 0 is the user and entry 1 is the password.
        String[] debugUser = activity.getResources().getStringArray(R.array.service_debug_user_0);
        assertEquals(debugUser[0], ((EditText) activity.findViewById(R.id.user_tf)).getText().toString());
        assertEquals(debugUser[1], ((EditText) activity.findViewById(R.id.password_tf)).getText().toString());
    }

    @Test
    public void logsInWithTheDemoUser() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();
        // Collecting garbage meanwhile: the login's answer listener must outlive it.
        waitUntil(() -> {
            System.gc();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheServerMessageForAWrongPassword() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.password_tf)).setText("wrong");
        activity.findViewById(R.id.bt_ok).performClick();
        // Waits for the failure prefix, then checks that the server's own wrong-login text follows
        // it after one space.
        waitUntil(() -> dialogMessage().startsWith(activity.getString(R.string.error_login_failed)));
        assertEquals(activity.getString(R.string.error_login_failed) + " " + SessionCommands.WRONG_LOGIN, dialogMessage());
    }

    @Test
    public void showsCouldntConnectWhenTheServerIsDown() throws Exception {
        // The server is stopped before the screen exists, so the first connect attempt already
        // fails.
        broker.server.stop();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();
        // connect() keeps trying for about 110 s.
        waitUntil(150, () -> dialogMessage().contains(activity.getString(R.string.error_couldnt_connect)));
    }

    @Test
    public void logsOutTellingTheServerAndStoppingTheHttpClient() throws Exception {
        // HttpClient thread count before the login, so the logout can be checked to bring it back
        // down.
        long httpClientThreads = httpClientThreads();
        LoginActivity activity = BrokerStandIn.login();
        // Only commands received after this index belong to the logout.
        int before = broker.received().size();
        // The AsyncTasks are held back until logout() returns, as when their thread starts late.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        HomeBrokerBusiness.getInstance(activity).logout();
        // Null restores Robolectric's own executor before the held tasks are run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.forEach(Runnable::run);
        waitUntil(() -> {
            List<String> received = broker.received();
            return received.subList(before, received.size()).containsAll(List.of("UnregisterFromUpdates/0", "Logoff"));
        });
        // The logout must end the HTTP client's threads, back to at most the count before the
        // login.
        waitUntil(() -> httpClientThreads() <= httpClientThreads);
    }

    private static long httpClientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("HttpClient")).count();
    }

    @Test
    public void oneEnterInThePasswordLogsInOnce() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.password_tf);
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // getNextStartedActivity takes the started intent off the queue, so the next call sees
        // only a second start.
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Down and up of one Enter must send exactly one login command.
        assertEquals(1, Collections.frequency(broker.received(), "Login/demo/demo123"));
    }

    @Test
    public void aLoginCancelledAtOnceShowsNoDialogAndLeavesNoClient() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();
        // Cancelling the progress dialog straight after the click. Idling the main looper then
        // lets the cancel be handled before the second click.
        ShadowProgressDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The next login runs once the cancelled one has ended.
        activity.findViewById(R.id.bt_ok).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The newest alert is still the progress dialog, so no error dialog followed the cancelled
        // login.
        assertEquals(activity.getString(R.string.progress_login), dialogMessage());
        // Only the second login's client may stay connected.
        BrokerStandIn.assertShows("1", () -> String.valueOf(broker.server.clients()));
    }

    @Test
    public void aLoginCancelledAfterLoginWasSentSetsNoUser() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_ok).performClick();
        // Waiting without running the main looper, so that the answers come after the cancel.
        while (!broker.received().contains("Login/demo/demo123"))
            Thread.sleep(10);
        ShadowProgressDialog.getLatestDialog().cancel();
        // A cancel after the login was sent must log off and close the connection.
        waitUntil(() -> broker.received().contains("Logoff") && broker.server.clients() == 0);
        // The late answer must neither set a user nor open the main screen.
        assertNull(HomeBrokerBusiness.getInstance(activity).getUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordsAnswerAfterTheCancelIsDropped() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.password_tf)).setText("wrong");
        activity.findViewById(R.id.bt_ok).performClick();
        while (!broker.received().contains("Login/demo/wrong"))
            Thread.sleep(10);
        ShadowProgressDialog.getLatestDialog().cancel();
        waitUntil(() -> broker.received().contains("Logoff") && broker.server.clients() == 0);
        // The wrong password's answer arrives after the cancel and must show no failure dialog.
        assertEquals(activity.getString(R.string.progress_login), dialogMessage());
    }

    @Test
    public void aLoginAfterAWrongPasswordLeavesOneClientConnected() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.password_tf);
        String demo = password.getText().toString();
        password.setText("wrong");
        activity.findViewById(R.id.bt_ok).performClick();
        waitUntil(() -> dialogMessage().startsWith(activity.getString(R.string.error_login_failed)));
        password.setText(demo);
        // Logging in again after the failure with the original password.
        activity.findViewById(R.id.bt_ok).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The failed attempt's connection must not stay open beside the new one.
        BrokerStandIn.assertShows("1", () -> String.valueOf(broker.server.clients()));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }
}
