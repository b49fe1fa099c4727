/*
 * Drives the Account screens through Robolectric and reads what a screen shows as one string built
 * by shown, which joins the visible texts with "|". Each test starts with openAccount, which logs
 * in, opens MainActivity and its account screen, and waits for account 100001's positions. The
 * helpers find taps views by their text, choose picks spinner items, and startedContainer opens
 * the ContainerActivity that a tap started, after a Parcel round trip. waitUntil idles the main
 * looper between polls, because answers arrive on other threads. Several tests read or replace the
 * server's handlers through broker.server.
 */
package br.com.tornebex.mirae.views.account;

import static br.com.tornebex.mirae.BrokerStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.BrokerStandIn;
import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.MyPositionEntry;
import br.com.tornebex.mirae.util.ContainerActivity;
import br.com.tornebex.mirae.views.main.MainActivity;
import br.com.tornebex.mirae.views.orders.OrdersView;
import br.com.tornebex.mirae.views.quotes.QuotesView;

import broker.BrokerServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Account tab and panels against the stand-in: demo's account 100001 has data, 100002 none. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The balance panel's texts for account 100001 in screen order, with comma decimals as
     * displayed.
     */
    private static final String BALANCE_100001 = "Saldo|Saldo de abertura|12.500,00|Saldo em conta|11.705,00|Saldo opções|-615,70|"
            + "Limite operacional|25.000,00|Liquidação|D+0|12.500,00|D+1|8.660,00|D+2|8.660,00|D+3|11.705,00|Valor bloqueado|1.920,00|";

    @Rule
    public final BrokerStandIn broker = new BrokerStandIn();

    /**
     * Taps balance twice, closing the panel with OK between taps, to prove that a closed panel
     * opens again with its data. The second account, which has no data, must then show zero and
     * send its own GetBalance command.
     */
    @Test
    public void balanceShowsOnEveryTapAndForTheOtherAccount() throws Exception {
        MainActivity main = openAccount();
        View balanceButton = main.findViewById(R.id.bt_balance);
        for (int tap = 0; tap < 2; tap++) {
            balanceButton.performClick();
            waitUntil(() -> shown(main).contains(BALANCE_100001));
            main.findViewById(R.id.bt_ok).performClick();
        }
        HomeBrokerBusiness business = HomeBrokerBusiness.getInstance(main);
        // Index 1 of getAccounts is account 100002 here, as the command check below shows, and
        // index 0 is 100001.
        business.setCurrentAccount(business.getAccounts().get(1));
        balanceButton.performClick();
        waitUntil(() -> shown(main).contains("Saldo em conta|0,00|"));
        assertTrue(broker.received().contains("GetBalance/100002"));
        // While it is open, a change of account shows the new account's balance in it.
        business.setCurrentAccount(business.getAccounts().get(0));
        waitUntil(() -> shown(main).contains(BALANCE_100001));
    }

    /**
     * Each row shows five texts, and the last one, profit/loss, is empty when the position has
     * none.
     */
    @Test
    public void myPositionListsEachPositionWithItsTotals() throws Exception {
        MainActivity main = openAccount();
        ListView list = main.findViewById(R.id.list_view);
        // Newest first; BBAS3 has no average price, so no profit/loss.
        waitUntil(() -> shown(list).equals("BBAS3|0,00|40,00|40,00||VALE5|32,10|300,00|200,00|-330,00|PETR4|18,50|500,00|700,00|490,00|"));
        String table = shown(main.findViewById(R.id.table));
        // The table's totals are dot-decimal texts, unlike the list's comma decimals.
        assertTrue(table, table.contains("3840.00|3045.00|") && table.contains("1920.00|1522.50|"));
        // As the list recycles rows: VALE5's row given to BBAS3 keeps no profit/loss of VALE5's.
        assertEquals("BBAS3|0,00|40,00|40,00||", shown(list.getAdapter().getView(0, list.getChildAt(1), list)));
    }

    @Test
    public void positionDetailsOpenAndTheirButtonsReachQuotesAndSell() throws Exception {
        MainActivity main = openAccount();
        ListView list = main.findViewById(R.id.list_view);
        // Waits for all three rows to exist, since getChildAt returns null for a row that has not
        // been laid out.
        waitUntil(() -> list.getCount() == 3);
        // Each click on the third row starts its own ContainerActivity with that position's
        // details. The quotes button and the sell button are then each tried in a separate
        // container.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ContainerActivity forQuotes = startedContainer(main);
        list.performItemClick(list.getChildAt(2), 2, 2);
        ContainerActivity forSell = startedContainer(main);
        // The details are label/value pairs that begin with the row's code and average price.
        assertTrue(shown(forQuotes.findViewById(R.id.content)).startsWith("Código|PETR4|Preço médio|18,50|Quantidade inicial|500|"
                + "Quantidade final|700|D+0|500|D+1|500|D+2|500|D+3|700|Qtd. executada - compra|200|Qtd. executada - venda|0|"
                + "Qtd. não executada - compra|100|Qtd. não executada - venda|0|Preço - último|19,20|Preço - fechamento|19,00|"));

        // The quotes button finishes its container and leaves a QuotesView as main's content. The
        // sell button does the same with an OrdersView and also makes the row's code the current
        // stock.
        forQuotes.findViewById(R.id.bt_quotes).performClick();
        assertTrue(forQuotes.isFinishing());
        assertTrue(((ViewGroup) main.findViewById(R.id.content)).getChildAt(0) instanceof QuotesView);
        forSell.findViewById(R.id.bt_sell).performClick();
        assertTrue(forSell.isFinishing());
        assertTrue(((ViewGroup) main.findViewById(R.id.content)).getChildAt(0) instanceof OrdersView);
        assertEquals("PETR4", HomeBrokerBusiness.getInstance(main).getCurrentStockKey());
    }

    @Test
    public void detailsOfAPositionWithoutProfitOrLossOpen() throws Exception {
        MainActivity main = openAccount();
        ListView list = main.findViewById(R.id.list_view);
        waitUntil(() -> list.getCount() == 3);
        // Row 0 is the position without profit/loss; a fresh view from the adapter is enough,
        // because the click uses the position.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ContainerActivity details = startedContainer(main);
        assertTrue(shown(details.findViewById(R.id.content)).startsWith("Código|BBAS3|Preço médio|0,00|Quantidade inicial|40|"));
        // The entry came through startedContainer's Parcel round trip, and its null profitLoss
        // survived the parcelling.
        assertNull(((MyPositionEntry) details.getIntent().getParcelableExtra("EXTRA_EXTRAS_VIEW")).profitLoss);
    }

    @Test
    public void custodyExtractOfAMonthWithEntriesAndOfOneWithout() throws Exception {
        MainActivity main = openAccount();
        // Tabs are found by their visible title, which is taken from the same string resources.
        find(main.findViewById(R.id.tab_bar), main.getString(R.string.title_account_custody_position_extract)).performClick();
        choose(main.findViewById(R.id.combo_year), "2013");
        choose(main.findViewById(R.id.combo_month), "Maio");
        // Each stock group is a "code - name" header, then the column labels, then one line of
        // texts for each entry.
        waitUntil(() -> shown(main.findViewById(R.id.list_view)).equals(
                "PETR4 - PETROBRAS PN|Data|Histórico|Quantidade|Saldo|06/05/2013|Compra|200|700|"
                + "VALE5 - VALE PNA|Data|Histórico|Quantidade|Saldo|20/05/2013|Venda|-100|200|"));
        choose(main.findViewById(R.id.combo_month), "Junho");
        // A month without entries shows the no_data text in list_loading instead of rows, and the
        // month in the command is sent as two digits.
        waitUntil(() -> shown(main.findViewById(R.id.list_loading)).equals(main.getString(R.string.no_data) + "|"));
        assertTrue(broker.received().contains("GetCustodyPositionExtract/100001/2013/06"));
    }

    @Test
    public void investmentsStatusAtADateAndAnInvestmentsDetails() throws Exception {
        MainActivity main = openAccount();
        find(main.findViewById(R.id.tab_bar), main.getString(R.string.title_account_investment_status)).performClick();
        main.findViewById(R.id.date_button).performClick();
        // Robolectric keeps the latest dialog shown, which here is the date picker that the button
        // opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January; the command below carries the chosen
        // date as eight digits, year first.
        picker.updateDate(2013, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Held on 1 Jan 2013: the first FUNDO DI investment and FUNDO ACOES, not the later one.
        waitUntil(() -> shown(main.findViewById(R.id.list_view)).equals(
                "FUNDO DI|2.500,00|2.805,00|2.759,25|2.500,00|2.805,00|2.759,25|FUNDO ACOES|5.000,00|4.600,00|4.600,00|5.000,00|4.600,00|4.600,00|"));
        // The total is the sum of the two listed investment values: 2.500,00 + 5.000,00 =
        // 7.500,00.
        assertEquals("7.500,00", ((TextView) main.findViewById(R.id.total)).getText().toString());
        assertTrue(broker.received().contains("GetInvestmentsStatus/100001/20130101"));

        ((View) main.findViewById(R.id.investment_value).getParent()).performClick();
        // Tapping the parent of a row's investment_value opens the details, whose amounts appear
        // as unformatted dot decimals, with share values to six places.
        assertEquals("Fdo. de investimento|FUNDO DI|Data de aplicação|15/03/2012|Qtd de cotas|2000|Valor cota na data da aplic.|1.250000|"
                + "Valor da aplicação|2500.00|Valor da cota atual|1.402500|Valor financeiro atual (bruto)|2805.00|I.R.|45.75|I.O.F.|0.00|"
                + "Valor financeiro atual (líq.)|2759.25|Rendimento bruto (%)|12.20|", shown(startedContainer(main).findViewById(R.id.content)));
    }

    @Test
    public void brokerageNoteDaysADaysNoteAndItsTrades() throws Exception {
        MainActivity main = openAccount();
        find(main.findViewById(R.id.tab_bar), main.getString(R.string.title_account_brokerage_note)).performClick();
        choose(main.findViewById(R.id.combo_year), "2013");
        choose(main.findViewById(R.id.combo_month), "Maio");
        // Choosing a year and month shows the month's first note; waiting for its purchases total
        // confirms that it has loaded.
        waitUntil(() -> shown(main.findViewById(R.id.content)).contains("Compras à vista|3.840,00|"));
        Spinner days = main.findViewById(R.id.combo_day);
        // The day spinner lists only the days that have a note, which is two in this month.
        assertEquals(2, days.getCount());
        choose(days, "20");
        // Choosing the other day requests that day's note, and waiting for its sales total avoids
        // reading the previous note.
        waitUntil(() -> shown(main.findViewById(R.id.content)).contains("Vendas à vista|3.045,00|"));
        String note = shown(main.findViewById(R.id.content));
        assertTrue(note, note.contains("Cliente: |Usuário Demonstração|CPF/CNPJ/CVM/COB|123.456.789-09|Código Cliente|100001|"));
        assertTrue(note, note.contains("Compras à vista|0,00|Vendas à vista|3.045,00|Opções - compras|615,70|Opções - vendas|0,00|"));
        // 3.660,70 is the sales plus the option purchases: 3.045,00 + 615,70.
        assertTrue(note, note.contains("Valor das operações|3.660,70|"));
        // Each amount carries " | C" or " | D" after the value, inside the same text.
        assertTrue(note, note.contains("Valor líquido das operações|-2.429,30 | C|Taxa de liquidação|1,01 | D|"));
        assertTrue(note, note.contains("Emolumentos|0,18 | D|Total Bovespa / Soma|0,18 | D|"));
        assertTrue(note, note.contains("Corretagem|15,99 | D|ISS ( SÃO PAULO )|0,80 | D|I.R.R.F. s/ operações, base R$: 3.045,00|0,15 | D|"));
        // 16,94 is the brokerage, ISS and I.R.R.F. lines added: 15,99 + 0,80 + 0,15.
        assertTrue(note, note.contains("Total corretagem / Despesas|16,94 | D|Líquido para 23/05/2013|-2.411,17 | C|"));

        ((View) find(main.findViewById(R.id.content), main.getString(R.string.title_trades)).getParent()).performClick();
        // The trades list opens in a container from the parent of the note's trades title, and its
        // prices are dot decimals.
        assertEquals("Especificação do Título: |VALE5 PNA|C/V|V|Tipo de Mercado|PayDown|Quantidade|100|Preço Ajuste|30.45|P. Vinc|3045.0|"
                + "Especificação do Título: |VALEF32 OPC|C/V|C|Tipo de Mercado|Options|Quantidade|1310|Preço Ajuste|0.47|P. Vinc|615.7|",
                shown(startedContainer(main).findViewById(R.id.list_view)));
    }

    @Test
    public void openingTheBrokerageNoteAsksForTheMonthOnce() throws Exception {
        MainActivity main = openAccount();
        // Opening the tab requests the current month's note at once.
        find(main.findViewById(R.id.tab_bar), main.getString(R.string.title_account_brokerage_note)).performClick();
        Calendar today = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1, and %02d pads the month to two digits, so
        // month index 4 gives "05".
        String command = String.format("GetBrokerageNote/100001/%d/%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
        // Counts only the open alert dialogs whose message says there is no note, which is the
        // dialog this tab shows.
        Supplier<Long> retryDialogs = () -> ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("Não há nota em")).count();
        waitUntil(() -> retryDialogs.get() > 0);
        // The real-time pause lets any repeated request and its answer arrive on the client's
        // threads. The no-op waitUntil then idles the main looper once, so they are handled before
        // counting.
        Thread.sleep(1000);
        waitUntil(() -> true);
        // Exactly one request and one open dialog are expected, so opening the tab must not ask
        // twice.
        assertEquals(1, Collections.frequency(broker.received(), command));
        assertEquals(1, (long) retryDialogs.get());
    }

    @Test
    public void failedAnswersAndAMonthWithoutNoteDatesShowNoData() throws Exception {
        // Opens the account screen before the handlers change, so the first positions load
        // normally.
        MainActivity main = openAccount();
        // A server that fails these three requests and answers a month's note with no dates.
        Map<String, String> answers = Map.of("GetCustodyPositionExtract", "CustodyPositionExtract",
                "GetInvestmentsStatus", "InsvestmentsStatus", "GetMyPosition", "MyPosition");
        // Each map entry pairs a command with the answer name the app expects for it, spelled
        // exactly as the app uses it. The server answers each of these commands with an error
        // whose message contains "Falhou".
        answers.forEach((command, name) -> broker.server.handle(command,
                (session, params) -> session.send(BrokerServer.error(name, command, "Error", "2004", "Falhou."))));
        // The note command instead answers successfully with an empty dates list.
        broker.server.handle("GetBrokerageNote", (session, params) -> {
            Map<String, Object> answer = BrokerServer.answer("BrokerageNote", "GetBrokerageNote");
            answer.put("dates", List.of());
            session.send(answer);
        });
        // Cancel on a failure's retry dialog hands the failure to the view.
        Runnable cancelRetries = () -> ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && dialog instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("Falhou")).collect(Collectors.toList())
                .forEach(dialog -> ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        // Visits the four tabs in turn.
        for (int title : new int[] {R.string.title_account_custody_position_extract, R.string.title_account_investment_status,
                R.string.title_account_my_position, R.string.title_account_brokerage_note}) {
            find(main.findViewById(R.id.tab_bar), main.getString(title)).performClick();
            waitUntil(() -> {
                // Retry dialogs are cancelled on every poll, because a tab may show one only after
                // its failed answer has arrived.
                cancelRetries.run();
                // Each tab must end with the no_data text in list_loading.
                return shown(main.findViewById(R.id.list_loading)).equals(main.getString(R.string.no_data) + "|");
            });
        }
    }

    /**
     * On the xlarge layout the account panels show together, so one account change must refresh
     * every panel.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void choosingTheOtherAccountRefreshesTheTab() throws Exception {
        MainActivity main = openAccount();
        View myPosition = (View) main.findViewById(R.id.table).getParent();
        ((Spinner) main.findViewById(R.id.account_selector).findViewById(R.id.spinner)).setSelection(1);
        // Account 100002 has no positions, so the my-position panel shows only no_data.
        waitUntil(() -> shown(myPosition).equals(main.getString(R.string.no_data) + "|"));
        // Matches on prefixes, because three of these commands carry further parameters after the
        // account.
        for (String command : List.of("GetMyPosition/100002", "GetInvestmentsStatus/100002/", "GetCustodyPositionExtract/100002/", "GetBrokerageNote/100002/"))
            waitUntil(() -> broker.received().stream().anyMatch(received -> received.startsWith(command)));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aQuickSwitchShowsTheNewAccountsPositions() throws Exception {
        MainActivity main = openAccount();
        View myPosition = (View) main.findViewById(R.id.table).getParent();
        // The four switches alternate get(1), get(0), get(1) and get(0), so they end on account
        // 100001.
        HomeBrokerBusiness business = HomeBrokerBusiness.getInstance(main);
        // To 100002 and back twice before any answer: 100001's rows arrive before the last switch's own.
        for (int i = 0; i < 4; i++)
            business.setCurrentAccount(business.getAccounts().get(1 - i % 2));
        // The main thread handles no answer until all have come, as when they come faster than it handles them.
        for (int i = 0; i < 1000 && Collections.frequency(broker.received(), "GetMyPosition/100001") < 3; i++)
            Thread.sleep(10);
        // The loop above waited up to 1000 × 10 ms = 10 s for the third GetMyPosition of 100001:
        // openAccount's request plus those of the second and fourth switches. The extra second
        // lets the other answers arrive too, and the panel must still end on 100001's rows.
        Thread.sleep(1000);
        waitUntil(() -> shown(myPosition).contains("BBAS3|0,00|40,00|40,00||VALE5|"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletBalanceAndBackToMyPosition() throws Exception {
        MainActivity main = openAccount();
        // On the tablet layout, the balance opens from its title in four_views_panel.
        find(main.findViewById(R.id.four_views_panel), main.getString(R.string.title_account_balance)).performClick();
        waitUntil(() -> shown(main).contains(BALANCE_100001));
        // showMyPosition must replace the balance, which then no longer shows.
        main.showMyPosition();
        waitUntil(() -> shown(main).contains("PETR4|18,50|") && !shown(main).contains(BALANCE_100001));
    }

    @Test
    public void anotherUsersAccountGetsAnError() throws Exception {
        MainActivity main = openAccount();
        // Asks HomeBrokerBusiness directly for an account that does not belong to the logged-in
        // user; the server's error message must reach an alert dialog.
        HomeBrokerBusiness.getInstance(main).getBalance("200001");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Conta 200001 inválida para este usuário."));
    }

    /** Logs in as demo, opens MainActivity and its Account screen, and waits for account 100001's positions. */
    private static MainActivity openAccount() throws InterruptedException {
        // login leaves the MainActivity intent it started waiting, and getNextStartedActivity
        // takes it.
        Intent started = shadowOf(BrokerStandIn.login()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Phone layouts have bt_tab_account; the xlarge layout lacks it, so the test uses
        // menu_tablet's bt_account instead.
        View account = main.findViewById(R.id.bt_tab_account);
        (account != null ? account : main.findViewById(R.id.menu_tablet).findViewById(R.id.bt_account)).performClick();
        // Waits until a position row's text is on screen.
        waitUntil(() -> shown(main).contains("PETR4|"));
        return main;
    }

    /** The ContainerActivity the activity started, its extras passed through a Parcel as between processes. */
    private static ContainerActivity startedContainer(Activity from) throws InterruptedException {
        Parcel parcel = Parcel.obtain();
        // Writing the Intent into a Parcel and reading it back sends its Parcelable extras through
        // their CREATORs, as when crossing processes. Rewinding with setDataPosition(0) is needed
        // before reading it back.
        shadowOf(from).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Gives the extras the app's class loader for when they are unparcelled.
        intent.setExtrasClassLoader(ContainerActivity.class.getClassLoader());
        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // Idles the main looper once, so work posted during setup runs.
        waitUntil(() -> true);
        return container;
    }

    private static void choose(Spinner spinner, String item) throws InterruptedException {
        // Every matching item gets selected, so with duplicates the last one wins, and with no
        // match the spinner stays as it was.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item))
                spinner.setSelection(i);
        // Idles the looper so the selection's effects run before the caller continues.
        waitUntil(() -> true);
    }

    /**
     * Searches depth-first and returns the first TextView, buttons included, whose whole text
     * equals the given one, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts of the visible text views under the view, in order, each followed by "|". */
    private static String shown(View view) {
        // A GONE or INVISIBLE view hides its whole subtree from the result.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Even an empty text adds "|", so a blank profit/loss cell shows as "||".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup, such as an image, adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static String shown(Activity activity) {
        // Starts from the decor view, so it reads everything in the activity's own window.
        return shown(activity.getWindow().getDecorView());
    }
}
