package welredex.qanywhere.client.j2se;

import welredex.qanywhere.standaloneclient.QAException;

/**
 * The exception that the manager throws: an error code, and the store's own code where it had one.
 */
public class QAExceptionImpl extends QAException {
	private int _errorCode;
	private int _nativeErrorCode;

	public QAExceptionImpl(String msg, int errorCode, int nativeErrorCode, String msg2) {
		super(msg2 == null ? msg : msg + " " + msg2);
		_errorCode = errorCode;
		_nativeErrorCode = nativeErrorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public int getNativeErrorCode() {
		return _nativeErrorCode;
	}
}
