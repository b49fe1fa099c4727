package br.com.tornebex.mirae.views.main;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.views.login.LoginActivity;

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
        LoginActivity login = BrokerStandIn.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitUntil(() -> broker.received().contains("GetGroups"));

        broker.server.stop();
        waitUntil(() -> false == broker.received().isEmpty() && tabCount(main) == 0);
        broker.server.start();

        waitUntil(60, () -> broker.received().lastIndexOf("GetGroups") > broker.received().lastIndexOf("Login/demo/demo123")
                && broker.received().lastIndexOf("Login/demo/demo123") > broker.received().indexOf("GetGroups"));
    }

    private static int tabCount(MainActivity main) {
        return ((LinearLayout) main.findViewById(R.id.scroll_tab_buttons)).getChildCount();
    }
}
