/*
 * Part of the broker server stand-in: the order commands (CreateBuyOrder, CreateSellOrder,
 * CreateBuyStopOrder, CreateSellStopOrder, EditOrder, CancelOrder, GetMyOrders), with each
 * account's orders in the "orders" section of the data file (per account number), changed for the
 * life of the server. Orders change the market (see Market): a limit order trades with the other
 * side of its stock's book while that side's best price reaches its limit, each trade at the
 * resting offer's price, and what remains enters the book under this broker's name; a stop order
 * waits until a trade reaches its trigger (selling, its loss or its gain trigger) and then enters
 * as a limit order at the matching limit. An open limit order of the data file is the offer of
 * its stock's book under this broker's name with its side, price and remaining quantity. Every
 * change of a book, a quote or the day's trades is pushed to the sessions registered for it, and
 * every change of an order (new, traded, triggered, edited, canceled), as its StockOrderResult, to
 * the sessions logged in on its account.
 */
package broker;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OrderCommands {
    /** This broker's name on its offers in the books. */
    public static final String BROKER = "XP";
    public static final String WRONG_PASSWORD = "Assinatura eletrônica inválida.", WRONG_ACCOUNT = "Conta inválida: ",
            NO_MARKET = "Ativo sem negociação: ", ROUND_LOT = "A quantidade deve ser múltipla do lote padrão de ",
            WRONG_PRICE = "Preço inválido.", WRONG_TRIGGER = "Preço de disparo incompatível com o preço limite.",
            NOT_OPEN = "Ordem sem alteração possível: ", WRONG_FILTER = "Filtro inválido: ";
    private static final List<String> OPEN = List.of("New", "PartiallyFilled", "Modified", "Triggered");
    /** The statuses each of the app's OrderStatusFilter constants lists. */
    private static final Map<String, List<String>> FILTERS = Map.of("All", List.of("New", "PartiallyFilled", "Filled", "Canceled",
            "Modified", "PartiallyCanceled", "Rejected", "Triggered"), "Open", OPEN, "Rejected", List.of("Rejected"),
            "TotallyCanceled", List.of("Canceled"), "PartiallyExecuted", List.of("PartiallyFilled"), "TotallyExecuted", List.of("Filled"),
            "Pending", List.of());
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss"), TRADE_TIME = DateTimeFormatter.ofPattern("HHmmss");
    private static final Gson GSON = new Gson();

    /**
     * Travels as the app's StockOrderAnswer fields: enums by constant name, time as
     * yyyyMMdd-HH:mm:ss, prices with a dot and two decimals, orderNumber as date (8) + sequence,
     * errorMessage the reason of a rejection; a stop sell without gain has no gain prices.
     */
    public static class Order {
        public String orderNumber, omsg, stock, offerType, orderType, status, time, validity, validityDate;
        public String triggerPrice, price, triggerPriceGain, priceGain, executedPrice, errorMessage;
        public long quantity, executedQuantity, remainingQuanity;
        /** Its offer while in the book. */
        transient Market.Offer offer;
    }

    private final BrokerServer server;
    private final BrokerData data;
    private long sequence;

    OrderCommands(BrokerServer server) {
        this.server = server;
        data = server.data;
        for (Order order : orders()) {
            sequence = Math.max(sequence, Long.parseLong(order.orderNumber.substring(8)));
            if (order.orderType.equals("LIMITED") && OPEN.contains(order.status))
                order.offer = data.stock(order.stock).book.side(buy(order)).stream().filter(offer -> BROKER.equals(offer.broker)
                        && offer.price.compareTo(new BigDecimal(order.price)) == 0 && offer.quantity == order.remainingQuanity
                        && orders().stream().noneMatch(other -> other.offer == offer)).findFirst().orElseThrow();
        }
        server.handle("CreateBuyOrder", (session, params) -> create(session, params, "CreateBuyOrder", "BUY", 1));
        server.handle("CreateSellOrder", (session, params) -> create(session, params, "CreateSellOrder", "SELL", 1));
        server.handle("CreateBuyStopOrder", (session, params) -> create(session, params, "CreateBuyStopOrder", "BUY", 2));
        server.handle("CreateSellStopOrder", (session, params) -> create(session, params, "CreateSellStopOrder", "SELL", 4));
        server.handle("EditOrder", this::edit);
        server.handle("CancelOrder", this::cancel);
        server.handle("GetMyOrders", this::getMyOrders);
    }

    /**
     * CreateBuyOrder|CreateSellOrder/{account}/{password}/{stock}/{quantity}/{limit}/{validity}[/{yyyyMMdd}],
     * CreateBuyStopOrder/.../{quantity}/{trigger}/{limit}/{validity}[/...] and
     * CreateSellStopOrder/.../{quantity}/{trigger}/{limit}/{gain trigger}/{gain limit}/{validity}[/...] (gain 0/0: none):
     * StockOrder with the new order's number, then its StockOrderResult: Rejected with the
     * reason, else New, or as it traded when a limit order entered the market.
     */
    private synchronized void create(BrokerSession session, String[] params, String command, String offerType, int prices) {
        List<Order> orders = orders(session, params[0], command);
        if (orders == null)
            return;
        BigDecimal[] limits = new BigDecimal[prices];
        for (int i = 0; i < prices; i++)
            limits[i] = new BigDecimal(params[4 + i]);
        boolean gain = prices == 4 && (limits[2].signum() != 0 || limits[3].signum() != 0);
        Order order = new Order();
        order.orderNumber = order.omsg = LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ++sequence;
        order.stock = params[2];
        order.offerType = offerType;
        order.orderType = prices == 1 ? "LIMITED" : "STOP";
        order.time = LocalDateTime.now().format(TIME);
        order.quantity = order.remainingQuanity = Long.parseLong(params[3]);
        order.price = text(limits[prices == 1 ? 0 : 1]);
        order.triggerPrice = prices > 1 ? text(limits[0]) : null;
        order.triggerPriceGain = gain ? text(limits[2]) : null;
        order.priceGain = gain ? text(limits[3]) : null;
        validity(order, params, 4 + prices);
        order.errorMessage = refusal(session, params[1], order.stock, buy(order), order.quantity, Arrays.copyOf(limits, gain ? 4 : Math.min(prices, 2)));
        order.status = order.errorMessage == null ? "New" : "Rejected";
        orders.add(order);
        session.send(transaction(command, order));
        if (order.errorMessage == null && prices == 1)
            enter(data.stock(order.stock), order, limits[0]);
        push(order, command);
    }

    /**
     * EditOrder/{account}/{password}/{BUY|SELL}/{omsg}/{stock}/{quantity}/{limit}/{validity}[/{yyyyMMdd}]:
     * the open limit order's new remaining quantity, limit and validity; it leaves the book and
     * enters the market again. StockOrder then its StockOrderResult, or an Error with the reason.
     */
    private synchronized void edit(BrokerSession session, String[] params) {
        List<Order> orders = orders(session, params[0], "EditOrder");
        Order order = orders == null ? null : open(session, orders, params[3], "EditOrder", "LIMITED");
        if (order == null)
            return;
        BrokerData.Stock stock = data.stock(order.stock);
        long quantity = Long.parseLong(params[5]);
        BigDecimal limit = new BigDecimal(params[6]);
        String refusal = refusal(session, params[1], order.stock, buy(order), quantity, limit);
        if (refusal != null) {
            session.send(BrokerServer.error("StockOrder", "EditOrder", "Error", "2004", refusal));
            return;
        }
        session.send(transaction("EditOrder", order));
        remove(stock, order);
        order.quantity = order.executedQuantity + quantity;
        order.remainingQuanity = quantity;
        order.price = text(limit);
        order.status = "Modified";
        validity(order, params, 7);
        enter(stock, order, limit);
        push(order, "EditOrder");
    }

    /**
     * CancelOrder/{account}/{password}/{omsg}/{stock}/{BUY|SELL}/{quantity}: what remains of the open
     * order is canceled. StockOrder then its StockOrderResult.
     */
    private synchronized void cancel(BrokerSession session, String[] params) {
        List<Order> orders = orders(session, params[0], "CancelOrder");
        Order order = orders == null ? null : open(session, orders, params[2], "CancelOrder", null);
        if (order == null)
            return;
        if (!params[1].equals(session.user.electronicPassword)) {
            session.send(BrokerServer.error("StockOrder", "CancelOrder", "Error", "2004", WRONG_PASSWORD));
            return;
        }
        session.send(transaction("CancelOrder", order));
        order.status = "Canceled";
        order.remainingQuanity = 0;
        if (order.offer != null) {
            remove(data.stock(order.stock), order);
            pushMarket(data.stock(order.stock));
        }
        push(order, "CancelOrder");
    }

    /**
     * GetMyOrders/{account}/{filter}: StockOrder, then one StockOrderResult for each of the
     * account's orders, oldest first, whose status the filter (an OrderStatusFilter constant) lists.
     */
    private synchronized void getMyOrders(BrokerSession session, String[] params) {
        List<Order> orders = orders(session, params[0], "GetMyOrders");
        if (orders == null)
            return;
        if (!FILTERS.containsKey(params[1])) {
            session.send(BrokerServer.error("StockOrder", "GetMyOrders", "InvalidParametersError", "2004", WRONG_FILTER + params[1]));
            return;
        }
        session.send(BrokerServer.answer("StockOrder", "GetMyOrders"));
        for (Order order : orders)
            if (FILTERS.get(params[1]).contains(order.status))
                session.send(result(order, "GetMyOrders"));
    }

    /** The account's orders, or null after answering NotLogged, or Error for an account not the user's. */
    private List<Order> orders(BrokerSession session, String account, String command) {
        if (session.notLogged("StockOrder", command))
            return null;
        if (session.user.accounts.stream().noneMatch(a -> a.number.equals(account))) {
            session.send(BrokerServer.error("StockOrder", command, "Error", "2004", WRONG_ACCOUNT + account));
            return null;
        }
        return data.orders.computeIfAbsent(account, number -> new ArrayList<>());
    }

    /** Every account's orders. */
    private List<Order> orders() {
        return data.orders.values().stream().flatMap(List::stream).toList();
    }

    /** The open order with this omsg (and order type, if given), or null after answering Error. */
    private Order open(BrokerSession session, List<Order> orders, String omsg, String command, String orderType) {
        for (Order order : orders)
            if (order.omsg.equals(omsg) && OPEN.contains(order.status) && (orderType == null || orderType.equals(order.orderType)))
                return order;
        session.send(BrokerServer.error("StockOrder", command, "Error", "2004", NOT_OPEN + omsg));
        return null;
    }

    /** Why the order is refused (the password, its stock, quantity and prices checked), or null. */
    private String refusal(BrokerSession session, String password, String key, boolean buy, long quantity, BigDecimal... prices) {
        BrokerData.Stock stock = data.stock(key);
        if (!password.equals(session.user.electronicPassword))
            return WRONG_PASSWORD;
        if (stock == null || stock.quote == null || stock.history == null || stock.book == null)
            return NO_MARKET + key;
        long roundLot = Long.parseLong(stock.quote.roundLot);
        if (quantity <= 0 || quantity % roundLot != 0)
            return ROUND_LOT + roundLot + ".";
        for (BigDecimal price : prices)
            if (price.signum() <= 0)
                return WRONG_PRICE;
        // Trigger and limit in pairs: a buy triggers at or below its limit, a sell at or above.
        for (int i = 0; i + 1 < prices.length; i += 2)
            if (prices[i].compareTo(prices[i + 1]) * (buy ? 1 : -1) > 0)
                return WRONG_TRIGGER;
        return null;
    }

    private static void validity(Order order, String[] params, int index) {
        order.validity = params[index];
        order.validityDate = order.validity.equals("ValidToDate") ? params[index + 1] + "-00:00:00" : null;
    }

    /**
     * Trades the order with the other side while its best price reaches the limit, books what
     * remains (an ExecuteOrCancel order's rest is canceled instead), pushes the changes, then
     * enters the stop orders the trades reached.
     */
    private void enter(BrokerData.Stock stock, Order order, BigDecimal limit) {
        boolean buy = buy(order);
        List<Market.Offer> other = stock.book.side(!buy);
        List<BigDecimal> traded = new ArrayList<>();
        while (order.remainingQuanity > 0 && !other.isEmpty() && other.get(0).price.compareTo(limit) * (buy ? 1 : -1) <= 0) {
            Market.Offer resting = other.get(0);
            long quantity = Math.min(order.remainingQuanity, resting.quantity);
            Order owner = orders().stream().filter(o -> o.offer == resting).findFirst().orElse(null);
            resting.quantity -= quantity;
            fill(order, quantity, resting.price);
            if (owner != null) {
                fill(owner, quantity, resting.price);
                push(owner, "RealTimeUpdate");
            }
            if (resting.quantity > 0)
                patch(stock, !buy, "UPDATE", 0, resting);
            else {
                other.remove(0);
                patch(stock, !buy, "DELETE_AT_INDEX", 0, null);
            }
            trade(stock, resting.price, quantity);
            traded.add(resting.price);
        }
        if (order.remainingQuanity > 0 && order.validity.equals("ExecuteOrCancel")) {
            order.status = order.executedQuantity > 0 ? "PartiallyCanceled" : "Canceled";
            order.remainingQuanity = 0;
        } else if (order.remainingQuanity > 0) {
            order.offer = new Market.Offer();
            order.offer.broker = BROKER;
            order.offer.quantity = order.remainingQuanity;
            order.offer.price = limit;
            patch(stock, buy, "ADD", stock.book.add(buy, order.offer), order.offer);
        }
        pushMarket(stock);
        for (Order stop : orders())
            if (stop.stock.equals(stock.key) && stop.orderType.equals("STOP") && stop.status.equals("New"))
                for (BigDecimal price : traded) {
                    boolean gain = stop.triggerPriceGain != null && price.compareTo(new BigDecimal(stop.triggerPriceGain)) >= 0;
                    if (gain || price.compareTo(new BigDecimal(stop.triggerPrice)) * (buy(stop) ? 1 : -1) >= 0) {
                        stop.status = "Triggered";
                        enter(stock, stop, new BigDecimal(gain ? stop.priceGain : stop.price));
                        push(stop, "RealTimeUpdate");
                        break;
                    }
                }
    }

    private static void fill(Order order, long quantity, BigDecimal price) {
        BigDecimal value = order.executedQuantity == 0 ? BigDecimal.ZERO
                : new BigDecimal(order.executedPrice).multiply(BigDecimal.valueOf(order.executedQuantity));
        order.executedQuantity += quantity;
        order.remainingQuanity -= quantity;
        order.executedPrice = text(value.add(price.multiply(BigDecimal.valueOf(quantity))).divide(BigDecimal.valueOf(order.executedQuantity), 2, RoundingMode.HALF_UP));
        order.status = order.remainingQuanity == 0 ? "Filled" : "PartiallyFilled";
        if (order.remainingQuanity == 0)
            order.offer = null;
    }

    /** Takes the order's offer out of the book. */
    private void remove(BrokerData.Stock stock, Order order) {
        int index = stock.book.side(buy(order)).indexOf(order.offer);
        stock.book.side(buy(order)).remove(index);
        order.offer = null;
        patch(stock, buy(order), "DELETE_AT_INDEX", index, null);
    }

    /** A trade of now, pushed as a row of the trading prices. */
    private void trade(BrokerData.Stock stock, BigDecimal price, long quantity) {
        Market.Trade trade = new Market.Trade();
        trade.time = LocalDateTime.now().format(TRADE_TIME);
        trade.price = price;
        trade.quantity = quantity;
        if (stock.trades == null)
            stock.trades = new ArrayList<>();
        stock.trades.add(trade);
        server.push(stock.key, "TradingPrice", QuoteCommands.quoteAnswer(stock.key, Market.tradeRow(stock, stock.trades.size() - 1), "RealTimeUpdate"));
    }

    /** Pushes a change of one side of the book (the app's StockOfferAnswer). */
    private void patch(BrokerData.Stock stock, boolean buy, String updateType, int index, Market.Offer offer) {
        Map<String, Object> patch = BrokerServer.answer("StockOffer", "RealTimeUpdate");
        patch.put("key", stock.key);
        patch.put("offerType", buy ? "BUY" : "SELL");
        patch.put("updateType", updateType);
        patch.put("index", index);
        patch.put("oldIndex", index);
        patch.put("offer", offer == null ? null : Market.offer(stock, offer));
        server.push(stock.key, "StockOffer", patch);
    }

    /** Pushes the stock's best offers and quote as they are now. */
    private void pushMarket(BrokerData.Stock stock) {
        server.push(stock.key, "StockBestOffers", QuoteCommands.bestOffersAnswer(stock, "RealTimeUpdate"));
        server.push(stock.key, "StockQuote", QuoteCommands.quoteAnswer(stock, "RealTimeUpdate"));
    }

    private static boolean buy(Order order) {
        return order.offerType.equals("BUY");
    }

    private static String text(BigDecimal price) {
        return price.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Sends the order's StockOrderResult to every session logged in on its account. */
    private void push(Order order, String command) {
        data.orders.forEach((account, orders) -> {
            if (orders.contains(order))
                server.pushAccount(account, result(order, command));
        });
    }

    /** The StockOrder answer (the app's TransactionAnswer) acknowledging a command on the order. */
    private static Map<String, Object> transaction(String command, Order order) {
        Map<String, Object> answer = BrokerServer.answer("StockOrder", command);
        answer.put("omsg", order.omsg);
        answer.put("orderNumber", order.orderNumber);
        return answer;
    }

    /** The order as a StockOrderResult answer. */
    private static Map<String, Object> result(Order order, String command) {
        Map<String, Object> answer = BrokerServer.answer("StockOrderResult", command);
        GSON.toJsonTree(order).getAsJsonObject().entrySet().forEach(field -> answer.put(field.getKey(), field.getValue()));
        return answer;
    }
}
