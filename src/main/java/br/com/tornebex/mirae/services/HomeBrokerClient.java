/*
 * Connects to a Bayeux server over long polling, creates a channel pair for this session,
 * publishes command strings on one channel and turns JSON replies on the other into typed Answer
 * objects for the answer listener. connect builds and starts a Jetty HttpClient, handshakes, waits
 * for the connected state, and then initialize subscribes and sets the publish channel; publish
 * and disconnect depend on the fields set there. connectionLock guards those shared fields across
 * the caller's thread, AsyncTask threads and Bayeux listener callbacks. Replies on /meta/connect
 * are turned into established or closed events for the connection listener.
 */
package br.com.tornebex.mirae.services;

import android.os.AsyncTask;

import br.com.tornebex.mirae.services.models.AccountsAnswer;
import br.com.tornebex.mirae.services.models.Answer;
import br.com.tornebex.mirae.services.models.BalanceStatusAnswer;
import br.com.tornebex.mirae.services.models.BrokerageNoteAnswer;
import br.com.tornebex.mirae.services.models.BrokerageNoteRealtimeAnswer;
import br.com.tornebex.mirae.services.models.BrokerageNoteStatusAnswer;
import br.com.tornebex.mirae.services.models.CustodyExtract;
import br.com.tornebex.mirae.services.models.CustodyExtractStatus;
import br.com.tornebex.mirae.services.models.GroupAnswer;
import br.com.tornebex.mirae.services.models.GroupsAnswer;
import br.com.tornebex.mirae.services.models.InvestmentsStatusAnswer;
import br.com.tornebex.mirae.services.models.LoginAnswer;
import br.com.tornebex.mirae.services.models.LogoffAnswer;
import br.com.tornebex.mirae.services.models.MarketRankAnswer;
import br.com.tornebex.mirae.services.models.MyPositionEntry;
import br.com.tornebex.mirae.services.models.NewsAnswer;
import br.com.tornebex.mirae.services.models.NewsContentAnswer;
import br.com.tornebex.mirae.services.models.PriceHistoryAnswer;
import br.com.tornebex.mirae.services.models.StockBestOffersAnswer;
import br.com.tornebex.mirae.services.models.StockOfferAnswer;
import br.com.tornebex.mirae.services.models.StockOffersAnswer;
import br.com.tornebex.mirae.services.models.StockOrderAnswer;
import br.com.tornebex.mirae.services.models.StockQuoteAnswer;
import br.com.tornebex.mirae.services.models.TradingPriceAnswer;
import br.com.tornebex.mirae.services.models.TransactionAnswer;
import br.com.tornebex.mirae.services.models.UnregisterFromUpdatesAnswer;
import br.com.tornebex.util.SocketFixSslContextFactory;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.ssl.SslContextFactory;

public class HomeBrokerClient {

    /**
     * Milliseconds; it serves as the HTTP idle timeout, as the wait for a reply to each published
     * command, and as the wait for the disconnected state in stop.
     */
    private static final long TIMEOUT_MILLIS = 10000;
    /**
     * Milliseconds per wait in connect. The loop below waits up to 11 times, so connect can block
     * its caller for about 110 s when the server never connects.
     */
    private static final int HANDSHAKE_TIMEOUT = 10000;
    private static final int MAX_CONNECTIONS_PER_ADDRESS = 10;
    private static final int MAX_RETRIES = 10;

    /**
     * Guards bayeuxClient, httpClient, sessionPublishChannel, answerChannelId and
     * answerMessageListener. It is reentrant, so connect can call initialize while holding it.
     */
    private Lock connectionLock = new ReentrantLock();

    /**
     * Answer channel name with the session UUID; set in initialize and null after disconnect, when
     * unsubscribing uses it.
     */
    private String answerChannelId;
    private BayeuxClient bayeuxClient;
    private HttpClient httpClient;
    private HomeBrokerAnswerListener answerListener;
    private ConnectionListener connectionListener;
    private AnswerMessageListener answerMessageListener;
    /**
     * Set only between initialize and disconnect; publish treats a null value as "not connected".
     */
    private ClientSessionChannel sessionPublishChannel;
    private String serviceUrl;
    private String publishChannel;
    private String answerChannel;

    /**
     * Only stores the settings; no network work happens until connect.
     */
    HomeBrokerClient(String serviceUrl, String publishChannel, String answerChannel) {
        this.serviceUrl = serviceUrl;
        this.publishChannel = publishChannel;
        this.answerChannel = answerChannel;
    }

    public HomeBrokerAnswerListener getAnswerListener() {
        return answerListener;
    }

    public void setAnswerListener(HomeBrokerAnswerListener answerListener) {
        this.answerListener = answerListener;
    }

