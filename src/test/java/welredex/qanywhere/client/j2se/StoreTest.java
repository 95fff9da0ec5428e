/*
 * Exercises one local store through QAManager, with no synchronization server listening on its
 * port. Before each test a fresh store "st" is opened in mode 1 in a JUnit temporary folder, and
 * it is closed after the test. Under mode 1, fetched messages stay unacknowledged until an
 * acknowledge call. The tests cover store properties and the error codes their bad names give,
 * queue ordering and typed message properties, waits and lifetimes, acknowledgement and
 * redelivery, queue depth, cancellation, status properties and an encrypted store. Errors are
 * checked by the code Stores.code returns.
 */
package welredex.qanywhere.client.j2se;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class StoreTest {
	@TempDir
	Path dir;
	/**
	 * The port is kept in a field so that a test which reopens "st" connects with the same
	 * settings.
	 */
	int port;
	QAManager mgr;

	@BeforeEach
	void openStore() throws Exception {
		// closedPort binds port 0 and closes that socket again, so nothing listens on the port and
		// every synchronization attempt fails.
		port = Stores.closedPort();
		mgr = Stores.open(dir, "st", port, (short) 1);
	}

	@AfterEach
	void closeStore() throws Exception {
		// A test may have replaced mgr by reopening the store, so this closes whichever manager is
		// current.
		mgr.close();
	}

	private QATextMessage put(String queue, String text, int priority) throws Exception {
		QATextMessage msg = mgr.createTextMessage();
		msg.setText(text);
		msg.setPriority(priority);
		mgr.putMessage(queue, msg);
		return msg;
	}

	private String text(QAMessage msg) throws Exception {
		// A null passes through, so a fetch from an empty queue can go straight into assertNull.
		return msg == null ? null : ((QATextMessage) msg).getText();
	}

	@Test
	void storePropertiesKeepTheirValues() throws Exception {
		mgr.setStoreProperty("b", Boolean.TRUE);
		mgr.setStoreProperty("s", Short.valueOf((short) -3));
		mgr.setStoreProperty("l", Long.valueOf(1L << 40));
		mgr.setStoreProperty("d", Double.valueOf(2.5));
		mgr.setStoreProperty("str", "text");
		mgr.setStoreProperty("Net.Type", "wifi");
		mgr.setStoreProperty("wifi.Speed", "fast");
		assertTrue(mgr.getBooleanStoreProperty("b"));
		assertEquals(-3, mgr.getShortStoreProperty("s"));
		assertEquals(1L << 40, mgr.getLongStoreProperty("l"));
		assertEquals(2.5, mgr.getDoubleStoreProperty("d"));
		assertEquals("text", mgr.getStoreProperty("str"));
		// The value comes from "wifi.Speed". Because Net.Type is "wifi", asking for "Net.Speed"
		// reads the property whose prefix is that value.
		assertEquals("fast", mgr.getStringStoreProperty("Net.Speed"));
		assertTrue(mgr.propertyExists("str"));
		assertFalse(mgr.propertyExists("none"));
		// containsAll is used because the name list may also hold Net.Type, wifi.Speed and any
		// properties the store sets itself.
		assertTrue(Collections.list(mgr.getStorePropertyNames()).containsAll(java.util.List.of("b", "s", "l", "d", "str")));

		// A name is rejected on set with 1027 when it is empty, 129 characters long, or starts
		// with "ias_".
		assertEquals(1027, Stores.code(() -> mgr.setStringStoreProperty("", "x")));
		assertEquals(1027, Stores.code(() -> mgr.setStringStoreProperty("x".repeat(129), "x")));
		assertEquals(1027, Stores.code(() -> mgr.setStringStoreProperty("ias_mine", "x")));
		// A get gives 1026 for an empty name, for a type that does not match ("text" read as an
		// int), and for a name that is not set.
		assertEquals(1026, Stores.code(() -> mgr.getStringStoreProperty("")));
		assertEquals(1026, Stores.code(() -> mgr.getIntStoreProperty("str")));
		assertEquals(1026, Stores.code(() -> mgr.getIntStoreProperty("none")));
	}

	@Test
	void messagesComeBackByPriorityThenInOrder() throws Exception {
		put("q", "low", 1);
		// "st" is this store's own id, so "st\\q" and "q" are the same local queue.
		put("st\\q", "first", 7);
		QATextMessage msg = put("q", "second", 7);
		msg.setBooleanProperty("flag", true);
		// Priority 7 comes before 1, and among the two priority-7 messages the one put first comes
		// first.
		assertEquals("first", text(mgr.getMessageNoWait("q")));
		assertEquals("second", text(mgr.getMessageNoWait("st\\q")));
		assertEquals("low", text(mgr.getMessageNoWait("q")));
		assertNull(mgr.getMessageNoWait("q"));
	}

	@Test
	void propertiesComeBackWithTheirTypes() throws Exception {
		QATextMessage msg = mgr.createTextMessage();
		Object[] values = { Boolean.FALSE, Byte.valueOf((byte) 1), Short.valueOf((short) 2), Integer.valueOf(3),
				Long.valueOf(4), Float.valueOf(5.5f), Double.valueOf(6.5), "seven" };
		for (int i = 0; i < values.length; i++) {
			msg.setProperty("p" + i, values[i]);
		}
		msg.setReplyToAddress("answers");
		msg.setInReplyToID("ID:question");
		mgr.putMessage("q", msg);
		QAMessage got = mgr.getMessageNoWait("q");
		for (int i = 0; i < values.length; i++) {
			assertEquals(values[i], got.getProperty("p" + i));
		}
		// A bare reply-to queue comes back qualified with the sending store's id.
		assertEquals("st\\answers", got.getReplyToAddress());
		assertEquals("ID:question", got.getInReplyToID());
		assertEquals(msg.getMessageID(), got.getMessageID());
	}

	@Test
	void timeoutsAndLifetimes() throws Exception {
		long start = System.currentTimeMillis();
		assertNull(mgr.getMessageTimeout("q", 300));
		long waited = System.currentTimeMillis() - start;
		// The fetch must wait out the whole 300 ms. The 2000 ms upper bound only gives slack for a
		// slow machine.
		assertTrue(waited >= 300 && waited < 2000, "waited " + waited);

		QATextMessage msg = mgr.createTextMessage();
		// A time to live of 1 ms together with the 20 ms sleep ensures the message has expired, so
		// it is never handed out.
		mgr.putMessageTimeToLive("q", msg, 1);
		Thread.sleep(20);
		assertNull(mgr.getMessageNoWait("q"));

		new Thread(() -> {
			try {
				Thread.sleep(200);
				put("q", "late", 4);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// The put happens about 200 ms into a 10 s wait, so the fetch must wake on the put rather
		// than run out its timeout.
		assertEquals("late", text(mgr.getMessageTimeout("q", 10000)));
	}

	@Test
	void implicitModeAcknowledgesOnReceipt() throws Exception {
		mgr.close();
		// The same files are reopened in mode 0. The fetch below acknowledges on receipt, so after
		// reopening in mode 1 the queue is empty.
		mgr = Stores.open(dir, "st", port, (short) 0);
		put("q", "once", 4);
		assertEquals("once", text(mgr.getMessageNoWait("q")));
		mgr.close();
		mgr = Stores.open(dir, "st", port, (short) 1);
		assertNull(mgr.getMessageNoWait("q"));
	}

	@Test
	void explicitAcknowledgements() throws Exception {
		for (String t : new String[] { "a", "b", "c", "d" }) {
			put("q", t, 4);
		}
		QAMessage a = mgr.getMessageNoWait("q");
		QAMessage b = mgr.getMessageNoWait("q");
		QAMessage c = mgr.getMessageNoWait("q");
		// acknowledgeUntil(b) covers a and b but not c. recover then puts the unacknowledged c
		// back ahead of d.
		mgr.acknowledgeUntil(b);
		mgr.recover();
		assertEquals("c", text(mgr.getMessageNoWait("q")), "c was not acknowledged");
		QAMessage again = mgr.getMessageNoWait("q");
		assertEquals("d", text(again));
		mgr.acknowledge(again);
		mgr.recover();
		// c is handed out a third time here: once before the first recover, once after it, and
		// now. That is why its ias_DeliveryCount is 3 and it is flagged as redelivered.
		QAMessage c2 = mgr.getMessageNoWait("q");
		assertEquals(c.getMessageID(), c2.getMessageID());
		assertTrue(c2.getRedelivered());
		assertEquals(3, c2.getIntProperty("ias_DeliveryCount"));
		mgr.acknowledgeAll();
		mgr.recover();
		assertNull(mgr.getMessageNoWait("q"));
		// a was fetched before any acknowledgement, yet its status now reads 60. Status is read
		// from the store, as statusPropertiesReadTheStore shows.
		assertEquals(60, a.getIntProperty("ias_Status"));
	}

	@Test
	void aDeliveryGoneDuringItsFetchIsNotLeftToAcknowledge() throws Exception {
		put("q", "gone", 4);
		// another connection deletes the delivery; the fetch waits on its row until that commits
		try (Connection other = DriverManager.getConnection("jdbc:qastore:dbf=" + dir.resolve("st.udb"))) {
			other.setAutoCommit(false);
			other.createStatement().executeUpdate("delete from ml_qa_user_group.ml_qa_delivery_client");
			new Thread(() -> {
				try {
					Thread.sleep(300);
					other.commit();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			assertNull(mgr.getMessageNoWait("q"));
		}
		// The fetch that found its delivery gone must leave nothing behind that acknowledgeAll
		// would trip over.
		mgr.acknowledgeAll();
	}

	@Test
	void deliveriesPastTheLimitAreNotHandedOut() throws Exception {
		// With a limit of 2, the third attempt gets null, and a further recover does not bring the
		// message back.
		mgr.setIntStoreProperty("ias_MaxDeliveryAttempts", 2);
		put("q", "fragile", 4);
		assertNotNull(mgr.getMessageNoWait("q"));
		mgr.recover();
		assertNotNull(mgr.getMessageNoWait("q"));
		mgr.recover();
		assertNull(mgr.getMessageNoWait("q"));
		mgr.recover();
		assertNull(mgr.getMessageNoWait("q"));
	}

	@Test
	void queueDepthCountsEachDirection() throws Exception {
		put("q", "in", 4);
		put("q", "in", 4);
		put("other", "in", 4);
		put("far\\q", "out", 4);
		// With 1, the test counts messages addressed to this store (two in q plus one in other, 3
		// in all). With 2 it counts the one bound for store "far". With 0 it counts both: 3 + 1 =
		// 4.
		assertEquals(2, mgr.getQueueDepth("q", (short) 1));
		assertEquals(3, mgr.getQueueDepth((short) 1));
		assertEquals(1, mgr.getQueueDepth("far\\q", (short) 2));
		assertEquals(0, mgr.getQueueDepth("q", (short) 2));
		assertEquals(4, mgr.getQueueDepth((short) 0));
	}

	@Test
	void pendingMessagesCanBeCancelled() throws Exception {
		QATextMessage msg = put("far\\q", "never", 4);
		// No server is reachable, so the outgoing message is still pending and can be cancelled.
		// Its status becomes 40 and it leaves the outgoing depth.
		assertTrue(mgr.cancelMessage(msg.getMessageID()));
		assertEquals(40, msg.getIntProperty("ias_Status"));
		assertEquals(0, mgr.getQueueDepth((short) 2));
		// A second cancel of the same message throws 1019, while an unknown ID just returns false.
		assertEquals(1019, Stores.code(() -> mgr.cancelMessage(msg.getMessageID())));
		assertFalse(mgr.cancelMessage("ID:unknown"));
	}

	@Test
	void statusPropertiesReadTheStore() throws Exception {
		put("q", "x", 4);
		long before = System.currentTimeMillis() - 1000;
		QAMessage got = mgr.getMessageNoWait("q");
		// A fetched but unacknowledged message reports status 10 and transmission status 0. After
		// acknowledge, the same object reports 60.
		assertEquals(10, got.getIntProperty("ias_Status"));
		assertEquals(0, got.getIntProperty("ias_TransmissionStatus"));
		// The one-second margin keeps clock granularity from failing the comparison.
		assertTrue(((Date) got.getProperty("ias_StatusTime")).getTime() >= before);
		mgr.acknowledge(got);
		assertEquals(60, got.getIntProperty("ias_Status"));
	}

	@Test
	void anEncryptedStoreOpensWithItsKey() throws Exception {
		QAManager enc = Stores.open(dir, "secret", port, (short) 1, "STORE_ENCRYPTION_KEY", "k3y");
		QATextMessage msg = enc.createTextMessage();
		msg.setText("plain words here");
		enc.putMessage("q", msg);
		enc.close();
		byte[] file = Files.readAllBytes(dir.resolve("secret.udb.mv.db"));
		// ISO_8859_1 maps every byte to one character, so contains searches the raw file bytes for
		// the plain text.
		assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("plain words here"));
		// A wrong key makes open throw 1009. The right key then reads back the message put before
		// closing.
		assertEquals(1009, Stores.code(() -> Stores.open(dir, "secret", port, (short) 1, "STORE_ENCRYPTION_KEY", "wrong")));
		enc = Stores.open(dir, "secret", port, (short) 1, "STORE_ENCRYPTION_KEY", "k3y");
		assertEquals("plain words here", text(enc.getMessageNoWait("q")));
		enc.close();
	}
}
