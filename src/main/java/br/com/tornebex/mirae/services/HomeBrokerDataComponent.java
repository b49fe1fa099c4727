package br.com.tornebex.mirae.services;

/**
 * Used to force a component to implement some methods who's needed to interact with Homebroker servers
 *
 */
public interface HomeBrokerDataComponent {
    /**
     * Called whenever a component which requires some services from the servers can request it.
     */
    public void requestData();

    /**
     * Called whenever a component who listens to some changes in the data in server is put to active
     */
    public void addListeners();

    /**
     * Called whenever a component who listens to some changes in the data in server is inactive
     */
    public void removeListeners();
}
