package welredex.qanywhere.standaloneclient;

/**
 * A message whose body is bytes.
 */
public interface QABinaryMessage extends QAMessage {
	void writeBinary(byte[] buf, int offset, int length) throws QAException;
	/** Reads up to length bytes of the body into buf; returns the count, -1 at its end. */
	int readBinary(byte[] buf, int offset, int length) throws QAException;
	long getBodyLength() throws QAException;
}
