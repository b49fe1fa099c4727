/*
 * Answer named Group that holds a group's code and name, plus a list of StockQuote entries that
 * starts empty rather than null.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;
import java.util.List;

public class GroupAnswer extends Answer {

    public String groupCode;
    public String groupName;
    public List<StockQuote> stocks = new ArrayList<StockQuote>();
    
    /**
     * Leaves result and command null.
     */
    public GroupAnswer() {
        this(Name.Group, null, null);
    }
    
    public GroupAnswer(Result result, Command command) {
        this(Name.Group, result, command);
    }
    
    public GroupAnswer(Name name, Result result, Command command) {
        super(name, result, command);
    }

}
