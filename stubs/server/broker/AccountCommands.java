/*
 * Part of the broker server stand-in: the account commands (GetBalance, GetMyPosition,
 * GetCustodyPositionExtract, GetInvestmentsStatus, GetBrokerageNote), answered from the
 * "accountData" section of the data file (per account number; an account missing there has no
 * data) and the request. Only the session user's own accounts are answered.
 */
package broker;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

public class AccountCommands {
    /** Exchange rates applied to a brokerage note: settlement and trading fees on the operations, ISS on the brokerage, IRRF on the sales. */
    private static final BigDecimal LIQUIDATION_RATE = new BigDecimal("0.000275"), FEE_RATE = new BigDecimal("0.00005"),
            ISS_RATE = new BigDecimal("0.05"), IRRF_RATE = new BigDecimal("0.00005"), IR_RATE = new BigDecimal("0.15");
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE, SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** One account's entry of "accountData". */
    public static class AccountData {
        public String cpf, adviser;
        public Balance balance = new Balance();
        public List<Position> positions = List.of();
        /** Custody movements (quantity signed), oldest first: each month's extract shows its own. */
        public List<Movement> custody = List.of();
        public List<InvestmentData> investments = List.of();
        public List<Note> brokerageNotes = List.of();
    }

    /** Travels as the app's BalanceStatusAnswer fields: amounts as strings with a dot, d0..d3 as numbers. */
    public static class Balance {
        public String openingBalance = "0.00", accountBalance = "0.00", optionBalance = "0.00", operationLimit = "0.00", blockedAmount = "0.00";
        public BigDecimal d0 = BigDecimal.ZERO, d1 = BigDecimal.ZERO, d2 = BigDecimal.ZERO, d3 = BigDecimal.ZERO;
    }

    /** A position at the start of the day plus the day's orders; averagePrice null when unknown (no profit/loss then). */
    public static class Position {
        public String code, averagePrice;
        public BigDecimal currentPrice, preClosingPrice;
        public long initialQuantity, executedBuyQuantity, executedSellQuantity, nonExecutedBuyQuantity, nonExecutedSellQuantity;
    }

    public static class Movement {
        public String date, stock, history;
        public long quantity;
    }

    /** An investment in a fund: held from investmentDate on. */
    public static class InvestmentData {
        public String name, investmentDate;
        public BigDecimal shareQuantity, shareInvestmentDateValue, shareCurrentValue;
    }

    public static class Note {
        public String date;
        public BigDecimal brokerage;
        public List<NoteTrade> trades;
    }

    /** marketType is a constant name of the app's Trade.MarketType; Options count as options, the rest as cash. */
    public static class NoteTrade {
        public String specification, offerType, marketType, price;
        public long quantity;
    }

    record CustodyEntry(String group, String reference, String history, List<String> values) {
    }

    private final BrokerData data;

    AccountCommands(BrokerServer server) {
        data = server.data;
        server.handle("GetBalance", this::getBalance);
        server.handle("GetMyPosition", this::getMyPosition);
        server.handle("GetCustodyPositionExtract", this::getCustodyPositionExtract);
        server.handle("GetInvestmentsStatus", this::getInvestmentsStatus);
        server.handle("GetBrokerageNote", this::getBrokerageNote);
    }

    /** The account's data, or null after answering `name` with an error when it is not the session user's. */
    private AccountData account(BrokerSession session, String name, String command, String number) {
        if (session.notLogged(name, command))
            return null;
        if (session.user.accounts.stream().noneMatch(account -> account.number.equals(number))) {
            session.send(BrokerServer.error(name, command, "Error", "2004", "Conta " + number + " inválida para este usuário."));
            return null;
        }
        return data.accountData.getOrDefault(number, new AccountData());
    }

    /** GetBalance/{account}: BalanceOrder, then BalanceStatus; the session gets the account's balance pushes. */
    private void getBalance(BrokerSession session, String[] params) {
        AccountData account = account(session, "BalanceOrder", "GetBalance", params[0]);
        if (account == null)
            return;
        register(session, params[0], "BalanceStatus");
        session.send(transaction(session, "BalanceOrder", "GetBalance"));
        session.send(fields(BrokerServer.answer("BalanceStatus", "GetBalance"), account.balance));
    }

