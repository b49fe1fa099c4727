/*
 * Login answer with a fixed name and command that carries a user string.
 */
package br.com.tornebex.mirae.services.models;

public class LoginAnswer extends Answer {

		
	public String user;
	
	public LoginAnswer(Result result) {
		super(Name.Login, result, Command.Login);
	}
}
