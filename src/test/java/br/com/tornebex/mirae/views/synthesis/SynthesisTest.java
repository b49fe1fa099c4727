/*
 * Tablet tests of the synthesis start screen, whose four ViewsPanels show lists, offers, account
 * data and order forms for the current stock and account. The @Before method logs in, builds the
 * main activity from the intent the login started, keeps the four panels and waits until the
 * bottom-right panel shows the sell prices. Tests pick panel tabs with tap, which clicks a tab
 * button by its title, and check content with assertShows. assertShows waits until each expected
 * part appears in shown(), a "|"-terminated flattening of the visible text views and list rows
 * under a panel. Commands sent to the broker are checked through broker.received().
 */
package br.com.tornebex.mirae.views.synthesis;

import static br.com.tornebex.mirae.BrokerStandIn.pressInBalloon;
import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.mirae.views.orders.OrdersListView;
import br.com.tornebex.mirae.views.orders.OrdersTest;

import broker.OrderCommands;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The tablet start view against the stand-in: demo's account 100001 on PETR4, then other stocks and account 100002. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class SynthesisTest {
    /**
     * The five sell prices from top to bottom as shown() renders them, each followed by "|".
     */
    private static final String PETR4_SELL_PRICES = "28,80|28,70|28,60|28,50|28,45|";

    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();
    private MainActivity main;
    private ViewsPanel topLeft, topRight, bottomLeft, bottomRight;

    @Before
    public void openTheSynthesis() throws Exception {
        // login() returns a context whose next started activity is the main screen; building from
        // that intent opens it as the login would.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(BrokerStandIn.login()).getNextStartedActivity()).setup().get();
        FourViewsPanelView panels = main.findViewById(R.id.four_views_panel);
        topLeft = panels.getTopLeftViewsPanel();
        topRight = panels.getTopRightViewsPanel();
        bottomLeft = panels.getBottomLeftViewsPanel();
        bottomRight = panels.getBottomRightViewsPanel();
        // Waiting here means each test starts after the order panel's best offers have loaded.
        assertShows(bottomRight, PETR4_SELL_PRICES);
    }

    @Test
    public void eachPanelTabShowsItsDataForTheCurrentStockAndAccount() throws Exception {
        assertShows(topLeft, "Favoritas|", "PETR4|28,45|+1,25|", "VALE5|39,95|-0,13|");
        // Each row holds a panel, a tab title and the parts that panel must then show.
        Object[][] tabs = {
            {topRight, R.string.title_offers, "BTG|600,00|28,40|", "28,45|400,00|XP|"},
            {topRight, R.string.title_details, "Último|28,45|", "Lote padrão|100|"},
            {topRight, R.string.title_best_offers, PETR4_SELL_PRICES, "28,40|28,35|28,30|28,20|28,10|"},
            {bottomLeft, R.string.title_trading_price, "14:20:10|28,45|▲ 0,35|"},
            {bottomLeft, R.string.title_account_balance, "Saldo em conta|11.705,00|"},
            {bottomLeft, R.string.title_account_my_position, "VALE5|32,10|300,00|200,00|-330,00|PETR4|18,50|"},
            {bottomLeft, R.string.title_news, "Petrobras anuncia nova descoberta no pré-sal|"},
            {bottomLeft, R.string.title_price_history, "07/06/2024|27,90|28,20|27,80|28,10|"},
        };
        for (Object[] tab : tabs) {
            tap((ViewsPanel) tab[0], (int) tab[1]);
            // copyOfRange with String[].class turns the remaining elements into the String array
            // that assertShows takes.
            assertShows((View) tab[0], Arrays.copyOfRange(tab, 2, tab.length, String[].class));
        }
        tap(bottomLeft, R.string.title_orders_list);
        assertTrue(((ViewGroup) bottomLeft.findViewById(R.id.content)).getChildAt(0) instanceof OrdersListView);
        // Each order form gets the stock's name, the account and the small best offers.
        for (int form : new int[] {R.string.title_orders_sell, R.string.title_orders_edit, R.string.title_orders_cancel,
                R.string.title_orders_stop_buy, R.string.title_orders_stop_sell, R.string.title_orders_buy}) {
            tap(bottomRight, form);
            // Each form shows the stock and its name, the account and the same sell prices.
            assertShows(bottomRight, "PETR4|PETROBRAS PN|", "Conta|100001|", PETR4_SELL_PRICES);
        }
    }

    @Test
    public void pickingAStockMovesEveryPanelToIt() throws Exception {
        main.findViewById(R.id.bt_search).performClick();
        ListView found = main.findViewById(R.id.search_view).findViewById(R.id.list);
        // More than one row means the stock list has arrived before the filter text is typed.
        waitUntil(() -> found.getCount() > 1);
        ((EditText) main.findViewById(R.id.search_view).findViewById(R.id.search_field)).setText("vale5");
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertShows(topRight, "0,00|0,00|0,00|40,10|40,05|");
        assertShows(bottomLeft, "07/06/2024|40,30|40,50|39,80|40,00|");
        assertShows(bottomRight, "VALE5|VALE PNA|", "0,00|0,00|0,00|40,10|40,05|");

        // The balloon of the lists' third row (OGXP3), through its best offers button.
        ListView rows = topLeft.findViewById(R.id.group_list);
        // Position 2 is passed both as position and as id.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        pressInBalloon(main, R.id.best_offers_button);
        assertShows(topRight, "0,00|0,00|0,00|1,31|1,30|");
        assertShows(bottomLeft, "07/06/2024|1,48|1,50|1,41|1,44|");
        assertShows(bottomRight, "OGXP3|OGX PETROLEO ON|", "0,00|0,00|0,00|1,31|1,30|");
    }

    @Test
    public void changingTheAccountRefreshesTheAccountPanels() throws Exception {
        Spinner accounts = main.findViewById(R.id.account_selector).findViewById(R.id.spinner);
        tap(bottomLeft, R.string.title_account_balance);
        assertShows(bottomLeft, "Saldo em conta|11.705,00|");
        // Index 1 is the second account, whose balance is 0,00.
        accounts.setSelection(1);
        assertShows(bottomLeft, "Saldo em conta|0,00|");
        assertShows(bottomRight, "Conta|100002|");
        tap(bottomLeft, R.string.title_account_my_position);
        // The second account has no position, so the no_data text shows.
        assertShows(bottomLeft, main.getString(R.string.no_data));
        accounts.setSelection(0);
        assertShows(bottomLeft, "PETR4|18,50|");
        // containsAll ignores order; only the presence of each account request is checked.
        assertTrue(broker.received().containsAll(Arrays.asList("GetBalance/100002", "GetMyPosition/100002", "GetMyPosition/100001")));
    }

    @Test
    public void tappingAnOfferPriceFillsTheSelectedFormsPrice() throws Exception {
        ((ViewGroup) bottomRight.findViewById(R.id.sell_prices_view)).getChildAt(3).performClick();
        // Child 3 of the sell prices is 28,50, the fourth entry of PETR4_SELL_PRICES, and the form
        // shown at start takes it.
        assertEquals("28,50", ((TextView) bottomRight.findViewById(R.id.price_edittext)).getText().toString());
        tap(bottomRight, R.string.title_orders_sell);
        ((ViewGroup) bottomRight.findViewById(R.id.buy_prices_view)).getChildAt(1).performClick();
        // Child 1 of the buy prices is 28,35, the second buy price.
        assertEquals("28,35", ((TextView) bottomRight.findViewById(R.id.price_edittext)).getText().toString());
    }

    @Test
    public void refreshingTheOrderPanelReloadsItsBestOffers() throws Exception {
        int asked = Collections.frequency(broker.received(), "GetStockBestOffers/PETR4");
        bottomRight.findViewById(R.id.refresh_button).performClick();
        // Right after the click the prices are gone, so the panel is cleared before it reloads.
        assertFalse(shown(bottomRight).contains(PETR4_SELL_PRICES));
        assertShows(bottomRight, PETR4_SELL_PRICES);
        // The refresh sends exactly one more best offers request.
        assertEquals(asked + 1, Collections.frequency(broker.received(), "GetStockBestOffers/PETR4"));
    }

    @Test
    public void tabsPickedWhileARequestIsOutAskEachCommandOnce() throws Exception {
        int before = broker.received().size();
        tap(bottomLeft, R.string.title_trading_price);
        tap(topRight, R.string.title_offers);
        assertShows(bottomLeft, "14:20:10|28,45|▲ 0,35|");
        assertShows(topRight, "BTG|600,00|28,40|", "28,45|400,00|XP|");
        // Only commands starting with "Get" are compared, so any other commands sent in between
        // are ignored.
        assertEquals(Arrays.asList("GetTradingPrice/PETR4/2/00", "GetStockBestOffers/PETR4", "GetStockOffers/223654/PETR4"),
                broker.received().subList(before, broker.received().size()).stream().filter(command -> command.startsWith("Get")).collect(Collectors.toList()));
    }

    @Test
    public void thePositionDetailsModalClosesWithBack() throws Exception {
        tap(bottomLeft, R.string.title_account_my_position);
        assertShows(bottomLeft, "PETR4|18,50|");
        ListView positions = bottomLeft.findViewById(R.id.list_view);
        // The position list is expected to hold three rows before row 2 is opened.
        waitUntil(() -> positions.getCount() == 3);
        positions.performItemClick(positions.getAdapter().getView(2, null, positions), 2, 2);
        assertShows(bottomLeft, "Código|PETR4|Preço médio|18,50|");
        // Back closes the details modal and leaves the activity running, as the next three checks
        // show.
        main.onBackPressed();
        assertFalse(shown(bottomLeft).contains("Código|PETR4|"));
        assertShows(bottomLeft, "PETR4|18,50|");
        assertFalse(main.isFinishing());
    }

    @Test
    public void aBuyAndThenItsCancelFromTheOrderPanelReachTheBrokerAndMyOrders() throws Exception {
        tap(bottomRight, R.string.title_orders_buy);
        View buy = bottomRight.getSelectedTabView();
        // The password field is already filled before typePassword runs; the check confirms it.
        assertEquals("4321", ((TextView) buy.findViewById(R.id.password_edit_text)).getText().toString());
        typePassword(buy);
        ((EditText) buy.findViewById(R.id.quantity_edittext)).setText("200");
        ((EditText) buy.findViewById(R.id.price_edittext)).setText("28,00");
        assertEquals("1006", OrdersTest.place(buy));
        // held is the fifth order stored for account 100001; its fields are read from the server's
        // own data.
        OrderCommands.Order held = broker.server.data.orders.get("100001").get(4);
        // The server keeps the price as 28.00 while the form takes 28,00.
        assertEquals("PETR4 BUY 200 28.00 New", String.join(" ", held.stock, held.offerType, "" + held.quantity, held.price, held.status));
        tap(bottomLeft, R.string.title_orders_list);
        assertShows(bottomLeft, "Nova|PETR4|C|28,00|-|-|-|-|200|1006|");

        // The second order, the cancel of it through the list's balloon, takes the account and a typed password too.
        ListView orders = bottomLeft.findViewById(R.id.list_view);
        orders.performItemClick(orders.getAdapter().getView(4, null, orders), 4, 4);
        pressInBalloon(main, R.id.cancel_button);
        View cancel = bottomRight.getSelectedTabView();
        typePassword(cancel);
        assertEquals("1006", OrdersTest.place(cancel));
        // The cancel changes the status of the same held order object.
        assertEquals("Canceled", held.status);
    }

    /** Types the electronic password into the form's field; the field and the account selector must take input. */
    private static void typePassword(View form) {
        // Both the account spinner and the password field must be enabled before the password is
        // typed.
        assertTrue(form.findViewById(R.id.account_selector).findViewById(R.id.spinner).isEnabled());
        assertTrue(form.findViewById(R.id.password_edit_text).isEnabled());
        ((EditText) form.findViewById(R.id.password_edit_text)).setText("4321");
    }

    /**
     * Every tab button whose text equals the title is clicked, so duplicate titles are all
     * clicked.
     */
    private static void tap(ViewsPanel panel, int title) {
        ViewGroup buttons = panel.findViewById(R.id.tab_bar).findViewById(R.id.scroll_tab_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(panel.getContext().getString(title)))
                buttons.getChildAt(i).performClick();
    }

    /** Waits until the view shows every part, failing with what it shows. */
    private static void assertShows(View view, String... parts) throws InterruptedException {
        try {
            // Waits up to 10 for every part to appear in the current text of the view.
            waitUntil(10, () -> Arrays.stream(parts).allMatch(shown(view)::contains));
        } catch (AssertionError timedOut) {
            // waitUntil signals a timeout with an AssertionError, which is replaced here by a
            // failure that lists the parts and what the view shows.
            fail(Arrays.toString(parts) + " not in " + shown(view));
        }
    }

    /** The texts of the visible text views and list rows under the view, in order, each followed by "|". */
    private static String shown(View view) {
        // INVISIBLE and GONE views and everything under them add nothing.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        // A ListView's rows come from its adapter rather than its attached children, so rows off
        // screen are included.
        ListView list = view instanceof ListView ? (ListView) view : null;
        // A view that is neither a ListView nor a ViewGroup has no children to walk.
        int count = list != null ? list.getCount() : view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
        for (int i = 0; i < count; i++)
            texts.append(shown(list != null ? list.getAdapter().getView(i, null, list) : ((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