    /** GetMyPosition/{account}: MyPosition, then one MyPositionEntry per position (one with numEntries 0 when none). */
    private void getMyPosition(BrokerSession session, String[] params) {
        AccountData account = account(session, "MyPosition", "GetMyPosition", params[0]);
        if (account == null)
            return;
        register(session, params[0], "MyPosition");
        session.send(transaction(session, "MyPosition", "GetMyPosition"));
        List<Position> positions = account.positions;
        if (positions.isEmpty()) {
            Map<String, Object> none = BrokerServer.answer("MyPositionEntry", "GetMyPosition");
            none.put("numEntries", 0);
            session.send(none);
        }
        for (Position position : positions) {
            long current = position.initialQuantity + position.executedBuyQuantity - position.executedSellQuantity;
            BigDecimal quantity = BigDecimal.valueOf(current);
            Map<String, Object> entry = fields(BrokerServer.answer("MyPositionEntry", "GetMyPosition"), position);
            entry.put("currentQuantity", current);
            entry.put("saleableQuantity", current - position.nonExecutedSellQuantity);
            entry.put("amountInReais", position.currentPrice.multiply(quantity));
            if (position.averagePrice != null)
                entry.put("profitLoss", position.currentPrice.subtract(new BigDecimal(position.averagePrice)).multiply(quantity));
            // Quantity on each settlement day: the day's executions settle on D+3.
            entry.put("d0", Long.toString(position.initialQuantity));
            entry.put("d1", Long.toString(position.initialQuantity));
            entry.put("d2", Long.toString(position.initialQuantity));
            entry.put("d3", Long.toString(current));
            entry.put("executedBuyTotalVolume", volume(positions, p -> p.executedBuyQuantity));
            entry.put("executedSellTotalVolume", volume(positions, p -> p.executedSellQuantity));
            entry.put("nonExecutedBuyTotalVolume", volume(positions, p -> p.nonExecutedBuyQuantity));
            entry.put("nonExecutedSellTotalVolume", volume(positions, p -> p.nonExecutedSellQuantity));
            entry.put("numEntries", positions.size());
            session.send(entry);
        }
    }

