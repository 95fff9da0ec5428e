/*
 * Runs periodic background work for a repository manager: run() calls a subclass's executeAction()
 * again and again while the state is STATE_STARTED, and the loop ends once it sees STATE_CLOSED.
 * The state and the notifiedWhileWorking flag are guarded by the thread object's own monitor, so
 * setState(), notifyThread() and sleepThread() coordinate through it. An action normally ends by
 * sleeping for its period; notifyThread() either wakes that wait or, if it arrives during an
 * action, makes the next sleep return at once. The subclasses run the delete engine, poll or
 * listen for lightweight notifications, hand queued messages to registered listeners and run
 * scheduled synchronizations, all reporting through the parent manager.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.SyncAgent;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.standaloneclient.QAException;
import welredex.qanywhere.standaloneclient.QAMessageListener;
import welredex.qanywhere.standaloneclient.QAMessageListener2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for the client's background worker threads, together with
 * its subclasses (delete, lightweight poll, notification listener,
 * message listener and sync scheduling).
 *
 */
abstract class BackgroundThread implements java.lang.Runnable
{
    /**
     * run() treats every value other than STATE_CLOSED as a reason to keep looping, and only
     * STATE_STARTED leads to a call of executeAction().
     */
    public static int STATE_CLOSED = 0;
    public static int STATE_STOPPED = 1;
    public static int STATE_STARTED = 2;

    protected RepositoryManagerBase parent;
    /**
     * Read and written under this object's monitor by run(), setState() and sleepThread();
     * MsgListenerThread also reads it directly, so it stops draining a queue once the thread
     * leaves STATE_STARTED.
     */
    protected int state;

    public BackgroundThread(RepositoryManagerBase parent)
    {
        this.parent = parent;
        // A new thread starts out stopped, so run() performs no action until
        // setState(STATE_STARTED) is called.
        this.state = STATE_STOPPED;
    }

    /**
     * Takes a snapshot of state under the lock on each pass and clears notifiedWhileWorking at the
     * same moment, so only a notification that arrives during the following action makes the next
     * sleep return at once. executeAction() is expected to do its own sleeping through
     * sleepThread(). A change to STATE_CLOSED takes effect only after the current action has
     * returned.
     */
    public void run()
    {
        int state;
        synchronized (this)
        {
            state = this.state;
            notifiedWhileWorking = false;
        }
        while (state != STATE_CLOSED)
        {
            if (state == STATE_STARTED)
                executeAction();
            synchronized (this)
            {
                state = this.state;
                notifiedWhileWorking = false;
            }
        }
    }

    /**
     * The new value is seen by the next snapshot in run(); on its own this call does not wake a
     * thread waiting in sleepThread(), so the change acts only when the wait ends or
     * notifyThread() is called.
     */
    public void setState(int state)
    {
        synchronized (this)
        {
            this.state = state;
        }
    }

    /**
     * Wakes a thread blocked in sleepThread() and also sets notifiedWhileWorking. If the thread is
     * inside executeAction() at that moment, its next sleepThread() call then skips the wait, so
     * the wake-up is not lost.
     */
    public void notifyThread()
    {
        synchronized (this)
        {
            notify();
            // Someone notified us while we were working
            // so we shouldn't enter wait() when we go back to sleep.
            notifiedWhileWorking = true;
        }
    }

    // true if a notifyThread() call was received while we were 'working'
    private boolean notifiedWhileWorking = false;

    /**
     * Waits up to timeout milliseconds on this object's monitor and returns early on
     * notifyThread() or an interrupt. wait() releases the monitor, so setState() and
     * notifyThread() can run while the thread sleeps. A timeout of 0 makes Object.wait() wait
     * until notified; for example, a configured period of 0 gives 0 * 1000 = 0, which means no
     * timed wake-up.
     */
    public void sleepThread(final int timeout)
    {
        synchronized (this)
        {
            // Don't sleep if closed or somebody already notified us.
            if (state != STATE_CLOSED && !notifiedWhileWorking)
            {
                // An interrupt is swallowed here; run() then re-reads the state and carries on as
                // after a normal wake-up.
                try
                {
                    wait(timeout);
                }
                catch (InterruptedException exc)
                {}
            }
        }
    }

    /**
     * Performs one unit of work and, unless a subclass returns early, sleeps for its own period;
     * run() calls it repeatedly while the state is STATE_STARTED.
     */
    public abstract void executeAction();


    /**
     * Internal background thread object used when the transaction log
     * delete engine is on.
     */
    public static class DeleteThread extends BackgroundThread
    {
        /**
         * Interval in seconds between delete-engine runs; it is multiplied by 1000 to give
         * milliseconds for sleepThread().
         */
        private int deleteTimeout;