    public ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Returns true only when one of the waits saw the CONNECTED state. On failure the clients
     * created here are torn down and no field is changed.
     */
    public boolean connect() {
        System.out.println("Connecting to server at: " + serviceUrl);
        HttpClient httpClient;

        SslContextFactory sslContextFactory = new SocketFixSslContextFactory();

        if (SocketFixSslContextFactory.isFixRequired())
            httpClient = new HttpClient(sslContextFactory);
        else
            httpClient = new HttpClient(sslContextFactory);

        // Plain socket connector, at most 10 connections per address, and connections idle for 10
        // s are closed.
        httpClient.setConnectorType(HttpClient.CONNECTOR_SOCKET);
        httpClient.setMaxConnectionsPerAddress(MAX_CONNECTIONS_PER_ADDRESS);
        httpClient.setIdleTimeout(TIMEOUT_MILLIS);

        // Start httpClient
        try {
            // If the HTTP client cannot start, connect returns false before any Bayeux client
            // exists.
            httpClient.start();
        } catch (Exception e) {
            System.err.println("Couldn't start HttpClient");
            e.printStackTrace(System.err);
            return false;
        }

        ClientTransport transport = new LongPollingTransport(null, httpClient);
        BayeuxClient client = new HomeBrokerBayeuxClient(serviceUrl, transport);
        // The connection listener is added before the handshake so it sees the first /meta/connect
        // reply and can report the connection as established.
        client.getChannel("/meta/connect").addListener(new ConnectionMessageListener(client));
        // The handshake proceeds in the background; the loop below waits for its outcome.
        client.handshake();

        boolean handshaken = false;
        int currentRetry = 0;
        // An exception from waitFor is printed and counts as a failed attempt. currentRetry starts
        // at 0 and the test runs after each attempt, so attempts 1 to 11 happen before giving up.
        do {
            try {
                handshaken = client.waitFor(HANDSHAKE_TIMEOUT, BayeuxClient.State.CONNECTED);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (handshaken)
                break;
        }
        while (currentRetry++ < MAX_RETRIES);

        if (handshaken) {
            // Both clients are stored under the lock, so publish and disconnect never see one set
            // without the other.
            connectionLock.lock();
            try {
                bayeuxClient = client;
                this.httpClient = httpClient;
                // initialize reads bayeuxClient, so it has to come after the assignment above.
                initialize();
            }
            finally {
                connectionLock.unlock();
            }
        }
        else {
            System.err.println("Couldn't handshake with server");
            // Stops the handshake still going on in the background, then the HTTP client.
            client.disconnect();
            stop(client, httpClient);
        }

        return handshaken;
    }

    /**
     * Clears both listeners first, even when not connected, so answers and connection events
     * arriving during teardown are dropped. Returns true only when there was a client to tear
     * down.
     */
    public boolean disconnect() {
        boolean ret = false;
        connectionLock.lock();
        try {
            setAnswerListener(null);
            setConnectionListener(null);
            if (bayeuxClient != null) {
                // Unsubscribing may throw; the error is only logged
                try {
                    bayeuxClient.getChannel(answerChannelId).unsubscribe(answerMessageListener);
                }
                catch (Exception e) {
                    System.err.println("Error trying to unsubscribe from answerChannelId");
                    e.printStackTrace(System.err);
                }
                // With the publish channel cleared, publish refuses new commands and queued
                // publish tasks skip their send.
                sessionPublishChannel = null;
                answerChannelId = null;
                bayeuxClient.disconnect();
                // Handed the current references before the fields are cleared; the HTTP client is
                // stopped later on its own thread.
                stop(bayeuxClient, httpClient);
                bayeuxClient = null;
                httpClient = null;
                ret = true;
            }
        }
        finally {
            connectionLock.unlock();
        }
        return ret;
    }

    /**
     * Stops the HTTP client that connect started, and its threads, once the Bayeux client has
     * disconnected. On a thread of its own: the caller may be one of the HTTP client's threads.
     */
    private static void stop(final BayeuxClient client, final HttpClient httpClient) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Waits up to 10 s for the disconnected state; the HTTP client is stopped
                    // whether or not the wait succeeded, and only an exception skips the stop.
                    client.waitFor(TIMEOUT_MILLIS, BayeuxClient.State.DISCONNECTED);
                    httpClient.stop();
                }
                catch (Exception e) {
                    e.printStackTrace(System.err);
                }
            }
        }.start();
    }

    /**
     * Returns true when a send task was queued, not when the server got the command; returns false
     * when there is no publish channel. The actual send happens later on an AsyncTask thread.
     */
    public boolean publish(final String command) {
        boolean published = false;
        System.out.println("Sending command: " + command);
        System.out.println("Sending command: " + sessionPublishChannel);
        // The lock is released on both branches before the task starts, so it is never held across
        // execute.
        connectionLock.lock();
        if (sessionPublishChannel == null)
            connectionLock.unlock();
        else {
            connectionLock.unlock();
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... commands) {
                    // The lock is held for the whole send and the wait, so queued commands and
                    // disconnect run one at a time; a missing reply holds it up to 10 s.
                    HomeBrokerClient.this.connectionLock.lock();
                    try {
                        // Checked again because a disconnect may have run between queueing the
                        // task and running it.
                        if (sessionPublishChannel != null) {
                            String commandToBePublished = commands[0];
                            System.out.println("Sending command: " + commandToBePublished);
                            // Waits for the server's reply, so the commands reach it in order and
                            // before a disconnect queued after them.
                            final CountDownLatch replied = new CountDownLatch(1);
                            sessionPublishChannel.publish(commandToBePublished, new ClientSessionChannel.MessageListener() {
                                public void onMessage(ClientSessionChannel channel, Message message) {
                                    replied.countDown();
                                }
                            });
                            // The result of await is ignored: after the timeout the task ends as
                            // if a reply had come.
                            replied.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                        }
                    }
                    catch (InterruptedException e) {}
                    finally {
                        HomeBrokerClient.this.connectionLock.unlock();
                    }
                    return null;
                }
            }.execute(command);
            published = true;
        }
        return published;
    }

    /**
     * Called from connect with connectionLock held; the runnable locks again, which the reentrant
     * lock allows on the same thread.
     */
    private void initialize() {
        connectionLock.lock();
        try {
            bayeuxClient.batch(new Runnable() {
                public void run() {
                    HomeBrokerClient.this.connectionLock.lock();
                    try {
                        if (bayeuxClient != null) {
                            
                            // Creating publish channel and answer channel to this session
                            UUID uuid = UUID.randomUUID();
                            // The same random UUID suffixes both channel names, so the pair
                            // belongs to this session only.
                            String publishChannelId = publishChannel + uuid.toString();
                            answerChannelId = answerChannel + uuid.toString();
    
                            answerMessageListener = new AnswerMessageListener();
                            // Subscribed before sessionPublishChannel is set, so the answer
                            // listener exists before publish can send anything.
                            bayeuxClient.getChannel(answerChannelId).subscribe(answerMessageListener);
                            System.out.println("Listening to:\t" + answerChannelId);
                            sessionPublishChannel = bayeuxClient.getChannel(publishChannelId);
                            System.out.println("Publishing to:\t" + publishChannelId);
                        }
                    }
                    finally {
                        HomeBrokerClient.this.connectionLock.unlock();
                    }
                }
            });
        }
        finally {
            connectionLock.unlock();
        }
    }

    private void connectionEstablished() {
        System.out.println("Connection Established");
        if (connectionListener != null) {
            connectionListener.connectionEstablished();
        }
    }

    /**
     * Reports to the listener through connectionClosed as well; only the logged text differs from
     * connectionClosed below.
     */
    private void connectionBroken() {
        System.out.println("Connection Broken");
        if (connectionListener != null)
            connectionListener.connectionClosed();
    }

    private void connectionClosed() {
        System.out.println("Connection Closed");
        if (connectionListener != null)
            connectionListener.connectionClosed();
    }

    /**
     * Keeps the last connected state across /meta/connect messages and notifies only on a change
     * of that state. Callbacks run with connectionLock held.
     */
    private class ConnectionMessageListener implements ClientSessionChannel.MessageListener {

        private BayeuxClient client;
        private boolean wasConnected;
        private boolean connected;

        public ConnectionMessageListener(BayeuxClient bayeuxClient) {
            this.client = bayeuxClient;
        }

        public void onMessage(ClientSessionChannel channel, Message message) {
            connectionLock.lock();
            try {
            
                System.err.println("Connection message " + message);
                System.err.println("Connection message " + client);
                System.err.println("Connection message " + client.isHandshook());
                System.err.println("Connection message " + client.isConnected());
                System.err.println("Connection message " + client.isDisconnected());
                // While not handshook, every message notifies closed again, without comparing with
                // the previous state.
                if (!client.isHandshook()) {
                    connected = false;
                    connectionClosed();
                }
                else {
                    // e.g. false then a successful reply gives connectionEstablished; true then a
                    // failed reply gives connectionBroken; two successful replies in a row give no
                    // call.
                    wasConnected = connected;
                    connected = message.isSuccessful();
                    if (!wasConnected && connected)
                        connectionEstablished();
                    else if (wasConnected && !connected)
                        connectionBroken();
                }
            }
            finally {
                connectionLock.unlock();
            }
        }
    }

    /**
     * Parses each answer twice: first as the generic Answer to read its name, then as the class
     * mapped to that name.
     */
    private class AnswerMessageListener implements ClientSessionChannel.MessageListener {
        /**
         * Several names share a class, e.g. BalanceOrder, MyPosition and StockOrder all map to
         * TransactionAnswer.
         */
        Map<Answer.Name, Class<?>> answerClassesByName = new HashMap<Answer.Name, Class<?>>();
        public AnswerMessageListener() {
            answerClassesByName.put(Answer.Name.Login, LoginAnswer.class);
            answerClassesByName.put(Answer.Name.Logoff, LogoffAnswer.class);
            answerClassesByName.put(Answer.Name.Accounts, AccountsAnswer.class);
            answerClassesByName.put(Answer.Name.StockQuote, StockQuoteAnswer.class);
            answerClassesByName.put(Answer.Name.StockBestOffers, StockBestOffersAnswer.class);
            answerClassesByName.put(Answer.Name.StockOffers, StockOffersAnswer.class);
            answerClassesByName.put(Answer.Name.StockOffer, StockOfferAnswer.class);
            answerClassesByName.put(Answer.Name.TradingPrice, TradingPriceAnswer.class);
            answerClassesByName.put(Answer.Name.PriceHistory,PriceHistoryAnswer.class);
            answerClassesByName.put(Answer.Name.BalanceOrder, TransactionAnswer.class);
            answerClassesByName.put(Answer.Name.BalanceStatus, BalanceStatusAnswer.class);
            answerClassesByName.put(Answer.Name.MyPosition, TransactionAnswer.class);
            answerClassesByName.put(Answer.Name.MyPositionEntry, MyPositionEntry.class);
            answerClassesByName.put(Answer.Name.Groups, GroupsAnswer.class);
            answerClassesByName.put(Answer.Name.Group, GroupAnswer.class);
            answerClassesByName.put(Answer.Name.RemoveGroup, GroupAnswer.class);
            answerClassesByName.put(Answer.Name.AddGroup, GroupAnswer.class);
            answerClassesByName.put(Answer.Name.ChangeGroup, GroupAnswer.class);
            answerClassesByName.put(Answer.Name.RankOfRise, MarketRankAnswer.class);
            answerClassesByName.put(Answer.Name.RankOfFall, MarketRankAnswer.class);
            answerClassesByName.put(Answer.Name.StockOrder, TransactionAnswer.class);
            answerClassesByName.put(Answer.Name.StockOrderResult, StockOrderAnswer.class);
            answerClassesByName.put(Answer.Name.CustodyPositionExtract, CustodyExtract.class);
            answerClassesByName.put(Answer.Name.CustodyPositionExtractStatus, CustodyExtractStatus.class);
            answerClassesByName.put(Answer.Name.InsvestmentsStatus, InvestmentsStatusAnswer.class);
            answerClassesByName.put(Answer.Name.BrokerageNote, BrokerageNoteAnswer.class);
            answerClassesByName.put(Answer.Name.BrokerageNoteStatus, BrokerageNoteStatusAnswer.class);
            answerClassesByName.put(Answer.Name.BrokerageNoteRealtime, BrokerageNoteRealtimeAnswer.class);
            answerClassesByName.put(Answer.Name.News, NewsAnswer.class);
            answerClassesByName.put(Answer.Name.NewsContent, NewsContentAnswer.class);
            answerClassesByName.put(Answer.Name.UnregisterFromUpdates, UnregisterFromUpdatesAnswer.class);
        }

        public void onMessage(ClientSessionChannel channel, Message message) {
            // The message data is cast to String, so the JSON reply is expected as a string
            // payload.
            String dataString = (String)message.getData();
            System.out.println("Received Answer [" + dataString + "]");
            System.out.println("Received Answer [" + channel + "]");
            Gson gson = new Gson();
            Answer answer = gson.fromJson(dataString, Answer.class);
            if (!HomeBrokerBusiness.isProduction())
                System.out.println("Received Answer [" + answer.name + "]");
            System.out.println("Received Answer [" + answer.name + "] " + String.valueOf(dataString));
            System.out.println("Received Answer [" + answer.errorMessage + "] " + String.valueOf(dataString));
            // A name with no entry, or a null name, leaves the generic Answer to be delivered.
            Class<?> specificAnswerClass = answerClassesByName.get(answer.name);
            System.out.println("Received Answer [" + specificAnswerClass + "] " + String.valueOf(dataString));
            if (specificAnswerClass != null)
                answer = (Answer)gson.fromJson(dataString, specificAnswerClass);
            System.out.println("Received Answer [" + answer + "] " + String.valueOf(dataString));
            // The listener is null after disconnect, and then the answer is dropped.
            HomeBrokerAnswerListener listener = getAnswerListener();
            if (listener != null)
                listener.answerReceived(answer);
        }
    }

    /**
     * Callbacks run on the thread delivering the /meta/connect message, with connectionLock held.
     */
    public interface ConnectionListener {
        void connectionEstablished();
        void connectionClosed();
    }
}
