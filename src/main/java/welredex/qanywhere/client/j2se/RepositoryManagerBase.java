package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.ContentObject;
import welredex.qanywhere.client.j2se.repos.DeliveryObject;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.client.j2se.repos.FilterBySelector;
import welredex.qanywhere.client.j2se.repos.GlobalPropertyObject;
import welredex.qanywhere.client.j2se.repos.GlobalPropsRepository;
import welredex.qanywhere.client.j2se.repos.HistoryRepository;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.MessagePropsObject;
import welredex.qanywhere.client.j2se.repos.MessagePropsRepository;
import welredex.qanywhere.client.j2se.repos.MessageRepository;
import welredex.qanywhere.client.j2se.repos.NotFoundException;
import welredex.qanywhere.client.j2se.repos.RepositoryFactory;
import welredex.qanywhere.client.j2se.repos.SchemaNames;
import welredex.qanywhere.client.j2se.repos.SyncAgent;
import welredex.qanywhere.client.j2se.repos.SyncStatRepository;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.rules.ExpressionUnparser;
import welredex.qanywhere.client.j2se.rules.ParserException;
import welredex.qanywhere.client.j2se.util.CompressHelper;
import welredex.qanywhere.client.j2se.util.Logger;
import welredex.qanywhere.client.j2se.util.Platform;
import welredex.qanywhere.client.j2se.util.Utility;
import welredex.qanywhere.standaloneclient.QABinaryMessage;
import welredex.qanywhere.standaloneclient.QAManagerBase;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QAMessageListener;
import welredex.qanywhere.standaloneclient.QAMessageListener2;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class RepositoryManagerBase implements QAManagerBase {
	
	MessageRepository _msgRepos;
	GlobalPropsRepository _globalPropsRepos;
	MessagePropsRepository _msgPropsRepos;
	HistoryRepository _historyRepos;
	SyncStatRepository _syncStatRepos;
	
	SyncAgent _syncAgent;

	RepositoryFactory _reposFactory;

	final Object _mgrLock; // mutex for lock synchronization
	
	String _agentId;
	String _receiverid;  // used in synchronization as the RECEIVERID for 
						//  synchronization messages, and to allow this agent 
						//  to distinguish between messages added by other agents
	boolean _isOpen;
	short _mode;
	Hashtable _props;
	
	boolean _syncOnEndTrans;

	private static HashSet _storeIdsInUse;
	private boolean _holdsStoreId; // this instance added _agentId to _storeIdsInUse
	private Hashtable _msgListeners;
	private AgentParams _agentParams;
	private Logger _logger;
	private BackgroundThread _syncThreadObj;
	private Thread _syncThread;
	private BackgroundThread _msgListenerThreadObj;
	private Thread _msgListenerThread;
	private BackgroundThread _deleteThreadObj;
	private Thread _deleteThread;
	private BackgroundThread _notifThreadObj;
	private Thread _notifThread;
	private BackgroundThread _lwpollThreadObj;
	private Thread _lwpollThread;
	private int _storeType;
	private int _compressionLevel;
	private long _maxInMemory;
	private int _maxDeliveryCount;
	
	/**
	 * Contructor for the QAnywhere Client object for Store and Forward.
	 */
	RepositoryManagerBase() {
		if (_storeIdsInUse == null) {
			_storeIdsInUse = new HashSet();
		}
		_syncOnEndTrans = false;
		_mgrLock = new Object();
		_msgListeners = new Hashtable();

		_reposFactory = RepositoryFactory.createFactory(this);
		
		_msgRepos = null;
		_globalPropsRepos = null;
		_msgPropsRepos = null;
		_historyRepos = null;
		_syncStatRepos = null;
		
		_syncAgent = null;

		_isOpen = false;
		_props = new Hashtable();
		_logger = null;
		_syncThreadObj = null;
		_syncThread = null;
		_msgListenerThreadObj = null;
		_msgListenerThread = null;
		_deleteThreadObj = null;
		_deleteThread = null;
		_notifThreadObj = null;
		_notifThread = null;
		_lwpollThreadObj = null;
		_lwpollThread = null;
		_storeType = 2;
		_compressionLevel = 0;
		_maxInMemory = 0;
		_maxDeliveryCount = -1;
	}

	/**
	 * Make sure that when finalize() is called, the connection is closed. 
	 */
	protected void finalize() throws QAExceptionImpl {
		if (_isOpen) {
			close();
		}
	}
	
	/**
	 * Start processing incoming messages by polling the database. 
	 */
	
	public void start() throws QAExceptionImpl {
		synchronized(_mgrLock) { 
			checkIsOpen();
			try {
				if (_msgListenerThreadObj == null) {

					_msgListenerThreadObj = new BackgroundThread.MsgListenerThread(this);
					_msgListenerThread = new Thread(_msgListenerThreadObj, "msglis" + _agentId);
					_msgListenerThreadObj.setState(BackgroundThread.STATE_STARTED);
					_msgListenerThread.start();
				} else {
					_msgListenerThreadObj.setState(BackgroundThread.STATE_STARTED);
				}
			} catch (Exception e) {
				_msgListenerThreadObj = null;
				throwError(ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
						1008);
			}
		}
		logInfo(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_STARTED"), 1008);
	}

	/**
	 * Stop/pause processing incoming messages from the store
	 */
	
	public void stop() throws QAExceptionImpl {
		if (_msgListenerThreadObj == null) {
			return;
		}
		synchronized(_mgrLock) { 
			checkIsOpen();

			_msgListenerThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
		logInfo(ResMan.getString("IDS_QANYLIB_BG_RECEIVER_STOPPED"));
	}
	
	/**
	 * Close the QAnywhere Client. 
	 */
	public void close() throws QAExceptionImpl {
		try {
			
			synchronized (_mgrLock) { 
				if (!_isOpen) {
					return;
				}
			}
			
			// Stop the threads outside of the _mgrLock block.
			stopThreads();
			if (_syncThreadObj != null) {
				_syncThreadObj.setState(BackgroundThread.STATE_CLOSED);
				_syncThreadObj.notifyThread();

				try {
					_syncThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (_msgListenerThreadObj != null) {
				_msgListenerThreadObj.setState(BackgroundThread.STATE_CLOSED);
				_msgListenerThreadObj.notifyThread();

				try {
					_msgListenerThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (_deleteThreadObj != null) {
				_deleteThreadObj.setState(BackgroundThread.STATE_CLOSED);
				_deleteThreadObj.notifyThread();
	
				try {
					_deleteThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (_lwpollThreadObj != null) {
				_lwpollThreadObj.setState(BackgroundThread.STATE_CLOSED);
				_lwpollThreadObj.notifyThread();
	
				try {
					_lwpollThread.join();
				} catch (InterruptedException e) {
				}
			}
			if (_notifThreadObj != null) {
				// Unregister this recipient from the listener agent.
				try {
					sendUDPCommand("[_unregister_recipient_]ackport="
							+ _agentParams.getListenerReceivePort() + ";" +  
							_agentId + "1", 1);
				}  catch (SocketException e) {
					logError(ResMan.getString("IDS_QANYLIB_TERMINATE_ERROR"), 
							e.getMessage(), 1001);
				}
			
				_notifThreadObj.setState(BackgroundThread.STATE_CLOSED);
				_notifThreadObj.notifyThread();
	
				try {
					_notifThread.join();
				} catch (InterruptedException e) {
				}
			}
			synchronized (_mgrLock) { 
				_deleteThreadObj = null;
				_deleteThread = null;
				_notifThreadObj = null;
				_notifThread = null;
				_lwpollThreadObj = null;
				_lwpollThread = null;
				_msgListenerThreadObj = null;
				_msgListenerThread = null;
				_syncThreadObj = null;
				_syncThread = null;
				_isOpen = false;

				if (_syncAgent != null) {
					_syncAgent.close();
					_syncAgent = null;
				}
								
				_reposFactory.close();
				if (_holdsStoreId) {
					_storeIdsInUse.remove(_agentId);
					_holdsStoreId = false;
				}
				logInfo(
					ResMan.getString("IDS_QANYLIB_MGR_CLOSED"),
					3);
			}
		} catch (QAExceptionImpl e) {
			logError(ResMan.getString("IDS_QANYLIB_TERMINATE_ERROR"), e
					.getMessage(), 1001);
		} catch (BeanRepositoryException e) {
			logError(ResMan.getString("IDS_QANYLIB_TERMINATE_ERROR"), e
					.getMessage(), 1001);
		}
	}

	/********************************************
	 *   QAMessage-related API implementation   *
	 ********************************************/

	/**
	 * Creates an instance of a <code>QABinaryMessage</code> object with no
	 * content and the appropriate destination specified
     * 
	 * @return The created message.
	 */
	public QABinaryMessage createBinaryMessage() throws QAExceptionImpl {
		return new SimpleBinaryMessage(_agentId, this);
	}

	/**
	 * Creates an instance of a <code>QATextMessage</code> object with no
	 * content and the appropriate destination set.
     * 
	 * @return The created message.
	 */
	public QATextMessage createTextMessage() throws QAExceptionImpl {
		return new SimpleTextMessage(_agentId, this);
	}

	/**
	 * Receives the next message from the store that matches the criteria
	 * without specifying a time interval. In the case of no available messages,
	 * this call will wait until there is a message to retrieve.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
     *
	 * @param address -
	 *            address of the message's destination
	 * @return A message from the store
	 */
	public QAMessage getMessage(String address) throws QAExceptionImpl {
		return getMessageBySelector(address, null);
	}

	/**
	 * Receives the next message from the store that matches the criteria
	 * and specified interval for a message to arrive.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
     *
	 * @param address -
	 *            address of the message's destination 
	 * @param timeout -
	 *            The timeout value (in milliseconds)
	 * @return A message or null if the timeout expires and no message is
	 *         available.
	 */
	public QAMessage getMessageTimeout(String address, long timeout)
			throws QAExceptionImpl {
		return getMessageBySelectorTimeout(address, null, timeout);
	}

	/**
	 * Receives the next message from the store that matches the criteria
	 * without waiting for the timeout interval to expire.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
     *
	 * @param address -
	 *            address of the message's destination 
	 * @return A message or null if no message is available.
	 */
	public QAMessage getMessageNoWait(String address) throws QAExceptionImpl {
		return getMessageNoWait(address, _mode, null);
	}

	/**
	 * Receives the next message from the store that matches the selector expression
	 * without waiting.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
     *
	 * @param address -
	 *            address of the message's destination 
	 * @param selector -
	 *            conditional expression to form a criteria for message selection 
	 * @return A message matching the given selector expression, or null if
	 *         no message is available.
	 */
	public QAMessage getMessageBySelectorNoWait(String address, String selector)
			throws QAExceptionImpl {
		return getMessageNoWait(address, _mode, selector);
	}

	/**
	 * Receives the next message from the store that matches the selector expression
	 * without specifying a time interval. In the case of no available messages,
	 * this call will wait until there is a message to retrieve.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
     *
	 * @param address -
	 *            address of the message's destination 
	 * @param selector -
	 *            conditional expression to form a criteria for message selection 
	 * @return A message matching the given selector expression
	 */

	public QAMessage getMessageBySelector(String address, String selector)
			throws QAExceptionImpl {
		while (true) {
			SimpleMessage msg = getMessageNoWait(address, _mode, selector);
			if (msg != null) {
				return (msg);
			}

			waitOn(5000);
		}
	}

	/**
	 * Receives the next message from the store that matches the selector expression
	 * using the default scheduling policy. The timeout value allows the caller
	 * to specify how long to wait for a message to arrive.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param address -
	 *            the message's destination 
	 * @param selector -
	 *            conditional expression to form a criteria for message selection 
	 * @param timeout -
	 *            The timeout value (in milliseconds).
	 * @return A message or null if the timeout expires and no message is
	 *         available.
	 */
	public QAMessage getMessageBySelectorTimeout(String address,
			String selector, long timeout) throws QAExceptionImpl {
		long waitTime = 5000; // sleep interval between db checks (ms)
		Date deadline = new Date(System.currentTimeMillis() + timeout);
		while (true) {
			long until = deadline.getTime() - System.currentTimeMillis();
			if (until <= 0) {
				SimpleMessage msg = getMessageNoWait(address, _mode, selector);
				return (msg);
			}
			if (until > Integer.MAX_VALUE) {
				until = Integer.MAX_VALUE;
			}
			SimpleMessage msg = getMessageNoWait(address, _mode, selector);

			if (msg != null) {
				return (msg);
			}

			waitOn((int)Math.min(waitTime, until));
		}
	}

	/**
	 * Places a given message in the store for a given address. This overload
	 * does not allow the default expiration time to be set.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param address -
	 *            the message's destination
	 * @param message -
	 *            message to be put in the store
	 */
	public void putMessage(String address, QAMessage message)
			throws QAExceptionImpl {
		putMessageTimeToLive(address, message, 0);
	}

	/**
	 * Places a given message in the store for a given address, the lifetime of the
	 * message can be specified explicitly.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param address -
	 *            the message's destination 
	 * @param message -
	 *            message to be put in the store
	 * @param timeToLive -
	 *            the lifetime of the message (millisecond)
	 */
	public void putMessageTimeToLive(String address, QAMessage message,
			long timeToLive) throws QAExceptionImpl {
		SimpleMessage msg = (SimpleMessage)message;

		synchronized (_mgrLock) { 
			
			checkIsOpen();

			MessageObject[] arrDelivery = processMessage(address, msg, timeToLive);
			
			try {
		
				BeanRepositoryTransaction transaction = startSubTransaction();
				for (int i=0; i<arrDelivery.length; i++) {
					addMessageObjectToRepository(msg, arrDelivery[i], transaction);
				}
				endSubTransaction();
				
			} catch (BeanRepositoryException e) {

				throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"), e
						.getMessage(), 1006,
					e.getErrorCode());
			} finally {
				cleanUpSubTransaction();
			
			}

		}
	}

	/**
	 * Retrieve the number of messages waiting in the outgoing (to be sent) and 
	 * incoming (to be received) store for any destination.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
     * @param direction -
	 *            use QueueDepthDirections.INCOMING/OUTGOING
	 * @return The number of messages.
	 */
	public int getQueueDepth(short direction) throws QAExceptionImpl {
		return getQueueDepth(null, direction);
	}
	
	/**
	 * Retrieves the number of messages waiting in the outgoing (to be sent) and 
	 * incoming (to be received) store for a given destination.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param queue -
	 *            the address for the destination whose depth to be retrieved.
	 *            If this parameter is set to null, the number of messages will
	 *            be the aggregate of all available destinations. 
     * @param direction -
	 *            use QueueDepthDirections.INCOMING/OUTGOING
	 * @return The number of messages.
	 */
	public int getQueueDepth(String queue, short direction) throws QAExceptionImpl {
		int nMsg = 0;
		
		checkIsOpen();
	
		if (_agentId == null) {
			throwError(ResMan.getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR_NO_STORE_ID"), 1016);
		}

		synchronized (_mgrLock) { 
			
			checkIsOpen();

			try {
				
				BeanRepositoryTransaction transaction = startSubTransaction();
				
				if (direction == 1 || direction == 0) {

					String queueToCheck = queue;
					if (queueToCheck == null) {
						queueToCheck = Utility.toCanonicalAddress(_agentId + "\\System");
						nMsg = _msgRepos.countAllIncoming(queueToCheck, _agentId, transaction);
					} else {
						// check for all of the same destination (not replyto)
						queueToCheck = Utility.toCanonicalAddress(transformAddress(queueToCheck));
						nMsg = _msgRepos.countIncoming(queueToCheck, _agentId, transaction);
					}
					if (nMsg < 0) {
						throwError(ResMan.getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),  1015);
					}
				}
				
				if (direction == 2 || direction == 0) {
					String queueToCheck = queue;
					if (queueToCheck == null) {
						queueToCheck = Utility.toCanonicalAddress(_agentId + "\\%");
						nMsg += _msgRepos.countAllOutgoing(queueToCheck, _agentId, transaction);
					} else {
						queueToCheck = Utility.toCanonicalAddress(transformAddress(queueToCheck));
						nMsg += _msgRepos.countOutgoing(queueToCheck, _agentId, transaction);
					}
					
					if (nMsg < 0) {
						throwError(ResMan.getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),  1015);
					}
				}
				endSubTransaction();
			} catch (BeanRepositoryException e) {

				throwError(ResMan.getString("IDS_QANYLIB_GETQUEUEDEPTH_ERROR"),
						1015, e.getErrorCode());
			} finally {
				cleanUpSubTransaction();
				
			}
		}
		return nMsg;
	}

	/**
	 * Retrieves a list of all messages waiting to be received for a given 
	 * destination. The retrieved message's content is not loaded into memory, 
	 * in other words, the caller can only view message properties and/or 
	 * its header information. Same as browseMessagesByQueue().
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param queue -
	 *            address of the destination.  If set to null, the message
	 *            list is the aggregate of all available destinations.
	 * @return An enumerator with all messages waiting to be received.
	 */
	public Enumeration browseMessages(String queue) throws QAExceptionImpl {
		return browseMessagesByQueue(queue);
	}


	/**
	 * Retrieves an enumeration of all messages waiting to be received for all addresses. 
	 * The retrieved message's content is not loaded into memory, in other words, the 
	 * caller can only view message properties and/or its header information.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 *  
	 * @return An enumerator with all messages waiting to be received.
	 */
	public Enumeration browseMessages() throws QAExceptionImpl {
		BrowseEnumerator en;
		synchronized (_mgrLock) { 

			checkIsOpen();

			en = new BrowseEnumerator(1, null, this);
		}		
		return en;
	}

	/**
	 * Retrieves an enumeration of all messages waiting to be received for a given 
	 * destination. The retrieved message's content is not loaded into memory, 
	 * in other words, the caller can only view message properties and/or 
	 * its header information. 
	 * <p>
	 * Accesses to this method are synchronized. 
	 * 
	 * @param queueAddr -
	 *            address of the destination. If set to null, the message
	 *            list is the aggregate of all available destinations.
	 * @return An enumerator with all messages waiting to be received.
	 */
	public Enumeration browseMessagesByQueue(String queueAddr)
			throws QAExceptionImpl {
		BrowseEnumerator en;
		synchronized (_mgrLock) { 

			checkIsOpen();

			en = new BrowseEnumerator(2,
					queueAddr, this);
		}		
		return en;
	}

	/**
	 * Retrieves the messages waiting to be received with a given message ID.
	 * The retrieved message's content is not loaded into memory, in 
     * other words, the caller can only view message properties and/or its header information.
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param id -
	 *            message ID used for matching.
	 * @return An enumerator with the matching messages.
	 */
	public Enumeration browseMessagesByID(String id)
			throws QAExceptionImpl {
		BrowseEnumerator en;
		synchronized (_mgrLock) { 

			checkIsOpen();

			en = new BrowseEnumerator(3, id, this);
		}		
		return en;
	}
	
	/**
	 * Retrieves all messages waiting to be received and matching the criteria specified by a given 
     * selector expression  The retrieved message's content is not loaded into memory, in 
     * other words, the caller can only view message properties and/or its header information.
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param selector -
	 *            selector expression used for matching.
	 * @return An enumerator with all messages waiting to be received.
	 */
	public Enumeration browseMessagesBySelector(String selector)
			throws QAExceptionImpl {
		BrowseEnumerator en;
		synchronized (_mgrLock) { 

			checkIsOpen();

			en = new BrowseEnumerator(4,
					selector, this);
		}		
		return en;
	}

	/**
	 * Removes a message from the store before it is sent.
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * <p>
	 * The message ID is a unique string associated with a sent
	 * message that can be used to cancel the message before it was sent to the
	 * server or used to get the ID of a received message. It is generated upon
	 * 	 1. sending a QAMessage via putMessage(), or
	 * 	 2. receiving a QAMessage via getMessage...()
     *
	 * @param messageID -
	 *            ID of the message to cancel.
	 * @return true if succeeded in cancellation, false if no message with
	 *         the given ID could be found. An exception is thrown if the
	 *         message has already been sent.
	 */
	public boolean cancelMessage(String messageID) throws QAExceptionImpl {
		synchronized (_mgrLock) { 

			checkIsOpen();

			try {
				MessageObject msgObj = null;
				
				BeanRepositoryTransaction transaction = startSubTransaction();

				try {
					msgObj = _msgRepos.get( messageID, transaction);
				} catch (NotFoundException nfe) {
					endSubTransaction();
					return false;
				}
				
				// If message is not pending or was already sent.
				if (msgObj.getStatus() != 1 
						|| msgObj.getSyncStatus() == 1) {
					// Can't cancel message.
					throwError(ResMan.getString("IDS_QANYLIB_MSG_CANCEL_ERROR_SENT"), 1019);
				}

				// Get all the msg ids of this message and check to make sure
				// that all the message parts have not been sent.
				UnackedMsg um = new UnackedMsg(msgObj);
				String[] msgIds = um.getMsgPartIds();
				if (_msgRepos.canCancelMessages(msgIds, transaction)) {
					msgObj.setStatus(40);
					msgObj.setStatusTime(new Date(System.currentTimeMillis()));
					msgObj.setSyncStatus(0);
					msgObj.setTarget(msgObj.getOriginator());

					_msgRepos.updateDelivery(msgObj, transaction);
						
					_historyRepos.add(msgObj, transaction);
						
					updateMultiMsgParts(um, transaction);
					setSyncFlag(2, true);
				} else {
					// Can't cancel message.
					throwError(ResMan.getString("IDS_QANYLIB_MSG_CANCEL_ERROR_SENT"), 1019);
				}
				endSubTransaction();

				logInfo(ResMan.getString("IDS_QANYLIB_MSG_CANCELLED", messageID), 6);
			} catch (BeanRepositoryException e) {
				throwError(e.getMessage(), ResMan
						.getString("IDS_QANYLIB_MSG_CANCEL_ERROR"),
						1018, e.getErrorCode());
			} finally {
				cleanUpSubTransaction();

			}
			return true;
		}
		
	}
	
	/**
	 * There is a sync thread that waits in the background to perform a sync
	 * operation.  This method wakes up the sync thread and triggers a sync
	 * operation immediately.
     *
	 * @throws QAExceptionImpl.
	 */
	public void triggerSendReceive() throws QAExceptionImpl {
		synchronized (_mgrLock) { 

			checkIsOpen();
			setSyncFlag(1, false);
		}
	}
	
	/**
	 * Registers a listener to be notified whenever there are new messages 
	 * with destination that matches the given address. 
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param address -
	 *            See destination
	 * @param listener -
	 *            Client-provided listener that will listen for incoming messages.
     *
	 * @throws QAExceptionImpl. 
	 * @see welredex.qanywhere.standaloneclient.QAMessageListener.
	 */
	public void setMessageListener(String address, QAMessageListener listener)
			throws QAExceptionImpl {
		internalSetMessageListener(address, null, listener, 1);
	}

	/**
	 * Registers a listener to be notified whenever there are new messages 
	 * with destination that matches the given address and that match the criteria given by the selector
     * expression
     *
	 * @param address -
	 *            See destination
     * @param selector -
     *            Selector expression used for matching the destination 
	 * @param listener -
	 *            Client-provided listener that will listen for incoming messages.
     * @throws QAExceptionImpl.
	 * @see welredex.qanywhere.standaloneclient.QAMessageListener.
	 */
	public void setMessageListenerBySelector(String address, String selector,
			QAMessageListener listener) throws QAExceptionImpl {
		internalSetMessageListener(address, selector, listener, 1);
	}

	/**
	 * Registers a listener to be notified whenever there are new messages 
	 * with destination that matches the given address. 
	 * 
	 * <p>
	 * Accesses to this method are synchronized.
	 * 
	 * @param address -
	 *            See destination
     * @throws QAExceptionImpl.
     * @see welredex.qanywhere.standaloneclient.QAMessageListener2.
	 */
	public void setMessageListener2(String address, QAMessageListener2 listener)
			throws QAExceptionImpl {
		internalSetMessageListener(address, null, listener, 2);		
	}

	/**
	 * Registers a listener to be notified whenever there are new messages 
	 * with destination that matches the given address and that match the criteria given by the selector
     * expression
     *
	 * @param address -
	 *            See destination
     * @param selector -
     *            Selector expression used for matching the destination 
	 * @param listener -
	 *            Client-provided listener that will listen for incoming messages.
     * @throws QAExceptionImpl.
	 * @see welredex.qanywhere.standaloneclient.QAMessageListener2.
     */
	public void setMessageListenerBySelector2(String address, String selector,
			QAMessageListener2 listener) throws QAExceptionImpl {
		internalSetMessageListener(address, selector, listener, 2);				
	}

	
	private void internalSetMessageListener(String address, String selector,
			Object listener, int type) throws QAExceptionImpl {
		checkIsOpen();

		if (address == null || address.equals("")) {
			throwError(ResMan.getString("IDS_QANYLIB_NO_DEST_ERROR"),
					1003);
		}
		synchronized (_mgrLock) {			
			checkIsOpen();

			ListenerInfo p = (ListenerInfo)_msgListeners.get(address);
			
			if (listener == null) {
				_msgListeners.remove(address);
			} else {
				if (p == null || (p.getType() != type)) {
					ListenerInfo info = new ListenerInfo(selector, type, listener);
					_msgListeners.put(address, info);
				} else {
					p.setSelector(selector);
					p.setMsgListener(listener);
				}
			}
		}

	}

	/**
	 * Gets the listener that is registered to be notified for incoming 
	 * messages with a given address.
	 * 
	 * @param address -
	 *            See destination
     * @throws QAExceptionImpl.
	 * @see welredex.qanywhere.standaloneclient.QAMessageListener.
	 */
	public QAMessageListener getMessageListener(String address)
			throws QAExceptionImpl {
		checkIsOpen();
		ListenerInfo info = (ListenerInfo) _msgListeners.get(address);
		if (info != null && info.getMsgListener() != null) {
			return (QAMessageListener) info.getMsgListener();
		} else {
			return null;
		}
	}

	/**
	 * Gets the listener that is registered to be notified for incoming 
	 * messages with a given address.
	 * 
	 * @param address -
	 *            See destination
     * @throws QAExceptionImpl.
	 * @see welredex.qanywhere.standaloneclient.QAMessageListener2.
	 */
	public QAMessageListener2 getMessageListener2(String address) throws QAExceptionImpl {
		checkIsOpen();
		
		ListenerInfo info = (ListenerInfo) _msgListeners.get(address);
		if (info != null && info.getMsgListener() != null) {
			return (QAMessageListener2) info.getMsgListener();
		} else {
			return null;
		}		
	}

	/********************************************
	 *         Store-related API methods        *
	 ********************************************/

	/**
	 * Retrieves the value of the property with the given name in the client
	 * store, as a string.
     *
     * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or null if the property is not found.
     * @throws QAExceptionImpl.
	 */
	public Object getStoreProperty(String propertyName) throws QAExceptionImpl {
			return getStringStoreProperty(propertyName);
	}

	/**
	 * Retrieves the value of the named boolean property from the client store.
	 * If the property is not found in the store, an exception will
	 * be thrown.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or an exception if the property is not found or is 
	 * not a boolean value.
     * @throws QAExceptionImpl.
	 */
	public boolean getBooleanStoreProperty(String propertyName)
			throws QAExceptionImpl {
		boolean retVal = false;
		try {

			String value = checkPropertyExists(propertyName);

			if (value.toLowerCase().equals("1")) {
				retVal = true;
			} else if (value.toLowerCase().equals("0")){
				retVal = false;
			} else {
				throw new IllegalArgumentException();
			}
		} catch (IllegalArgumentException iae) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
					propertyName), 1026);
		}
		return retVal;
		
	}

	/**
	 * Retrieves the value of the named byte property from the client store.
	 * If the property is not found in the store, an exception will
	 * be thrown.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or an exception if the property is not found or is 
	 * not a byte value.
	 */
	public byte getByteStoreProperty(String propertyName) throws QAExceptionImpl {
		byte retVal = 0;
		try {
			retVal = Byte.parseByte(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 1026);
		}
		return retVal;
	}

	/**
	 * Get short store property
	 * 
	 * @param propertyName
	 * @return short store property
	 * @see #getStoreProperty
	 */
	public short getShortStoreProperty(String propertyName) throws QAExceptionImpl {
		short retVal = 0;
		try {
			retVal = Short.parseShort(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 1026);
		}
		return retVal;
	}

	/**
	 * Get int store property
	 * 
	 * @param propertyName
	 * @return int store property
	 * @see #getStoreProperty
	 */
	public int getIntStoreProperty(String propertyName) throws QAExceptionImpl {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 
							1026);
		}
		return retVal;
	}

	/**
	 * Retrieves the value of the named long property from the client store.
	 * If the property is not found in the store, an exception will
	 * be thrown.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or an exception if the property is not found or is 
	 * not a long value.
	 */
	public long getLongStoreProperty(String propertyName) throws QAExceptionImpl {
		long retVal = 0;
		try {
			retVal = Long.parseLong(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 1026);
		}
		return retVal;
	}

	/**
	 * Retrieves the value of the named float property from the client store.
	 * If the property is not found in the store, an exception will
	 * be thrown.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or an exception if the property is not found or is 
	 * not a float value.
	 */
	public float getFloatStoreProperty(String propertyName) throws QAExceptionImpl {
		float retVal = 0;
		try {
			retVal = Float.parseFloat(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 1026);
		}
		return retVal;
	}

	/**
	 * Retrieves the value of the named double property from the client store.
	 * If the property is not found in the store, an exception will
	 * be thrown.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or an exception if the property is not found or is 
	 * not a double value.
	 */
	public double getDoubleStoreProperty(String propertyName)
			throws QAExceptionImpl {
		double retVal = 0;
		try {
			retVal = Double.parseDouble(checkPropertyExists(propertyName));
		} catch (NumberFormatException nfe) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_CAST_ERROR",
							propertyName), 1026);
		}
		return retVal;
	}

	/**
	 * Retrieves the value of the named string property from the client store.
	 * If the full name is not found and the name has a prefix, the prefix's
	 * ".Type" property is used to look up the type and suffix combination.
	 * 
	 * @param propertyName -
	 *            name of client store property.
	 * @return Value of the specified property or null if the property is not found.
	 */
	public String getStringStoreProperty(String propertyName)
			throws QAExceptionImpl {
		
		checkIsOpen();

		if (propertyName == null || propertyName.length() == 0) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_INVALID_PROP_NAME", propertyName), 1026);
		}

		if (propertyName.length() > 128) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_NAME_TOO_LONG", propertyName), 1026);
		}

		synchronized (_mgrLock) {
			checkIsOpen();
			

			// Try to see if the entire property name exists.
			GlobalPropertyObject retProp = getStorePropertyObject(propertyName);
			
			if (retProp != null) {
				return retProp.getValue();
			} else {
				// Get the possible prefix of the property.
				int idx = propertyName.indexOf(".");

				if (idx >= 0 && idx < propertyName.length() - 1) {
					// If a substring for a prefix exists.
					String prefix = propertyName.substring(0, idx);
					// Look for its type, if one is specified.
					prefix += ".Type";
					String type = null;
					GlobalPropertyObject retType = 
						getStorePropertyObject(prefix);
						
					if (retType != null) {
						type = retType.getValue();
					}

					// If its type exists.
					if (type != null) {
						// Try to search for the type and suffix combination.
						prefix = type + "."
								+ propertyName.substring(idx + 1);
						GlobalPropertyObject retProp2 = 
								getStorePropertyObject(prefix);
						if (retProp2 != null) {
							return retProp2.getValue();
						}
					}
				}

				// Property does not exist.
				return null;
			}		
		}
	}

	/**
	 * Determines whether a property exists in the store or not.
	 * 
	 * @param key -
	 *            name of the property to search for
	 * @return true A property with the specified name exists in the store or
	 *         false Property does not exist. 
	 * @throws QAExceptionImpl.
	 */
	public boolean propertyExists(String key) throws QAExceptionImpl {
		return getStringStoreProperty(key) != null;
	}

	/**
	 * Adds or updates a property in the store. The type of the property will be 
	 * inferred from the parameter type.  
	 * 
	 * @param key -
	 *            name of the property to update.
	 * @param value -
	 *            value of the property to update
	 * @throws QAExceptionImpl.
	 */
	public void setStoreProperty(String key, Object value)
			throws QAExceptionImpl {
		checkIsOpen();
		
		if (value == null) {
			setStringStoreProperty(key, null);
		} else if (value instanceof Boolean) {
			setBooleanStoreProperty(key,
					((Boolean) value).booleanValue());
		} else if (value instanceof Byte) {
			setByteStoreProperty(key, ((Byte) value).byteValue());
		} else if (value instanceof Double) {
			setDoubleStoreProperty(key, ((Double) value)
					.doubleValue());
		} else if (value instanceof Short) {
			setShortStoreProperty(key, ((Short) value).shortValue());
		} else if (value instanceof Integer) {
			setIntStoreProperty(key, ((Integer) value).intValue());
		} else if (value instanceof Long) {
			setLongStoreProperty(key, ((Long) value).longValue());
		} else if (value instanceof Float) {
			setFloatStoreProperty(key, ((Float) value).floatValue());
		} else if (value instanceof String) {
			setStringStoreProperty(key, (String) value);
		} else {
			setStringStoreProperty(key, value.toString());
		}
	}

    /**
     * Sets a boolean property.
     */
	public void setBooleanStoreProperty(String key, boolean value)
			throws QAExceptionImpl  {
		setStringStoreProperty(key, value? "1" : "0");
	}

	/**
	 * Set byte store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setByteStoreProperty(String key, byte value)
			throws QAExceptionImpl {
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set short store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setShortStoreProperty(String key, short value)
			throws QAExceptionImpl  {
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set int store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setIntStoreProperty(String key, int value)
			throws QAExceptionImpl  {
		if (key.equals("ias_MaxDeliveryAttempts")) {
			_maxDeliveryCount = value;		
		}
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set long store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setLongStoreProperty(String key, long value)
			throws QAExceptionImpl  {
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set float store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setFloatStoreProperty(String key, float value)
			throws QAExceptionImpl  {
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set double store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setDoubleStoreProperty(String key, double value)
			throws QAExceptionImpl  {
		setStringStoreProperty(key, String.valueOf(value));
	}

	/**
	 * Set string store property
	 * 
	 * @param key
	 * @param value
	 * @see #setStoreProperty
	 */
	public void setStringStoreProperty(String key, String value)
			throws QAExceptionImpl  {

		// Add checks and call internal method
	
		if (key == null || key.length() == 0) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"),
				ResMan.getString("IDS_QANYLIB_INVALID_PROP_NAME", key), 1027);
		}
		
		// 'ias_' is a reserved string; however, if the setStoreProperty is 
		// being called in order to set the _maxDeliveryAttempts, of course
		// the property name will begin with ias_.
		if (key.startsWith("ias_") && !(key.equals("ias_MaxDeliveryAttempts"))) {
			throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"),
				ResMan.getString("IDS_QANYLIB_INVALID_PROP_NAME", key), 1027);
		}
		
		if (key.length() > 128) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"),
					ResMan.getString("IDS_QANYLIB_PROP_NAME_TOO_LONG", key), 1027);
		}
		
		
		
		internalSetStringStoreProperty(key, value, 0);
	}

	/**
	 * Returns an enumeration of the list of property names for all entries
	 * in the store.
	 * 
	 * @return Enumeration of all the property names in the list.
	 */
	public Enumeration getStorePropertyNames() throws QAExceptionImpl {
		Enumeration enume = null;
		synchronized (_mgrLock) {
			checkIsOpen();
			try {
				BeanRepositoryTransaction transaction = startSubTransaction();
				enume = _globalPropsRepos.getNames( transaction);
				endSubTransaction();
			} catch (BeanRepositoryException e) {

				throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), e
						.getMessage(), 1009,
					e.getErrorCode());
			} finally {
				cleanUpSubTransaction();
				
			}
		}
		return enume;
	}
	
	abstract BeanRepositoryTransaction startSubTransaction() throws BeanRepositoryException, QAExceptionImpl;
	abstract void endSubTransaction() throws BeanRepositoryException;
	abstract void cleanUpSubTransaction() throws QAExceptionImpl;
	
	/********************************************
	 *         Non-API methods                  *
	 ********************************************/

	/**
	 * Retrieves the value of the specified QAnywhere parameter. The parameter
	 * must have been previously set with <code>setProperty</code>.  User are not
	 * supposed to call this method directly.
	 * 
	 * @param name -
	 *            Name of QAnywhere parameter
	 * @return Value of the specified parameter.
	 */
	public String getProperty(String name) throws QAExceptionImpl {
		if (!isValidParameter(name)) {
			throwError(
					ResMan.getString("IDS_QANYLIB_INVALID_PARAMETER", name),
					1010);
		}
		return (String)_props.get(name);
	}

	/**
	 * Sets a QAnywhere parameter to the associated value. User are not
	 * supposed to call this method directly.
	 * 
	 * @param name -
	 *            Name of QAnywhere parameter
	 * @param value -
	 *            Value of parameter
	 */
	public void setProperty(String name, String value) throws QAExceptionImpl {
		if (_isOpen) {
			throwError(ResMan.getString("IDS_QANYLIB_ALREADY_OPEN_ERROR", name),
					1022);
		}

		if (!isValidParameter(name)) {
			throwError(
					ResMan.getString("IDS_QANYLIB_INVALID_PARAMETER", name),
					1010);
		}
		_props.put(name, value);
	}

	/**
	 * Logs a information message to the <code>Logger</code>. User are not
	 * supposed to call this method directly.
	 * 
	 * @param msg -
	 *            message for logging
	 */
	public void logInfo(String msg) {
		if (_logger == null) {
			return;
		} else {
			try {
				_logger.info(msg);
			} catch (IOException e) {
				logError(
					e.getMessage(),
					ResMan.getString("IDS_QANYLIB_OPEN_LOG_FILE_ERROR"),
					1011);
			}
		}
	}

	/**
	 * Logs an information message to the <code>Logger</code > with the
	 * associated log level. User are not supposed to call this method directly.
	 * 
	 * @param msg -
	 *            message for logging
	 * @param severity -
	 *            log level of message
	 */
	public void logInfo(String msg, int severity) {
		if (_logger == null) {
			return;
		} else {
			try {
				_logger.info(msg, severity);
			} catch (IOException e) {
				logError(
					e.getMessage(),
					ResMan.getString("IDS_QANYLIB_OPEN_LOG_FILE_ERROR"),
					1011);
			}
		}
	}

	/**
	 * Logs an error message to the <code>Logger</code > with the associated
	 * log level. User are not supposed to call this method directly.
	 * 
	 * @param msg The error log message.
	 * @param msg2 Optional secondary string appended at the end of the
	 *            error/log message
	 * @param errorCode -
	 *            error code of the message
	 */
	public void logError(String msg, String msg2, int errorCode) {
		if (_logger == null) {
			return;
		} else {
			try {
				_logger.error(msg, msg2, errorCode);
			} catch (IOException e) {
			}
		}
	}
	
	public void logError(String msg, int errorCode) {
		logError(msg, null, errorCode);
	}

	/**
	 * Throws a API-compliant exception and optional log the error message when
	 * something encountered is wrong. User are not supposed to call this method
	 * directly.
	 * 
	 * @param msg The error log message.
	 * @param msg2 Optional secondary string appended at the end of the
	 *            error/log message.
	 * @param errorCode -
	 *            error code of the exception
	 */
	public void throwError(String msg, String msg2, int errorCode)
			throws QAExceptionImpl {
		throwError(msg, msg2, errorCode, -1);
	}
	
	public void throwError(String msg, int errorCode)
	throws QAExceptionImpl {
		throwError(msg, null, errorCode);
	}

	public void throwError(String msg, int errorCode, int ias_error_code)
	throws QAExceptionImpl {
		throwError(msg, null, errorCode, ias_error_code);
	}

	public void throwError(String msg, String msg2, int errorCode, int ias_error_code)
			throws QAExceptionImpl {
		if (ias_error_code == -1)
			logError(msg, msg2, errorCode);
		else
			logError(msg, "["+ias_error_code+"] " + msg2, errorCode);
		throw new QAExceptionImpl(msg, errorCode, ias_error_code, msg2);
	}

	/********************************************
	 *        	   Private methods           *
	 ********************************************/

	/**
	 * Creates the sync agent if needed and starts the background sync,
	 * delete and push notification threads.
	 */
	private void startThreads() throws BeanRepositoryException, QAExceptionImpl {
		if (_syncAgent == null) {
			_syncAgent = _reposFactory.createSyncAgent();
			_syncAgent.initialize(_agentParams);
		}
		try {
			if (_syncThreadObj == null) {
				_agentParams.setDoSync(true); // run initial sync
				_syncThreadObj = new BackgroundThread.SyncThread(this);
				_syncThread = new Thread(_syncThreadObj, "sync" + _agentId);
				_syncThreadObj.setState(BackgroundThread.STATE_STARTED);
				_syncThread.start();
			} else {
				_syncThreadObj.setState(BackgroundThread.STATE_STARTED);
			}
		} catch (Exception e) {
			_syncThreadObj = null;
			throwError(ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
			1008);
		}
		try {
			if (_agentParams.getDeletePeriod() >= 0) {
				if (_deleteThreadObj == null) {
					_deleteThreadObj = new BackgroundThread.DeleteThread(this, _agentParams.getDeletePeriod());
					_deleteThread = new Thread(_deleteThreadObj, "delete" + _agentId);
					_deleteThreadObj.setState(BackgroundThread.STATE_STARTED);
					_deleteThread.start();
				} else {
					_deleteThreadObj.setState(BackgroundThread.STATE_STARTED);
				}
			}
		} catch (Exception e) {
			_deleteThreadObj = null;
			throwError(ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
			1008);
		}
		try {
			if (_agentParams.getPush() == 3) {
				if (_lwpollThreadObj == null) {
					_lwpollThreadObj = new BackgroundThread.LightWeightPollThread(this);
					_lwpollThread = new Thread(_lwpollThreadObj, "lwpoll" + _agentId);
					_lwpollThreadObj.setState(BackgroundThread.STATE_STARTED);
					_lwpollThread.start();
				} else {
					_lwpollThreadObj.setState(BackgroundThread.STATE_STARTED);
				}
			} else if (_agentParams.getPush() != 0) {	
				// If push is not none, then run the notification thread.
					if (_notifThreadObj == null) {
						_notifThreadObj = new BackgroundThread.NotificationThread(this);
						_notifThread = new Thread(_notifThreadObj, "notif" + _agentId);
						_notifThreadObj.setState(BackgroundThread.STATE_STARTED);
						_notifThread.start();
					} else {
						_notifThreadObj.setState(BackgroundThread.STATE_STARTED);
					}
			}
		} catch (Exception e) {
			_notifThreadObj = null;
			_lwpollThreadObj = null;
			throwError(ResMan.getString("IDS_QANYLIB_INIT_THREAD_ERROR"),
			1008);
		}
	}

	private void stopThreads() throws BeanRepositoryException, QAExceptionImpl {
		checkIsOpen();
		if (_msgListenerThreadObj != null) {
			_msgListenerThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
		if (_syncThreadObj != null) {
			_syncThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
		if (_deleteThreadObj != null) {
			_deleteThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
		if (_notifThreadObj != null) {
			_notifThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
		if (_lwpollThreadObj != null) {
			_lwpollThreadObj.setState(BackgroundThread.STATE_STOPPED);
		}
	}

	private void addMessageObjectToRepository(SimpleMessage msg, MessageObject msgObject, 
			BeanRepositoryTransaction transaction) throws BeanRepositoryException, QAExceptionImpl {
		
		int synchType;
		if (msgObject.getTarget().equals(_agentId)) {
			msgObject.setSyncStatus(2);
			synchType = 0;
		} else {
			msgObject.setSyncStatus(0);
			synchType = 2;
		}
		
		_msgRepos.add(msgObject, transaction);
		_historyRepos.add(msgObject, transaction);
		populateMsgPropTable(msg, msgObject.getMsgId(), transaction);
		setSyncFlag(synchType, true);

		logInfo(ResMan.getString("IDS_QANYLIB_PUT_MESSAGE", msgObject.getMsgId()));
	}
	
	void checkIsOpen() throws QAExceptionImpl {
		if (!_isOpen) {

			throwError(ResMan.getString("IDS_QANYLIB_NOT_OPEN_ERROR"),
					1021);
		}
	}

	SimpleMessage getMessageNoWait(String address, short mode, String selector)
			throws QAExceptionImpl {
		checkIsOpen();

		if (address == null || address.equals("")) {
			throwError(ResMan.getString("IDS_QANYLIB_NO_DEST_ERROR"),
					1003);
		}
		String canonicAddress = Utility.toCanonicalAddress(transformAddress(address));
		// Receivable, unexpired messages for the address that are not
		// intermediate parts of a multipart message.
		String filterText = "Address = ? and (ReceiverId is null or ReceiverId <> ? ) "
			+ "and (Status in ( 1, 10 ) ) "
			+ "and (Status = 10 or Expires is null  or Expires > current timestamp) "
			+ "and Kind & 16 = 0 ";

		ArrayList propRefs = null;
		if (selector != null) {
			ExpressionUnparser unparser = ExpressionUnparser.getUnparser(_storeType);
			try {
				selector = unparser.ruleToSql(selector);
			} catch (ParserException pe) {

				throwError(ResMan.getString("IDS_QANYLIB_SELECTOR_SYNTAX_ERROR"),
					pe.getMessage(), 1023);
			}
			propRefs = unparser.getPropRefs();
			filterText += " and (" + selector + ")";
		}

		Filter filter;
		if (propRefs == null) {
			filter = new FilterByCondition(filterText, 2, 
					SchemaNames.BASIC_ORDER_BY);
		} else {
			filter = new FilterBySelector(null, filterText,
					2, propRefs, SchemaNames.BASIC_ORDER_BY);
		}

		Object[] params = new Object[] { canonicAddress, _receiverid};
		SimpleMessage simpleMsg = null;
		synchronized (_mgrLock) {			
			checkIsOpen();
			simpleMsg = getMessageByFilterNoWait(filter, params, mode);
		}
		if (simpleMsg != null) {
	        logInfo(ResMan.getString("IDS_QANYLIB_RECVD_MESSAGE", simpleMsg.getMessageID()));
		}
		return simpleMsg;
	}

	abstract SimpleMessage getMessageByFilterNoWait(Filter filter, Object[] params, 
			short mode) throws QAExceptionImpl;

	private MessageObject[] qaMessageToMessageDeliveryObject(
			SimpleMessage msg, long timeToLive, int chunkSize ) throws QAExceptionImpl {
	
		int priority = msg.getPriority();

		byte[] buf = null;
		int contentSize = -1;
		int kind = 1;

		if (msg instanceof SimpleTextMessage) {
			SimpleTextMessage stm = (SimpleTextMessage)msg;

			try {
				if (stm.getText() == null) {
					buf = null;
				} else {
					buf = stm.getText().getBytes("UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
			}
			kind = 2;
			contentSize = (int) stm.getTextLength();

		} else if (msg instanceof SimpleBinaryMessage) {
			SimpleBinaryMessage sbm = (SimpleBinaryMessage)msg;
			buf = sbm.getContentBytes();
			kind = 1;
			contentSize = (int) sbm.getBodyLength();
		} 

		if (_compressionLevel>0) {
			CompressHelper ch;
			try {
				ch = new CompressHelper(buf);
				buf = ch.compressAll(_compressionLevel);
			} catch (Exception e) {
				throwError("Failed to compress message content", 
						1006);
			}
			msg.setBooleanProperty("ias_Compressed", true);
		}

		Date expiration = (timeToLive == 0) ? null : new Date(
				System.currentTimeMillis() + timeToLive);

	    int chunks = 0;
		if (chunkSize <= 0 || buf == null || buf.length == 0) {
			chunks = 1;
		} else {
		    int bodyLength = buf.length;

		    while (bodyLength > 0) {
				bodyLength -= chunkSize;
		        chunks++;
		    }     
		}
		
	    MessageObject[] msgArray = new MessageObject[chunks];
	    int begin = 0;
	    int end = 0;
		for (int iMsgPart = 0; iMsgPart < chunks; iMsgPart++) {
			begin = end;
            end = begin + chunkSize;
            if (buf == null) {
                begin = end = 0;
            }
            else {
               if (end <= 0 || end > buf.length) {
                 end = buf.length;
               }
            }
            byte[] chunk;
            if (buf == null) {
            	chunk = null;
            } else {
               chunk = new byte[end - begin];
               System.arraycopy(buf,begin,chunk,0,chunk.length);
            }
            
            MessageObject msgObject = new MessageObject();

            // every part except the last is flagged as a multipart fragment
 		    if (iMsgPart != (chunks - 1)) {
		        msgObject.setKind(kind | 0x10);
		    } else {
		        msgObject.setKind(kind);
		    }

			msgObject.setContentSize(contentSize);
			msgObject.setContent(chunk);
			msgObject.setExpires(expiration);
			msgObject.setPriority(priority);
			msgObject.setOriginator(_agentId);
			
			msgArray[iMsgPart] = msgObject;
		}
		
		if (chunks == 1) {
		    byte[] props = null;
		    HashMap tmpHashtable = new HashMap();
	
			if (msg.getInReplyToID() != null) {
				tmpHashtable.put("QAInReplyToID", msg.getInReplyToID());
			}
	
			if (msg.getReplyToAddress() != null) {
				tmpHashtable.put("QAReplyToAddress", Utility.toCanonicalAddress(msg.getReplyToAddress()));
			}

			Enumeration tmpEnumeration = msg.getPropertyNames();
	
			while (tmpEnumeration.hasMoreElements()) {
				String tmpKey = (String) tmpEnumeration.nextElement();
				tmpHashtable.put(tmpKey, msg.getProperty(tmpKey));
			}
	
			try {
				props = Utility.flattenProperties(tmpHashtable);
			} catch (IOException e) {
	
				throwError("Failed to write properties.", e.getMessage(),
						1);
			}
			msgArray[0].setProps(props);
		}
		return msgArray;
	}

	SimpleMessage messageDeliveryToQAMessage(UnackedMsg msgDelivery, BeanRepositoryTransaction transaction) throws QAExceptionImpl {
		
		MessageObject msgObj = msgDelivery.getMsgObject();
		
		int deliveryCount = 0;
		SimpleMessage simpleMessage = populateQAMessageContent(msgDelivery , transaction);

		simpleMessage.reset();
		
		simpleMessage.setInternalContentSize(msgObj.getContentSize());
		
		simpleMessage.setInternalMessageId(msgObj.getMsgId()); // internal
	
		// QAMessageImp::timestamp and expiration are InternalTimestamp and
		// InternalExpiration respectively
		if (simpleMessage.getProperty("ias_Timestamp") != null) {
			long v = ((Long) simpleMessage.getProperty("ias_Timestamp")).longValue();
			simpleMessage.setInternalTimestamp(new Date(v));
		} else {
			simpleMessage.setInternalTimestamp(null);
		}

		simpleMessage.setInternalExpiration(msgObj.getExpires());
		simpleMessage.setAddress(Utility.fromCanonicalAddress(msgObj.getAddress()));

		simpleMessage.setPriority(msgObj.getPriority());
		simpleMessage.setStringProperty("ias_Originator", msgObj.getOriginator());
		
		try {
			MessagePropsObject dc = new MessagePropsObject();
			dc.setMsgId(msgObj.getMsgId());
			dc.setName("ias_DeliveryCount");
			_msgPropsRepos.get(dc, transaction);
			deliveryCount = Integer.parseInt(dc.getValue());
		} catch (NotFoundException e1) {
			// expected (first time it's not there) 
		} catch (BeanRepositoryException e) {
			throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), 
					e.getMessage(), 1007, e.getErrorCode());
		}
		
		if (deliveryCount > 1) {
			simpleMessage.setInternalRedelivered(true);
		}

		simpleMessage.setIntProperty("ias_DeliveryCount", deliveryCount);

		return simpleMessage;
	}
	
	private void internalSetStringStoreProperty(String key, String value, 
			int modifiers) 
		throws QAExceptionImpl  {
		
		// A null value only updates a property that already exists.
		synchronized (_mgrLock) {
			checkIsOpen();
			
			GlobalPropertyObject prop = new GlobalPropertyObject();
			prop.setName(key);
			prop.setValue(value);
			prop.setModifiers(modifiers);
			prop.setLast_Modified(null);
			
			try {

				BeanRepositoryTransaction transaction = startSubTransaction();

				if (value != null) {
					_globalPropsRepos.upsert(prop, transaction);
				} else {
					try {
						// Try to find whether there is a property with 
						// the given name.
						_globalPropsRepos.get(key, transaction);
						_globalPropsRepos.update(prop, transaction);
					} catch (NotFoundException nfe) {
					}
				} 

				endSubTransaction();
			} catch (BeanRepositoryException e) {
	
				throwError(ResMan.getString("IDS_QANYLIB_PROP_STORE_ERROR"), e
						.getMessage(), 1009,
					e.getErrorCode());
			} finally {
				cleanUpSubTransaction();
				
			}
		}

	}

	private SimpleMessage populateQAMessageContent(UnackedMsg msgDelivery, 
			BeanRepositoryTransaction transaction) 
		throws QAExceptionImpl {
		
		MessageObject msgObj = msgDelivery.getMsgObject();
	
		HashMap tmpHashtable = null;
		
		try {
			tmpHashtable = Utility.unflattenProperties(msgObj.getProps());			
		} catch (IOException e) {
			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"),
					e.getMessage(), 1002);
		}
		
		SimpleMessage message = null;
		long totalSize = msgObj.getContentSize();
		boolean gotAllContent = (totalSize <= _maxInMemory) ? true : false;
		
		if (!gotAllContent && _mode == 0) {
			throwError(ResMan.getString("IDS_QANYLIB_UNEXPECTED_EOM_ERROR"),
					1012);
		}

		if (totalSize < 0) {
			msgObj.setContent(null);
			message = createQAMessage(msgObj.getKind(), msgObj.getMsgId(), 
					tmpHashtable, null, true, transaction );
			return message;
		} 

		if (!gotAllContent) {
			message = createQAMessage(msgObj.getKind(), msgObj.getMsgId(), 
					tmpHashtable, null, false, transaction );
			message.writeContent(transaction, msgDelivery);
			return message;
		}
		
		byte[] buf = null;
		
		if (totalSize * 4 < _maxInMemory) {
			buf = new byte[(int)(totalSize * 4) + 10];
		} else {		
			buf = new byte[(int)_maxInMemory];
		}
	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();	
		
		String[] msgPartIds = msgDelivery.getMsgPartIds();
		
		for (int i = 0; i < msgPartIds.length; i++) {	
			readContentFromMsg(msgPartIds[i], buf, baos, transaction);
		}

		buf = baos.toByteArray();
		Object value = tmpHashtable.get("ias_Compressed");
		if (value != null && ((Boolean)value).booleanValue() ) {
			CompressHelper ch = new CompressHelper(buf);
			try {
				buf = ch.uncompressAll();
			} catch (Exception e1) {
				throwError("Failed to uncompress message content", 
						1007);
			}
		}
		if (buf == null && totalSize == 0) {
			buf = new byte[0];
		}
		msgObj.setContent(buf);
		message = createQAMessage(msgObj.getKind(), msgObj.getMsgId(), tmpHashtable, buf, true, transaction);
		
		return message;
	}
	
	
	private void readContentFromMsg(String msgId, byte[] buf, 
			ByteArrayOutputStream baos, BeanRepositoryTransaction transaction) 
			throws QAExceptionImpl {
	    int nBytesRead = 0;
		int nContentOffset = 0;

		while ( true) {
		    try {
				nBytesRead = (int) _msgRepos.getContentBytes(msgId, 
						nContentOffset, buf, transaction);
			    if (nBytesRead < 0) {
			        break;
			    } else {
					baos.write(buf, 0, nBytesRead);
					nContentOffset += nBytesRead;
			    }
		    } catch (BeanRepositoryException e) {
				throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), e
						.getMessage(), 1009,
					e.getErrorCode());
		    }
		}
	}
	
	private SimpleMessage createQAMessage(int msgKind,
			String internalId, HashMap props, byte[] buf, boolean gotAllContent,
			BeanRepositoryTransaction transaction) 
		throws QAExceptionImpl {

		SimpleMessage qm;
		
		switch (msgKind) {
			case 1: {
				SimpleBinaryMessage sbm = new SimpleBinaryMessage(_agentId, this);
				setMessageProperties(sbm, props);
				sbm.setInternalMessageId(internalId);
				if (gotAllContent && buf != null) {
					sbm.writeBinary(buf, 0, buf.length);
				}
				qm = sbm;
				break;
			}
			default: {
				SimpleTextMessage stm = new SimpleTextMessage(_agentId, this);
				setMessageProperties(stm, props);
				stm.setInternalMessageId(internalId);
				if (gotAllContent) {
					try {
						stm.setText(buf == null? null: new String(buf, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						stm.setText(new String(buf));
					}
				}
				qm = stm;
				break;
			}
		}
		qm.setInternalInMemory(gotAllContent);
		return qm;

	}

	void updateMultiMsgParts(UnackedMsg um, BeanRepositoryTransaction transaction) 
	 throws QAExceptionImpl, BeanRepositoryException {
		if (!um.isMultiPartMsg()) {
			return;
		}
		
		String[] msgIds = um.getMsgPartIds();
		DeliveryObject msgObj = um.getMsgObject();
		int kind = msgObj.getKind();
		String msgId = msgObj.getMsgId();
		msgObj.setKind(kind | 0x10);
		for (int i = 0; i < msgIds.length - 1; i++) {
			msgObj.setMsgId(msgIds[i]);
			_msgRepos.updateDelivery(msgObj, transaction);
		}
		msgObj.setKind(kind);
		msgObj.setMsgId(msgId);
	}

	/**
	 * Single-locked method for "passive" sleep in the current thread.
	 */
	private void waitOn(int millis) {
		synchronized (this) {
			try {
				wait(millis);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}
	
	private void setMessageProperties(SimpleMessage message, HashMap props)
			throws QAExceptionImpl {
		// find InReplyToID, ReplyToAddress, and UserProperties, and insert
		// them separately
		Iterator iter = props.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key.equals("QAInReplyToID")) {
				message.setInReplyToID((String)props.get(key));
			} else if (key.equals("QAReplyToAddress")) {
				message.setReplyToAddress(Utility.fromCanonicalAddress((String)props.get(key)));
			} else {
				message.setProperty(key, props.get(key));
			}
		}
	}
	
	private GlobalPropertyObject getStorePropertyObject(String propName)
		throws QAExceptionImpl {
		GlobalPropertyObject object = null;
		try {		
			BeanRepositoryTransaction transaction = startSubTransaction();
			object = _globalPropsRepos.get(propName, transaction);
			endSubTransaction();
		} catch (NotFoundException e) {
		    try {
				endSubTransaction();
		    } catch (BeanRepositoryException e1) {
		    }
			return null;
		} catch (BeanRepositoryException e) {
			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), e.getMessage(), 
					1009, 
					e.getErrorCode());
		} finally {
			cleanUpSubTransaction();
			
		}
		return object;
	}

	void setSyncFlag(int newType, boolean fromCaller) {
		boolean setSyncAgent = false;
		boolean doNotifyThread = false;

		switch(newType) {
		case 0: 
		case 16:
			return;
		case 2:
		case 4: 
		case 2048:
			// no sync for on-demand policy; no immediate wake-up for scheduled policy
			setSyncAgent = _agentParams.getPolicy() != 2;
			doNotifyThread = _agentParams.getPolicy() != 0;
			break;
		case 1:
			setSyncAgent = true;
			doNotifyThread = true;
			break;
		}

		if (setSyncAgent) {
			_agentParams.setDoSync(true);
			if (fromCaller) {
				_syncOnEndTrans = true;
			} else {
				if (doNotifyThread) {
	
					if (_syncThreadObj != null) {
						_syncThreadObj.notifyThread();
					}
				}
			}
		}
	}

	/**
	 * Put message using a given transaction
	 * 
	 * @param address -
	 *            The destination
	 * @param qaMessage -
	 *            Message to be put in the repository
	 * @param timeToLive -
	 *            The lifetime of the message in the repository (millisecond)
	 * @param transaction -
	 *            Transaction object
	 * @throws QAExceptionImpl, BeanRepositoryException
	 */
	public void putMessageWithTrans(String address, QAMessage qaMessage,
			long timeToLive, BeanRepositoryTransaction transaction)
	throws QAExceptionImpl, BeanRepositoryException {
		SimpleMessage msg = (SimpleMessage)qaMessage;
			MessageObject[] arrDelivery = processMessage(address, msg, timeToLive);
			for (int i=0; i<arrDelivery.length; i++) {
			    addMessageObjectToRepository(msg, arrDelivery[i], transaction);
			}
		}

	/**
	 * Signal to all waiting threads their waiting is done.
	 */
	public void signalWaiters() {
		if (_msgListenerThreadObj != null) {
			_msgListenerThreadObj.notifyThread();
		}
		synchronized (this) {
			notify();
		}
	}
	
	/** 
	 * Opens the repositories, reads the store id, checks the agent
	 * parameters and starts the background threads.
	 * 
	 * @exception QAExceptionImpl 
	 */
	void internalOpen() throws QAExceptionImpl {
		if (_isOpen) {
			return;
		}
		boolean newRepository = (_msgRepos == null);

		if (_agentParams == null) {
			_agentParams = new AgentParams();
		}
		
		processParameters();
		
		_reposFactory.open();
		
		try {
			_msgRepos = _reposFactory.createMessageRepository();
			_globalPropsRepos = _reposFactory.createGlobalPropsRepository();
			_msgPropsRepos = _reposFactory.createMessagePropsRepository();
			_historyRepos = _reposFactory.createHistoryRepository();
			_syncStatRepos = _reposFactory.createSyncStatRepository();

		} catch (BeanRepositoryException e) {
			
			throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_OPEN_ERROR"), 
					e.getMessage(), 1009, 
					e.getErrorCode());
		}

		
		if (newRepository) {		
			// generate a receiverid for this object.
			_receiverid = getGuid();
		} 
		_isOpen = true;

		try {
			try {
				BeanRepositoryTransaction transaction = startSubTransaction();
				try {
					_agentId = _syncStatRepos.get(transaction).getMl_user();
				} catch (NotFoundException e1) {
						// expected for the very first open only.  
		    		}
				
				// Read the max delivery attempts from the store unless it was
				// given as a parameter.
				if (_props.get("ias_MaxDeliveryAttempts") == null) {
					try {
						GlobalPropertyObject delCountObj = 
							_globalPropsRepos.get("ias_MaxDeliveryAttempts", transaction);
						_maxDeliveryCount = Integer.parseInt(delCountObj.getValue());
					} catch (NumberFormatException e1) {
			        } catch (NotFoundException e1) {
			        }
				}
				
				endSubTransaction();
				
			} finally {
				cleanUpSubTransaction();
				
			}

			setAgentParams();
			// start the background threads.
			startThreads();
			if (_agentParams.getPush() == 1
					|| _agentParams.getPush() == 2) {
				try {
					startDBLSN();
					registerWithListenerAgent();
					logInfo(ResMan.getString("IDS_QAAGENT_LT_STARTED", 
							String.valueOf(_agentParams.getListenerReceivePort())));
				} catch (SocketException e3) {
					throwError(ResMan.getString("IDS_QAAGENT_FAIL_LT"), 
							e3.getMessage(), 1000);
				}
			}
		} catch (QAExceptionImpl e) {
			try {
				close();
			} catch (Exception e1) {
			}	
			throw e;		
		} catch (BeanRepositoryException e) {
			try {
				close();
			} catch (Exception e1) {
			}	
			throwError(ResMan.getString("IDS_QANYLIB_INIT_ERROR"), e.getMessage(),
					1000, e.getErrorCode());
		}		
		logInfo(ResMan.getString("IDS_QANYLIB_AGENT_ID", _agentId));		
	}	
	
	boolean setAndCheckDeliveryCount(ContentObject contentObject, BeanRepositoryTransaction transaction) 
		throws QAExceptionImpl {
		return (incrementMsgDeliveryCount(contentObject, transaction) <= _maxDeliveryCount
				|| _maxDeliveryCount == -1);
	}

	int incrementMsgDeliveryCount(ContentObject contentObject, BeanRepositoryTransaction transaction) 
		throws QAExceptionImpl {
		
		int deliveryCount = 0;
		
		MessagePropsObject dc = new MessagePropsObject();

		try {
			try {
				dc.setMsgId(((MessageObject) contentObject).getMsgId());
				dc.setName("ias_DeliveryCount");
				_msgPropsRepos.get(dc, transaction);

				deliveryCount = Integer.parseInt(dc.getValue());
			
			} catch (NotFoundException e1) {
				// expected (first time it's not there) 
			}
			deliveryCount++;
			dc.setValue(String.valueOf(deliveryCount));
			_msgPropsRepos.upsert(dc, transaction);
		} catch (BeanRepositoryException e) {
			
			throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), e.getMessage(), 
					1007, e.getErrorCode());
		}
		return deliveryCount;
	}

	private boolean isListenerAgentRunning() throws SocketException {
		return sendUDPCommand("[_ping_]ackport=" + _agentParams.getListenerReceivePort() + ";1", 1);
	}

	private boolean sendUDPCommand(String udpToSend, int repetitions) throws SocketException {
		_agentParams.setAckReceived(false);
		DatagramSocket socket = null;
		try {
	      	//  Create a socket.
	        InetAddress destAddress = InetAddress.getByName("127.0.0.1");
	        socket = new DatagramSocket(0, destAddress);

	      	DatagramPacket packet;
	
	      	byte[] buf = udpToSend.getBytes("UTF8");
	      	packet = new DatagramPacket(buf, buf.length, destAddress,
	              _agentParams.getListenerSendPort());
	
	        for (int i=0; i < repetitions; i++) {
	      		socket.send(packet);
	
	      		// wait up to 3 seconds for the acknowledgement
	      		for (int j=0; j < 3; j++) {
	      			try {Thread.sleep(1000);}catch (InterruptedException e) {}
	      			if (_agentParams.getAckReceived())
	      				break;
	      		}
	      		if (_agentParams.getAckReceived())
	      			break;		
	      	}
		} catch (UnknownHostException e) {
			throw new SocketException(e.getMessage());
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return _agentParams.getAckReceived();
	}
	
	private void registerWithListenerAgent() throws SocketException, QAExceptionImpl{
		int numAttempts = 3;

		boolean qnetstatReceipientWasAdded = sendUDPCommand(
				"[_register_handler_]ackport=" + _agentParams.getListenerReceivePort() + ";recipient=" + 
				_agentId + ";subject='qnetstat';content='"+ _agentId +
				"';action='socket port="+  
					_agentParams.getListenerReceivePort() + 
					";sendText=[netstat]$adapters!$network_names!$best_adapter_name!" +
					"$best_network_name!$best_ip!$best_adapter_mac;recvText=ack;timeout=30'1", numAttempts);

		if (qnetstatReceipientWasAdded) {
			qnetstatReceipientWasAdded = sendUDPCommand("[_register_recipient_]ackport=" + 
					_agentParams.getListenerReceivePort() + ";" + _agentId + "1", numAttempts);
			if (qnetstatReceipientWasAdded) {
				// Need to invoke a handler when the IP changes, because keepalive will not kick in to reset the connection
				//  if the session was established before the changed IP address, instad communication would hang until the
				//  next refresh cycle
				qnetstatReceipientWasAdded = sendUDPCommand("[_register_handler_]ackport=" + 
					_agentParams.getListenerReceivePort() + ";recipient=" + 
					_agentId + ";message=_BEST_IP_CHANGED_;" +
					"action='socket port="+  
						_agentParams.getListenerReceivePort() + 
						";sendText=[netstat]$adapters!$network_names!$best_adapter_name!" +
						"$best_network_name!$best_ip!$best_adapter_mac;recvText=ack;timeout=30'1", numAttempts);	
				if (qnetstatReceipientWasAdded) {
					qnetstatReceipientWasAdded = sendUDPCommand("[_register_handler_]ackport=" + 
							_agentParams.getListenerReceivePort() + ";recipient=" + 
							_agentId + ";subject='qa';content='"+ _agentId +
							"';action='socket port="+  
								_agentParams.getListenerReceivePort() + 
								";sendText=" + "$message" + ";recvText=ack;timeout=30'1", numAttempts);
					if (qnetstatReceipientWasAdded) {
							sendUDPCommand("[qnetstat]" + _agentId + "1", 1);
					}
				}
			}
		}
		if (!qnetstatReceipientWasAdded) {
			throwError(ResMan.getString("IDS_QAAGENT_FAIL_REG_DBLSN"), 1000);
		}
	}

	private void startDBLSN() throws SocketException, QAExceptionImpl{
		if (!Platform.isWindows()) {
			throwError(ResMan.getString("IDS_QAAGENT_FAIL_DBLSN"), 
					"dblsn not supported on non-Windows platform", 1000);
		}
		if (isListenerAgentRunning()) {
			return;
		}
		
		String sqlanywhere = "";
		try {
			sqlanywhere = System.getenv("SQLANY12");
			if (sqlanywhere != null) {
				sqlanywhere += "\\bin32\\";
			} else {
				sqlanywhere = "";
			}
		} catch (NoSuchMethodError nsme) {
			sqlanywhere = "";
		}
		StringBuffer argsBuffer = new StringBuffer();
		String executeFileName = sqlanywhere + "dblsn.exe";		

		argsBuffer.append(" -hautostop ");

		argsBuffer.append("-q ");

		argsBuffer.append("-u ");
		argsBuffer.append("ias_" + _agentId + "_lsn ");


		argsBuffer.append("-m ");

		if (_logger != null) {
			argsBuffer.append("-v3 ");
		}
		
		if (_props.get("LOG_FILE") != null) {
			String logFileName = (String) _props.get("LOG_FILE");
			int idx = logFileName.lastIndexOf(".");
			int idx2 = idx == -1? logFileName.length(): idx;
			String lsnLogFileName = 
				logFileName.substring(0, idx2) + "_lsn" + logFileName.substring(idx2);
			argsBuffer.append("-ot ");
			argsBuffer.append("\"" + lsnLogFileName + "\" ");
		}

		argsBuffer.append("-e ");
		argsBuffer.append(_agentId);			

		argsBuffer.append(" -t+ ");
		argsBuffer.append(_agentId);


		argsBuffer.append(" -x ");
		if (_agentParams.getType() == 1) {
			argsBuffer.append("tls(" + _agentParams.getMLLsnConnString() + ") ");
		} else if (_agentParams.getType() == 2) {
			argsBuffer.append("http(" + _agentParams.getMLLsnConnString() + ") ");
		} else if (_agentParams.getType() == 3) {
			argsBuffer.append("https(" + _agentParams.getMLLsnConnString() + ") ");
		} else {
			argsBuffer.append("tcpip(" + _agentParams.getMLLsnConnString() + ") ");
		}

		if (_agentParams.getPush() == 1) {
			argsBuffer.append("-pc+ ");
		} else {
			argsBuffer.append("-pc- ");
		}

		// listener agent send address (for sending UDP notification to QAListener)
		argsBuffer.append("-a ");
		argsBuffer.append("\"Port=" + _agentParams.getListenerSendPort() + "\" ");
		
		if (_agentParams.getPassword() != null) {
			argsBuffer.append("-w ");
			argsBuffer.append(_agentParams.getPassword());
		}
				
		try {
			boolean b = nativeLaunchProcess(executeFileName, argsBuffer.toString());
			if (!b) {
				throwError(ResMan.getString("IDS_QAAGENT_FAIL_DBLSN"),
						1000);
			}
		} catch (UnsatisfiedLinkError e) {
			throwError(ResMan.getString("IDS_QAAGENT_FAIL_DBLSN"),
					e.getMessage(), 1000);
		}
	}
	
	private static native boolean nativeLaunchProcess(String executeFileName, String argsString);

	private void setAgentParams() throws QAExceptionImpl, BeanRepositoryException {
		// Check again on the StoreId.
		if (_agentId == null || !_agentId.equals(_agentParams.getStoreId())) {
			throwError(ResMan.getString("IDS_QAAGENT_AGENT_ID_ERROR", _agentId),
					1000);
		}

		if (_storeIdsInUse.contains(_agentId)) {
			throwError(ResMan.getString("IDS_QAAGENT_INSTANCE_ALREADY_RUNNING", _agentId),
					1000);
		}

		_storeIdsInUse.add(_agentId);
		_holdsStoreId = true;

		internalSetStringStoreProperty("ias_MaxUploadSize", 
				String.valueOf(_agentParams.getIncUpload()), 0);
		
		internalSetStringStoreProperty("ias_MaxDownloadSize", 
				String.valueOf(_agentParams.getIncDownload()), 0);
		
		
		// Set the policy property
		String sPolicy;
		if (_agentParams.getPolicy() == 0) {
			sPolicy = "scheduled";
			internalSetStringStoreProperty("ias_schedule_interval", String.valueOf(_agentParams.getSchedulePeriod()), 
					2);			
		} else if (_agentParams.getPolicy() == 2) {
			sPolicy = "ondemand";
		} else {
			sPolicy = "automatic";
		}
		
		internalSetStringStoreProperty("ias_policy", sPolicy, 
				2);

		// Set the push notification property
		String pushNotification;
		if (_agentParams.getPush() == 1) {
			pushNotification = "connected";
		} else if (_agentParams.getPush() == 2){
			pushNotification = "disconnected";
		} else if (_agentParams.getPush() == 3){
			pushNotification = "lwpoll";
		} else {
			pushNotification = "none";
		}
		
		internalSetStringStoreProperty("ias_push_notifications", pushNotification, 
				2);
		
	}
	
	private void processParameters() throws QAExceptionImpl {
		try {
		
			// Log File related parameters.
			int log_level = 0;

			// Check for existence of log file first.
			if (_props.get("LOG_FILE") != null) {
				log_level = 1;	
			}
			if (_props.get("LOG_LEVEL") != null) {
				log_level = Integer.parseInt((String) _props.get("LOG_LEVEL"));
				if (log_level > 6 || log_level < 0) {
					throw new IllegalArgumentException();
				}
			}
		
			if (log_level > 0) {
				_logger = new Logger((String) _props.get("LOG_FILE"), log_level);
				logInfo(ResMan.getString("IDS_QANYLIB_LOGGING_STARTED"));
			}
			String connectParams = (String) _props.get("CONNECT_PARAMS");
			_compressionLevel = 0;
			
			if (_props.get("COMPRESSION_LEVEL") != null) {
				_compressionLevel = Integer.parseInt((String) _props.get("COMPRESSION_LEVEL"));
				if (_compressionLevel > 9 || _compressionLevel < 0) {
					throw new IllegalArgumentException();
				}
			}
			
			if (_props.get("ias_MaxDeliveryAttempts") != null) {
				_maxDeliveryCount = 
					Integer.parseInt((String) _props.get("ias_MaxDeliveryAttempts"));
			}
			
			_maxInMemory = 1024 * 1024; // 1M
			
			if (_props.get("MAX_IN_MEMORY_MESSAGE_SIZE") != null) {
				_maxInMemory = Long.parseLong((String) _props.get("MAX_IN_MEMORY_MESSAGE_SIZE"));
				if (_maxInMemory < 0) {
					throw new IllegalArgumentException();
				}
				_maxInMemory += _maxInMemory % 2;
			}
			
			logInfo("LOG_FILE=" + (String) _props.get("LOG_FILE"));
		
			// Also set agent param properties.
			
			String storeId = (String) _props.get("STORE_ID");
			
			if (storeId != null && storeId.length() > 0) {
				logInfo("STORE_ID=" + storeId);
			} else {
				throwError(
					ResMan.getString("IDS_QAAGENT_AGENT_ID_REQD"), 
					1000);
			}
			
			_agentParams.setStoreId(storeId);
				
			if (connectParams != null) {

				_agentParams.setDBConnString(connectParams);

				// Strip the password value for printing to the logfile, 
				// so that passwords are not logged for security.
				String tempParams = 
					";" + connectParams + ";"; // to facilitate parsing
				tempParams = tempParams.toLowerCase();

				StringBuffer newTempParams = new StringBuffer();

				int check = 0;
				int from = check;
				do {
					check = tempParams.indexOf(";pwd=", from);
					if (check == -1) {
						newTempParams.append(tempParams.substring(from));
						break;
					} else {
						newTempParams.append(tempParams.substring(from, check));
  						newTempParams.append(";pwd=****");
						from = tempParams.indexOf(";", check+1);
					}
				} while (from != -1);
				
				String strToPrint = newTempParams.toString();
				strToPrint = strToPrint.substring(1, strToPrint.length()-1);
				
				logInfo("CONNECT_PARAMS=" + strToPrint);
			} else 	{
				String connStr = "dbf=" + storeId + ".udb;" +
						"uid=" + "ml_qa_user" + ";" +
						"pwd=" + "qanywhere";
				_agentParams.setDBConnString(connStr);
			}
			
			String key = (String) _props.get(
					"STORE_ENCRYPTION_KEY");
			
			if (key != null) {
				String connString = 
					_agentParams.getDBConnString() + ";dbkey="+key;
				_agentParams.setDBConnString(connString);
			}

			logInfo("COMPRESSION_LEVEL=" + _compressionLevel);
			logInfo("MAX_IN_MEMORY_MESSAGE_SIZE=" + _maxInMemory);
			
			String protocolType = (String) _props.get("ML_PROTOCOL_TYPE");
			if (protocolType != null) {
				logInfo("ML_PROTOCOL_TYPE=" + protocolType);
				if (protocolType.toLowerCase().equals("tcpip")) {
					_agentParams.setType(0);
				} else if (protocolType.toLowerCase().equals("http")) {
					_agentParams.setType(2);
				} else if (protocolType.toLowerCase().equals("https")) {
					_agentParams.setType(3);
				} else if (protocolType.toLowerCase().equals("tls")) {
					_agentParams.setType(1);
				} else {
					throw new IllegalArgumentException();
				}
			}
			
			String mlConnString = (String) _props.get("ML_PROTOCOL_PARAMS");
			
			if (mlConnString == null) {
				mlConnString = "host=localhost;port=2439";
			}
			logInfo("ML_PROTOCOL_PARAMS=" + mlConnString);
			
			if (protocolType != null && protocolType.toLowerCase().startsWith("http")) {
				String str = mlConnString + ";_user_agent=" + 
						"QAnywhereULSync/12.0.1.4086";
				_agentParams.setMLConnString(str);
				
				str = mlConnString + ";_user_agent=" + 
						"QAnywhereLsn/12.0.1.4086";
					_agentParams.setMLLsnConnString(str);
			} else {
				_agentParams.setMLConnString(mlConnString);
				_agentParams.setMLLsnConnString(mlConnString);
			}			
			
			int iStart;
			int iEnd;
			
			mlConnString = _agentParams.getMLConnString();
			
			for (int j=0; j < 2; j++) {
				iStart = (j==0 ? mlConnString.indexOf("host=") : mlConnString.indexOf("port="));
				if (iStart >= 0) {
					iEnd = mlConnString.indexOf(";", iStart);
					if (iEnd < 0)
						iEnd = mlConnString.length();
					if (j==0) {
						_agentParams.setServerHost(mlConnString.substring(iStart+5, iEnd));
					} else {
						_agentParams.setServerPort(Integer.parseInt(mlConnString.substring(iStart+5, iEnd)));
					}
				}			
			}
					
			String user = (String) _props.get("ML_PROTOCOL_USERNAME");
			if (user != null) {			
				logInfo("ML_PROTOCOL_USERNAME=" + user);
			}
			_agentParams.setUserName(user);
			
			String password = (String) _props.get("ML_PROTOCOL_PASSWORD");
			_agentParams.setPassword(password);
			
			String policy = (String) _props.get("POLICY");

			if (policy != null ) {			
				logInfo("POLICY=" + policy);
				if (policy.toLowerCase().startsWith("scheduled")) {
					_agentParams.setPolicy(0);
					try {
						String str = policy.substring(10, policy.length() -1);
						_agentParams.setSchedulePeriod(Integer.parseInt(str)); 
					} catch (IndexOutOfBoundsException ioobe) {
						throw new IllegalArgumentException();
					}
				} else if (policy.toLowerCase().equals("automatic")) {
					_agentParams.setPolicy(1);
				} else if (policy.toLowerCase().equals("ondemand")) {
					_agentParams.setPolicy(2);
				} else {
					throw new IllegalArgumentException();
				}
			}
			
			String delPeriod = (String) _props.get("DELETE_PERIOD");
			if (delPeriod != null ) {			
				logInfo("DELETE_PERIOD=" + delPeriod);
				int days = Integer.parseInt(delPeriod);
				// convert non-positive values to -1 for the purposes of _agentParams
				days = days > 0 ? days : -1;
				_agentParams.setDeletePeriod(days);
			}

			String option;
			int maxSize;

			// defaults are:  
			//		INC_DOWNLOAD = -1
			//		INC_UPLOAD = 262144
			for (int i=0; i <2; i++) {
				if (i==0) {
					option = (String) _props.get("INC_DOWNLOAD");
				} else {
					option = (String) _props.get("INC_UPLOAD");
				}
				if (option == null) {
					option = i==0 ? "-1" : "256k";
					maxSize = i==0 ? -1 : 256*1024;
				} else {
					if (option.charAt(option.length()-1) == 'k' || option.charAt(option.length()-1) == 'K') {
						maxSize = Integer.parseInt(option.substring(0, option.length()-1))*1024;
					} else {
						if (option.charAt(option.length()-1) == 'm' || option.charAt(option.length()-1) == 'M') {
							maxSize = Integer.parseInt(option.substring(0, option.length()-1))*1024*1024;
						} else {
							maxSize = Integer.parseInt(option);
						}
					} 
				}
				maxSize = maxSize > 0 ? maxSize : i==0 ? -1 : 256*1024;	
				if (i==0) {
					_agentParams.setIncDownload(maxSize);
					logInfo("INC_DOWNLOAD=" + option);
				} else {
					_agentParams.setIncUpload(maxSize);
					logInfo("INC_UPLOAD=" + option);
				}
	
			}
			

			String push = (String) _props.get("PUSH");
			
			if (push != null ) {			
				logInfo("PUSH=" + push);
				if (push.toLowerCase().equals("connected")) {
					_agentParams.setPush(1);
				} else if (push.toLowerCase().equals("disconnected")) {
					_agentParams.setPush(2);
				} else if (push.toLowerCase().startsWith("lwpoll")) {
					_agentParams.setPush(3);
					if (push.length() > 6)
					{
						try {
							String str = push.substring(7, push.length() -1);
							_agentParams.setPushPeriod(Integer.parseInt(str)); 
						} catch (IndexOutOfBoundsException ioobe) {
							throw new IllegalArgumentException();
						}
					}
				} else if (push.toLowerCase().equals("none")) {
					_agentParams.setPush(0);
				} else {
					throw new IllegalArgumentException();
				}
			}
		} catch (IllegalArgumentException e) {
			throwError(ResMan.getString("IDS_QANYLIB_INVALID_PROPERTY"), 
					1000);
		}
		
	}
	

	private boolean isValidParameter(String name) {
		return (name.equals("LOG_FILE") || name.equals("LOG_LEVEL")
				|| name.equals("CONNECT_PARAMS")
				|| name.equals("MAX_IN_MEMORY_MESSAGE_SIZE")
				|| name.equals("COMPRESSION_LEVEL")
				|| name.equals("RECEIVER_INTERVAL") 
				|| name.equals("USER")
				|| name.equals("ML_PROTOCOL_TYPE")
				|| name.equals("ML_PROTOCOL_PARAMS")
				|| name.equals("ML_PROTOCOL_USERNAME")
				|| name.equals("ML_PROTOCOL_PASSWORD")
				|| name.equals("STORE_ENCRYPTION_KEY")
				|| name.equals("INC_DOWNLOAD")
				|| name.equals("INC_UPLOAD")
				|| name.equals("STORE_ID")
				|| name.equals("POLICY")
				|| name.equals("DELETE_PERIOD")
				|| name.equals("PUSH"));
	}
	
	private String checkPropertyExists(String propertyName) throws QAExceptionImpl {
		String retVal = getStringStoreProperty(propertyName);
		if (retVal == null) {

			throwError(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), ResMan
					.getString("IDS_QANYLIB_PROP_NOT_EXIST", propertyName),
					1026);

		}
		return retVal;
	}

	String transformAddress(String address) {
		if (address.indexOf('\\') == -1) {
			address = _agentId + '\\' + address;
		}
		return address;
	}

	
	private String createPendingDelivery(String address, MessageObject msgObj) {

		String addressWithoutLocalRewrite = transformAddress(address);

		msgObj.setTarget(addressWithoutLocalRewrite.substring(0, addressWithoutLocalRewrite.indexOf('\\')));

		msgObj.setAddress(Utility.toCanonicalAddress(addressWithoutLocalRewrite));
		
		msgObj.setStatus(1);

		msgObj.setStatusTime(new Date(System.currentTimeMillis()));

		return addressWithoutLocalRewrite;
	}
	

	private MessageObject[] processMessage(
			String address, SimpleMessage msg, long timeToLive) throws QAExceptionImpl {
		
		checkIsOpen();
	
		if (msg == null) {
			throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"), ResMan
					.getString("IDS_QANYLIB_NULL_MSG"),
					1006);
		}
	
		if (address == null || address.equals("")) {
			throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"), ResMan
					.getString("IDS_QANYLIB_NO_DEST_ERROR"),
					1003);
		}

		
		// the ias_Timestamp property is stored as a generic property here;
		// when reporting back to the application it is converted into a Date.
		msg.setLongProperty("ias_Timestamp", msg.getTimestamp().getTime());
		
		MessageObject[] msgArray = qaMessageToMessageDeliveryObject(msg, timeToLive, _agentParams.getIncUpload());

		synchronized(_mgrLock) { 
			checkIsOpen();
			
			for (int i=0; i<msgArray.length; i++) {
				msgArray[i].setMsgId("ID:"+ getGuid());
				
				String sTargetAddress = createPendingDelivery(address, msgArray[i]);
	
				if (i == msgArray.length-1) {
					msg.setAddress(sTargetAddress);
					msg.setInternalMessageId(msgArray[i].getMsgId());				
				}
			}
			
			if (msgArray.length > 1) {
				createMultiPartMsgHeader(msg, msgArray); // adjusting for multi parts
			}
		}
		return msgArray;
	}

	
	private void createMultiPartMsgHeader(SimpleMessage msg, MessageObject[] msgArray) 
	throws QAExceptionImpl {
		MessageObject objMsg = msgArray[msgArray.length - 1];
	
		byte[] buf = null;
	
		HashMap props = new HashMap();
		
		if (msg.getInReplyToID() != null) {
			props.put("QAInReplyToID", msg.getInReplyToID());
		}
		if (msg.getReplyToAddress() != null) {
			props.put("QAReplyToAddress", Utility.toCanonicalAddress(msg.getReplyToAddress()));
		}
		
		StringBuffer ids = new StringBuffer();
		for (int i=0; i<msgArray.length; i++) {
			ids.append(msgArray[i].getMsgId());
			if (i != msgArray.length - 1) {
				ids.append("|");
			}
		}
		props.put("ias_MessagePartIds", ids.toString());		
	
		for(Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			props.put(name, msg.getProperty(name));
		}
		
		try {
			buf = Utility.flattenProperties(props);
		} catch (IOException e) {
	
			throwError(ResMan.getString("IDS_QANYLIB_MSG_STORE_ERROR"), 
					e.getMessage(), 1006);
		}	
		objMsg.setProps(buf);
	}
	
	private void populateMsgPropTable(SimpleMessage msg, String messageid, BeanRepositoryTransaction transaction) throws QAExceptionImpl, BeanRepositoryException {
		Object value;
		MessagePropsObject obj = new MessagePropsObject();
		obj.setMsgId(messageid);
		
		for(Enumeration e = msg.getPropertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();		
			obj.setName(name);
			value  = msg.getProperty(name);
			if (value == null) {
				obj.setValue(null);
			} else if (value instanceof Boolean) {
				obj.setValue(((Boolean)value).booleanValue()? "1": "0");
			} else {
				obj.setValue(value.toString());
			}

			_msgPropsRepos.upsert(obj, transaction);
		} 
	}
	
    public short getMode() {
        return _mode;        
    }
    
    public AgentParams getAgentParameters() {
        return _agentParams;
    }
    
	int getStoreType() {
		return _storeType;
	}
    
	MessageRepository getMsgRepos() {
		return _msgRepos;
	}

	Hashtable getMessageListeners() {
		return _msgListeners;
	}
	
	SyncAgent getSynchronizeAgent() {
		return _syncAgent;
	}

	
	String getGuid() throws QAExceptionImpl {
		String retVal = null;
		BeanRepositoryTransaction transaction = null;
		try {
			transaction = startSubTransaction();
			retVal = 
				(String) _msgRepos.getComputedValue("SELECT uuidtostr( newid() )", transaction);				
			endSubTransaction();
		} catch (BeanRepositoryException e) {
			throwError(e.getMessage(), 1009, e.getErrorCode());
		} finally {
			cleanUpSubTransaction();
			
		}
		return retVal;
	}
}
