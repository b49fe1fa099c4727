/*
 * One day of price data, every value held as a string.
 */
package br.com.tornebex.mirae.services.models;

public class StockDailyPrice {
    
    public String date;
    public String open;
    public String high;
    public String low;
    public String last;
    public String changeInPct;
    public String changeInReais;
    public String quantity;
    
    /**
     * A row counts as valid only when date is neither null nor empty.
     */
    public boolean isValid() {
        return (date != null && !"".equals(date));
    }
    
    /**
     * Copies the quote's day high, day low, price, both changes and trading quantity; date and
     * open keep their old values.
     */
    public void update(StockQuote stockQuote) {
        this.high = stockQuote.dayHigh;
        this.low = stockQuote.dayLow;
        this.last = stockQuote.price;
        this.changeInReais = stockQuote.changeInReais;
        this.changeInPct = stockQuote.changeInPct;
        this.quantity = stockQuote.tradingQuantity;
    }
}