        public DeleteThread(RepositoryManagerBase parent, int timeout)
        {
            super(parent);
            this.deleteTimeout = timeout;
        }

        public void executeAction()
        {
            // Invoke the transaction log delete engine at user-specified intervals.
            try
            {
                // If the delete engine fails, the error is logged and the thread does not stop;
                // the sleep below runs on every path, including after a failure.
                parent.getSynchronizeAgent().executeDeleteEngine();
            }
            catch (QAExceptionImpl e)
            {
                // getSynchronizeAgent() does an open check, if it's closed, this will throw.
                // ignore.
            }
            catch (BeanRepositoryException exc)
            {
                // print error to log file and continue.
                parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", exc.getMessage()), exc.getMessage(), 1007);
            }

            // Sleep until interrupted or time interval is up.
            sleepThread(deleteTimeout * 1000); // 1000ms == 1sec
        }
    }

    /**
     * Internal background thread class implementing the polling behaviour
     * of the lightweight protocol.
     *
     */
    public static class LightWeightPollThread extends BackgroundThread
    {
        /**
         * Address handed to pollLightWeightNotifier(): a protocol prefix chosen from the agent
         * parameter type, then the MobiLink connection string closed in braces.
         */
        String mlAddressStr;

        public LightWeightPollThread(RepositoryManagerBase parent) throws java.io.IOException
        {
            super(parent);

            // determine server type
            switch (parent.getAgentParameters().getType())
            {
            case 0:
                mlAddressStr = "tcpip{";
                break;
            case 1:
                mlAddressStr = "tls{";
                break;
            case 2:
                mlAddressStr = "http{";
                break;
            case 3:
                mlAddressStr = "https{";
                break;
            default:
                break;
            }
            // For example, type 2 with connection string host=srv;port=80 gives
            // http{host=srv;port=80}.
            mlAddressStr += parent.getAgentParameters().getMLConnString() + "}";
        }

        /**
         * Polls once per push period. A reply that begins with [qa] is handled the same way as a
         * [qa] notification in NotificationThread: it is logged, system message 13 is sent for the
         * application, waiting receivers are woken and sync flag 4 is set. A null reply or any
         * other reply is ignored.
         */
        public void executeAction()
        {
            SyncAgent sa = parent.getSynchronizeAgent();
            String msg = null;

            try
            {
                msg = sa.pollLightWeightNotifier(mlAddressStr);
                if (msg != null && msg.startsWith("[qa]"))
                {
                    // Special case for MobiLink synch request: doSync.
                    // Echo the message in the log.
                    parent.logInfo(ResMan.getString("IDS_QAAGENT_LT_MSG_RCVD", msg));

                    // Send a QAMessage to the client application to let it know we got a
                    // synch request from upstream
                    sa.sendSystemMessage(parent, null, 13);

                    // wake up threads waiting for messages, in the hope they'll pick up
                    // the system message
                    parent.signalWaiters();
                    // set one-time sync flag.
                    parent.setSyncFlag(4, false);
                }
            }
            catch (QAExceptionImpl e)
            {
                // getSynchronizeAgent() does an open check, if it's closed, this will throw.
                // ignore.
            }
            catch (BeanRepositoryException exc)
            {
                // print error to log file and continue.
                parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", exc.getMessage()), exc.getMessage(), 1007);
            }

            // Sleep until interrupted or time interval is up.
            sleepThread(parent.getAgentParameters().getPushPeriod() * 1000); // 1000ms == 1sec
        }
    }

    /**
     * Internal background thread class that listens on a local port for
     * lightweight notifications and handles one connection per action.
     *
     */
    public static class NotificationThread extends BackgroundThread
    {
        /**
         * Bound in the constructor and closed only by notifyThread(); closing it is what releases
         * a thread blocked in accept().
         */
        private ServerSocket listenerSocket;
        /**
         * Set by notifyThread(), so the accept() failure caused by shutdown is not logged as a
         * receiver error.
         */
        private boolean isClosed;

        public NotificationThread(RepositoryManagerBase parent) throws java.io.IOException
        {
            super(parent);

            // Use the configured listener port, or any free port if that fails.
            try
            {
                int listenerReceivePort = this.parent.getAgentParameters().getListenerReceivePort();
                listenerSocket = new ServerSocket(listenerReceivePort);
            }
            catch (IOException exc)
            {
                // creating a server-socket on a port that's already taken is not documented
                // (as to what kind of exception it throws and the message).
                // so simply assume any exception means that the port is already taken.
                // If not, then the other ServerSocket constructor should also throw.
                listenerSocket = new ServerSocket(0);
            }
            // The port actually bound is written back to the agent parameters, so after a fallback
            // they hold the system-chosen port and not the configured one.
            this.parent.getAgentParameters().setListenerReceivePort(listenerSocket.getLocalPort());
            this.isClosed = false;
        }

