package welredex.qanywhere.standaloneclient;

/**
 * Receives the messages of a queue as they arrive.
 */
public interface QAMessageListener {
	void onMessage(QAMessage message) throws QAException;
	void onException(QAException exception, QAMessage message);
}
