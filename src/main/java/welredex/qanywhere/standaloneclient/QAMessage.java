/*
 * Declares a message's header fields (id, timestamp, reply addressing, address, redelivery,
 * expiry, priority) and its named properties. Each property can be read either as an Object or as
 * a specific primitive or String type. Bodies belong to the QATextMessage and QABinaryMessage
 * subtypes, and clearBody and reset act on them.
 */
package welredex.qanywhere.standaloneclient;

import java.util.Date;
import java.util.Enumeration;

/**
 * A message: header fields and typed properties.
 */
public interface QAMessage {
	/**
	 * Example and MessageTest read the id right after putMessage and match it against the received
	 * message.
	 */
	String getMessageID() throws QAException;
	Date getTimestamp() throws QAException;
	String getInReplyToID() throws QAException;
	void setInReplyToID(String inReplyToID) throws QAException;
	String getReplyToAddress() throws QAException;
	void setReplyToAddress(String address) throws QAException;
	String getAddress() throws QAException;
	boolean getRedelivered() throws QAException;
	Date getExpiration() throws QAException;
	int getPriority() throws QAException;
	void setPriority(int priority) throws QAException;
	void clearProperties() throws QAException;
	void clearBody() throws QAException;
	/**
	 * MessageTest reads a binary body to its end, resets it, and then reads 50 bytes from the
	 * start again.
	 */
	void reset() throws QAException;
	boolean propertyExists(String name) throws QAException;
	Enumeration getPropertyNames() throws QAException;
	short getPropertyType(String name) throws QAException;
	/**
	 * The typed getters read the same names; MessageTest reads ias_DeliveryCount as an int and
	 * ias_Compressed as a boolean on received messages.
	 */
	Object getProperty(String name) throws QAException;
	boolean getBooleanProperty(String name) throws QAException;
	byte getByteProperty(String name) throws QAException;
	short getShortProperty(String name) throws QAException;
	int getIntProperty(String name) throws QAException;
	long getLongProperty(String name) throws QAException;
	float getFloatProperty(String name) throws QAException;
	double getDoubleProperty(String name) throws QAException;
	String getStringProperty(String name) throws QAException;
	void setProperty(String name, Object value) throws QAException;
	void setBooleanProperty(String name, boolean value) throws QAException;
	void setByteProperty(String name, byte value) throws QAException;
	void setShortProperty(String name, short value) throws QAException;
	void setIntProperty(String name, int value) throws QAException;
	void setLongProperty(String name, long value) throws QAException;
	void setFloatProperty(String name, float value) throws QAException;
	void setDoubleProperty(String name, double value) throws QAException;
	void setStringProperty(String name, String value) throws QAException;
}
