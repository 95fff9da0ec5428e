package welredex.qanywhere.standaloneclient;

/**
 * A message whose body is text.
 */
public interface QATextMessage extends QAMessage {
	String getText() throws QAException;
	void setText(String text) throws QAException;
	long getTextLength() throws QAException;
	/** Reads up to maxLength characters of the body from the current position; null at its end. */
	String readText(int maxLength) throws QAException;
}
