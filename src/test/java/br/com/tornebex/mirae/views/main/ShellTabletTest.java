/*
 * Runs the shell under the xlarge qualifier, where MainActivity opens on SynthesisView and
 * navigation uses an in-window menu panel, an inline search view and an account spinner. openMain
 * and shown come from ShellPhoneTest, so the login and the single-child content check match the
 * phone tests.
 */
package br.com.tornebex.mirae.views.main;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static br.com.tornebex.mirae.views.main.ShellPhoneTest.openMain;
import static br.com.tornebex.mirae.views.main.ShellPhoneTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.views.account.AccountView;
import br.com.tornebex.mirae.views.lists.ListsView;
import br.com.tornebex.mirae.views.login.LoginActivity;
import br.com.tornebex.mirae.views.news.NewsView;
import br.com.tornebex.mirae.views.orders.OrdersView;
import br.com.tornebex.mirae.views.quotes.QuotesView;
import br.com.tornebex.mirae.views.synthesis.SynthesisView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tablet shell: synthesis, top-bar menu, search and account selector, after a login against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class ShellTabletTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void opensOnTheSynthesisWithItsFourPanels() throws Exception {
        MainActivity main = openMain();
        assertEquals(SynthesisView.class, shown(main));
        // Each quarter panel holds its own R.id.content, found inside the panel rather than the
        // window, and each must have exactly one view after setup.
        for (int panel : new int[] {R.id.top_left_views_panel, R.id.top_right_views_panel, R.id.bottom_left_views_panel, R.id.bottom_right_views_panel})
            assertEquals(1, ((ViewGroup) main.findViewById(panel).findViewById(R.id.content)).getChildCount());
    }

    @Test
    public void eachMenuEntryShowsItsViewAndLogoutReturnsToLogin() throws Exception {
        MainActivity main = openMain();
        View menu = main.findViewById(R.id.menu_tablet);
        // These are parallel arrays, with index i pairing a menu button with its view; Account
        // comes last so the logout below starts from it.
        int[] entries = {R.id.bt_quotes, R.id.bt_orders, R.id.bt_lists, R.id.bt_news, R.id.bt_synthesis, R.id.bt_account};
        Class<?>[] views = {QuotesView.class, OrdersView.class, ListsView.class, NewsView.class, SynthesisView.class, AccountView.class};
        for (int i = 0; i < entries.length; i++) {
            // The menu is reopened and checked visible before each entry, so every tap is made on
            // an open menu.
            main.findViewById(R.id.bt_menu).performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            menu.findViewById(entries[i]).performClick();
            assertEquals(views[i], shown(main));
        }

        // Logging out from the Account view, which must not refresh for the account logout clears.
        main.findViewById(R.id.bt_menu).performClick();
        menu.findViewById(R.id.bt_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTopBarSearchSetsTheCurrentStock() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_search).performClick();
        // Search here is a view inside MainActivity, not an activity, so no result has to be
        // forwarded.
        View search = main.findViewById(R.id.search_view);
        ListView list = search.findViewById(R.id.list);
        // Waiting for more than one row makes the later count of 1 the filter's doing rather than
        // the loading's.
        waitUntil(() -> list.getCount() > 1);

        ((EditText) search.findViewById(R.id.search_field)).setText("vale5");
        assertEquals(1, list.getCount());
        // The tap on the row is all it takes to set the current stock; no result intent is
        // involved.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertEquals(new Stock("VALE5", null), HomeBrokerBusiness.getInstance(main).getCurrentStock());
        // Choosing a stock leaves the search view INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, search.getVisibility());
    }

    @Test
    public void theAccountSelectorChangesTheCurrentAccount() throws Exception {
        MainActivity main = openMain();
        Spinner spinner = main.findViewById(R.id.account_selector).findViewById(R.id.spinner);
        // The spinner lists the logged-in user's two accounts.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        // Idling runs whatever the selection left on the main looper before the current account is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is account 100002, the second of the two.
        assertEquals("100002", HomeBrokerBusiness.getInstance(main).getCurrentAccount().number);
    }
}
