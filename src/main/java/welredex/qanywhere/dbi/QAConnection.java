package welredex.qanywhere.dbi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection to a store of the embedded store engine, reached through its JDBC driver
 * (URL "jdbc:qastore:" followed by the connection string, e.g. dbf=file;uid=user;pwd=secret).
 * The engine's own commands (grant, options, synchronization) are sent as the engine's SQL.
 */
public class QAConnection {
	private Connection _con;

	public QAConnection(String connString) throws QASQLException {
		try {
			_con = DriverManager.getConnection("jdbc:qastore:" + connString);
			_con.setAutoCommit(false);
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public QAPreparedStatement prepareStatement(String sql) throws QASQLException {
		try {
			return new QAPreparedStatement(_con.prepareStatement(sql));
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void commit() throws QASQLException {
		try {
			_con.commit();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void rollback() throws QASQLException {
		try {
			_con.rollback();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void close() throws QASQLException {
		try {
			_con.close();
		} catch (SQLException e) {
			throw new QASQLException(e);
		}
	}

	public void grantConnectTo(String user, String password) throws QASQLException {
		execute("grant connect to ? identified by ?", new Object[] { user, password });
	}

	public String getDatabaseOption(String name) throws QASQLException {
		return (String) scalar("select db_option( ? )", new Object[] { name });
	}

	public void setDatabaseOption(String name, String value) throws QASQLException {
		execute("set option ? = ?", new Object[] { name, value });
	}

	/**
	 * Uploads the rows of the two publications to the synchronization server named by
	 * mlConnString as this store, and merges the rows downloaded from it. Returns whether the
	 * synchronization completed.
	 */
	public boolean synchronize(String mlConnString, String user, String password, int type,
			String publication, String publication2) throws QASQLException {
		Object done = scalar("select ml_synchronize( ?, ?, ?, ?, ?, ? )", new Object[] {
				mlConnString, user, password, Integer.valueOf(type), publication, publication2 });
		return Boolean.TRUE.equals(done);
	}

	private void execute(String sql, Object[] params) throws QASQLException {
		QAPreparedStatement stmt = prepare(sql, params);
		try {
			stmt.executeStatement();
		} finally {
			stmt.close();
		}
	}

	private Object scalar(String sql, Object[] params) throws QASQLException {
		QAPreparedStatement stmt = prepare(sql, params);
		try {
			QAResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			stmt.close();
		}
	}

	private QAPreparedStatement prepare(String sql, Object[] params) throws QASQLException {
		QAPreparedStatement stmt = prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setObject(i + 1, params[i]);
		}
		return stmt;
	}
}
