/*
 * Stand-in for the broker server, which cannot be had: a small working replacement that serves
 * CometD 2.5 at /cometd (commands arrive on /hb/in/<uuid>, answers leave on /hb/out/<uuid>) and the
 * stock list at /stocks, computing every answer from the data file (stubs/broker-data.json) and the
 * request. Each area registers its commands with handle(...), in the constructor below.
 */
package broker;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class BrokerServer {
    public static final String PUBLISH_PREFIX = "/hb/in/", ANSWER_PREFIX = "/hb/out/";
    private static final Gson GSON = new Gson();

    /** Handles one command: params are the segments after the command name, empty ones kept. */
    public interface Handler {
        void handle(BrokerSession session, String[] params);
    }

    public final BrokerData data;
    private final int port;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, BrokerSession> sessions = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private Server jetty;
    private BayeuxServer bayeux;
    private LocalSession sender;

    public BrokerServer(int port, String dataPath) throws IOException {
        this.port = port;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath))) {
            data = GSON.fromJson(reader, BrokerData.class);
        }
        new SessionCommands(this);
        new NewsCommands(this);
        new AccountCommands(this);
        new QuoteCommands(this);
        new ListCommands(this);
        new OrderCommands(this);
    }

    /** Arguments: [port [data file]], by default 8089 and stubs/broker-data.json. */
    public static void main(String[] args) throws Exception {
        // The app's slf4j binding logs through android.util.Log, which needs Robolectric.
        System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        BrokerServer server = new BrokerServer(port, args.length > 1 ? args[1] : "stubs/broker-data.json");
        server.start();
        System.out.println("Broker stand-in on http://localhost:" + port + "/cometd and /stocks");
        server.jetty.join();
    }

    public void handle(String command, Handler handler) {
        handlers.put(command, handler);
    }

    public void start() throws Exception {
        jetty = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("localhost");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(jetty, "/");
        context.addServlet(CometdServlet.class, "/cometd/*").setInitOrder(1);
        context.addServlet(new ServletHolder(new StocksServlet(data)), "/stocks");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain; charset=UTF-8");
                response.getWriter().print(String.join("\n", received()));
            }
        }), "/received");
        jetty.start();
        bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        sender = bayeux.newLocalSession("broker");
        sender.handshake();
        bayeux.createIfAbsent(PUBLISH_PREFIX + "**");
        bayeux.getChannel(PUBLISH_PREFIX + "**").addListener((ServerChannel.MessageListener) (from, channel, message) -> {
            command(from, message);
            return true;
        });
        bayeux.addListener(new BayeuxServer.SessionListener() {
            public void sessionAdded(ServerSession session) {
            }

            public void sessionRemoved(ServerSession session, boolean timedOut) {
                sessions.remove(session.getId());
            }
        });
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    /** The number of clients connected now. */
    public long clients() {
        return bayeux.getSessions().stream().filter(session -> !session.isLocalSession() && session.isConnected()).count();
    }

    /** The command strings received so far, oldest first (also served as text at /received). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void command(ServerSession from, ServerMessage message) {
        String text = (String) message.getData();
        received.add(text);
        System.out.println("Broker stand-in received " + text);
        BrokerSession session = sessions.computeIfAbsent(from.getId(), id -> new BrokerSession(this, from));
        session.answerChannel = ANSWER_PREFIX + message.getChannel().substring(PUBLISH_PREFIX.length());
        String[] parts = text.split("/", -1);
        Handler handler = handlers.get(parts[0]);
        // Each session's answers and pushes of one command leave together, in the order sent.
        List<ServerSession> batched = new ArrayList<>(bayeux.getSessions());
        batched.forEach(ServerSession::startBatch);
        try {
            if (handler == null)
                session.send(error("Error", parts[0], "InvalidCommandError", "2004", "Unknown command " + parts[0]));
            else
                handler.handle(session, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (ArrayIndexOutOfBoundsException e) {
            session.send(error("Error", parts[0], "InsufficientParameters", "2002", "Missing parameters: " + text));
        } catch (RuntimeException e) {
            session.send(error("Error", parts[0], "InvalidParametersError", "2004", e.toString()));
        } finally {
            batched.forEach(ServerSession::endBatch);
        }
    }

    /** Sends the answer to every session registered for this stock and kind (a real-time push). */
    public void push(String stock, String kind, Map<String, Object> answer) {
        for (BrokerSession session : sessions.values())
            if (session.isRegistered(stock, kind))
                session.send(answer);
    }

    /** Sends the answer to every session logged in on the account. */
    public void pushAccount(String account, Map<String, Object> answer) {
        for (BrokerSession session : sessions.values())
            if (session.user != null && session.user.accounts.stream().anyMatch(a -> a.number.equals(account)))
                session.send(answer);
    }

    /**
     * Delivered straight to the session: its subscription to the answer channel may reach the
     * server after its first command, and a publish on the channel would then be lost.
     */
    void deliver(ServerSession remote, String channel, Map<String, Object> answer) {
        remote.deliver(sender, channel, GSON.toJson(answer), null);
    }

    /**
     * A successful answer: the app's Answer fields (enums by constant name), to which the caller
     * adds the fields of the answer's own class.
     */
    public static Map<String, Object> answer(String name, String command) {
        return error(name, command, "Success", "0", null);
    }

    public static Map<String, Object> error(String name, String command, String result, String errorCode, String errorMessage) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("type", "Normal");
        answer.put("name", name);
        answer.put("result", result);
        answer.put("errorCode", errorCode);
        answer.put("errorMessage", errorMessage);
        answer.put("command", command);
        return answer;
    }
}
