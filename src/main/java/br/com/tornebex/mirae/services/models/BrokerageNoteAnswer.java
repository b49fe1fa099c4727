/*
 * Answer listing dates as strings, named BrokerageNote unless a caller passes another name.
 */
package br.com.tornebex.mirae.services.models;

import java.util.ArrayList;
import java.util.List;

public class BrokerageNoteAnswer extends Answer {

	/**
	 * Starts empty, so callers can add dates without a null check.
	 */
	public List<String> dates = new ArrayList<String>();
	
	public BrokerageNoteAnswer(Result result, Command command) {
		this(Answer.Name.BrokerageNote, result, command);
	}
	
	public BrokerageNoteAnswer(Name name, Result result, Command command) {
		super(name, result, command);
	}
}
