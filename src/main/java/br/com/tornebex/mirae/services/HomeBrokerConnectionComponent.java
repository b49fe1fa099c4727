package br.com.tornebex.mirae.services;

/**
 * Used to force a component to implement some methods who's needed whenever the connection
 * to Homebroker servers is dropped and/or reestablished.
 *
 */
public interface HomeBrokerConnectionComponent {
    /**
     * Called whenever the connection drops
     */
    public void reconnecting();

    /**
     * Called when the connection is reestablished
     *
     */
    public void reconnected();
}
