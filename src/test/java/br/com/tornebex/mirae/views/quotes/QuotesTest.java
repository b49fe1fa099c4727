/*
 * Robolectric tests that drive the quotes screens of the main activity, in the phone layout and in
 * the tablet ("xlarge") layout, against the BrokerStandIn rule, whose received() log lists each
 * command the app sends. Each test opens the main screen, moves through it by clicking buttons and
 * tabs, and compares what the views show with expected strings. The helpers text, texts, panel and
 * rows flatten view trees into space- or bar-joined text. Values that arrive asynchronously are
 * checked with assertShows and a supplier of the shown text, and settled state with assertEquals.
 * receivedSince slices the command log up to a marker command, and dialogWith finds the alert
 * dialogs through which failed quotes are retried or cancelled.
 */
package br.com.tornebex.mirae.views.quotes;

import static br.com.tornebex.mirae.BrokerStandIn.assertShows;
import static br.com.tornebex.mirae.BrokerStandIn.openMain;
import static br.com.tornebex.mirae.BrokerStandIn.pressInBalloon;
import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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
import br.com.tornebex.mirae.services.models.Command;
import br.com.tornebex.mirae.services.models.Stock;
import br.com.tornebex.mirae.services.models.StockQuote;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.views.BestOfferTapActivity;
import br.com.tornebex.mirae.views.BlinkingTextView;
import br.com.tornebex.mirae.views.FourViewsPanelView;
import br.com.tornebex.mirae.views.StockTapActivity;
import br.com.tornebex.mirae.views.TabBar;
import br.com.tornebex.mirae.views.ViewsPanel;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.mirae.views.search.SearchStockView;
import br.com.tornebex.mirae.views.synthesis.SynthesisView;
import br.com.tornebex.widget.LoadingView;

