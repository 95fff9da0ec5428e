/*
 * Declares the operations of a manager over one local message store. It creates text and binary
 * messages, puts them to an address, and gets messages from a queue in blocking, NoWait and
 * Timeout forms, with or without a selector. It also browses, cancels and counts messages.
 * Listeners are set per address, with or without a selector, and the QAMessageListener2 forms also
 * receive the manager. setProperty and getProperty hold configuration parameters such as STORE_ID,
 * which the examples set before open, while the StoreProperty methods keep typed named values in
 * the store itself.
 */
package welredex.qanywhere.standaloneclient;

import java.util.Enumeration;

/**
 * Puts, gets and browses the messages of a local message store and keeps its properties.
 */
public interface QAManagerBase {
	void start() throws QAException;
	void stop() throws QAException;
	void close() throws QAException;
	QABinaryMessage createBinaryMessage() throws QAException;
	QATextMessage createTextMessage() throws QAException;
	QAMessage getMessage(String address) throws QAException;
	QAMessage getMessageTimeout(String address, long timeout) throws QAException;
	/**
	 * The NoWait forms return at once, and the tests get null when no matching message is waiting.
	 */
	QAMessage getMessageNoWait(String address) throws QAException;
	QAMessage getMessageBySelectorNoWait(String address, String selector) throws QAException;
	QAMessage getMessageBySelector(String address, String selector) throws QAException;
	QAMessage getMessageBySelectorTimeout(String address, String selector, long timeout) throws QAException;
	void putMessage(String address, QAMessage message) throws QAException;
	void putMessageTimeToLive(String address, QAMessage message, long timeToLive) throws QAException;
	int getQueueDepth(short direction) throws QAException;
	int getQueueDepth(String queue, short direction) throws QAException;
	/**
	 * Browsing returns the messages without receiving them. MessageTest finds ias_DeliveryCount
	 * unchanged afterwards, and a message put for another store is not among them.
	 */
	Enumeration browseMessages() throws QAException;
	Enumeration browseMessages(String queue) throws QAException;
	Enumeration browseMessagesByQueue(String queue) throws QAException;
	Enumeration browseMessagesByID(String id) throws QAException;
	Enumeration browseMessagesBySelector(String selector) throws QAException;
	boolean cancelMessage(String messageID) throws QAException;
	/**
	 * Example calls this in a loop, followed by a timed get, while it waits for a message from the
	 * synchronization server.
	 */
	void triggerSendReceive() throws QAException;
	void setMessageListener(String address, QAMessageListener listener) throws QAException;
	void setMessageListenerBySelector(String address, String selector, QAMessageListener listener) throws QAException;
	void setMessageListener2(String address, QAMessageListener2 listener) throws QAException;
	void setMessageListenerBySelector2(String address, String selector, QAMessageListener2 listener) throws QAException;
	QAMessageListener getMessageListener(String address) throws QAException;
	QAMessageListener2 getMessageListener2(String address) throws QAException;
	/**
	 * Store properties last with the store: ManagerTest reads back an int set before close after
	 * it reopens the store.
	 */
	Object getStoreProperty(String name) throws QAException;
	boolean getBooleanStoreProperty(String name) throws QAException;
	byte getByteStoreProperty(String name) throws QAException;
	short getShortStoreProperty(String name) throws QAException;
	int getIntStoreProperty(String name) throws QAException;
	long getLongStoreProperty(String name) throws QAException;
	float getFloatStoreProperty(String name) throws QAException;
	double getDoubleStoreProperty(String name) throws QAException;
	String getStringStoreProperty(String name) throws QAException;
	boolean propertyExists(String name) throws QAException;
	void setStoreProperty(String name, Object value) throws QAException;
	void setBooleanStoreProperty(String name, boolean value) throws QAException;
	void setByteStoreProperty(String name, byte value) throws QAException;
	void setShortStoreProperty(String name, short value) throws QAException;
	void setIntStoreProperty(String name, int value) throws QAException;
	void setLongStoreProperty(String name, long value) throws QAException;
	void setFloatStoreProperty(String name, float value) throws QAException;
	void setDoubleStoreProperty(String name, double value) throws QAException;
	void setStringStoreProperty(String name, String value) throws QAException;
	Enumeration getStorePropertyNames() throws QAException;
	/**
	 * Configuration parameters, as opposed to store properties. ManagerTest gets 1010 for an
	 * unknown name and 1022 for a setProperty made after open.
	 */
	String getProperty(String name) throws QAException;
	void setProperty(String name, String value) throws QAException;
	short getMode();
}
