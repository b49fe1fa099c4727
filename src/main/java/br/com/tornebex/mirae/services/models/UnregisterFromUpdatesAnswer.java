/*
 * Answer named UnregisterFromUpdates that carries an int windowKey, which stays 0 until it is set.
 */
package br.com.tornebex.mirae.services.models;

public class UnregisterFromUpdatesAnswer extends Answer {
    public int windowKey;

    public UnregisterFromUpdatesAnswer(Answer.Result result, Command command) {
        super(Answer.Name.UnregisterFromUpdates, result, command);
    }
}
