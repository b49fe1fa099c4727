/*
 * Answer subtype that carries paging counters and a saved string, extended by grid-style answers
 * such as MarketRankAnswer and PriceHistoryAnswer.
 */
package br.com.tornebex.mirae.services.models;

public class GridAnswer extends Answer {

    public int xPos;
    public int rowCount;
    public int numberOfPages;
    public int page;
    public int iKey;
    public String save;
    
    public GridAnswer(Answer.Name name, Answer.Result result, Command command) {
        super(name, result, command);
    }

}