    /** Value at current prices of every position's quantity of one kind, e.g. "3840.00". */
    private static String volume(List<Position> positions, ToLongFunction<Position> quantity) {
        BigDecimal total = BigDecimal.ZERO;
        for (Position position : positions)
            total = total.add(position.currentPrice.multiply(BigDecimal.valueOf(quantity.applyAsLong(position))));
        return total.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * GetCustodyPositionExtract/{account}/{yyyy}/{MM}: CustodyPositionExtract with one group per stock
     * moved that month (its name row, a header row, then one row per movement with the balance after
     * it), then CustodyPositionExtractStatus.
     */
    private void getCustodyPositionExtract(BrokerSession session, String[] params) {
        String command = "GetCustodyPositionExtract";
        AccountData account = account(session, "CustodyPositionExtract", command, params[0]);
        if (account == null)
            return;
        String month = params[1] + params[2];
        Map<String, Long> balances = new HashMap<>();
        Map<String, List<CustodyEntry>> rows = new LinkedHashMap<>();
        for (Movement movement : account.custody) {
            long balance = balances.merge(movement.stock, movement.quantity, Long::sum);
            if (movement.date.startsWith(month))
                rows.computeIfAbsent(movement.stock, stock -> new ArrayList<>()).add(new CustodyEntry("", shown(movement.date),
                        movement.history, List.of(Long.toString(movement.quantity), Long.toString(balance))));
        }
        List<CustodyEntry> entries = new ArrayList<>();
        rows.forEach((stock, stockRows) -> {
            entries.add(new CustodyEntry(stock + " - " + stockName(stock), "", "", List.of()));
            entries.add(new CustodyEntry("", "Data", "Histórico", List.of("Quantidade", "Saldo")));
            entries.addAll(stockRows);
        });
        Map<String, Object> answer = BrokerServer.answer("CustodyPositionExtract", command);
        answer.put("clientName", session.user.name);
        answer.put("entries", entries);
        session.send(answer);
        session.send(BrokerServer.answer("CustodyPositionExtractStatus", command));
    }

    /** GetInvestmentsStatus/{account}/{yyyyMMdd}: InsvestmentsStatus with the investments made on or before that date. */
    private void getInvestmentsStatus(BrokerSession session, String[] params) {
        AccountData account = account(session, "InsvestmentsStatus", "GetInvestmentsStatus", params[0]);
        if (account == null)
            return;
        List<Map<String, Object>> investments = new ArrayList<>();
        for (InvestmentData held : account.investments) {
            if (held.investmentDate.compareTo(params[1]) > 0)
                continue;
            BigDecimal invested = money(held.shareQuantity.multiply(held.shareInvestmentDateValue));
            BigDecimal gross = money(held.shareQuantity.multiply(held.shareCurrentValue));
            BigDecimal income = gross.subtract(invested);
            BigDecimal ir = money(income.max(BigDecimal.ZERO).multiply(IR_RATE));
            Map<String, Object> investment = new LinkedHashMap<>();
            investment.put("name", held.name);
            investment.put("investmentDate", held.investmentDate);
            investment.put("shareQuantity", held.shareQuantity.toPlainString());
            investment.put("shareInvestmentDateValue", held.shareInvestmentDateValue.toPlainString());
            investment.put("investmentValue", invested.toPlainString());
            investment.put("shareCurrentValue", held.shareCurrentValue.toPlainString());
            investment.put("currentGrossValue", gross.toPlainString());
            investment.put("irValue", ir.toPlainString());
            investment.put("iofValue", "0.00");
            investment.put("currentNetValue", gross.subtract(ir).toPlainString());
            investment.put("currentGrossIncomePercentage", income.multiply(BigDecimal.valueOf(100)).divide(invested, 2, RoundingMode.HALF_UP).toPlainString());
            investments.add(investment);
        }
        Map<String, Object> answer = BrokerServer.answer("InsvestmentsStatus", "GetInvestmentsStatus");
        answer.put("investments", investments);
        session.send(answer);
    }

    /**
     * GetBrokerageNote/{account}/{yyyy}/{MM}: BrokerageNote with the days of that month that have a
     * note. GetBrokerageNote/{account}/{yyyy}/{MM}/{d}: BrokerageNoteRealtime with that day's note.
     * A month or a day without a note gets an Error.
     */
    private void getBrokerageNote(BrokerSession session, String[] params) {
        AccountData account = account(session, "BrokerageNote", "GetBrokerageNote", params[0]);
        if (account == null)
            return;
        String month = params[1] + params[2];
        if (params.length == 3) {
            List<String> dates = new ArrayList<>();
            for (Note note : account.brokerageNotes)
                if (note.date.startsWith(month))
                    dates.add(Integer.toString(Integer.parseInt(note.date.substring(6))));
            if (dates.isEmpty()) {
                session.send(BrokerServer.error("BrokerageNote", "GetBrokerageNote", "Error", "2004", "Não há nota em " + params[2] + "/" + params[1] + "."));
                return;
            }
            Map<String, Object> answer = BrokerServer.answer("BrokerageNote", "GetBrokerageNote");
            answer.put("dates", dates);
            session.send(answer);
            return;
        }
        String date = month + String.format("%02d", Integer.parseInt(params[3]));
        Note note = account.brokerageNotes.stream().filter(n -> n.date.equals(date)).findFirst().orElse(null);
        if (note == null) {
            session.send(BrokerServer.error("BrokerageNote", "GetBrokerageNote", "Error", "2004", "Não há nota em " + shown(date) + "."));
            return;
        }
        session.send(note(session, params[0], account, note));
    }

    /**
     * The note's answer, its totals computed from its trades. Amounts are positive for the client's
     * debits and negative for credits (the app shows D and C so).
     */
    private Map<String, Object> note(BrokerSession session, String number, AccountData account, Note note) {
        List<Map<String, Object>> trades = new ArrayList<>();
        for (NoteTrade trade : note.trades) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("specification", trade.specification);
            shown.put("offerType", trade.offerType);
            shown.put("marketType", trade.marketType);
            shown.put("quantity", Long.toString(trade.quantity));
            shown.put("priceOrAdjust", trade.price);
            shown.put("valueOrAdjust", value(trade).doubleValue());
            trades.add(shown);
        }
        BigDecimal cashBuy = sum(note, t -> t.offerType.equals("BUY") && !t.marketType.equals("Options"));
        BigDecimal cashSell = sum(note, t -> t.offerType.equals("SELL") && !t.marketType.equals("Options"));
        BigDecimal optionsBuy = sum(note, t -> t.offerType.equals("BUY") && t.marketType.equals("Options"));
        BigDecimal optionsSell = sum(note, t -> t.offerType.equals("SELL") && t.marketType.equals("Options"));
        BigDecimal totalBuy = cashBuy.add(optionsBuy), totalSell = cashSell.add(optionsSell), operations = totalBuy.add(totalSell);
        BigDecimal liquid = totalBuy.subtract(totalSell), liquidation = money(operations.multiply(LIQUIDATION_RATE));
        BigDecimal fee = money(operations.multiply(FEE_RATE)), iss = money(note.brokerage.multiply(ISS_RATE));
        BigDecimal irrf = money(totalSell.multiply(IRRF_RATE));
        BigDecimal totalCBLC = liquid.add(liquidation), totalBroker = note.brokerage.add(iss).add(irrf);

        Map<String, Object> answer = BrokerServer.answer("BrokerageNoteRealtime", "GetBrokerageNote");
        answer.put("noteNumber", note.date + number);
        answer.put("tradingDate", note.date);
        answer.put("clientCode", number);
        answer.put("clientName", session.user.name);
        answer.put("clientCPFOrSimilar", account.cpf);
        answer.put("clientAdviser", account.adviser);
        answer.put("trades", trades);
        answer.put("cashBuy", cashBuy);
        answer.put("optionsBuy", optionsBuy);
        answer.put("totalBuy", totalBuy);
        answer.put("cashSell", cashSell);
        answer.put("optionsSell", optionsSell);
        answer.put("totalSell", totalSell);
        answer.put("totalOperations", operations);
        answer.put("IRRFDayTrade", "0.00");
        answer.put("projectionInReais", BigDecimal.ZERO);
        answer.put("totalLiquid", liquid);
        answer.put("liquidationTax", liquidation);
        answer.put("registerTax", BigDecimal.ZERO);
        answer.put("totalCBLC", totalCBLC);
        answer.put("termOptionsTax", BigDecimal.ZERO);
        answer.put("ANATax", BigDecimal.ZERO);
        answer.put("feeTax", fee);
        answer.put("totalBovespa", fee);
        answer.put("brokerage", note.brokerage);
        answer.put("ISSTax", iss);
        answer.put("IRRFWithoutOperations", totalSell);
        answer.put("IRRFWithoutOperationsReais", irrf);
        answer.put("brokerageOthers", BigDecimal.ZERO);
        answer.put("totalBroker", totalBroker);
        answer.put("totalLiquidDate", settlement(note.date));
        answer.put("totalLiquidReais", totalCBLC.add(fee).add(totalBroker));
        return answer;
    }

