/*
 * Exercises the News list inside MainActivity against the news served by BrokerStandIn's server.
 * It checks the rows shown, how typing, Enter, a date filter and scrolling turn into GetNews
 * commands, how an error is handled, and how an item's content opens on phones and tablets. Each
 * test logs in afresh and keeps its ActivityController in the main field so it can pause and
 * resume MainActivity around screens on top. newsRequests cuts each received GetNews command down
 * to its last segments, and rows flattens each adapter row into one string, so whole pages and
 * request traces compare as lists.
 */
package br.com.tornebex.mirae.views.news;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.mirae.views.menu.MenuView;

import broker.BrokerServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The News screen against the stand-in's news (stubs/broker-data.json), pages of ten. */
@RunWith(RobolectricTestRunner.class)
public class NewsViewTest {
    /**
     * The first page when nothing filters: ten rows, newest first, each made of the row's texts
     * joined by spaces as rows builds them.
     */
    private static final List<String> NEWEST = List.of(
            "11/03/2024 16:30:00 Petrobras anuncia nova descoberta no pré-sal Agência Estado",
            "11/03/2024 14:15:00 Ibovespa fecha em alta puxado por bancos Valor",
            "11/03/2024 10:10:00 Vale eleva produção de minério no trimestre Reuters",
            "08/03/2024 17:45:00 Dólar recua e fecha abaixo de R$ 5,00 Valor",
            "08/03/2024 12:00:00 PETROBRAS: conselho aprova dividendos Agência Estado",
            "08/03/2024 09:30:00 Bradesco & Itaú lideram volume Reuters",
            "07/03/2024 15:30:00 Gerdau conclui compra de usina Agência Estado",
            "07/03/2024 11:00:00 Petrobras reduz preço do diesel Reuters",
            "06/03/2024 17:00:00 Vendas no varejo sobem 1,1% em janeiro Valor",
            "06/03/2024 14:30:00 Ambev lança linha de bebidas sem álcool Reuters");
    /**
     * The three rows of NEWEST whose title holds the query in either case, in the same order.
     */
    private static final List<String> PETRO = List.of(
            "11/03/2024 16:30:00 Petrobras anuncia nova descoberta no pré-sal Agência Estado",
            "08/03/2024 12:00:00 PETROBRAS: conselho aprova dividendos Agência Estado",
            "07/03/2024 11:00:00 Petrobras reduz preço do diesel Reuters");

    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();
    /**
     * Set by each test before use, and kept as the controller rather than the activity so tests
     * can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void showsTheNewestItems() throws Exception {
        assertEquals(NEWEST, rows(openNews(R.id.bt_tab_news)));
    }

    @Test
    public void typingShowsOnlyMatchingItemsFromThreeLetters() throws Exception {
        ListView list = openNews(R.id.bt_tab_news);
        EditText search = main.get().findViewById(R.id.search_field);
        search.setText("pe");
        // idleFor advances the main looper's clock by one second, running any task posted with a
        // delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> list.getCount() > 0);
        // Two letters still send a request, but with empty text, so the list keeps the unfiltered
        // page.
        assertEquals(NEWEST, rows(list));
        search.setText("petro");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> list.getCount() > 0);
        assertEquals(PETRO, rows(list));
        // The first load and the two-letter request both carry empty text; only the last request
        // carries the query.
        assertEquals(List.of("//", "//", "petro//"), newsRequests());
    }

    @Test
    public void enterSearchesOnce() throws Exception {
        ListView list = openNews(R.id.bt_tab_news);
        EditText search = main.get().findViewById(R.id.search_field);
        search.setText("petro");
        // Enter is sent as a down and an up event, and together with the text change they must
        // produce a single petro request.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> list.getCount() > 0);
        // Settling after the list fills gives any extra request time to be received before the
        // trace is compared.
        settle();
        assertEquals(PETRO, rows(list));
        assertEquals(List.of("//", "petro//"), newsRequests());
    }

    @Test
    public void aFailedListCancelledShowsTheEmptyListInPlaceOfTheLoadingView() throws Exception {
        // MainActivity is built without opening News, so the GetNews handler is replaced before
        // the first news request.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(BrokerStandIn.login()).getNextStartedActivity()).setup();
        // From here on every GetNews gets an error reply whose message contains No news.
        broker.server.handle("GetNews", (session, params) -> session.send(BrokerServer.error("News", "GetNews", "Error", "2004", "No news")));
        main.get().findViewById(R.id.bt_tab_news).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("No news"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = main.get().findViewById(R.id.content);
        // After the cancel, the empty list takes the loading view's place: the list is shown and
        // the loader is GONE.
        assertEquals(View.VISIBLE, content.findViewById(R.id.list_view).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.list_loading).getVisibility());
    }

    @Test
    public void theMenuListsEachItemOnce() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(BrokerStandIn.login()).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.menu_button).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // MainActivity is paused while the menu container runs, as when it sits behind another
        // activity, and it is resumed only after the result is delivered.
        main.pause();
        ContainerActivity menu = Robolectric.buildActivity(ContainerActivity.class, started).setup().get();
        menu.getWindow().getDecorView().findViewWithTag(MenuView.MenuEntry.NewsNews).performClick();
        shadowOf(main.get()).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        main.resume();
        ListView list = main.get().findViewById(R.id.content).findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() > 0);
        settle();
        List<String> rows = rows(list);
        // No row appears twice: a set of the rows is as large as the list.
        assertEquals(new HashSet<>(rows).size(), rows.size());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndStopsAtTheLast() throws Exception {
        ListView list = openNews(R.id.bt_tab_news);
        // Each jump to the last row asks for one more page, so 10 rows grow to 20 and then to 25,
        // with the third page holding five.
        for (int rows : new int[] {20, 25}) {
            list.setSelection(list.getCount() - 1);
            waitUntil(() -> list.getCount() == rows);
        }
        // A jump past row 25 still sends a fourth request; waiting for it and then settling shows
        // that no further rows arrive.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> newsRequests().size() == 4);
        settle();
        // Follow-up requests carry empty text, the last shown row's timestamp reordered as year,
        // month, day, hours, minutes and seconds in the since segment, and N as the flag.
        assertEquals(List.of("//", "/20240306143000/N", "/20240304090000/N", "/20240301083000/N"), newsRequests());
        List<String> rows = rows(list);
        assertEquals(25, rows.size());
        assertEquals(NEWEST, rows.subList(0, 10));
        assertTrue(rows.get(24).startsWith("01/03/2024 08:30:00 Mercados globais"));
    }

    @Test
    @Config(qualifiers = "xlarge-hdpi")
    public void theDateFilterShowsItemsFromThatDate() throws Exception {
        ListView list = openNews(R.id.bt_news);
        TextView dateButton = main.get().findViewById(R.id.content).findViewById(R.id.date_button);
        dateButton.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 2 shows as 03 on the date button.
        dialog.updateDate(2024, 2, 8);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getCount() > 0);
        assertEquals("08/03/2024", dateButton.getText().toString());
        List<String> rows = rows(list);
        assertEquals(10, rows.size());
        // Rows start from the chosen day and go older: NEWEST's rows 3 to 9 lead and its three
        // newer rows are absent, while the page's last three rows go unchecked.
        assertEquals(NEWEST.subList(3, 10), rows.subList(0, 7));
        // Table cells are 15 sp.
        TextView cell = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        // 15 sp times 1.5 gives 22.5 px.
        assertEquals(15 * 1.5f, cell.getTextSize(), 0.01);
    }

    @Test
    public void tappingAnItemShowsItsContentAndBackReturnsToTheList() throws Exception {
        ListView list = openNews(R.id.bt_tab_news);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // peekNextStartedActivity looks without consuming, so getNextStartedActivity below can
        // still take the intent.
        waitUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        main.pause();
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The content reads as title, day and time, source, then body, joined by text's spaces.
        assertEquals("Ibovespa fecha em alta puxado por bancos 11/03/2024 às 14:15:00 - Fonte: Valor "
                + "O índice subiu 1,2%, com bancos e mineradoras em alta.", text(container.findViewById(R.id.content)).trim());
        container.onBackPressed();
        assertTrue(container.isFinishing());
        main.resume();
        waitUntil(() -> list.getCount() > 0);
        assertEquals(NEWEST, rows(list));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onTabletsTheContentShowsInlineAndBackHidesIt() throws Exception {
        ListView list = openNews(R.id.bt_news);
        View content = main.get().findViewById(R.id.news_content), newsList = main.get().findViewById(R.id.news_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // On tablets the item opens inline: the content pane becomes visible and the list pane
        // GONE.
        waitUntil(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, newsList.getVisibility());
        assertTrue(text(content).contains("nova descoberta de petróleo na Bacia de Santos."));
        // Back is handled by MainActivity itself, which swaps the panes back instead of finishing.
        main.get().onBackPressed();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, newsList.getVisibility());
    }

    /** Logs in, opens MainActivity's News screen with the tab (phone) or menu (tablet) button, waits for its first page. */
    private ListView openNews(int button) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(BrokerStandIn.login()).getNextStartedActivity()).setup();
        main.get().findViewById(button).performClick();
        ListView list = main.get().findViewById(R.id.content).findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() > 0);
        return list;
    }

    /** The text, since, flag segments of the GetNews commands received. */
    private List<String> newsRequests() {
        // Keeps what follows the first /1/1/1/, which is seven characters long, so a command
        // ending /1/1/1/petro// yields petro//. A command without that marker would be cut at
        // index 6 instead.
        return broker.received().stream().filter(command -> command.startsWith("GetNews/"))
                .map(command -> command.substring(command.indexOf("/1/1/1/") + 7)).collect(Collectors.toList());
    }

    /** Lets answers to commands sent meanwhile arrive. */
    private static void settle() throws InterruptedException {
        // Runs fifty rounds of a 10 ms sleep followed by a main-looper idle, about half a second,
        // so work that replies from other threads post to the main looper gets run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What each row of the list shows, its texts joined by spaces. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A null convertView makes getView build a row for each position, including those off
        // screen, so every adapter item is read, not just the visible children.
        for (int i = 0; i < list.getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list)).trim());
        return rows;
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        String text = "";
        // Each child's text gets a leading space, so nesting adds one space per level. A view that
        // is neither a TextView nor a ViewGroup gives an empty string, and callers trim only the
        // ends.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += " " + text(((ViewGroup) view).getChildAt(i));
        return text;
    }
}
