/*
 * Part of the broker server stand-in: the quote commands (GetStockQuote, GetStockBestOffers,
 * GetStockOffers, GetTradingPrice, GetPriceHistory), answered from the stocks' market data (see
 * Market). Each success registers the session for that stock's pushes of the answers' names
 * (StockOffer, the book's patches, for GetStockOffers), under the window key where one is sent,
 * else 0. A stock without the data a command needs gets an Error answer of that command's name.
 */
package broker;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class QuoteCommands {
    public static final String UNKNOWN_STOCK = "Ativo sem cotação: ";
    private final BrokerData data;

    QuoteCommands(BrokerServer server) {
        data = server.data;
        server.handle("GetStockQuote", this::getStockQuote);
        server.handle("GetStockBestOffers", this::getStockBestOffers);
        server.handle("GetStockOffers", this::getStockOffers);
        server.handle("GetTradingPrice", this::getTradingPrice);
        server.handle("GetPriceHistory", this::getPriceHistory);
    }

    /** GetStockQuote/{key} */
    private void getStockQuote(BrokerSession session, String[] params) {
        BrokerData.Stock stock = stock(session, "StockQuote", "GetStockQuote", params[0], s -> true);
        if (stock == null)
            return;
        session.register(0, stock.key, "StockQuote");
        session.send(quoteAnswer(stock, "GetStockQuote"));
    }

    /** GetStockBestOffers/{key}: StockBestOffers (empty for a stock without a book), then StockQuote. */
    private void getStockBestOffers(BrokerSession session, String[] params) {
        BrokerData.Stock stock = stock(session, "StockBestOffers", "GetStockBestOffers", params[0], s -> true);
        if (stock == null)
            return;
        session.register(0, stock.key, "StockBestOffers");
        session.register(0, stock.key, "StockQuote");
        session.send(bestOffersAnswer(stock, "GetStockBestOffers"));
        session.send(quoteAnswer(stock, "GetStockBestOffers"));
    }

    /** GetStockOffers/{windowKey}/{key}: the whole book. */
    private void getStockOffers(BrokerSession session, String[] params) {
        BrokerData.Stock stock = stock(session, "StockOffers", "GetStockOffers", params[1], s -> s.book != null);
        if (stock == null)
            return;
        Map<String, Object> answer = BrokerServer.answer("StockOffers", "GetStockOffers");
        answer.put("key", stock.key);
        answer.put("buyOffers", Market.offers(stock, true));
        answer.put("sellOffers", Market.offers(stock, false));
        session.register(Integer.parseInt(params[0]), stock.key, "StockOffer");
        session.send(answer);
    }

    /** GetTradingPrice/{key}/{ikey}/{refresh rate}: the day's trades, newest first. */
    private void getTradingPrice(BrokerSession session, String[] params) {
        BrokerData.Stock stock = stock(session, "TradingPrice", "GetTradingPrice", params[0], s -> s.trades != null);
        if (stock == null)
            return;
        Map<String, Object> answer = BrokerServer.answer("TradingPrice", "GetTradingPrice");
        answer.put("key", stock.key);
        answer.put("tradingPrice", Market.tradeRows(stock));
        session.register(0, stock.key, "TradingPrice");
        session.send(answer);
    }

    /** GetPriceHistory/{key}/{ikey}: daily prices, newest first. */
    private void getPriceHistory(BrokerSession session, String[] params) {
        BrokerData.Stock stock = stock(session, "PriceHistory", "GetPriceHistory", params[0], s -> true);
        if (stock == null)
            return;
        Map<String, Object> answer = BrokerServer.answer("PriceHistory", "GetPriceHistory");
        answer.put("key", stock.key);
        answer.put("priceHistory", Market.historyRows(stock));
        session.register(0, stock.key, "PriceHistory");
        session.send(answer);
    }

    /**
     * The stock with a quote (its facts and a past session) and what `has` asks, or null after
     * answering `name` with NotLogged or Error.
     */
    private BrokerData.Stock stock(BrokerSession session, String name, String command, String key, Predicate<BrokerData.Stock> has) {
        if (session.notLogged(name, command))
            return null;
        BrokerData.Stock stock = data.stock(key);
        if (Market.hasQuote(stock) && has.test(stock))
            return stock;
        session.send(BrokerServer.error(name, command, "Error", "2004", UNKNOWN_STOCK + key));
        return null;
    }

    /** A StockQuote answer (also a push: Market.tradeRow in place of the quote for a trade). */
    public static Map<String, Object> quoteAnswer(BrokerData.Stock stock, String command) {
        return quoteAnswer(stock.key, Market.quote(stock), command);
    }

    public static Map<String, Object> quoteAnswer(String key, Map<String, Object> quote, String command) {
        Map<String, Object> answer = BrokerServer.answer("StockQuote", command);
        answer.put("key", key);
        answer.put("quote", quote);
        return answer;
    }

    /** A StockBestOffers answer: the five best of each side and their quantities. */
    public static Map<String, Object> bestOffersAnswer(BrokerData.Stock stock, String command) {
        List<Map<String, Object>> sell = Market.bestOffers(stock, false), buy = Market.bestOffers(stock, true);
        Map<String, Object> answer = BrokerServer.answer("StockBestOffers", command);
        answer.put("key", stock.key);
        answer.put("sellOffers", sell);
        answer.put("sellTotalVolume", Market.total(sell));
        answer.put("buyOffers", buy);
        answer.put("buyTotalVolume", Market.total(buy));
        return answer;
    }
}
