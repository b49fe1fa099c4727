/*
 * Places, edits and cancels orders through the phone and tablet order forms. It checks both what
 * the forms and lists show and what BrokerStandIn's server holds afterwards: each account's orders
 * in broker.server.data.orders and the stock's book sides. Forms are reached through openOrders
 * and form, sent through place, and the server's state is read back as space-joined strings by
 * held, status, executed and book, so each assertion compares one line of text. Orders list rows
 * are flattened by rows and text, numbers keeps each row's last field, and dialogWith finds shown
 * alert dialogs by message.
 */
package br.com.tornebex.mirae.views.orders;

import static br.com.tornebex.mirae.BrokerStandIn.assertShows;
import static br.com.tornebex.mirae.BrokerStandIn.openMain;
import static br.com.tornebex.mirae.BrokerStandIn.pressInBalloon;
import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.mirae.views.main.MainActivity;

import broker.Market;
import broker.OrderCommands;
import broker.QuoteCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The order forms and the list against the stand-in: demo's account 100001 holds orders 1001 to
 * 1004 (1001 an open buy of PETR4, in the book), Maria's 200001 the open sell 1005 of PETR4 at the
 * best sell price; new orders are numbered from 1006 on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    @Test
    public void buyEntersTheBook() throws Exception {
        // The form comes up with the quantity at the lot of 100, so only a price is typed; fields
        // take a comma as the decimal separator, while the server holds a dot.
        View orders = form(openOrders(), R.string.title_orders_buy);
        type(orders, R.id.price_edittext, "28,00");
        // Each test's first new order gets number 1006, the next after the five seeded orders.
        assertEquals("1006", place(orders));
        // Index 4 of account 100001 is the order after its four seeded ones, and prices the order
        // lacks print as null.
        assertEquals("PETR4 BUY LIMITED New 100 null 28.00 null null", held("100001", 4));
        // A limited buy at 28.00 queues behind the 500 already at that price, so it ends the buy
        // side.
        assertTrue(book(true).endsWith(" | ITAU 500 28.00 | XP 100 28.00"));
    }

    @Test
    public void sellEntersTheBook() throws Exception {
        View orders = form(openOrders(), R.string.title_orders_sell);
        type(orders, R.id.quantity_edittext, "300");
        type(orders, R.id.price_edittext, "29,50");
        assertEquals("1006", place(orders));
        assertEquals("PETR4 SELL LIMITED New 300 null 29.50 null null", held("100001", 4));
        // Sell offers run from the lowest price, so 300 at 29.50 comes after the 1000 at 29.00.
        assertTrue(book(false).endsWith(" | BTG 1000 29.00 | XP 300 29.50"));
    }

    @Test
    public void stopBuyWaitsForATradeAtItsTriggerThenTrades() throws Exception {
        MainActivity main = openOrders();
        View stop = form(main, R.string.title_orders_stop_buy);
        type(stop, R.id.trigger_price_edittext, "28,50");
        type(stop, R.id.price_edittext, "28,60");
        assertEquals("1006", place(stop));
        // The untriggered stop stays New and out of the book, whose buy side is unchanged.
        assertEquals("PETR4 BUY STOP New 100 28.50 28.60 null null", held("100001", 4));
        assertEquals("BTG 600 28.40 | ITAU 300 28.35 | XP 700 28.30 | SANTANDER 100 28.30 | CLEAR 1000 28.20 | BRADESCO 200 28.10 | ITAU 500 28.00", book(true));
        // A buy through 28,45 trades 100 at 28,50: the stop buys the next 100 at 28,50.
        View buy = form(main, R.string.title_orders_buy);
        type(buy, R.id.quantity_edittext, "700");
        type(buy, R.id.price_edittext, "28,50");
        assertEquals("1007", place(buy));
        // 1007 fills at the average of 600 at 28.45 and 100 at 28.50: 19920 over 700 is 28.457,
        // shown as 28.46. The stop fills at 28.50, and account 200001's order 1005 fills at 28.45.
        assertEquals("Filled 28.46 | Filled 28.50 | Filled 28.45", executed("100001", 5) + " | " + executed("100001", 4) + " | " + executed("200001", 0));
        // The 1000 at 28.50 lost 100 to each buy, leaving 800 at the head of the sell side.
        assertTrue(book(false).startsWith("ITAU 800 28.50 | "));
    }

    @Test
    public void stopSellWithAndWithoutGain() throws Exception {
        View stop = form(openOrders(), R.string.title_orders_stop_sell);
        type(stop, R.id.trigger_price_edittext, "28,00");
        type(stop, R.id.price_edittext, "27,90");
        assertEquals("1006", place(stop));
        // bt_ok clears the result so the same form takes a second order, with its fields typed
        // again.
        stop.findViewById(R.id.bt_ok).performClick();
        type(stop, R.id.trigger_price_edittext, "28,00");
        type(stop, R.id.price_edittext, "27,90");
        type(stop, R.id.trigger_price_gain_edittext, "29,00");
        type(stop, R.id.price_gain_edittext, "28,90");
        assertEquals("1007", place(stop));
        assertEquals("PETR4 SELL STOP New 100 28.00 27.90 null null", held("100001", 4));
        // The plain stop prints null for both gain prices, while the second order also holds a
        // trigger and a price for the gain.
        assertEquals("PETR4 SELL STOP New 100 28.00 27.90 29.00 28.90", held("100001", 5));
    }

    @Test
    public void editAnOpenOrderFromTheListsBalloon() throws Exception {
        MainActivity main = openOrders();
        View edit = fromBalloon(main, R.id.edit_button);
        // The edit form arrives filled from order 1001, with the price in the form's comma format.
        assertEquals("1001 Compra 700 28,30", texts(edit, R.id.order_number_textview, R.id.offer_type_textview, R.id.quantity_edittext, R.id.price_edittext));
        type(edit, R.id.quantity_edittext, "500");
        type(edit, R.id.price_edittext, "28,35");
        assertEquals("1001", place(edit));
        // Index 0 is order 1001, kept under its number with status Modified.
        assertEquals("PETR4 BUY LIMITED Modified 500 null 28.35 null null", held("100001", 0));
        // The order leaves 28.30 and queues at 28.35 behind the 300 already there.
        assertTrue(book(true).startsWith("BTG 600 28.40 | ITAU 300 28.35 | XP 500 28.35 | SANTANDER 100 28.30 | "));
    }

    @Test
    public void cancelAnOpenOrderFromTheListsBalloon() throws Exception {
        MainActivity main = openOrders();
        View cancel = fromBalloon(main, R.id.cancel_button);
        // getCreatedFromResId tells which drawable resource the send button's background came
        // from.
        assertEquals(R.drawable.bt_orders_purple_send, shadowOf(cancel.findViewById(R.id.bt_send).getBackground()).getCreatedFromResId());
        assertEquals("1001 700", texts(cancel, R.id.order_number_textview, R.id.quantity_edittext));
        assertEquals("1001", place(cancel));
        assertEquals("Canceled", status("100001", 0));
        // Cancelling removes 1001's 700 at 28.30 from the buy side.
        assertEquals("BTG 600 28.40 | ITAU 300 28.35 | SANTANDER 100 28.30 | CLEAR 1000 28.20 | BRADESCO 200 28.10 | ITAU 500 28.00", book(true));
    }

    @Test
    public void myOrdersAndTheirBuyAndSellFilters() throws Exception {
        View list = current(openOrders());
        String all = "10:02:11 Nova PETR4 C 28,30 - - - - 700 1001 | 11:30:00 Executada VALE5 V 40,20 - - - - 400 1002"
                + " | 11:45:20 Nova PETR4 SV - 27,90 28,00 29,00 28,90 200 1003 | 12:10:05 Rejeitada VALE5 C 39,00 - - - - 150 1004";
        // Cells are joined by spaces and rows by a bar, and dashes are what cells show where an
        // order has no such price. assertShows is given a supplier, so the text may arrive after
        // loading.
        assertShows(all, () -> rows(list));
        // The list asked for account 100001 with the All filter.
        assertTrue(broker.received().contains("GetMyOrders/100001/All"));
        list.findViewById(R.id.bt_filter_buy).performClick();
        assertEquals("1001 | 1004", numbers(list));
        list.findViewById(R.id.bt_filter_sell).performClick();
        // The stop sell 1003 counts as a sell.
        assertEquals("1002 | 1003", numbers(list));
        list.findViewById(R.id.bt_filter_all).performClick();
        assertEquals(all, rows(list));
    }

    @Test
    public void theFormRefusesAnEmptyFieldOrAQuantityOffTheRoundLotBeforeSending() throws Exception {
        View buy = form(openOrders(), R.string.title_orders_buy);
        type(buy, R.id.password_edit_text, "");
        buy.findViewById(R.id.bt_send).performClick();
        // With the signature emptied, that field is reported before the missing price.
        assertTrue(dialogWith("Campo incorreto: Assinatura eletrônica") != null);
        type(buy, R.id.password_edit_text, "4321");
        buy.findViewById(R.id.bt_send).performClick();
        assertTrue(dialogWith("Campo incorreto: Preço") != null);
        type(buy, R.id.quantity_edittext, "150");
        // Moving focus from quantity to price runs the lot check, because 150 is not a multiple of
        // 100; no send is needed.
        buy.findViewById(R.id.quantity_edittext).requestFocus();
        buy.findViewById(R.id.price_edittext).requestFocus();
        assertTrue(dialogWith("A quantidade deve ser múltipla do lote padrão de 100.") != null);
        // Nothing was sent, since no received command starts with Create.
        assertTrue(broker.received().stream().noneMatch(command -> command.startsWith("Create")));
    }

    @Test
    public void aNewStocksRoundLotFillsTheFormAfterAFailedQuote() throws Exception {
        MainActivity main = openOrders();
        View buy = form(main, R.string.title_orders_buy);
        // The server's lot for the stock chosen last drops to 10 before the form switches to it.
        broker.server.data.stock("VALE5").quote.roundLot = "10";
        HomeBrokerBusiness.getInstance(main).setCurrentStock(new Stock("GGBR4", null));
        // The first stock set is unknown to the server, whose reply shows in a dialog as
        // UNKNOWN_STOCK followed by the code.
        waitUntil(() -> dialogWith(QuoteCommands.UNKNOWN_STOCK + "GGBR4") != null);
        dialogWith(QuoteCommands.UNKNOWN_STOCK + "GGBR4").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeBrokerBusiness.getInstance(main).setCurrentStock(new Stock("VALE5", null));
        // After the failed quote, the next stock's lot of 10 fills both the lot label and the
        // quantity.
        assertShows("10 10", () -> texts(buy, R.id.stock_lot_textview, R.id.quantity_edittext));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletOfferTapFillsThePriceAndAWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_menu).performClick();
        main.findViewById(R.id.bt_orders).performClick();
        FourViewsPanelView panels = current(main).findViewById(R.id.four_views_panel);
        // On tablets the buy form sits in the top-right panel and the orders list in the
        // bottom-right one.
        View buy = panels.getTopRightViewsPanel().getSelectedTabView();
        View list = panels.getBottomRightViewsPanel().getSelectedTabView();
        ViewGroup sellPrices = buy.findViewById(R.id.sell_prices_view);
        assertShows("28,45", () -> ((TextView) sellPrices.getChildAt(4)).getText().toString());
        // The fifth child of the sell prices view shows 28,45, and tapping it copies that price
        // into the form.
        sellPrices.getChildAt(4).performClick();
        assertEquals("28,45", texts(buy, R.id.price_edittext));
        assertShows("1001 | 1002 | 1003 | 1004", () -> numbers(list));
        type(buy, R.id.password_edit_text, "1111");
        buy.findViewById(R.id.bt_send).performClick();
        buy.findViewById(R.id.bt_confirm).performClick();
        // The server refuses password 1111 with WRONG_PASSWORD, shown after a prefix naming the
        // side and stock.
        waitUntil(() -> dialogWith(" de compra PETR4 rejeitada: " + OrderCommands.WRONG_PASSWORD) != null);
        // A rejected order still gets number 1006 and a row in the list, and the server holds it
        // as Rejected.
        assertEquals("1001 | 1002 | 1003 | 1004 | 1006", numbers(list));
        assertEquals("Rejected", status("100001", 4));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aBuyAtTheBestSellPriceTradesAndTheOpenOffersShowTheBookChange() throws Exception {
        MainActivity main = openMain();
        FourViewsPanelView panels = current(main).findViewById(R.id.four_views_panel);
        ViewsPanel quotes = panels.getTopRightViewsPanel();
        quotes.selectTabWithTitle(main.getString(R.string.title_offers));
        View offers = quotes.getSelectedTabView();
        // Rows show price, quantity and broker, with quantities printed to two decimals and K for
        // thousands, so 1000 reads 1,00K.
        assertShows("28,45 400,00 XP | 28,45 200,00 BTG | 28,50 1,00K ITAU", () -> rows(offers.findViewById(R.id.sell_list), 3));
        View buy = panels.getBottomRightViewsPanel().getSelectedTabView();
        type(buy, R.id.quantity_edittext, "500");
        type(buy, R.id.price_edittext, "28,45");
        // 500 at 28.45 takes the 400 and then 100 of the 200 at that price, leaving 100 there.
        assertEquals("1006", place(buy));
        assertShows("28,45 100,00 BTG | 28,50 1,00K ITAU | 28,60 500,00 BRADESCO", () -> rows(offers.findViewById(R.id.sell_list), 3));
        // The offers updated without a second GetStockOffers request.
        assertEquals(1, broker.received().stream().filter(command -> command.startsWith("GetStockOffers/")).count());
        // Both 1006 and account 200001's order 1005 fill, and the server's quote reports a trading
        // quantity of 2500.
        assertEquals("Filled Filled 2500", status("100001", 4) + " " + status("200001", 0) + " "
                + Market.quote(broker.server.data.stock("PETR4")).get("tradingQuantity"));
    }

    @Test
    public void aRestingOrderFilledByAnotherAccountShowsFilledWithoutARefresh() throws Exception {
        View list = current(openOrders());
        assertShows("10:02:11 Nova PETR4 C 28,30 - - - - 700 1001", () -> rows(list.findViewById(R.id.list_view), 1));
        // Maria sells through the buys down to 28,30, demo's 700 of order 1001 among them.
        BayeuxClient maria = new BayeuxClient("http://localhost:8089/cometd", LongPollingTransport.create(null));
        maria.handshake();
        // Waits up to ten seconds for the second client to connect.
        assertTrue(maria.waitFor(10000, BayeuxClient.State.CONNECTED));
        // batch sends the login and the sell together, with the login first.
        maria.batch(() -> {
            maria.getChannel("/hb/in/maria").publish("Login/maria/maria123");
            // The 1600 sells through the buys: 600 at 28.40, 300 at 28.35, then 700 at 28.30, the
            // last being order 1001.
            maria.getChannel("/hb/in/maria").publish("CreateSellOrder/200001/8765/PETR4/1600/28.30/Today");
        });
        assertShows("10:02:11 Executada PETR4 C 28,30 - - - - 700 1001", () -> rows(list.findViewById(R.id.list_view), 1));
        // There is still only one GetMyOrders request, so the list learned of the fill without
        // asking again.
        assertEquals(1, broker.received().stream().filter(command -> command.startsWith("GetMyOrders/")).count());
        maria.disconnect();
    }

    /** The phone's Orders tab, on its list. */
    private static MainActivity openOrders() throws InterruptedException {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_orders).performClick();
        return main;
    }

    private static View current(MainActivity main) {
        // The view filling MainActivity's content, which callers re-read after each switch.
        return ((ViewGroup) main.findViewById(R.id.content)).getChildAt(0);
    }

    /** Selects the phone's order tab and waits for the stock's quote in its form. */
    private static View form(MainActivity main, int title) throws InterruptedException {
        ((TabBar) current(main).findViewById(R.id.tab_bar)).selectTabWithTitle(main.getString(title));
        // The lot label reading 100 shows that the quote has arrived, which the form needs before
        // typing.
        assertShows("100", () -> texts(current(main), R.id.stock_lot_textview));
        return current(main);
    }

    /** Taps the list's first order, then the balloon's button, and hands the balloon's result to the main screen. */
    private static View fromBalloon(MainActivity main, int button) throws InterruptedException {
        ListView list = current(main).findViewById(R.id.list_view);
        // Waits for all four seeded orders of account 100001 before tapping the first.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        pressInBalloon(main, button);
        return current(main);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Sends and confirms the form, and returns the order number its result shows. */
    public static String place(View form) throws InterruptedException {
        // Sends and then confirms, and the result layout becoming visible marks the server's
        // reply.
        form.findViewById(R.id.bt_send).performClick();
        form.findViewById(R.id.bt_confirm).performClick();
        waitUntil(() -> form.findViewById(R.id.result_order_number_layout).getVisibility() == View.VISIBLE);
        return texts(form, R.id.result_order_number_textview);
    }

    /** The stand-in's order of the account at this index: stock, side, type, status, quantity and prices. */
    private String held(String account, int index) {
        OrderCommands.Order order = broker.server.data.orders.get(account).get(index);
        // String.join writes null for fields the order lacks, which the expected strings rely on.
        return String.join(" ", order.stock, order.offerType, order.orderType, order.status, String.valueOf(order.quantity),
                order.triggerPrice, order.price, order.triggerPriceGain, order.priceGain);
    }

    private String status(String account, int index) {
        return broker.server.data.orders.get(account).get(index).status;
    }

    private String executed(String account, int index) {
        return status(account, index) + " " + broker.server.data.orders.get(account).get(index).executedPrice;
    }

    /** PETR4's book side held by the stand-in. */
    private String book(boolean buy) {
        List<String> offers = new ArrayList<>();
        for (Market.Offer offer : broker.server.data.stock("PETR4").book.side(buy))
            offers.add(offer.broker + " " + offer.quantity + " " + offer.price.setScale(2));
        return String.join(" | ", offers);
    }

    private static String texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(((TextView) root.findViewById(id)).getText().toString());
        return String.join(" ", texts);
    }

    /** The first rows of the list view, each as the texts of its cells. */
    private static String rows(ListView list, int count) {
        List<String> rows = new ArrayList<>();
        // count caps the rows, and fewer adapter items give fewer rows.
        for (int i = 0; i < Math.min(count, list.getAdapter().getCount()); i++)
            rows.add(text(list.getAdapter().getView(i, null, list)));
        return String.join(" | ", rows);
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.add(text(((ViewGroup) view).getChildAt(i)));
        // Empty texts are dropped, so cells without text leave no extra spaces.
        texts.removeIf(String::isEmpty);
        return String.join(" ", texts);
    }

    private static String rows(View ordersList) {
        // Integer.MAX_VALUE takes every row.
        return rows(ordersList.findViewById(R.id.list_view), Integer.MAX_VALUE);
    }

    /** The order numbers the orders list shows. */
    private static String numbers(View ordersList) {
        // Keeps each row's last space-separated field, so a row ending 700 1001 gives 1001; the
        // bar is escaped because split takes a regex.
        return Arrays.stream(rows(ordersList).split(" \\| ")).map(row -> row.substring(row.lastIndexOf(' ') + 1)).collect(Collectors.joining(" | "));
    }

    /** The dialog showing the text, or null. */
    private static AlertDialog dialogWith(String text) {
        // Scans the shown dialogs and returns the first AlertDialog, still showing, whose message
        // contains the text.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing() && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text))
                return (AlertDialog) dialog;
        return null;
    }
}
