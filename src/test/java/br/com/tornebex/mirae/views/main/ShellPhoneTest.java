/*
 * Drives MainActivity on a default phone-sized Robolectric device after a login made through
 * BrokerStandIn. It checks which view class fills the R.id.content container as tabs, menu
 * entries, the stock search and logout are used. Screens started for a result run as separate
 * ContainerActivity instances built from the captured intent, and their result is handed back to
 * MainActivity by hand through receiveResult. openMain and shown are package-visible statics that
 * ShellTabletTest imports too.
 */
package br.com.tornebex.mirae.views.main;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.views.account.AccountView;
import br.com.tornebex.mirae.views.lists.ListsView;
import br.com.tornebex.mirae.views.login.LoginActivity;
import br.com.tornebex.mirae.views.menu.MenuView;
import br.com.tornebex.mirae.views.news.NewsView;
import br.com.tornebex.mirae.views.orders.OrdersView;
import br.com.tornebex.mirae.views.quotes.QuotesView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone shell: tab bar, menu, stock search and logout, after a login against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShellPhoneTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void opensOnTheListsTabAndEachTabShowsItsView() throws Exception {
        MainActivity main = openMain();
        assertEquals(ListsView.class, shown(main));
        // tabs and views are parallel arrays, with index i pairing a button with the view it must
        // show; for example, index 2 pairs bt_tab_account with AccountView. Lists comes last, so
        // the loop also checks going back to the starting tab.
        int[] tabs = {R.id.bt_tab_quotes, R.id.bt_tab_orders, R.id.bt_tab_account, R.id.bt_tab_news, R.id.bt_tab_lists};
        Class<?>[] views = {QuotesView.class, OrdersView.class, AccountView.class, NewsView.class, ListsView.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(views[i], shown(main));
        }
    }

    @Test
    public void aMenuEntryShowsItsScreen() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.menu_button).performClick();
        // The menu is started for a result, so its intent comes from the for-result queue, and its
        // EXTRA_VIEW_CLASS extra names the view class the container will host.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MenuView.class.getName(), started.getStringExtra("EXTRA_VIEW_CLASS"));
        // Building a ContainerActivity from that same intent is what creates the menu view under
        // test.
        ContainerActivity menu = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();

        menu.getWindow().getDecorView().findViewWithTag(MenuView.MenuEntry.NewsNews).performClick();
        assertTrue(menu.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertEquals(NewsView.class, shown(main));

        // Every entry has its button and leads to its area's screen.
        Map<String, Class<?>> areas = Map.of("Quotes", QuotesView.class, "Orders", OrdersView.class, "Account", AccountView.class,
                "Lists", ListsView.class, "News", NewsView.class);
        for (MenuView.MenuEntry entry : MenuView.MenuEntry.values()) {
            // Each entry needs a Button tagged with the entry itself, since findViewWithTag
            // matches on the tag object.
            assertTrue(entry.name(), menu.getWindow().getDecorView().findViewWithTag(entry) instanceof Button);
            // The result is built directly with RESULT_OK and the entry extra instead of tapping,
            // and the one started intent is reused for every entry.
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(MenuView.EXTRA_KEY_MENU_ENTRY, entry));
            // The area is the entry name's first capitalised word: splitting before each uppercase
            // letter turns NewsNews into News and News, so index 0 is News. A first word missing
            // from areas yields null and fails the check.
            assertEquals(entry.name(), areas.get(entry.name().split("(?=[A-Z])")[0]), shown(main));
        }
    }

    @Test
    public void theSearchFiltersTheStockListAndSetsTheChosenStock() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        main.findViewById(R.id.search_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ContainerActivity search = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        ListView list = search.findViewById(R.id.list);
        // The list fills asynchronously, so waiting for more than one row makes the later count of
        // 1 show that filtering, not loading, shrank it.
        waitUntil(() -> list.getCount() > 1);

        ((EditText) search.findViewById(R.id.search_field)).setText("vale5");
        // Filtering applies on the text change with no wait, and the lowercase query matches the
        // uppercase code expected below.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        // The chosen row becomes the current stock of the HomeBrokerBusiness instance for this
        // activity, with no second field set.
        assertEquals(new Stock("VALE5", null), HomeBrokerBusiness.getInstance(main).getCurrentStock());
        assertEquals(QuotesView.class, shown(main));
    }

    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        main.findViewById(R.id.logout_button).performClick();
        // Logout starts LoginActivity normally rather than for a result, so it is read from the
        // plain started-activity queue.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    static MainActivity openMain() throws InterruptedException {
        LoginActivity login = BrokerStandIn.login();
        // MainActivity is built from the intent the login screen started, so it receives whatever
        // extras login put there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Idling runs the tasks that setup left on the main looper before callers inspect the
        // content.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static Class<?> shown(MainActivity main) {
        ViewGroup content = main.findViewById(R.id.content);
        // Exactly one child may sit in R.id.content, and callers compare its class rather than the
        // instance.
        assertEquals(1, content.getChildCount());
        return content.getChildAt(0).getClass();
    }
}