        /**
         * Blocks in accept() until a sender connects, reads up to 256 bytes, dispatches them
         * through processListenerMsg(), replies with the UTF-8 bytes of ack and closes the
         * connection. No sleep follows, so run() calls accept() again at once; waiting in accept()
         * takes the place of the timed sleep used by the other threads.
         */
        public void executeAction()
        {
            Socket socket = null;

            try
            {
                // accept() runs outside the monitor, so notifyThread(), which needs the monitor to
                // close the listener socket, is not held up by a thread waiting for a connection.
                socket = listenerSocket.accept();
            }
            catch (IOException e)
            {
                if (!isClosed)
                {
                    parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", e.getMessage()), e.getMessage(), 1007);
                }
                // After shutdown the closed listener makes every accept() fail at once; returning
                // lets run() re-read the state, and isClosed keeps these failures out of the log.
                return;
            }

            // Handling a connection holds the monitor, so notifyThread() waits until the current
            // message has been processed and answered before it closes the listener.
            synchronized (this)
            {
                // Bytes that the read leaves unfilled stay zero; String.trim() removes all
                // characters up to U+0020, NUL included, so for example [qa] followed by 252 zero
                // bytes decodes to [qa].
                byte[] msg = new byte[256];

                try
                {
                    InputStream in = socket.getInputStream();
                    // A single read() of up to 256 bytes is taken as the whole message; anything
                    // beyond that is not read.
                    in.read(msg);

                    processListenerMsg(msg);

                    // The client sends an acknowledgement back.
                    msg = "ack".getBytes("UTF8");
                    // The reply is written whatever processListenerMsg() did with the message, so
                    // the sender gets ack even for an unknown or ignored notification.
                    OutputStream out = socket.getOutputStream();
                    out.write(msg);
                    out.flush();

                    in.close();
                    out.close();
                }
                catch (IOException exc)
                {
                    // print error to log file and continue.
                    parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", exc.getMessage()), exc.getMessage(), 1007);
                }
                finally
                {
                    try
                    {
                        // The accepted socket is closed on every path, including after a read or
                        // write error.
                        socket.close();
                    }
                    catch (IOException e)
                    {}
                }
            }

        }

        /**
         * Notifies the listener that it's being shut down: closes the listener
         * socket so that a blocked accept() returns.
         */
        public void notifyThread()
        {
            // Overrides the base wake-up: instead of notify() and the notifiedWhileWorking flag it
            // closes the server socket, which is the only way this code releases a thread blocked
            // in accept(). After this the thread cannot accept any more connections.
            synchronized (this)
            {
                isClosed = true;
                try
                {
                    listenerSocket.close();
                }
                catch (IOException e)
                {}
            }
        }

        /**
         * Decodes the buffer as UTF-8, trims it and dispatches on its prefix. [qa] and [netstat]
         * are logged, sent on as system messages (13 with no text, 14 carrying the text), wake
         * waiting receivers and set sync flags 4 and 16. A message starting with ack sets the
         * ack-received flag; [stop] and exactly nack are ignored; anything else is logged as
         * unknown. ack is matched as a prefix but nack only in full.
         */
        private void processListenerMsg(byte[] input)
        {
            try
            {
                String msg = new String(input, "UTF8").trim();
                // The sync agent is fetched before the prefix is checked, so if
                // getSynchronizeAgent() throws QAExceptionImpl, every kind of message, even ack,
                // is dropped without a log entry.
                SyncAgent sa = parent.getSynchronizeAgent();

                if (msg.startsWith("[qa]"))
                {
                    // Special case for MobiLink synch request: doSync.
                    // Echo the message in the log.
                    parent.logInfo(ResMan.getString("IDS_QAAGENT_LT_MSG_RCVD", msg));

                    // Send a QAMessage to the client application to let it know we got a
                    // synch request from upstream
                    sa.sendSystemMessage(parent, null, 13);

                    // wake up threads waiting for messages, in the hope they'll pick up
                    // the system message
                    parent.signalWaiters();

                    // set one-time sync flag
                    parent.setSyncFlag(4, false);
                }
                else if (msg.startsWith("[netstat]"))
                {
                    // Network status notification.
                    // Echo the message in the log.
                    parent.logInfo(ResMan.getString("IDS_QAAGENT_LT_MSG_RCVD", msg));

                    // Pass the message on to the client application as a system message
                    sa.sendSystemMessage(parent, msg, 14);

                    // wake up threads waiting for messages, in the hope they'll pick up
                    // the system message
                    parent.signalWaiters();

                    // set one-time sync flag
                    parent.setSyncFlag(16, false);
                }
                else if (msg.startsWith("[stop]"))
                {
                    // nothing
                }
                else if (msg.startsWith("ack"))
                {
                    parent.getAgentParameters().setAckReceived(true);
                }
                else if (msg.equals("nack"))
                {
                    // nothing
                }
                else
                {
                    // unknown message we should log this info
                    parent.logError(ResMan.getString("IDS_QAAGENT_LT_UNKNOWN_MSG", msg), 1007);
                }
            }
            catch (QAExceptionImpl exc)
            {
                // if closed then ignore.
            }
            catch (BeanRepositoryException exc)
            {
                // print error to log file and continue.
                parent.logError(ResMan.getString("IDS_QAAGENT_SYNC_THREAD_ERROR", exc.getMessage()), exc.getMessage(), 1007);
            }
            catch (UnsupportedEncodingException e)
            {
                // will never get thrown. 
            }
        }
    }

