/*
 * Runs stores against an in-process SyncServer, which is started on a free port before each test
 * and stopped after every manager opened through open has been closed. Stores exchange messages
 * through the server, for example A putting to "B\\q" and B fetching from "q". Synchronization
 * runs in the background, so tests poll with await, call triggerSendReceive to force a round, and
 * check what arrived by reading the server's tables through server.rows. Some tests read a store's
 * repository directly through RepositoryManagerBase under its _mgrLock. One test routes a store
 * through a relay socket that holds back the server's answers.
 */
package welredex.qanywhere.client.j2se;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import syncserver.SyncServer;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.standaloneclient.QAException;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAManagerBase;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QAMessageListener;
import welredex.qanywhere.standaloneclient.QAMessageListener2;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

class SyncTest {
	@TempDir
	Path dir;
	SyncServer server;
	/**
	 * Managers opened here are closed in stopAll. Those a test opens and closes itself, such as
	 * the offline ones, are not added.
	 */
	List<QAManager> managers = new ArrayList<>();

	@BeforeEach
	void startServer() {
		server = SyncServer.start(0);
	}

	@AfterEach
	void stopAll() throws Exception {
		for (QAManager m : managers) {
			m.close();
		}
		// The server stops only after the managers, so no store is left mid-synchronization
		// against it.
		server.stop();
	}

	private QAManager open(String id, String... params) throws Exception {
		QAManager mgr = Stores.open(dir, id, server.getPort(), (short) 1, params);
		managers.add(mgr);
		return mgr;
	}

