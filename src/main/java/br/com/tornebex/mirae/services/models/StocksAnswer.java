/*
 * Answer named GetStocks that holds a list of stocks; the list stays null until it is assigned.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class StocksAnswer extends Answer {
    public List<Stock> stocks;

    public StocksAnswer(Answer.Result result, Command command) {
        super(Answer.Name.GetStocks, result, command);
    }
}