    /**
     * Internal background thread class for message listeners.
     *
     */
    public static class MsgListenerThread extends BackgroundThread
    {
        public MsgListenerThread(RepositoryManagerBase parent)
        {
            super(parent);
        }

        /**
         * Drains every registered queue and then sleeps for the schedule period; notifyThread()
         * cuts the sleep short.
         */
        public void executeAction()
        {
            receiveAndProcessMessages();
            sleepThread(parent.getAgentParameters().getSchedulePeriod() * 1000);
        }

        /**
         * Iterates over a clone of the listener table, so listeners added or removed during
         * delivery count only from the next pass. For each queue it keeps fetching the next
         * message without waiting and hands it to that queue's listener. It moves on to the next
         * queue at the first null result and stops draining when the thread leaves STATE_STARTED.
         */
        private void receiveAndProcessMessages()
        {
            // Work on a clone of the list of listeners, so that it can be
            // iterated without locking.
            Hashtable listeners = (Hashtable) parent.getMessageListeners().clone();
            Enumeration keys = listeners.keys();
            while (keys.hasMoreElements())
            {
                // For each queue name registered for listening,
                // pull all messages on that queue and call their listener.
                String queueName = (String) keys.nextElement();
                ListenerInfo li = (ListenerInfo) listeners.get(queueName);

                // Entries whose listener is null are skipped without fetching anything from their
                // queue.
                if (li == null || li.getMsgListener() == null)
                    continue;
                String selector = li.getSelector();

                // start pulling messages, leaving out non-matching selectors.
                while (state == STATE_STARTED)
                {
                    SimpleMessage msg = null;
                    short mode = parent.getMode();
                    if (mode == 0)
                    {
                        /*
                        * In mode 0 the message is fetched without being
                        * acknowledged, and is acknowledged after onMessage()
                        * has been called.
                        */
                        mode = 1;
                    }

                    try
                    {
                        // If the fetch throws, the listener's onException() is called with a null
                        // message, since msg has not been assigned yet; msg then stays null, so
                        // the check below ends work on this queue.
                        msg = parent.getMessageNoWait(queueName, mode, selector);
                    }
                    catch (QAExceptionImpl e)
                    {
                        try
                        {
                            // Type 1 listeners are called through the QAMessageListener signature;
                            // every other type is cast to QAMessageListener2, which also receives
                            // the manager.
                            if (li.getType() == 1)
                                ((QAMessageListener) li.getMsgListener()).onException(e, msg);
                            else
                                ((QAMessageListener2) li.getMsgListener()).onException(parent, e, msg);
                        }
                        catch (Exception exc)
                        {
                            // print error to log file and continue.
                            parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", exc.getMessage()), exc.getMessage(), 1007);
                        }
                    }
                    if (msg == null)
                        break;
                    else
                    {
                        try
                        {
                            // A QAException thrown by onMessage() goes back to the listener's
                            // onException(); any other exception is only logged. In both cases
                            // processing then reaches the mode 0 acknowledgement and moves on to
                            // the next message.
                            if (li.getType() == 1)
                                ((QAMessageListener) li.getMsgListener()).onMessage(msg);
                            else
                                ((QAMessageListener2) li.getMsgListener()).onMessage(parent, msg);
                        }
                        catch (QAException e)
                        {
                            try
                            {
                                if (li.getType() == 1)
                                    ((QAMessageListener) li.getMsgListener()).onException(e, msg);
                                else
                                    ((QAMessageListener2) li.getMsgListener()).onException(parent, e, msg);
                            }
                            catch (Exception exc)
                            {
                                // print error to log file and continue.
                                parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", exc.getMessage()), exc.getMessage(), 1007);
                            }
                        }
                        catch (Exception e)
                        {
                            // print error to log file and continue.
                            parent.logError(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_ERROR", e.getMessage()), e.getMessage(), 1007);
                        }

                        // Completes the mode 0 scheme: the message was fetched under mode 1 and so
                        // sits in the manager's unacked list, where acknowledge() marks it and
                        // removes it. The cast requires the parent to be a RepositoryManager
                        // whenever mode 0 is in use.
                        if (parent.getMode() == 0)
                        {
                            RepositoryManager rm = (RepositoryManager) parent;
                            try
                            {
                                rm.acknowledge(msg);
                            }
                            catch (QAExceptionImpl e)
                            {
                                // just in case something unexpected happens:
                                // ignore and continue with next message.
                            }
                        }
                    }
                } // while(started)
            }
        }

    }

