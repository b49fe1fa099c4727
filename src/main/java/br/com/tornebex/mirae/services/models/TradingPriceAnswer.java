/*
 * Grid answer named TradingPrice that holds one stock's summary fields and a list of recent trade
 * quotes, which update keeps newest-first and capped.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class TradingPriceAnswer extends GridAnswer {
    public String stockName;
    public String stockSymbol;
    public String stockPrice;
    public String priceOpen;
    public String priceHigh;
    public String priceLow;
    public String changeInPct;
    public String changeInReais;
    public String kindsOfSecurities;
    public String kindsOfExponential;
    public List<StockQuote> tradingPrice;
    public String key;

    public TradingPriceAnswer(Answer.Result result, Command command) {
        super(Answer.Name.TradingPrice, result, command);
    }

    /**
     * A quote with a null orderTime is skipped. Each call removes at most one element, so a list
     * holding 30 entries grows to 31 on insert and is trimmed back to 30. tradingPrice must be
     * non-null before this is called.
     */
    public void update(StockQuote quote) {
        // Adicionando o novo preço
        if(quote.orderTime != null) {
            // Inserindo o registro mais recente na primeira posição
            tradingPrice.add(0, quote);
        }

        // Tamanho máximo para 30 registros
        if( tradingPrice.size() > 30 ) {
            tradingPrice.remove( tradingPrice.size() - 1 );
        }
    }
}
