package br.com.tornebex.mirae.views.lists;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.util.MiraeUtils;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.main.MainActivity;

import broker.BrokerData;
import broker.ListCommands;
import broker.Market;
import broker.QuoteCommands;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Lists tab of the phone's main screen (its default tab) against the stand-in's lists of user demo. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();
    /**
     * Kept so that a test can pause and resume the main screen while another activity is in front.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListsView lists;
    /**
     * Titles of the two ranking tabs, read from resources so that assertions follow the app's
     * strings.
     */
    private String rise, fall;
    /** Keys of the StockQuote answers the app received since the last tab was picked. */
    private final List<String> quoted = new ArrayList<>();
    /**
     * The cast holds because the listener is only registered for StockQuote answers.
     */
    private final HomeBrokerAnswerListener quoteListener = answer -> quoted.add(((StockQuoteAnswer) answer).key);

    @Before
    public void openTheListsTab() throws Exception {
        // The login leaves the main screen's start intent queued; building the activity from it
        // gives the logged-in main screen.
        Intent intent = shadowOf(BrokerStandIn.login()).getNextStartedActivity();
        // Registered before the activity exists, so no quote of the first list can arrive unseen.
        HomeBrokerBusiness.getInstance(RuntimeEnvironment.getApplication()).addListener(Answer.Name.StockQuote, quoteListener);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // The lists view is expected as the content's first child, because it is the default tab.
        lists = (ListsView) ((ViewGroup) main.findViewById(R.id.content)).getChildAt(0);
        rise = main.getString(R.string.rank_of_rise);
        fall = main.getString(R.string.rank_of_fall);
        // Waits for at least one StockQuote answer per shown row, for example three for Favoritas'
        // PETR4, VALE5 and OGXP3, before any test reads the rows.
        waitUntil(() -> !rows(R.id.group_list).isEmpty() && quoted.size() >= rows(R.id.group_list).size());
    }

    @Test
    public void showsTheListsAsTabsWithTheRankingsLast() {
        // The saved lists come first in stored order, then the rise and fall rankings.
        assertEquals(List.of("Favoritas", "Bancos", rise, fall), tabs());
        assertEquals(List.of(row("PETR4"), row("VALE5"), row("OGXP3")), rows(R.id.group_list));
    }

    @Test
    public void theFirstRowIsAttachedAndHoldsItsText() {
        ViewGroup first = (ViewGroup) ((ViewGroup) lists.findViewById(R.id.group_list)).getChildAt(0);
        // Checks that the first row is really attached to the window, not only built.
        assertTrue(first.isAttachedToWindow());
        assertEquals(row("PETR4"), rows(R.id.group_list).get(0));
    }

    @Test
    public void pickingAListShowsItsStocksQuotesAndTheirPushes() throws Exception {
        selectTab("Bancos");
        // Bancos holds ITUB4 then BBDC4, so BBDC4 is the second row.
        waitUntil(() -> rows(R.id.group_list).equals(List.of(row("ITUB4"), row("BBDC4"))));
        push("BBDC4", "15.35");
        waitUntil(() -> rows(R.id.group_list).get(1).equals(row("BBDC4")));
    }

    @Test
    public void showsTheRankingsInOrderOfChange() throws Exception {
        selectTab(rise);
        waitUntil(() -> !rows(R.id.rank_list).isEmpty());
        List<Double> changes = changes();
        assertTrue(changes.size() > 2);
        // The rise ranking must be sorted by change, largest first.
        assertEquals(changes.stream().sorted((a, b) -> Double.compare(b, a)).collect(Collectors.toList()), changes);
        selectTab(fall);
        // Waiting for the same number of rows but different values keeps the still-shown rise rows
        // from being taken as the fall ranking.
        waitUntil(() -> changes().size() == changes.size() && !changes().equals(changes));
        // The fall ranking must be sorted by change, smallest first.
        assertEquals(changes.stream().sorted().collect(Collectors.toList()), changes());
    }

    @Test
    public void theRankingShowsPushedQuotes() throws Exception {
        selectTab(rise);
        waitUntil(() -> !rows(R.id.rank_list).isEmpty());
        // The stock code is the first space-separated field of the top row.
        String first = rows(R.id.rank_list).get(0).split(" ")[0];
        push(first, "33.00");
        // The top row must show the quote that includes the trade at 33.00.
        waitUntil(() -> rows(R.id.rank_list).get(0).equals(row(first)));
    }

    @Test
    public void createsAList() throws Exception {
        lists.findViewById(R.id.create_button).performClick();
        // Confirming without a title or stocks creates a list named "Lista" with no stocks. It is
        // placed after the saved lists and before the rankings, and is stored as "Lista: " with an
        // empty stock list.
        lists.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> tabs().contains("Lista"));
        assertEquals(List.of("Favoritas", "Bancos", "Lista", rise, fall), tabs());
        assertEquals(List.of("Favoritas: PETR4,VALE5,OGXP3", "Bancos: ITUB4,BBDC4", "Lista: "), saved());
    }

    @Test
    public void renamesAListKeepingLettersDigitsAndSpaces() throws Exception {
        lists.findViewById(R.id.edit_button).performClick();
        lists.findViewById(R.id.edit_title_button).performClick();
        ((EditText) lists.findViewById(R.id.title_edittext)).setText("Ações/2024");
        lists.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> "Ações2024".equals(selectedTab()) && !rows(R.id.group_list).isEmpty());
        assertEquals(List.of("Ações2024", "Bancos", rise, fall), tabs());
        assertEquals(List.of("Ações2024: PETR4,VALE5,OGXP3", "Bancos: ITUB4,BBDC4"), saved());
    }

    @Test
    public void addsAStockToANewListThroughTheSearch() throws Exception {
        lists.findViewById(R.id.create_button).performClick();
        lists.findViewById(R.id.plus_button).performClick();
        // The plus button starts the search for a result. The test then runs that search activity
        // itself and hands its result back.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main screen is paused while the search is in front, as on a device.
        controller.pause();
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, search).setup().get();
        ListView results = container.findViewById(R.id.list);
        // Waits for the unfiltered results to load before typing, so that the filter acts on a
        // full list.
        waitUntil(() -> results.getCount() > 0);
        ((EditText) container.findViewById(R.id.search_field)).setText("ITUB");
        // "ITUB" must leave exactly one result, the stock clicked next.
        waitUntil(() -> results.getChildCount() == 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Robolectric does not deliver the result by itself, so the search's result code and
        // intent are passed back to the main screen by hand.
        shadowOf(main).receiveResult(search, shadowOf(container).getResultCode(), shadowOf(container).getResultIntent());
        controller.resume();
        lists.findViewById(R.id.ok_button).performClick();
        // The new list, with the stock added, becomes the selected tab.
        waitUntil(() -> "Lista".equals(selectedTab()) && !rows(R.id.group_list).isEmpty());
        assertEquals(List.of(row("ITUB4")), rows(R.id.group_list));
        assertEquals(List.of("Favoritas: PETR4,VALE5,OGXP3", "Bancos: ITUB4,BBDC4", "Lista: ITUB4"), saved());
    }

    @Test
    public void removesAStockTappedThroughTheEditList() throws Exception {
        lists.findViewById(R.id.edit_button).performClick();
        ListView edit = lists.findViewById(R.id.edit_list_view).findViewById(R.id.list_view);
        waitUntil(() -> edit.getChildCount() == 3);
        // The second row is VALE5. Its minus button shows a remove button, and both are hit with
        // real touch events through the list rather than performClick.
        tap(edit, edit.getChildAt(1).findViewById(R.id.minus_button));
        tap(edit, edit.getChildAt(1).findViewById(R.id.remove_button));
        lists.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> rows(R.id.group_list).size() == 2);
        assertEquals(List.of(row("PETR4"), row("OGXP3")), rows(R.id.group_list));
        assertEquals(List.of("Favoritas: PETR4,OGXP3", "Bancos: ITUB4,BBDC4"), saved());
    }

    @Test
    public void reordersByDraggingTheHandle() throws Exception {
        lists.findViewById(R.id.edit_button).performClick();
        ListView edit = lists.findViewById(R.id.edit_list_view).findViewById(R.id.list_view);
        waitUntil(() -> edit.getChildCount() == 3);
        // Pressing the first row's handle (PETR4), moving over the second row and releasing on the
        // third drags PETR4 to the end.
        touch(edit, MotionEvent.ACTION_DOWN, edit.getChildAt(0).findViewById(R.id.handle));
        touch(edit, MotionEvent.ACTION_MOVE, edit.getChildAt(1));
        touch(edit, MotionEvent.ACTION_UP, edit.getChildAt(2));
        // The edit list must show PETR4 last before the edit is confirmed.
        waitUntil(() -> ((TextView) edit.getChildAt(2).findViewById(R.id.textview)).getText().toString().equals("PETR4"));
        lists.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> rows(R.id.group_list).indexOf(row("VALE5")) == 0);
        assertEquals(List.of(row("VALE5"), row("OGXP3"), row("PETR4")), rows(R.id.group_list));
        assertEquals(List.of("Favoritas: VALE5,OGXP3,PETR4", "Bancos: ITUB4,BBDC4"), saved());
    }

    @Test
    public void deletesAListAfterTheConfirmation() throws Exception {
        lists.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message must name the list that is being deleted.
        assertEquals(main.getString(R.string.are_you_sure_to_delete_list, "Favoritas"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bancos moves up to position 1: GetGroup/1 now answers it.
        waitUntil(() -> tabs().size() == 3 && !rows(R.id.group_list).isEmpty());
        assertEquals(List.of("Bancos", rise, fall), tabs());
        assertEquals(List.of(row("ITUB4"), row("BBDC4")), rows(R.id.group_list));
        assertEquals(List.of("Bancos: ITUB4,BBDC4"), saved());
    }

    @Test
    public void backCancelsAnEdit() throws Exception {
        // The new title is typed but never confirmed.
        lists.findViewById(R.id.edit_button).performClick();
        ((EditText) lists.findViewById(R.id.title_edittext)).setText("Outra");
        main.onBackPressed();
        assertFalse(lists.isEditing());
        assertEquals(View.VISIBLE, lists.findViewById(R.id.lists_content).getVisibility());
        assertTrue(broker.received().stream().noneMatch(command -> command.startsWith("ChangeGroup")));
        assertEquals(List.of("Favoritas: PETR4,VALE5,OGXP3", "Bancos: ITUB4,BBDC4"), saved());
    }

    @Test
    public void tappingARowOpensTheStockBalloon() {
        ListView list = lists.findViewById(R.id.group_list);
        // Position 1 is VALE5, so the stock screen opened for the result must show that key.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent balloon = shadowOf(main).getNextStartedActivityForResult().intent;
        StockTapActivity activity = Robolectric.buildActivity(StockTapActivity.class, balloon).setup().get();
        assertEquals("VALE5", ((TextView) activity.findViewById(R.id.stock_key)).getText().toString());
    }

    /**
     * Clears quoted so that a later push() waits for a quote answered after this tab was picked.
     * The title must be one of the shown tabs.
     */
    private void selectTab(String title) {
        quoted.clear();
        ViewGroup buttons = lists.findViewById(R.id.tab_bar).findViewById(R.id.scroll_tab_buttons);
        buttons.getChildAt(tabs().indexOf(title)).performClick();
    }

    private List<String> tabs() {
        List<String> titles = new ArrayList<>();
        ViewGroup buttons = lists.findViewById(R.id.tab_bar).findViewById(R.id.scroll_tab_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            titles.add(((TextView) buttons.getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * Returns null when no tab button is selected.
     */
    private String selectedTab() {
        ViewGroup buttons = lists.findViewById(R.id.tab_bar).findViewById(R.id.scroll_tab_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (buttons.getChildAt(i).isSelected())
                return tabs().get(i);
        return null;
    }

    /** Code, price and change in percent of each row the table shows. */
    private List<String> rows(int tableId) {
        List<String> rows = new ArrayList<>();
        ViewGroup table = lists.findViewById(tableId);
        for (int i = 0; table.isShown() && i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText() + " " + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    /** The row of a stock as the stand-in's quote of it shows. */
    private String row(String key) {
        Map<String, Object> quote = ListCommands.quote(broker.server.data, key);
        return key + " " + MiraeUtils.formatPrice((String) quote.get("price")) + " " + quote.get("changeInPct");
    }

    private List<Double> changes() {
        // The change is the third field, with its decimal comma made a dot: "1,25" becomes 1.25.
        return rows(R.id.rank_list).stream().map(row -> Double.parseDouble(row.split(" ")[2].replace(',', '.'))).collect(Collectors.toList());
    }

    /** The stand-in takes a trade of the stock at the price and pushes its quote, once the app got the stock's quote (so is registered). */
    private void push(String key, String price) throws InterruptedException {
        // The app only gets pushes for stocks it has registered, which happens when it asks for
        // their quote.
        waitUntil(() -> quoted.contains(key));
        BrokerData.Stock stock = broker.server.data.stock(key);
        Market.Trade trade = new Market.Trade();
        // A trade at 17:00:00 for 100 shares at the given price.
        trade.time = "170000";
        trade.price = new BigDecimal(price);
        trade.quantity = 100;
        // Copies the stock's trades into a new list before adding to it, so the new trade is the
        // last one.
        stock.trades = new ArrayList<>(Market.trades(stock));
        stock.trades.add(trade);
        // Sent as a RealTimeUpdate StockQuote push for the key.
        broker.server.push(key, "StockQuote", QuoteCommands.quoteAnswer(stock, "RealTimeUpdate"));
    }

    /** The lists the stand-in holds for demo, as "name: stock,stock". */
    private List<String> saved() {
        // Only the demo user's lists are read.
        return broker.server.data.lists.get("demo").stream().map(group -> group.name + ": " + String.join(",", group.stocks)).collect(Collectors.toList());
    }

    private static void tap(ListView list, View view) {
        touch(list, MotionEvent.ACTION_DOWN, view);
        touch(list, MotionEvent.ACTION_UP, view);
        // Runs what the touches posted to the main looper, so the view reacts before the next
        // step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A touch event on the list at the centre of the view. */
    private static void touch(ListView list, int action, View view) {
        // Gives a touch point in the list's coordinates at the view's centre. For example, with
        // the list at (0, 100) and a 40×20 view at (20, 160), x = 20 + 20 = 40 and y = 60 + 10 =
        // 70.
        int[] listAt = new int[2], viewAt = new int[2];
        list.getLocationInWindow(listAt);
        view.getLocationInWindow(viewAt);
        float x = viewAt[0] - listAt[0] + view.getWidth() / 2f, y = viewAt[1] - listAt[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both "now", and the meta state is 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
