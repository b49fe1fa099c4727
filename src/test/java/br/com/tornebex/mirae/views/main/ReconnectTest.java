package br.com.tornebex.mirae.views.main;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void logsInAgainAndReloadsTheListsWhenTheServerComesBack() throws Exception {
        MainActivity main = BrokerStandIn.openMain();
        // Four tabs are the two demo lists and the two rankings.
        waitUntil(() -> tabCount(main) == 4);

        // The lists view is told of the drop and clears its tabs.
        broker.server.stop();
        waitUntil(() -> tabCount(main) == 0);
        broker.server.start();

        // Logged in again by itself, the lists are asked for and shown again.
        waitUntil(60, () -> tabCount(main) == 4);
        List<String> received = broker.received();
        int relogin = received.lastIndexOf("Login/demo/demo123");
        // The last login must come after the first GetGroups, so it is a new login rather than the
        // first one.
        assertTrue(relogin > received.indexOf("GetGroups"));
        // The lists must be asked for again after that new login.
        assertTrue(received.lastIndexOf("GetGroups") > relogin);
    }

    @Test
    public void aDropAfterTheMainScreenIsClosedLogsInAgain() throws Exception {
        // Runs the main screen through its whole lifecycle to destroy before the drop.
        Robolectric.buildActivity(MainActivity.class, shadowOf(BrokerStandIn.login()).getNextStartedActivity()).setup().pause().stop().destroy();
        waitUntil(() -> broker.received().contains("GetGroups"));

        broker.server.stop();
        broker.server.start();
        // Exactly two logins: the first one and the one after the server returned.
        waitUntil(60, () -> Collections.frequency(broker.received(), "Login/demo/demo123") == 2);
    }

    private static int tabCount(MainActivity main) {
        return ((LinearLayout) main.findViewById(R.id.scroll_tab_buttons)).getChildCount();
    }
}
