package welredex.qanywhere.dbi;

/**
 * An error of the store engine; getErrorCode() is the engine's SQL code (100 no row, -110 exists,
 * -141 no such table, -193 duplicate key, ...).
 */
public class QASQLException extends Exception {
	private int _errorCode;

	public QASQLException(String msg, int errorCode) {
		super(msg);
		_errorCode = errorCode;
	}

	QASQLException(java.sql.SQLException e) {
		this(e.getMessage(), e.getErrorCode());
	}

	public int getErrorCode() {
		return _errorCode;
	}
}
