// Stand-in for the synchronization server: keeps the rows that stores upload in memory and routes messages to their target stores.
package syncserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves on localhost one request per TCP connection, a serialized HashMap answered with another
 * (see the store engine stand-in's Synchronizer). Each uploaded row is stamped with a server-wide
 * counter and its uploading store; a store downloads the delivery rows targeted at it, and their
 * message rows, stamped after its last download and uploaded by another store.
 */
public class SyncServer {
	private static final String DELIVERY = "ml_qa_delivery_client", REPOSITORY = "ml_qa_repository_client",
			GLOBAL_PROPS = "ml_qa_global_props_client";

	private final ServerSocket socket;
	/** table -> key -> { row, stamp, uploading store } */
	private final Map<String, Map<List<Object>, Object[]>> tables = new HashMap<>();
	private long counter;

	private SyncServer(ServerSocket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws InterruptedException {
		SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2439);
		System.out.println("Synchronization server stand-in listening on localhost port " + server.getPort());
		Thread.currentThread().join();
	}

	/** Starts a server on the port (0: any free port), serving in background threads. */
	public static SyncServer start(int port) {
		try {
			SyncServer server = new SyncServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
			daemon(server::accept);
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The rows held for a table, by upper-case column name. */
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> rows(String table) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object[] r : table(table).values()) {
			rows.add(new LinkedHashMap<>((Map<String, Object>) r[0]));
		}
		return rows;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "sync server");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				Socket s = socket.accept();
				daemon(() -> serve(s));
			} catch (IOException e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void serve(Socket s) {
		try (s) {
			Map<String, Object> request = (Map<String, Object>) new ObjectInputStream(new BufferedInputStream(s.getInputStream())).readObject();
			HashMap<String, Object> answer = new HashMap<>();
			try {
				handle(request, answer);
			} catch (RuntimeException e) {
				answer.clear();
				answer.put("error", String.valueOf(e));
			}
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeObject(answer);
			out.flush();
		} catch (IOException | ClassNotFoundException e) {
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized void handle(Map<String, Object> request, Map<String, Object> answer) {
		String store = (String) request.get("store");
		long since = ((Number) request.get("stamp")).longValue();
		if (store == null || store.isEmpty()) {
			throw new IllegalArgumentException("no store id");
		}
		if ("poll".equals(request.get("op"))) {
			answer.put("waiting", !deliveries(store, since).isEmpty());
			return;
		}
		Map<String, List<String>> keys = (Map<String, List<String>>) request.get("keys");
		for (Map.Entry<String, List<Map<String, Object>>> e : ((Map<String, List<Map<String, Object>>>) request.get("deletes")).entrySet()) {
			for (Map<String, Object> key : e.getValue()) {
				Map<String, Object> k = upper(key);
				table(e.getKey()).remove(key(e.getKey(), store, k, new ArrayList<>(k.keySet())));
			}
		}
		for (Map.Entry<String, List<Map<String, Object>>> e : ((Map<String, List<Map<String, Object>>>) request.get("rows")).entrySet()) {
			List<String> key = new ArrayList<>();
			keys.get(e.getKey()).forEach(c -> key.add(c.toUpperCase(Locale.ROOT)));
			for (Map<String, Object> row : e.getValue()) {
				Map<String, Object> r = upper(row);
				table(e.getKey()).put(key(e.getKey(), store, r, key), new Object[] { r, ++counter, store });
			}
		}
		List<Map<String, Object>> deliveries = deliveries(store, since), messages = new ArrayList<>();
		Set<Object> ids = new HashSet<>();
		deliveries.forEach(d -> ids.add(d.get("MSGID")));
		for (Object[] r : table(REPOSITORY).values()) {
			if (fresh(r, store, since) && ids.contains(((Map<String, Object>) r[0]).get("MSGID"))) {
				messages.add((Map<String, Object>) r[0]);
			}
		}
		HashMap<String, List<Map<String, Object>>> rows = new HashMap<>();
		rows.put(DELIVERY, deliveries);
		rows.put(REPOSITORY, messages);
		answer.put("rows", rows);
		answer.put("stamp", counter);
	}

	/** The delivery rows targeted at the store, stamped after since and uploaded by another store. */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> deliveries(String store, long since) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Object[] r : table(DELIVERY).values()) {
			if (fresh(r, store, since) && store.equals(((Map<String, Object>) r[0]).get("TARGET"))) {
				rows.add((Map<String, Object>) r[0]);
			}
		}
		return rows;
	}

	private static boolean fresh(Object[] r, String store, long since) {
		return (Long) r[1] > since && !store.equals(r[2]);
	}

	/** The rows of a table by its name without schema, in any case. */
	private Map<List<Object>, Object[]> table(String name) {
		String t = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return tables.computeIfAbsent(t, k -> new LinkedHashMap<>());
	}

	/** A row's key: its primary key values, after the uploading store's id for global properties. */
	private static List<Object> key(String table, String store, Map<String, Object> row, List<String> columns) {
		List<Object> key = new ArrayList<>();
		if (table.toLowerCase(Locale.ROOT).endsWith(GLOBAL_PROPS)) {
			key.add(store);
		}
		columns.forEach(c -> key.add(row.get(c)));
		return key;
	}

	private static Map<String, Object> upper(Map<String, Object> row) {
		Map<String, Object> r = new LinkedHashMap<>();
		row.forEach((c, v) -> r.put(c.toUpperCase(Locale.ROOT), v));
		return r;
	}
}
