package br.com.tornebex.mirae.services;

import br.com.tornebex.mirae.services.models.Answer;

/**
 * Interface to be implemented by classes who wants to be notified of the reply of a service
 *
 */
public interface HomeBrokerAnswerListener {
    /**
     * Called once per answer received on the session's answer channel.
     */
    public void answerReceived(Answer answer);
}
