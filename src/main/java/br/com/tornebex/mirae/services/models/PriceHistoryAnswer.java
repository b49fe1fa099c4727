/*
 * Grid answer for one stock's daily price history, with the stock's header quote fields; update
 * can refresh the first history row from a live quote.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class PriceHistoryAnswer extends GridAnswer {

    public String stockSymbol;
    public String stockName;
    public String stockPrice;
    public String changeInPct;
    public String changeInReais;
    public String key;
    public String priceHigh;
    public String priceLow;
    
    public String date;
    public String date2;
    
    public String kindsOfSecurities;
    public String kindsOfExponential;
    public String kindsOfIndustries;
    
    
    public List<StockDailyPrice> priceHistory;
    
    public PriceHistoryAnswer(Result result, Command command) {
        super(Name.PriceHistory, result, command);
    }
    
    /**
     * Overwrites the first priceHistory row with the quote's high, low, last price, changes and
     * quantity. priceHistory must be non-null and non-empty, or get(0) throws.
     */
    public void update(StockQuote stockQuote) {
        StockDailyPrice dailyPrice = priceHistory.get(0);
        dailyPrice.update(stockQuote);
    }
}
