/*
 * Wraps a JDBC ResultSet and passes each call to it, turning any SQLException into a
 * QASQLException with the same message and code.
 */
package welredex.qanywhere.dbi;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows of a query.
 */
public class QAResultSet {
	private ResultSet _rs;

	QAResultSet(ResultSet rs) {
		_rs = rs;
	}

	public boolean next() throws QASQLException {
		try {
			return _rs.next();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	/**
	 * Column numbers start at 1, as in JDBC.
	 */
	public Object getObject(int column) throws QASQLException {
		try {
			return _rs.getObject(column);
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void close() throws QASQLException {
		try {
			_rs.close();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}
}
