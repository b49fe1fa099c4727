/*
 * Answer carrying an order number and omsg, named BrokerageNoteStatus unless a caller passes
 * another name.
 */
package br.com.tornebex.mirae.services.models;

public class BrokerageNoteStatusAnswer extends Answer {

	public String orderNumber;
	public String omsg;
	
	public BrokerageNoteStatusAnswer(Result result, Command command) {
		this(Answer.Name.BrokerageNoteStatus, result, command);
	}
	
	public BrokerageNoteStatusAnswer(Name name, Result result, Command command) {
		super(name, result, command);
	}
}
