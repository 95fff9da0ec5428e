/*
 * Wraps a JDBC PreparedStatement and passes each call straight to it. Any SQLException is rethrown
 * as a QASQLException that carries the driver's message and error code, so callers deal with one
 * exception type.
 */
package welredex.qanywhere.dbi;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A prepared SQL statement of the store engine.
 */
public class QAPreparedStatement {
	private PreparedStatement _stmt;

	/**
	 * Package-private, so statements are made only by QAConnection.prepareStatement; close() on
	 * this object closes the JDBC statement it holds.
	 */
	QAPreparedStatement(PreparedStatement stmt) {
		_stmt = stmt;
	}

	public void setNull(int index) throws QASQLException {
		try {
			// Binds SQL NULL with the generic NULL type, so the caller need not know the
			// parameter's column type.
			_stmt.setNull(index, Types.NULL);
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void setObject(int index, Object value) throws QASQLException {
		try {
			_stmt.setObject(index, value);
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public int executeStatement() throws QASQLException {
		try {
			return _stmt.executeUpdate();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public QAResultSet executeQuery() throws QASQLException {
		try {
			return new QAResultSet(_stmt.executeQuery());
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void close() throws QASQLException {
		try {
			_stmt.close();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}
}
