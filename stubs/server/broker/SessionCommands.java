/*
 * Part of the broker server stand-in: the commands of logging in and out (Login, GetAccounts,
 * Logoff, UnregisterFromUpdates), answered from the users of the data file.
 */
package broker;

import java.util.Map;

public class SessionCommands {
    public static final String WRONG_LOGIN = "Usuário ou senha inválidos.";
    private final BrokerData data;

    SessionCommands(BrokerServer server) {
        data = server.data;
        server.handle("Login", this::login);
        server.handle("GetAccounts", this::getAccounts);
        server.handle("Logoff", this::logoff);
        server.handle("UnregisterFromUpdates", this::unregisterFromUpdates);
    }

    /** Login/{login}/{password}: a wrong pair leaves the session logged out. */
    private void login(BrokerSession session, String[] params) {
        session.user = data.user(params[0], params[1]);
        if (session.user == null) {
            session.send(BrokerServer.error("Login", "Login", "Error", "2004", WRONG_LOGIN));
            return;
        }
        Map<String, Object> answer = BrokerServer.answer("Login", "Login");
        // The login: the order forms compare it with the debug login to prefill the electronic password.
        answer.put("user", session.user.login);
        session.send(answer);
    }

    private void getAccounts(BrokerSession session, String[] params) {
        if (session.notLogged("Accounts", "GetAccounts"))
            return;
        Map<String, Object> answer = BrokerServer.answer("Accounts", "GetAccounts");
        answer.put("userId", session.user.userId);
        answer.put("accounts", session.user.accounts);
        session.send(answer);
    }

    private void logoff(BrokerSession session, String[] params) {
        if (session.notLogged("Logoff", "Logoff"))
            return;
        session.user = null;
        session.unregister(0);
        session.send(BrokerServer.answer("Logoff", "Logoff"));
    }

    /** UnregisterFromUpdates/{windowKey}, 0 for every window. */
    private void unregisterFromUpdates(BrokerSession session, String[] params) {
        int windowKey = Integer.parseInt(params[0]);
        session.unregister(windowKey);
        Map<String, Object> answer = BrokerServer.answer("UnregisterFromUpdates", "UnregisterFromUpdates");
        answer.put("windowKey", windowKey);
        session.send(answer);
    }
}
