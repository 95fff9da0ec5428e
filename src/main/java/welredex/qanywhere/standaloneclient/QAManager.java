package welredex.qanywhere.standaloneclient;

/**
 * A manager that opens in an acknowledgement mode and acknowledges received messages.
 */
public interface QAManager extends QAManagerBase {
	void open(short mode) throws QAException;
	void acknowledge(QAMessage message) throws QAException;
	void acknowledgeUntil(QAMessage message) throws QAException;
	void acknowledgeAll() throws QAException;
	void recover() throws QAException;
}
