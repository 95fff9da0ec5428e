// Stand-in for the embedded store engine: its JDBC driver for jdbc:qastore:<connection string>, storing in H2.
package storeengine;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Opens a store named by dbf=<file>[;uid=..;pwd=..][;dbkey=<key>] as the H2 database <file>.mv.db,
 * encrypted with the key when one is given.
 */
public class Driver implements java.sql.Driver {
	static final String PREFIX = "jdbc:qastore:";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// A null URL makes acceptsURL false, so connect gives null here, while the java.sql.Driver
		// contract has both connect and acceptsURL throw SQLException for a null URL.
		if (!acceptsURL(url)) {
			return null;
		}
		Map<String, String> params = parse(url.substring(PREFIX.length()));
		String dbf = params.get("dbf"), key = params.get("dbkey");
		if (dbf == null || dbf.isEmpty()) {
			throw new SQLException("The connection string names no dbf", "08001", Dialect.ERROR);
		}
		boolean encrypted = key != null && !key.isEmpty();
		Properties h2 = new Properties();
		h2.setProperty("user", "sa");
		h2.setProperty("password", encrypted ? key + " " : "");
		String h2url = "jdbc:h2:file:" + Paths.get(dbf).toAbsolutePath() + ";LOCK_TIMEOUT=10000;NON_KEYWORDS=VALUE;TRACE_LEVEL_FILE=0;DEFAULT_ESCAPE="
				+ (encrypted ? ";CIPHER=AES" : "");
		try {
			return StoreConnection.open(new org.h2.Driver().connect(h2url, h2));
		} catch (SQLException e) {
			throw Dialect.translate(e);
		}
	}

	/** The key=value pairs of a connection string, keys in lower case. */
	static Map<String, String> parse(String s) {
		Map<String, String> map = new HashMap<>();
		for (String pair : s.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim());
			}
		}
		return map;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