    private static BigDecimal value(NoteTrade trade) {
        return new BigDecimal(trade.price).multiply(BigDecimal.valueOf(trade.quantity));
    }

    private static BigDecimal sum(Note note, Predicate<NoteTrade> which) {
        return note.trades.stream().filter(which).map(AccountCommands::value).reduce(BigDecimal.ZERO.setScale(2), BigDecimal::add);
    }

    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /** Three business days after the trading day (yyyyMMdd), weekends skipped. */
    private static String settlement(String date) {
        LocalDate day = LocalDate.parse(date, DATE);
        for (int left = 3; left > 0; ) {
            day = day.plusDays(1);
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY)
                left--;
        }
        return day.format(DATE);
    }

    private static String shown(String date) {
        return LocalDate.parse(date, DATE).format(SHOWN);
    }

    private String stockName(String key) {
        return data.stocks.stream().filter(stock -> stock.key.equals(key)).map(stock -> stock.name).findFirst().orElse("");
    }

    private static Map<String, Object> transaction(BrokerSession session, String name, String command) {
        Map<String, Object> answer = BrokerServer.answer(name, command);
        answer.put("userid", session.user.userId);
        return answer;
    }

    /** Adds the fields of a data object to an answer. */
    private static Map<String, Object> fields(Map<String, Object> answer, Object data) {
        GSON.toJsonTree(data).getAsJsonObject().entrySet().forEach(field -> answer.put(field.getKey(), field.getValue()));
        return answer;
    }

    /** Balance and position answers are real-time: the session gets the account's later pushes of this kind. */
    private static void register(BrokerSession session, String account, String kind) {
        if (!session.isRegistered(account, kind))
            session.register(0, account, kind);
    }
}
