/*
 * Part of the broker server stand-in: one client session, with the channel its answers go to, the
 * user logged in it, and its registrations for real-time pushes.
 */
package broker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cometd.bayeux.server.ServerSession;

public class BrokerSession {
    /** A window's registration for pushes of one kind (e.g. "StockQuote") about one stock. */
    public record Registration(int windowKey, String stock, String kind) {
    }

    private final BrokerServer server;
    private final ServerSession remote;
    String answerChannel;
    public BrokerData.User user;
    public final List<Registration> registrations = new CopyOnWriteArrayList<>();

    BrokerSession(BrokerServer server, ServerSession remote) {
        this.server = server;
        this.remote = remote;
    }

    public void send(Map<String, Object> answer) {
        server.deliver(remote, answerChannel, answer);
    }

    /** True, after answering `name` with result NotLogged, when no user is logged in. */
    public boolean notLogged(String name, String command) {
        if (user == null)
            send(BrokerServer.error(name, command, "NotLogged", "2001", null));
        return user == null;
    }

    public void register(int windowKey, String stock, String kind) {
        registrations.add(new Registration(windowKey, stock, kind));
    }

    /** Drops the window's registrations; window key 0 drops them all. */
    public void unregister(int windowKey) {
        registrations.removeIf(registration -> windowKey == 0 || registration.windowKey() == windowKey);
    }

    public boolean isRegistered(String stock, String kind) {
        return registrations.stream().anyMatch(r -> r.stock().equals(stock) && r.kind().equals(kind));
    }
}