import broker.BrokerData;
import broker.BrokerServer;
import broker.Market;
import broker.QuoteCommands;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    /**
     * Expected panel() text for the default stock: the eleven fields panel() reads, in its order,
     * joined by spaces.
     */
    private static final String PETR4_PANEL = "PETR4 28,45 ▲ 0,35  +1,25% 28,20 28,45 28,20 28,10 15,00K 56,65K 100 VISTA";
    /**
     * The same panel for the second stock, which the search and balloon tests switch to.
     */
    private static final String VALE5_PANEL = "VALE5 39,95 ▼ 0,05  -0,13% 39,80 40,20 39,80 40,00 8,00K 28,04K 100 VISTA";
    /**
     * The five sell prices from top to bottom, then " | ", then the five buy prices, as texts(" |
     * ", ..., sell_prices_view, buy_prices_view) builds it.
     */
    private static final String PETR4_BOOK = "28,80 28,70 28,60 28,50 28,45 | 28,40 28,35 28,30 28,20 28,10";
    /**
     * Buy offer rows as rows() flattens them: broker, quantity, price, best price first.
     */
    private static final String PETR4_BUY_OFFERS = "BTG 600,00 28,40 | ITAU 300,00 28,35 | XP 700,00 28,30 | SANTANDER 100,00 28,30"
            + " | CLEAR 1,00K 28,20 | BRADESCO 200,00 28,10 | ITAU 500,00 28,00";
    /**
     * Sell offer rows are flattened with the price first, then the quantity and the broker.
     */
    private static final String PETR4_SELL_OFFERS = "28,45 400,00 XP | 28,45 200,00 BTG | 28,50 1,00K ITAU | 28,60 500,00 BRADESCO"
            + " | 28,70 300,00 XP | 28,80 800,00 CLEAR | 29,00 1,00K BTG";
    /**
     * The first history row is dated today, so it is formatted from LocalDate.now() with the
     * dd/MM/yyyy pattern the list uses, and the test passes on any day.
     */
    private static final String PETR4_HISTORY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            + " 28,20 28,45 28,20 28,45 ▲ 0,35 +1,25 2,00K | 07/06/2024 27,90 28,20 27,80 28,10 ▲ 0,25 +0,90 15,00K"
            + " | 06/06/2024 28,00 28,05 27,70 27,85 ▼ 0,10 -0,36 12,00K";
    /**
     * Four trade rows, newest first; stockDetailsTakeOnlyTheCurrentStockAndKeepTheirOwnQuote waits
     * for exactly this count.
     */
    private static final String PETR4_TRADES = "14:20:10 28,45 ▲ 0,35 +1,25 300,00 28,45 28,40 2,00K"
            + " | 11:15:00 28,30 ▲ 0,20 +0,71 200,00 28,45 28,40 1,70K | 10:30:45 28,35 ▲ 0,25 +0,89 1,00K 28,45 28,40 1,50K"
            + " | 10:05:12 28,20 ▲ 0,10 +0,36 500,00 28,45 28,40 500,00";

    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();
    /**
     * quoteOf streams this list inside waitUntil while the listener may still be adding to it, so
     * a copy-on-write list is used.
     */
    private final List<Answer> answers = new CopyOnWriteArrayList<>();
    /**
     * One listener instance, shared by every quoteOf call in a test, collects each StockQuote
     * answer.
     */
    private final HomeBrokerAnswerListener listener = answers::add;

    @Test
    public void phoneQuotesTabShowsEachTabRefreshesAndFollowsTheSearchedStock() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        View quotes = current(main);
        assertShows(PETR4_BOOK, () -> texts(" | ", quotes, R.id.sell_prices_view, R.id.buy_prices_view));
        // Sell quantities 800+300+500+1000+600 = 3200 show as 3,20K and buy quantities
        // 600+300+800+1000+200 = 2900 as 2,90K; the difference is 2900 − 3200 = -300,00.
        assertEquals("1 1 1 1 2 | 800,00 300,00 500,00 1,00K 600,00 | 1 1 2 1 1 | 600,00 300,00 800,00 1,00K 200,00 | 3,20K | 2,90K | -300,00",
                texts(" | ", quotes, R.id.sell_offers_view, R.id.sell_quantity_view, R.id.buy_offers_view, R.id.buy_quantity_view,
                        R.id.sell_quantity_total_txt_view, R.id.buy_quantity_total_txt_view, R.id.quantity_diference_txt_view));
        assertShows(PETR4_PANEL, () -> panel(quotes));
        // Child 4 is the fifth and lowest sell price, 28,45, the same value as the panel's last
        // price.
        BlinkingTextView priceCell = (BlinkingTextView) ((ViewGroup) quotes.findViewById(R.id.sell_prices_view)).getChildAt(4);
        assertTrue("the price's cell is framed", priceCell.isFramed());
        // A cell that shows text is cleared with null, as any text view is.
        priceCell.setText(null);
        assertEquals("", text(priceCell));

        tab(quotes, R.string.title_offers);
        assertShows(PETR4_BUY_OFFERS, () -> rows(quotes, R.id.buy_list));
        assertEquals(PETR4_SELL_OFFERS, rows(quotes, R.id.sell_list));

        tab(quotes, R.string.title_price_history);
        assertShows(PETR4_HISTORY, () -> rows(quotes, R.id.list_view));
        // Refresh asks the quote, then (once) the tab's data.
        int before = broker.received().size();
        quotes.findViewById(R.id.refresh_button).performClick();
        // The price field shows "-" at once after the click, before the new quote arrives.
        assertEquals("-", text(quotes, R.id.price));
        assertShows(PETR4_HISTORY, () -> rows(quotes, R.id.list_view));
        assertEquals(List.of("GetStockQuote/PETR4", "GetPriceHistory/PETR4/2"), receivedSince(main, before));
        assertShows(PETR4_PANEL, () -> panel(quotes));

        tab(quotes, R.string.title_trading_price);
        assertShows(PETR4_TRADES, () -> rows(quotes, R.id.list_view));

        quotes.findViewById(R.id.search_button).performClick();
        // The search screen is started for a result; its intent is replayed into a
        // ContainerActivity so the list can be used directly.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, search).setup().get();
        ListView list = container.findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 0);
        ((EditText) container.findViewById(R.id.search_field)).setText("VALE5");
        // Row 0, clicked after the filter text is set, is expected to be the typed stock.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The result is handed back to main by hand, as the system would do when the search screen
        // finishes.
        shadowOf(main).receiveResult(search, shadowOf(container).getResultCode(), shadowOf(container).getResultIntent());
        assertShows("15:05:00 39,95 ▼ 0,05 -0,13 100,00 40,05 39,90 700,00 | 11:30:00 40,20 ▲ 0,20 +0,50 400,00 40,05 39,90 600,00"
                + " | 10:01:30 39,80 ▼ 0,20 -0,50 200,00 40,05 39,90 200,00", () -> rows(quotes, R.id.list_view));
        assertEquals(VALE5_PANEL, panel(quotes));
        // The buy price takes its own colour (down), not the trade's (up).
        ListView trades = quotes.findViewById(R.id.list_view);
        View rise = trades.getAdapter().getView(1, null, trades);
        // The column views are found by the ordinal of the TableColumnId enum; row 1 is a rising
        // trade, yet its buy price keeps its own colour.
        assertEquals(Color.rgb(183, 6, 5), ((TextView) rise.findViewById(QuotesTradingPricesView.TableColumnId.BuyPrice.ordinal())).getCurrentTextColor());
    }

    @Test
    public void theLoadingViewShowsItsFirstFrameAtOnceAndSpinsAgainAfterTwoHides() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        // The loading view is read before any list data is awaited, so the first assertion sees it
        // while the request is still out.
        LoadingView loading = current(main).findViewById(R.id.list_loading);
        assertTrue(loading.isAnimating());
        assertNotNull(loading.getDrawable());
        loading.setVisibility(View.INVISIBLE);
        loading.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        assertTrue(loading.isAnimating());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletQuotesPanelsShowTheCurrentStock() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_menu).performClick();
        main.findViewById(R.id.bt_quotes).performClick();
        FourViewsPanelView panels = current(main).findViewById(R.id.four_views_panel);
        View bestOffers = panels.getTopLeftViewsPanel().getSelectedTabView();
        assertShows(PETR4_BOOK, () -> texts(" | ", bestOffers, R.id.sell_prices_view, R.id.buy_prices_view));
        View details = panels.getTopRightViewsPanel().getSelectedTabView();
        assertShows("Último 28,45 Variação (%) 1,25% Variação (R$) 0,35 Venda 28,45 Compra 28,40 Abertura 28,20 Mínima 28,20"
                + " Máxima 28,45 Média 28,32", () -> text(details, R.id.left_table));
        assertEquals("Fechamento anterior 28,10 Negócios anteriores 15,00K Negócios 2,00K Volume 56,65K Ações em circulação 5,60G"
                + " Valor de mercado 159,38G Lote padrão 100 Preço teórico 0,00 Quantidade teórica 0,00", text(details, R.id.right_table));
        assertEquals(PETR4_PANEL, panel(details));
        View offers = panels.getBottomLeftViewsPanel().getSelectedTabView();
        assertShows(PETR4_BUY_OFFERS, () -> rows(offers, R.id.buy_list));
        ViewsPanel bottomRight = panels.getBottomRightViewsPanel();
        assertShows(PETR4_HISTORY, () -> rows(bottomRight.getSelectedTabView(), R.id.list_view));
        // A failed quote of another stock, its retry cancelled, leaves the history and the offers shown.
        HomeBrokerBusiness.getInstance(main).getStockQuote("GGBR4");
        // The negative button cancels the retry of the failed quote.
        dialogWith(QuoteCommands.UNKNOWN_STOCK + "GGBR4").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // History and offers are joined into one string so a single assertion covers both panels.
        assertEquals(PETR4_HISTORY + " / " + PETR4_BUY_OFFERS, rows(bottomRight.getSelectedTabView(), R.id.list_view) + " / " + rows(offers, R.id.buy_list));
        // Trading price picked, then the offers refreshed while its request is out: each command goes once.
        int before = broker.received().size();
        tab(bottomRight, R.string.title_trading_price);
        panels.getBottomLeftViewsPanel().findViewById(R.id.refresh_button).performClick();
        assertShows(PETR4_TRADES, () -> rows(bottomRight.getSelectedTabView(), R.id.list_view));
        assertShows(PETR4_BUY_OFFERS, () -> rows(offers, R.id.buy_list));
        // The trading price request, then the best offers and offers requests from the refresh,
        // each exactly once and in this order.
        assertEquals(List.of("GetTradingPrice/PETR4/2/00", "GetStockBestOffers/PETR4", "GetStockOffers/123654/PETR4"), receivedSince(main, before));
    }

    @Test
    public void bestOfferBalloonOpensTheBuyFormWithTheTappedPrice() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        ViewGroup sellPrices = current(main).findViewById(R.id.sell_prices_view);
        // Child 3 is the fourth sell price from the top, 28,50 in PETR4_BOOK.
        assertShows("28,50", () -> text(sellPrices.getChildAt(3)));
        sellPrices.getChildAt(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        BestOfferTapActivity balloon = Robolectric.buildActivity(BestOfferTapActivity.class, intent).setup().get();
        assertEquals("28,50", text(balloon.findViewById(R.id.value_textview)));
        balloon.findViewById(R.id.bt_buy).performClick();
        // The balloon's result is fed back to main by hand, as for the search screen.
        shadowOf(main).receiveResult(intent, shadowOf(balloon).getResultCode(), shadowOf(balloon).getResultIntent());
        assertEquals(main.getString(R.string.title_orders_buy), ((TabBar) current(main).findViewById(R.id.tab_bar)).getSelectedTabTitle());
        assertEquals("28,50", text(current(main), R.id.price_edittext));
    }

    @Test
    public void stockBalloonReachesBestOffersBuyAndSellOfItsStock() throws Exception {
        MainActivity main = openMain();
        // The quote comes from a real answer, so the balloon gets the same object the app would
        // pass it.
        StockQuote quote = quoteOf(main, "VALE5");
        balloon(main, quote, R.id.best_offers_button);
        View quotes = current(main);
        // Three of the second stock's five sell cells and three of its five buy cells show 0,00.
        assertShows("0,00 0,00 0,00 40,10 40,05 | 39,90 39,85 0,00 0,00 0,00",
                () -> texts(" | ", quotes, R.id.sell_prices_view, R.id.buy_prices_view));
        assertShows(VALE5_PANEL, () -> panel(quotes));
        // Each pair holds a balloon button and the title of the order tab it must select.
        for (int[] button : new int[][] {{R.id.buy_button, R.string.title_orders_buy}, {R.id.sell_button, R.string.title_orders_sell}}) {
            balloon(main, quote, button[0]);
            assertEquals(main.getString(button[1]), ((TabBar) current(main).findViewById(R.id.tab_bar)).getSelectedTabTitle());
            assertShows("VALE5 39,95", () -> texts(" ", current(main), R.id.stock_key, R.id.price));
        }
    }

    @Test
    public void anUnknownStockAsksToTryAgainAndCancelLeavesTheScreenWorking() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        View quotes = current(main);
        assertShows(PETR4_PANEL, () -> panel(quotes));
        HomeBrokerBusiness.getInstance(main).setCurrentStock(new Stock("GGBR4", null));
        dialogWith(QuoteCommands.UNKNOWN_STOCK + "GGBR4").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two best offers requests mean the first attempt and the retry sent from the positive
        // button.
        waitUntil(() -> Collections.frequency(broker.received(), "GetStockBestOffers/GGBR4") == 2);
        dialogWith(QuoteCommands.UNKNOWN_STOCK + "GGBR4").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancel, the stock key and the price both show "-".
        assertEquals("- -", texts(" ", quotes, R.id.stock_key, R.id.price));
        HomeBrokerBusiness.getInstance(main).setCurrentStock(new Stock("VALE5", null));
        assertShows(VALE5_PANEL, () -> panel(quotes));
    }

    @Test
    public void theStockBalloonStaysUsableAfterCancellingItsFailedQuote() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        StockQuote quote = quoteOf(main, "VALE5");
        broker.server.data.stock("VALE5").quote = null;
        StockTapActivity.startWithQuote(main, main.findViewById(R.id.content), quote);
        StockTapActivity balloon = Robolectric.buildActivity(StockTapActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        dialogWith(QuoteCommands.UNKNOWN_STOCK + "VALE5").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        balloon.findViewById(R.id.best_offers_button).performClick();
        // Even after the failed quote is cancelled, the best offers button still returns the stock
        // key in its result.
        assertEquals("VALE5", shadowOf(balloon).getResultIntent().getStringExtra(StockTapActivity.EXTRA_KEY_STOCK));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void theSynthesisListsPanelIsSeeThroughAndAFailedQuoteIsIgnored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewsPanel lists = ((FourViewsPanelView) current(main).findViewById(R.id.four_views_panel)).getTopLeftViewsPanel();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) lists.findViewById(R.id.content).getBackground()).getColor());
        ((SynthesisView) current(main)).answerReceived(new Answer(Answer.Name.StockQuote, Answer.Result.Error, Command.GetStockBestOffers));
    }

    @Test
    public void stockDetailsTakeOnlyTheCurrentStockAndKeepTheirOwnQuote() throws Exception {
        Context context = BrokerStandIn.login();
        QuotesTradingPricesView trades = new QuotesTradingPricesView(context, null);
        QuotesStockDetails details = new QuotesStockDetails(context, null);
        trades.addListeners();
        details.addListeners();
        trades.requestData();
        // prices is read directly, since the view and this test share a package; four is the count
        // of rows in PETR4_TRADES.
        waitUntil(() -> trades.prices != null && trades.prices.size() == 4);
        // A trade pushed as a quote, the details' first since they were cleared, then the stock's quote.
        BrokerData.Stock petr4 = broker.server.data.stock("PETR4");
        // A trade row wrapped as a quote answer adds a fifth price, and the details take it as
        // their first quote.
        broker.server.push("PETR4", "TradingPrice", QuoteCommands.quoteAnswer("PETR4", Market.tradeRow(petr4, 0), "RealTimeUpdate"));
        waitUntil(() -> trades.prices.size() == 5);
        broker.server.push("PETR4", "TradingPrice", QuoteCommands.quoteAnswer(petr4, "RealTimeUpdate"));
        assertShows("PETR4 28,45", () -> texts(" ", details, R.id.stock_key, R.id.price));
        // The first price entry holds the value asserted here once both pushes have arrived.
        assertEquals("+28,20", trades.prices.get(0).price);
        quoteOf(context, "VALE5");
        // Asking for another stock's quote leaves the details on the current stock and its price.
        assertEquals("PETR4 28,45", texts(" ", details, R.id.stock_key, R.id.price));
    }

    @Test
    public void theSearchTakesTypingBeforeTheStockListArrives() throws Exception {
        SearchStockView search = new SearchStockView(openMain(), null);
        ((EditText) search.findViewById(R.id.search_field)).setText("VALE");
        search.show();
        ListView list = search.findViewById(R.id.list);
        waitUntil(() -> list.getCount() > 1);
    }

    @Test
    public void anOfferAddedAtTheEndOfTheBookShows() throws Exception {
        MainActivity main = openMain();
        main.findViewById(R.id.bt_tab_quotes).performClick();
        View quotes = current(main);
        tab(quotes, R.string.title_offers);
        assertShows(PETR4_SELL_OFFERS, () -> rows(quotes, R.id.sell_list));
        BrokerData.Stock petr4 = broker.server.data.stock("PETR4");
        Market.Offer offer = new Market.Offer();
        offer.broker = "ITAU";
        offer.quantity = 500;
        offer.price = new BigDecimal("29.50");
        Map<String, Object> patch = BrokerServer.answer("StockOffer", "RealTimeUpdate");
        patch.put("key", "PETR4");
        patch.put("offerType", "SELL");
        patch.put("updateType", "ADD");
        // index is the position book.add returns for the new offer, so the pushed patch matches
        // the server's own book.
        patch.put("index", petr4.book.add(false, offer));
        patch.put("offer", Market.offer(petr4, offer));
        broker.server.push("PETR4", "StockOffer", patch);
        // 29,50 is above every listed ask, so the new row comes last.
        assertShows(PETR4_SELL_OFFERS + " | 29,50 500,00 ITAU", () -> rows(quotes, R.id.sell_list));
    }

    /** The view shown by the main screen. */
    private static View current(MainActivity main) {
        // Child 0 of the content frame is the screen the tab buttons swap in.
        return ((ViewGroup) main.findViewById(R.id.content)).getChildAt(0);
    }

    /**
     * Selects a tab by its title text resolved from resources, so the title must match a tab's
     * text exactly.
     */
    private static void tab(View root, int title) {
        ((TabBar) root.findViewById(R.id.tab_bar)).selectTabWithTitle(root.getContext().getString(title));
    }

    /** The texts of the view's TextViews (itself or those inside it), joined by spaces. */
    private static String text(View view) {
        // A TextView gives its text even when empty; a group drops empty child texts so blank
        // cells add no extra spaces.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        // The instanceof check in the loop condition makes a view that is neither a TextView nor a
        // ViewGroup give "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.add(text(((ViewGroup) view).getChildAt(i)));
        texts.removeIf(String::isEmpty);
        return String.join(" ", texts);
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /**
     * Unlike text(), empty results are kept here, so each id keeps its place between separators.
     */
    private static String texts(String separator, View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(text(root, id));
        return String.join(separator, texts);
    }

    /** The figures of the first stock info panel in the view. */
    private static String panel(View root) {
        // findViewById returns the first match in tree order, so only the first info panel under
        // root is read.
        return texts(" ", root, R.id.stock_key, R.id.price, R.id.changes, R.id.price_open, R.id.day_high_price, R.id.day_low_price,
                R.id.previous_closed_price, R.id.previous_trading_quantity, R.id.volume, R.id.round_lot, R.id.market);
    }

    /** The rows the list's adapter makes, as their texts, joined by " | ". */
    private static String rows(View root, int id) {
        // Every row is built with getView(i, null, list), so rows that are off screen count too
        // and no view is recycled.
        ListView list = root.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list)));
        return String.join(" | ", rows);
    }

    /** Waits for a shown dialog whose message holds the text. */
    private static AlertDialog dialogWith(String text) throws InterruptedException {
        // A one-element array lets the lambda record its find; if several dialogs match, the last
        // one shown wins.
        AlertDialog[] found = {null};
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog instanceof AlertDialog && dialog.isShowing() && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text))
                    found[0] = (AlertDialog) dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** The stock's quote as the app receives it. */
    private StockQuote quoteOf(Context context, String key) throws InterruptedException {
        // The listener is added on each call; answers keeps earlier entries, so a second call for
        // the same key returns the first quote received for it.
        HomeBrokerBusiness.getInstance(context).addListener(Answer.Name.StockQuote, listener);
        HomeBrokerBusiness.getInstance(context).getStockQuote(key);
        waitUntil(() -> answers.stream().anyMatch(answer -> answer instanceof StockQuoteAnswer && key.equals(((StockQuoteAnswer) answer).key)));
        return answers.stream().filter(answer -> answer instanceof StockQuoteAnswer && key.equals(((StockQuoteAnswer) answer).key))
                .map(answer -> ((StockQuoteAnswer) answer).quote).findFirst().get();
    }

    /** Opens the stock balloon on the quote, presses the button and hands its result to the main screen. */
    private static void balloon(MainActivity main, StockQuote quote, int button) {
        // pressInBalloon presses the button in the balloon started here and passes its result back
        // to main.
        StockTapActivity.startWithQuote(main, main.findViewById(R.id.content), quote);
        pressInBalloon(main, button);
    }

    /** The commands received since the first `before`, up to a marker command sent now (commands go out in order). */
    private List<String> receivedSince(Context context, int before) throws InterruptedException {
        // The unregister command is a marker: once it appears in the log, every command sent
        // before it has been received.
        HomeBrokerBusiness.getInstance(context).unregisterFromUpdates(1);
        waitUntil(() -> broker.received().contains("UnregisterFromUpdates/1"));
        List<String> received = broker.received();
        // The slice runs from before up to, but not including, the marker.
        return received.subList(before, received.indexOf("UnregisterFromUpdates/1"));
    }
}
