/*
 * Answer of type WTS whose payload is one raw string; the constructor sets WTS after Answer has
 * set Normal.
 */
package br.com.tornebex.mirae.services.models;

public class DataAnswer extends Answer {

	public String data;
	
	public DataAnswer(Answer.Name commandAnswerName, Result result, Command command) {
		super(commandAnswerName, result, command);
		this.type = Type.WTS;
	}
	
	public DataAnswer(Answer.Name commandAnswerName, Result result, Command command, String data) {
		this(commandAnswerName, result, command);
		this.data = data;
	}
}
