package welredex.qanywhere.standaloneclient;

/**
 * The exception that the messaging API throws; getErrorCode() tells what went wrong.
 */
public abstract class QAException extends Exception {

	protected QAException(String msg) {
		super(msg);
	}

	public abstract int getErrorCode();
}
