/*
 * Answer with an order and v893 string; the two-argument constructor names it
 * CustodyPositionExtract.
 */
package br.com.tornebex.mirae.services.models;

public class CustodyExtractStatus extends Answer {

	public String order;
	public String v893;
	
	public CustodyExtractStatus(Result result, Command command) {
		this(Answer.Name.CustodyPositionExtract, result, command);
	}
	
	public CustodyExtractStatus(Name name, Result result, Command command) {
		super(name, result, command);
	}
}
