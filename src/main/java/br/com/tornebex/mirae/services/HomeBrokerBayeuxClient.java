/*
 * Collects messages that a Bayeux client failed to send in a shared list guarded by a lock, and a
 * background task resends them after a one-second delay. Only a failure that finds the list empty
 * starts a resend task; later failures join that batch until the task drains it. Failures reported
 * while the client is not both handshook and connected are dropped. Disconnecting empties the
 * list, so a pending task then sends nothing.
 */
package br.com.tornebex.mirae.services;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;

/**
 * Extends BayeuxClient to properly handle failed messages sent to the Homebroker servers
 * Failed messages are resent to the server by an asynctask after a short delay.
 *
 */
public class HomeBrokerBayeuxClient extends BayeuxClient {
    /**
     * Milliseconds the resend task sleeps before sending, so one task can gather the failures of
     * about one second.
     */
    private static final long FAILED_MESSAGES_RESEND_DELAY = 1000L;
    /**
     * Guards failedMessages, which both onFailure overloads, disconnect and the resend task's
     * background thread all touch.
     */
    Lock lock = new ReentrantLock();
    /**
     * Pending batch; an empty list means no resend task is waiting, and the onFailure methods rely
     * on that to decide whether to start one.
     */
    List<Message.Mutable> failedMessages = new ArrayList<Message.Mutable>();

    public HomeBrokerBayeuxClient(String url, ClientTransport tranport) {
        super(url, tranport);
    }

    /**
     * Appends the failed messages to the batch and starts a task only if the batch was empty, e.g.
     * two failures 200 ms apart give one task that resends both messages together.
     */
    public void onFailure(Throwable failure, List<? extends Message> messages) {
        if (!this.isConnected() || !this.isHandshook())
            return;
        lock.lock();
        try {
            // Read under the lock so two threads cannot both see an empty list and start two
            // tasks.
            boolean alreadyHadMessages = !failedMessages.isEmpty();
            for (Message m: messages)
                this.failedMessages.add((Message.Mutable)m);
            if (!alreadyHadMessages) {
                new SendFailedMessagesTask().execute();
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onFailure(Throwable x, Message[] failedMessages) {
        if (!this.isConnected() || !this.isHandshook())
            return;
        lock.lock();
        try {
            // The parameter shadows the field, so "this." picks the shared list.
            boolean alreadyHadMessages = !this.failedMessages.isEmpty();
            for (Message message: failedMessages)
                this.failedMessages.add((Message.Mutable) message);
            if (!alreadyHadMessages) {
                new SendFailedMessagesTask().execute();
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void disconnect() {
        lock.lock();
        try {
            // Emptied before the base disconnect so a task still sleeping finds nothing to send.
            failedMessages.clear();
        }
        finally {
            lock.unlock();
        }
        super.disconnect();
    }

    private class SendFailedMessagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(FAILED_MESSAGES_RESEND_DELAY);
            }
            catch (InterruptedException e) {}
            // The lock is taken only after the sleep, so failures arriving during the delay still
            // join this batch.
            lock.lock();
            try {
                if (!failedMessages.isEmpty()) {
                    // When the task is cancelled or the client is no longer connected, nothing is
                    // sent, and the clear below drops the batch anyway.
                    if (!this.isCancelled() && HomeBrokerBayeuxClient.this.isConnected() && HomeBrokerBayeuxClient.this.isHandshook())
                        HomeBrokerBayeuxClient.this.sendMessages(failedMessages.toArray(new Message.Mutable[0]));
                    // Emptying the list lets the next failure start a new task.
                    failedMessages.clear();
                }
            }
            finally {
                lock.unlock();
            }
            return null;
        }
    }


}
