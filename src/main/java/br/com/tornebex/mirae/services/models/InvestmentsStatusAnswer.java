/*
 * Answer that carries a list of Investment entries, which stays null until something assigns it.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class InvestmentsStatusAnswer extends Answer {
	
	public List<Investment> investments;

	public InvestmentsStatusAnswer(Result result, Command command) {
		super(Name.InsvestmentsStatus, result, command);
	}
}
