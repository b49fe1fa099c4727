/*
 * Answer named Accounts that carries a user id and the list of that user's accounts.
 */
package br.com.tornebex.mirae.services.models;

import java.util.List;

public class AccountsAnswer extends Answer {

	public String userId;
	public List<Account> accounts;
	
	public AccountsAnswer(Result type, Command command) {
		super(Answer.Name.Accounts, type, command);
	}
}
