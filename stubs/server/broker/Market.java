/*
 * Part of the broker server stand-in: a stock's market data, as kept in its entry of "stocks" in
 * the data file, and every figure the app is sent about it, computed from that data. Stored: the
 * quote's fixed facts ("quote"), the book of offers ("book"), the day's trades ("trades") and the
 * past sessions ("history"). Computed on each call: price, open, high, low, changes, volumes,
 * average, best buy and sell, market value, totals and today's session; so a changed book or a new
 * trade shows in the next answer. Prices go out as the app reads them: comma decimal, two places,
 * no thousands separator, signed "+" above the previous close and "-" below it (the sign gives the
 * colour); quantities as whole numbers.
 */
package broker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Market {
    /** The quote's stored facts (status: the trading status the lists show); the rest of the quote is computed (see quote). */
    public static class Facts {
        public String roundLot, type, status;
        public long totalListedNumber;
    }

    public static class Offer {
        public String broker;
        public long quantity;
        public BigDecimal price;
    }

    /** Each side in priority order: best price first, and at one price the oldest first. */
    public static class Book {
        public List<Offer> buy = new ArrayList<>(), sell = new ArrayList<>();

        public List<Offer> side(boolean buy) {
            return buy ? this.buy : sell;
        }

        /** Puts the offer behind those at its price or better and returns its index in its side. */
        public int add(boolean buy, Offer offer) {
            List<Offer> side = side(buy);
            int index = 0;
            while (index < side.size() && offer.price.compareTo(side.get(index).price) * (buy ? 1 : -1) <= 0)
                index++;
            side.add(index, offer);
            return index;
        }

        /** The side's best price, or null when it has no offer. */
        public BigDecimal best(boolean buy) {
            return side(buy).isEmpty() ? null : side(buy).get(0).price;
        }
    }

    /** A trade of the day; time as HHmmss. */
    public static class Trade {
        public String time;
        public BigDecimal price;
        public long quantity;
    }

    /** A past session, date as yyyyMMdd; its close is last. */
    public static class Session {
        public String date;
        public BigDecimal open, high, low, last;
        public long quantity;
    }

    private static final int SHOWN_BEST_OFFERS = 5;

    /** Whether the stock has a quote: its facts and a past session. */
    public static boolean hasQuote(BrokerData.Stock stock) {
        return stock != null && stock.quote != null && stock.history != null && !stock.history.isEmpty();
    }

    /** Every sign and change refers to this: the close of the latest past session. */
    public static BigDecimal previousClose(BrokerData.Stock stock) {
        return stock.history.get(0).last;
    }

    public static List<Trade> trades(BrokerData.Stock stock) {
        return stock.trades != null ? stock.trades : List.of();
    }

    /** The last trade's price, or the previous close before the first trade. */
    public static BigDecimal lastPrice(BrokerData.Stock stock) {
        List<Trade> trades = trades(stock);
        return trades.isEmpty() ? previousClose(stock) : trades.get(trades.size() - 1).price;
    }

    /**
     * The app's StockQuote of the stock now: a snapshot, so without orderTime (a quote with one is
     * a trade, see tradeRow).
     */
    public static Map<String, Object> quote(BrokerData.Stock stock) {
        BigDecimal close = previousClose(stock), last = lastPrice(stock), volume = BigDecimal.ZERO, high = null, low = null;
        long quantity = 0;
        for (Trade trade : trades(stock)) {
            quantity += trade.quantity;
            volume = volume.add(trade.price.multiply(BigDecimal.valueOf(trade.quantity)));
            high = high == null || trade.price.compareTo(high) > 0 ? trade.price : high;
            low = low == null || trade.price.compareTo(low) < 0 ? trade.price : low;
        }
        Map<String, Object> quote = changes(stock.key, last, close);
        quote.put("priceOpen", trades(stock).isEmpty() ? null : price(trades(stock).get(0).price, close));
        quote.put("dayHigh", price(high, close));
        quote.put("dayLow", price(low, close));
        quote.put("average", quantity == 0 ? null : number(volume.divide(BigDecimal.valueOf(quantity), 2, RoundingMode.HALF_UP)));
        quote.put("previousClose", number(close));
        quote.put("previousTradingQuantity", String.valueOf(stock.history.get(0).quantity));
        quote.put("tradingQuantity", String.valueOf(quantity));
        quote.put("tradingVolume", number(volume));
        quote.put("buyPrice", stock.book == null ? null : price(stock.book.best(true), close));
        quote.put("sellPrice", stock.book == null ? null : price(stock.book.best(false), close));
        quote.put("roundLot", stock.quote.roundLot);
        quote.put("type", stock.quote.type);
        quote.put("statusName", stock.quote.status);
        quote.put("totalListedNumber", String.valueOf(stock.quote.totalListedNumber));
        quote.put("marketCapitalization", number(last.multiply(BigDecimal.valueOf(stock.quote.totalListedNumber))));
        return quote;
    }

    /**
     * The app's StockQuote for the trade at this index of the day's trades (a row of the trading
     * prices): its time, price and size, the quantity traded up to it, and the book's best buy and
     * sell (the book of now: the data keeps none of the past).
     */
    public static Map<String, Object> tradeRow(BrokerData.Stock stock, int index) {
        BigDecimal close = previousClose(stock);
        Trade trade = trades(stock).get(index);
        long quantity = 0;
        for (Trade earlier : trades(stock).subList(0, index + 1))
            quantity += earlier.quantity;
        Map<String, Object> row = changes(stock.key, trade.price, close);
        row.put("orderTime", trade.time);
        row.put("executeSize", String.valueOf(trade.quantity));
        row.put("tradingQuantity", String.valueOf(quantity));
        row.put("buyPrice", stock.book == null ? null : price(stock.book.best(true), close));
        row.put("sellPrice", stock.book == null ? null : price(stock.book.best(false), close));
        return row;
    }

    /** The day's trades as trading-price rows, newest first. */
    public static List<Map<String, Object>> tradeRows(BrokerData.Stock stock) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int index = trades(stock).size() - 1; index >= 0; index--)
            rows.add(tradeRow(stock, index));
        return rows;
    }

    /**
     * The app's StockDailyPrice rows, newest first: today's (once there are trades), then the past
     * sessions, each with its change from the close of the session before it; so the oldest stored
     * session only gives that close and is not shown.
     */
    public static List<Map<String, Object>> historyRows(BrokerData.Stock stock) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!trades(stock).isEmpty()) {
            Map<String, Object> quote = quote(stock);
            rows.add(dailyPrice(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), quote.get("priceOpen"), quote.get("dayHigh"),
                    quote.get("dayLow"), quote.get("price"), quote.get("changeInReais"), quote.get("changeInPct"), quote.get("tradingQuantity")));
        }
        for (int index = 0; index + 1 < stock.history.size(); index++) {
            Session session = stock.history.get(index);
            BigDecimal close = stock.history.get(index + 1).last;
            rows.add(dailyPrice(session.date, price(session.open, close), price(session.high, close), price(session.low, close),
                    price(session.last, close), signed(session.last.subtract(close)), signed(percent(session.last, close)),
                    String.valueOf(session.quantity)));
        }
        return rows;
    }

    private static Map<String, Object> dailyPrice(String date, Object open, Object high, Object low, Object last,
            Object changeInReais, Object changeInPct, Object quantity) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("date", date);
        row.put("open", open);
        row.put("high", high);
        row.put("low", low);
        row.put("last", last);
        row.put("changeInReais", changeInReais);
        row.put("changeInPct", changeInPct);
        row.put("quantity", quantity);
        return row;
    }

    /** The app's Offer for one offer of the book (the whole book's rows). */
    public static Map<String, Object> offer(BrokerData.Stock stock, Offer offer) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("brokerShortName", offer.broker);
        row.put("quantity", String.valueOf(offer.quantity));
        row.put("price", price(offer.price, previousClose(stock)));
        return row;
    }

    public static List<Map<String, Object>> offers(BrokerData.Stock stock, boolean buy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Offer offer : stock.book.side(buy))
            rows.add(offer(stock, offer));
        return rows;
    }

    /** The side's five best prices, best first, each with its number of offers and their quantity (none without a book). */
    public static List<Map<String, Object>> bestOffers(BrokerData.Stock stock, boolean buy) {
        List<Map<String, Object>> levels = new ArrayList<>();
        BigDecimal price = null;
        long offers = 0, quantity = 0;
        for (Offer offer : stock.book == null ? List.<Offer>of() : stock.book.side(buy)) {
            if (price != null && offer.price.compareTo(price) != 0) {
                levels.add(level(stock, offers, quantity, price));
                offers = quantity = 0;
            }
            price = offer.price;
            offers++;
            quantity += offer.quantity;
        }
        if (price != null)
            levels.add(level(stock, offers, quantity, price));
        return levels.subList(0, Math.min(SHOWN_BEST_OFFERS, levels.size()));
    }

    private static Map<String, Object> level(BrokerData.Stock stock, long offers, long quantity, BigDecimal price) {
        Map<String, Object> level = new LinkedHashMap<>();
        level.put("numberOfOffers", String.valueOf(offers));
        level.put("quantity", String.valueOf(quantity));
        level.put("price", price(price, previousClose(stock)));
        return level;
    }

    /** The quantity of the given best-offer levels. */
    public static String total(List<Map<String, Object>> levels) {
        return String.valueOf(levels.stream().mapToLong(level -> Long.parseLong((String) level.get("quantity"))).sum());
    }

    private static Map<String, Object> changes(String key, BigDecimal price, BigDecimal close) {
        Map<String, Object> quote = new LinkedHashMap<>();
        quote.put("key", key);
        quote.put("price", price(price, close));
        quote.put("changeInReais", signed(price.subtract(close)));
        quote.put("changeInPct", signed(percent(price, close)));
        return quote;
    }

    private static BigDecimal percent(BigDecimal price, BigDecimal close) {
        return price.subtract(close).multiply(BigDecimal.valueOf(100)).divide(close, 2, RoundingMode.HALF_UP);
    }

    /** "28,45"; null for null. */
    public static String number(BigDecimal value) {
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** "+0,35", "-0,35" or "0,00". */
    public static String signed(BigDecimal value) {
        return (value.signum() > 0 ? "+" : "") + number(value);
    }

    /** The price signed by its place against the reference: "+28,45", "-27,80" or "28,10". */
    public static String price(BigDecimal value, BigDecimal reference) {
        return value == null ? null : (value.compareTo(reference) > 0 ? "+" : value.compareTo(reference) < 0 ? "-" : "") + number(value);
    }
}
