package welredex.qanywhere.standaloneclient;

/**
 * Receives the messages of a queue as they arrive, with the manager that received them.
 */
public interface QAMessageListener2 {
	void onMessage(QAManagerBase mgr, QAMessage message) throws QAException;
	void onException(QAManagerBase mgr, QAException exception, QAMessage message);
}
