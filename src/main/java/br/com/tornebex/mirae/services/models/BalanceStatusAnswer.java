/*
 * Answer named BalanceStatus holding a balance report, most figures as strings and d0 to d3 as
 * BigDecimal; parceling it writes only Answer's base fields.
 */
package br.com.tornebex.mirae.services.models;

import java.math.BigDecimal;

public class BalanceStatusAnswer extends Answer {
	
	public String blockedAmount;
	public String orderNumber;
	public String omsg;
	public String accountBalance;
	public String openingBalance;
	public BigDecimal d0;
	public BigDecimal d1;
	public BigDecimal d2;
	public BigDecimal d3;
	public String optionBalance;
	public String operationLimit;
	public String extendedCredit;
	
	public BalanceStatusAnswer(Result result, Command command) {
		super(Answer.Name.BalanceStatus, result, command);
	}
}
