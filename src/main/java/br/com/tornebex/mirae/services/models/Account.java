/*
 * Holds one account as three public strings, ptId, number and type, set through the constructor or
 * directly.
 */
package br.com.tornebex.mirae.services.models;

public class Account {

	public String ptId;
	public String number;
	public String type;
	
	@SuppressWarnings("unused")
	public Account() {
	}
	
	public Account(String ptId, String number, String type) {
		this.ptId = ptId;
		this.number = number;
		this.type = type;
	}
}