    /**
     * Internal background thread class for client synchronize scheduling.
     *
     */
    public static class SyncThread extends BackgroundThread
    {
        /**
         * True when both the policy and the push parameters are 0; then every action synchronizes
         * whether or not DO_SYNC is set.
         */
        boolean forceScheduledSync;

        public SyncThread(RepositoryManagerBase parent)
        {
            super(parent);
            forceScheduledSync = (parent.getAgentParameters().getPolicy() == 0 && parent.getAgentParameters().getPush() == 0);
        }

        /**
         * Synchronizes once when the server is reachable and either DO_SYNC is set or syncing is
         * forced. DO_SYNC is cleared before the sync, so a request made while it runs can be seen
         * afterwards. If synchronize() returns true, or under a policy other than 0 a new request
         * came in, DO_SYNC stays set and the method returns without sleeping, so run() syncs again
         * at once.
         */
        public void executeAction()
        {
            boolean won2bSleep = false;

            AgentParams params = parent.getAgentParameters();

            try
            {
                if (serverReachable(params))
                {
                    if (params.getDoSync() || forceScheduledSync)
                    {
                        params.setDoSync(false);
                        won2bSleep = parent.getSynchronizeAgent().synchronize();

                        parent.signalWaiters();

                        // Unless the policy is 0, also keep DO_SYNC set if it was
                        // set again while the sync was running.
                        if (params.getPolicy() != 0)
                            won2bSleep = won2bSleep || params.getDoSync();

                        // Example: policy 1, synchronize() returns false, and another thread sets
                        // DO_SYNC during the sync: won2bSleep becomes true, DO_SYNC is stored as
                        // true and no sleep follows. Under policy 0 the same request is
                        // overwritten with false.
                        params.setDoSync(won2bSleep);
                    }
                }
                else
                {
                    // An unreachable server is only logged; the code then falls through to the
                    // normal scheduled sleep.
                    parent.logError(ResMan.getString("IDS_QAAGENT_SERVER_UNREACHABLE"), 1007);
                }
            }
            catch (QAExceptionImpl exc)
            {
                // ignore, if closed, will catch at top of loop.
            }
            catch (BeanRepositoryException exc)
            {
                // print error to log file and continue.
                parent.logError(ResMan.getString("IDS_QAAGENT_SYNC_THREAD_ERROR", exc.getMessage()), exc.getMessage(), 1007);
                // Clearing the cached reachability makes serverReachable() probe the server with a
                // fresh socket on the next action.
                params.setServerReachable(false);
            }

            // if another sync is needed, don't sleep yet.
            if (won2bSleep)
                return;

            // sleep until interrupted or time interval is up.
            sleepThread(params.getSchedulePeriod() * 1000); // 1000ms == 1sec
        }


        /**
         * Returns true at once when the cached flag is set; otherwise it opens a TCP connection to
         * the configured host and port, closes it at once and caches the result. Once true, the
         * flag stays true until something clears it, such as a repository error in
         * executeAction().
         */
        private boolean serverReachable(AgentParams params)
        {
            if (params.getServerReachable())
                return true;

            try
            {
                Socket sock = new Socket(params.getServerHost(), params.getServerPort());
                sock.close();
                params.setServerReachable(true);
                return true;
            }
            catch (java.io.IOException exc)
            {
                params.setServerReachable(false);
                return false;
            }
        }
    }


}
