/*
 * Answer named Groups whose list of group strings starts empty, so callers can append to it at
 * once.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;
import java.util.List;

public class GroupsAnswer extends Answer {

    public List<String> groups = new ArrayList<String>();
    
    public GroupsAnswer(Result result, Command command) {
        super(Name.Groups, result, command);
    }

}
