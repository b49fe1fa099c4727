/*
 * Grid answer holding a ranked list of StockQuote and a nextPage string; the caller chooses the
 * name.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class MarketRankAnswer extends GridAnswer {

	public List<StockQuote> rank;
	public String nextPage;
	
	public MarketRankAnswer(Name name, Result result, Command command) {
        super(name, result, command);
    }

}
