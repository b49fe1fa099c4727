/*
 * Answer named StockQuote that carries a single quote together with its key, built from a result
 * and a command.
 */
package br.com.tornebex.mirae.services.models;

public class StockQuoteAnswer extends Answer {
    public String key;
    public StockQuote quote;

    public StockQuoteAnswer(Answer.Result result, Command command) {
        super(Answer.Name.StockQuote, result, command);
    }

}
