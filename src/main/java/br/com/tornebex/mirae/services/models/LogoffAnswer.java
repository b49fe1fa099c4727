/*
 * Logoff answer whose name and command are fixed, so only the result varies.
 */
package br.com.tornebex.mirae.services.models;

public class LogoffAnswer extends Answer {

	
	public LogoffAnswer(Result result) {
		super(Name.Logoff, result, Command.Logoff);
	}
}