	/** Calls until the answer is not null and not false, for up to 20 seconds. */
	private static <T> T await(Callable<T> call) throws Exception {
		// 200 tries with 100 ms sleeps give about 20 seconds. On timeout it returns null, which
		// makes the surrounding assertNotNull fail.
		for (int i = 0; i < 200; i++) {
			T t = call.call();
			// A Boolean counts only when TRUE. Any other non-null answer, such as a message, is
			// returned as is.
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Waits until the store's opening synchronization is over: each one raises ias_Stored_End_Progress. */
	private static void awaitFirstSync(QAManager mgr) throws Exception {
		assertNotNull(await(() -> mgr.getIntStoreProperty("ias_Stored_End_Progress") > 0));
	}

	private QATextMessage put(QAManager mgr, String address, String text) throws Exception {
		QATextMessage msg = mgr.createTextMessage();
		msg.setText(text);
		mgr.putMessage(address, msg);
		return msg;
	}

	private boolean uploaded(String msgId) {
		// A message counts as uploaded once any row of the server's delivery table carries its ID.
		return server.rows("ml_qa_delivery_client").stream().anyMatch(r -> msgId.equals(r.get("MSGID")));
	}

	private QAMessage receive(QAManager mgr, String queue) throws Exception {
		return await(() -> {
			// Each try forces a synchronization and then waits up to 200 ms on the queue. A null
			// result makes await try again.
			mgr.triggerSendReceive();
			return mgr.getMessageTimeout(queue, 200);
		});
	}

	@Test
	void aMessageTravelsAndItsStatusComesBack() throws Exception {
		QAManager a = open("A");
		QAManager b = open("B");
		QATextMessage msg = a.createTextMessage();
		msg.setText("hello");
		msg.setStringProperty("kind", "greeting");
		a.putMessage("B\\q", msg);
		QATextMessage got = (QATextMessage) receive(b, "q");
		assertEquals("hello", got.getText());
		assertEquals("greeting", got.getStringProperty("kind"));
		// The receiver sees the sending store's id as ias_Originator.
		assertEquals("A", got.getStringProperty("ias_Originator"));
		b.acknowledge(got);
		// B's acknowledgement has to travel back through the server before A's copy of the message
		// reports status 60.
		awaitAcknowledged(a, msg);
	}

	/** Synchronizes the sender until its message shows the receiver's acknowledgement. */
	private static void awaitAcknowledged(QAManager sender, QAMessage msg) throws Exception {
		assertNotNull(await(() -> {
			sender.triggerSendReceive();
			return msg.getIntProperty("ias_Status") == 60;
		}));
	}

	@Test
	void multipartMessagesArriveOverSeveralSynchronizations() throws Exception {
		// INC_UPLOAD 100 splits the 450-character text (45 × "0123456789") into parts. 450 / 100
		// gives at least 5 parts, hence the check on 5 or more rows. Under POLICY ondemand only
		// triggerSendReceive sends them.
		QAManager a = open("A", "INC_UPLOAD", "100", "POLICY", "ondemand");
		QAManager b = open("B");
		String text = "0123456789".repeat(45);
		QATextMessage msg = put(a, "B\\q", text);
		a.triggerSendReceive();
		QATextMessage got = (QATextMessage) receive(b, "q");
		assertEquals(text, got.getText());
		assertTrue(server.rows("ml_qa_delivery_client").size() >= 5);
		b.acknowledge(got);
		awaitAcknowledged(a, msg);
	}

	@Test
	void policiesDecideWhenToSynchronize() throws Exception {
		QAManager onDemand = open("D", "POLICY", "ondemand");
		QAManager scheduled = open("S", "POLICY", "scheduled[1]");
		QAManager automatic = open("U");
		// Waiting for D's opening synchronization ensures the put below is not carried by it.
		awaitFirstSync(onDemand);
		QATextMessage waiting = put(onDemand, "X\\q", "waits");
		QATextMessage timed = put(scheduled, "X\\q", "timed");
		QATextMessage now = put(automatic, "X\\q", "now");
		// The on-demand message is checked only after the other two have been uploaded, so it has
		// had the same time and still stays behind.
		assertNotNull(await(() -> uploaded(timed.getMessageID()) && uploaded(now.getMessageID())));
		assertFalse(uploaded(waiting.getMessageID()));
		// Transmission status stays 0 while the message is unsent and becomes 1 once it is
		// uploaded.
		assertEquals(0, waiting.getIntProperty("ias_TransmissionStatus"));
		onDemand.triggerSendReceive();
		assertNotNull(await(() -> uploaded(waiting.getMessageID())));
		assertNotNull(await(() -> waiting.getIntProperty("ias_TransmissionStatus") == 1));
		// Once transmitted, the message can no longer be cancelled and gives 1019.
		assertEquals(1019, Stores.code(() -> onDemand.cancelMessage(waiting.getMessageID())));
	}

	@Test
	void withoutAServerTheStoreWorksLocally() throws Exception {
		Path log = dir.resolve("alone.log");
		// The store gets a closed port, so its synchronization fails while local queues keep
		// working. The failure is written to the log file.
		QAManager mgr = Stores.open(dir, "alone", Stores.closedPort(), (short) 1, "LOG_FILE", log.toString());
		managers.add(mgr);
		put(mgr, "q", "local");
		assertEquals("local", ((QATextMessage) mgr.getMessageNoWait("q")).getText());
		String unreachable = ResMan.getString("IDS_QAAGENT_SERVER_UNREACHABLE");
		assertNotNull(await(() -> Files.readString(log).contains(unreachable)));
	}

	@Test
	void storePropertiesAreUploaded() throws Exception {
		QAManager offline = Stores.open(dir, "A", Stores.closedPort(), (short) 1);
		// The property is written while no server is reachable. Reopening store A against the
		// server makes the opening synchronization upload it.
		offline.setStringStoreProperty("color", "blue");
		offline.close();
		open("A");
		assertNotNull(await(() -> server.rows("ml_qa_global_props_client").stream()
				.anyMatch(r -> "color".equals(r.get("NAME")) && "blue".equals(r.get("VALUE")))));
	}

	@Test
	void aStorePropertyWrittenWhileASynchronizationRunsIsUploadedByTheNext() throws Exception {
		CountDownLatch written = new CountDownLatch(1);
		try (ServerSocket relay = new ServerSocket(0)) {
			// The relay starts before the store opens, so the store's first connection already
			// goes through it.
			relay(relay, written);
			QAManager mgr = Stores.open(dir, "A", relay.getLocalPort(), (short) 1, "POLICY", "ondemand");
			managers.add(mgr);
			// the opening synchronization has staged and uploaded the store's properties; its end waits for the answer
			assertNotNull(await(() -> !server.rows("ml_qa_global_props_client").isEmpty()));
			mgr.setStringStoreProperty("site", "dock");
			// Opening the latch lets the held-back answers through, so the opening synchronization
			// can end.
			written.countDown();
			awaitFirstSync(mgr);
			// POLICY ondemand means the property reaches the server only through this explicit
			// round.
			mgr.triggerSendReceive();
			assertNotNull(await(() -> server.rows("ml_qa_global_props_client").stream()
					.anyMatch(r -> "site".equals(r.get("NAME")) && "dock".equals(r.get("VALUE")))));
		}
	}

	/** Relays each connection to the server, holding back the server's answers until the latch opens. */
	private void relay(ServerSocket relay, CountDownLatch answer) {
		daemon(() -> {
			while (true) {
				// Each connection from the store is paired with a new socket to the real server.
				Socket store = relay.accept(), s = new Socket("localhost", server.getPort());
				// Store-to-server bytes flow at once, so uploads reach the server while its
				// answers wait.
				daemon(() -> store.getInputStream().transferTo(s.getOutputStream()));
				daemon(() -> {
					answer.await();
					// Both sockets close once the server side ends. After the latch opens, later
					// connections pass straight through.
					try (store; s) {
						s.getInputStream().transferTo(store.getOutputStream());
					}
				});
			}
		});
	}

	private interface Work {
		void run() throws Exception;
	}

	/**
	 * The thread is a daemon so leftover relay threads do not keep the JVM alive. Exceptions, such
	 * as accept failing when the relay socket closes, are dropped.
	 */
	private static void daemon(Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Test
	void expiredMessagesGoBackToTheirOriginator() throws Exception {
		QAManager offline = Stores.open(dir, "A", Stores.closedPort(), (short) 1);
		QATextMessage msg = offline.createTextMessage();
		// A 1 ms time to live together with the 20 ms sleep expires the message while A is
		// offline.
		offline.putMessageTimeToLive("B\\q", msg, 1);
		offline.close();
		Thread.sleep(20);
		RepositoryManagerBase a = (RepositoryManagerBase) open("A");
		// After A reopens against the server, its copy reaches status 30 without ever being
		// uploaded.
		assertNotNull(await(() -> status(a, msg.getMessageID()) == 30));
		assertFalse(uploaded(msg.getMessageID()));
	}

	private static int status(RepositoryManagerBase mgr, String msgId) throws Exception {
		// This uses the same lock-then-subtransaction pattern as Stores.deliveries to read the
		// message row straight from the repository.
		synchronized (mgr._mgrLock) {
			BeanRepositoryTransaction tx = mgr.startSubTransaction();
			int status = mgr.getMsgRepos().get(msgId, tx).getStatus();
			mgr.endSubTransaction();
			return status;
		}
	}

	@Test
	void lightweightPollingBringsASystemMessageAndASync() throws Exception {
		QAManager a = open("A");
		// B polls with PUSH lwpoll[1]. After A's put, B first gets a message on its system queue
		// with ias_MessageType 13, and then the message itself arrives without B triggering a
		// synchronization.
		QAManager b = open("B", "PUSH", "lwpoll[1]");
		awaitFirstSync(b);
		put(a, "B\\q", "pushed");
		QAMessage notice = await(() -> b.getMessageTimeout("system", 200));
		assertEquals(13, notice.getIntProperty("ias_MessageType"));
		assertEquals("pushed", ((QATextMessage) await(() -> b.getMessageTimeout("q", 200))).getText());
	}

	@Test
	void theDeleteEngineRemovesFinishedMessages() throws Exception {
		// These params are applied after Stores.create sets DELETE_PERIOD to 0, so the delete
		// engine runs here.
		QAManager a = open("A", "DELETE_PERIOD", "1", "POLICY", "ondemand");
		awaitFirstSync(a);
		put(a, "q", "read");
		a.acknowledge(a.getMessageNoWait("q"));
		a.cancelMessage(put(a, "B\\q", "cancelled").getMessageID());
		a.putMessageTimeToLive("q", a.createTextMessage(), 1);
		put(a, "q", "stays");
		// Of the four deliveries (acknowledged, cancelled, expired and "stays"), only one must
		// remain. "1 = 1" matches every delivery.
		assertNotNull(await(() -> Stores.deliveries((RepositoryManagerBase) a, "1 = 1") == 1));
	}

	@Test
	void listenersGetWhatIsPutWhileStarted() throws Exception {
		QAManager mgr = open("L", "POLICY", "scheduled[1]");
		List<String> heard = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		mgr.setMessageListener("q", new QAMessageListener() {
			public void onMessage(QAMessage m) throws QAException {
				String text = ((QATextMessage) m).getText();
				// A listener that throws has the exception passed to onException, with "refused"
				// as its message.
				if (text.equals("fail")) {
					throw new QAExceptionImpl("refused", 1, -1, null);
				}
				heard.add("1:" + text);
			}

			public void onException(QAException e, QAMessage m) {
				errors.add(e.getMessage());
			}
		});
		// Only messages whose property n equals 2 reach this listener. "unselected" has no n.
		mgr.setMessageListenerBySelector2("r", "n = 2", new QAMessageListener2() {
			public void onMessage(QAManagerBase base, QAMessage m) throws QAException {
				heard.add("2:" + ((QATextMessage) m).getText());
			}

			public void onException(QAManagerBase base, QAException e, QAMessage m) {
			}
		});
		mgr.start();
		put(mgr, "q", "one");
		put(mgr, "q", "fail");
		QATextMessage r = mgr.createTextMessage();
		r.setText("two");
		r.setIntProperty("n", 2);
		mgr.putMessage("r", r);
		put(mgr, "r", "unselected");
		assertNotNull(await(() -> heard.size() == 2 && errors.size() == 1));
		assertTrue(heard.containsAll(List.of("1:one", "2:two")));
		assertEquals("refused", errors.get(0));
		mgr.stop();
		put(mgr, "q", "late");
		// After stop, "late" must not reach the listener even over 2.5 seconds.
		Thread.sleep(2500);
		assertEquals(2, heard.size());
	}

	@Test
	void pushThroughTheListenerAgentIsWindowsOnly() throws Exception {
		// create is used so that open can be attempted inside Stores.code, which reports error
		// 1000. The manager is never opened, so it is not added to managers.
		QAManager mgr = Stores.create(dir, "P", server.getPort(), "PUSH", "connected");
		assertEquals(1000, Stores.code(() -> mgr.open((short) 1)));
	}
}
