// Stand-in for the embedded store engine: its synchronization client, which talks to the synchronization server stand-in.
package storeengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * One request and one answer per TCP connection, each a serialized HashMap. A sync request holds
 * op "sync", store, user, password, stamp (the store's last download stamp), keys (table -> primary
 * key columns), rows and deletes (table -> rows or keys, each a map by upper-case column name);
 * the answer holds stamp and rows (table -> rows to merge), or error. A poll request holds op
 * "poll", store and stamp; the answer holds waiting (Boolean).
 */
final class Synchronizer {
	private static final String STAMP = "last_download_stamp";

	private Synchronizer() {
	}

	/** ml_synchronize( mlConnString, user, password, type, publication, publication2 ). */
	static Boolean synchronize(Connection c, Object[] p) throws Exception {
		String store = StoreConnection.option(c, "ml_remote_id");
		if (store == null) {
			throw new SQLException("The store has no ml_remote_id", "HY000", Dialect.SYNC_ERROR);
		}
		Map<String, String> pubTables = new HashMap<>();
		HashMap<String, List<String>> keys = new HashMap<>();
		HashMap<String, List<Map<String, Object>>> rows = new HashMap<>(), deletes = new HashMap<>();
		for (int i = 4; i < 6; i++) {
			if (p.length <= i || p[i] == null) {
				continue;
			}
			try (PreparedStatement s = c.prepareStatement("select TBL, COND from STORE_ENGINE.PUBS where upper( NAME ) = upper( ? ) order by POS")) {
				s.setObject(1, p[i]);
				ResultSet r = s.executeQuery();
				boolean found = false;
				while (r.next()) {
					found = true;
					String table = r.getString(1), name = shortName(table), cond = r.getString(2);
					pubTables.put(name, table);
					keys.put(name, primaryKey(c, table));
					try (PreparedStatement q = c.prepareStatement("select * from " + table + (cond == null ? "" : " where " + Dialect.rewrite(cond)))) {
						rows.computeIfAbsent(name, k -> new ArrayList<>()).addAll(read(q.executeQuery()));
					}
				}
				if (!found) {
					throw new SQLException("Publication '" + p[i] + "' not found", "42S02", Dialect.SYNC_ERROR);
				}
			}
		}
		long lastDelete = 0;
		try (PreparedStatement s = c.prepareStatement("select ID, TBL, KEYS from STORE_ENGINE.DELETES order by ID")) {
			ResultSet r = s.executeQuery();
			while (r.next()) {
				lastDelete = r.getLong(1);
				deletes.computeIfAbsent(r.getString(2), k -> new ArrayList<>()).add(deserialize(r.getBytes(3)));
			}
		}
		Map<String, Object> answer = exchange(p[0], map("op", "sync", "store", store, "user", p[1], "password", p[2],
				"stamp", stamp(c), "keys", keys, "rows", rows, "deletes", deletes));
		try {
			@SuppressWarnings("unchecked")
			Map<String, List<Map<String, Object>>> down = (Map<String, List<Map<String, Object>>>) answer.get("rows");
			for (Map.Entry<String, List<Map<String, Object>>> e : down.entrySet()) {
				String table = pubTables.get(shortName(e.getKey()));
				for (Map<String, Object> row : table == null ? List.<Map<String, Object>>of() : e.getValue()) {
					merge(c, table, primaryKey(c, table), row);
				}
			}
			StoreConnection.setOption(c, STAMP, answer.get("stamp").toString());
			try (PreparedStatement s = c.prepareStatement("delete from STORE_ENGINE.DELETES where ID <= ?")) {
				s.setLong(1, lastDelete);
				s.executeUpdate();
			}
			c.commit();
		} catch (SQLException e) {
			c.rollback();
			throw e;
		}
		return Boolean.TRUE;
	}

	/** ml_get_server_notification( notifier, address, store id ): "[qa]" when rows wait for the store. */
	static String notice(Connection c, Object[] p) throws Exception {
		String address = String.valueOf(p[1]);
		int open = address.indexOf('{'), close = address.lastIndexOf('}');
		Map<String, Object> answer = exchange(open >= 0 && close > open ? address.substring(open + 1, close) : address,
				map("op", "poll", "store", p[2], "stamp", stamp(c)));
		return Boolean.TRUE.equals(answer.get("waiting")) ? "[qa]" : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> exchange(Object connString, HashMap<String, Object> request) throws SQLException {
		Map<String, String> at = Driver.parse(String.valueOf(connString));
		String host = at.getOrDefault("host", "localhost"), port = at.getOrDefault("port", "2439");
		Map<String, Object> answer;
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
			s.setSoTimeout(60000);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeObject(request);
			out.flush();
			answer = (Map<String, Object>) new ObjectInputStream(new BufferedInputStream(s.getInputStream())).readObject();
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			throw new SQLException("Cannot reach the synchronization server at " + host + ":" + port + ": " + e, "08001", Dialect.SYNC_ERROR);
		}
		if (answer.get("error") != null) {
			throw new SQLException("The synchronization server refused: " + answer.get("error"), "08004", Dialect.SYNC_ERROR);
		}
		return answer;
	}

	private static long stamp(Connection c) throws SQLException {
		String stamp = StoreConnection.option(c, STAMP);
		return stamp == null ? 0 : Long.parseLong(stamp);
	}

	private static List<Map<String, Object>> read(ResultSet r) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		ResultSetMetaData md = r.getMetaData();
		while (r.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), r.getObject(i));
			}
			rows.add(row);
		}
		return rows;
	}

	private static void merge(Connection c, String table, List<String> key, Map<String, Object> row) throws SQLException {
		List<String> columns = new ArrayList<>(row.keySet());
		String sql = "merge into " + table + " ( " + String.join(", ", columns) + " ) key ( " + String.join(", ", key)
				+ " ) values ( " + "?, ".repeat(columns.size() - 1) + "? )";
		try (PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < columns.size(); i++) {
				s.setObject(i + 1, row.get(columns.get(i)));
			}
			s.executeUpdate();
		}
	}

	/** The primary key columns of a table, in key order; none if it has no key or does not exist. */
	static List<String> primaryKey(Connection c, String table) throws SQLException {
		int dot = table.lastIndexOf('.');
		String schema = dot < 0 ? c.getSchema() : table.substring(0, dot).toUpperCase(Locale.ROOT);
		TreeMap<Short, String> columns = new TreeMap<>();
		try (ResultSet r = c.getMetaData().getPrimaryKeys(null, schema, table.substring(dot + 1).toUpperCase(Locale.ROOT))) {
			while (r.next()) {
				columns.put(r.getShort("KEY_SEQ"), r.getString("COLUMN_NAME"));
			}
		}
		return new ArrayList<>(columns.values());
	}

	/** The tables of all publications, by name without schema. */
	static Map<String, String> published(Connection c) throws SQLException {
		Map<String, String> tables = new HashMap<>();
		try (PreparedStatement s = c.prepareStatement("select TBL from STORE_ENGINE.PUBS")) {
			ResultSet r = s.executeQuery();
			while (r.next()) {
				tables.put(shortName(r.getString(1)), r.getString(1));
			}
		}
		return tables;
	}

	static String shortName(String table) {
		return table.substring(table.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deserialize(byte[] b) throws IOException, ClassNotFoundException {
		return (Map<String, Object>) new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}
}
