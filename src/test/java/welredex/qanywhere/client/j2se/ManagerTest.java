/*
 * Exercises the manager's lifetime on stores kept in a JUnit temporary directory. A store reopened
 * by id keeps its properties and messages, and misuse returns specific error codes. Parameter
 * values are checked when open is called and are turned into store properties. LOG_LEVEL decides
 * whether acknowledgements reach the log file. Each test takes a port from Stores.closedPort and
 * opens in mode 1.
 */
package welredex.qanywhere.client.j2se;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ManagerTest {
	@TempDir
	Path dir;

	@Test
	void reopenFindsTheSameStore() throws Exception {
		int port = Stores.closedPort();
		QAManager mgr = Stores.open(dir, "keep", port, (short) 1);
		mgr.setIntStoreProperty("count", 7);
		QATextMessage msg = mgr.createTextMessage();
		msg.setText("kept");
		mgr.putMessage("q", msg);
		mgr.close();

		// The message was never received, so after reopening under the same id and directory it is
		// still waiting in q, next to the count of 7.
		mgr = Stores.open(dir, "keep", port, (short) 1);
		assertEquals(7, mgr.getIntStoreProperty("count"));
		assertEquals("kept", ((QATextMessage) mgr.getMessageNoWait("q")).getText());
		mgr.close();
	}

	@Test
	void mistakesGiveTheirErrorCodes() throws Exception {
		int port = Stores.closedPort();
		QAManager noId = QAManagerFactory.createQAManager();
		// A manager with no parameters set cannot open, and an unknown parameter name is refused
		// at setProperty itself.
		assertEquals(1000, Stores.code(() -> noId.open((short) 1)));
		assertEquals(1010, Stores.code(() -> noId.setProperty("NO_SUCH_PARAMETER", "1")));
		QAManager mode2 = Stores.create(dir, "mode2", port);
		// open refuses mode 2 with the same code 1000 that the other refusals use.
		assertEquals(1000, Stores.code(() -> mode2.open((short) 2)));

		QAManager mgr = Stores.open(dir, "twice", port, (short) 1);
		// Once the manager is open, a second open and any later setProperty both give 1022.
		assertEquals(1022, Stores.code(() -> mgr.open((short) 1)));
		assertEquals(1022, Stores.code(() -> mgr.setProperty("LOG_LEVEL", "1")));
		// A second manager on a store that is in use fails. Repeating the attempt checks that a
		// failed open does not release the first manager's hold on the store.
		assertEquals(1000, Stores.code(() -> Stores.open(dir, "twice", port, (short) 1)));
		assertEquals(1000, Stores.code(() -> Stores.open(dir, "twice", port, (short) 1)), "a refused open keeps the store in use");
		mgr.close();
		// After close, store calls give 1021 instead of acting on the closed store.
		assertEquals(1021, Stores.code(() -> mgr.getQueueDepth((short) 0)));
		assertEquals(1021, Stores.code(() -> mgr.getMessageNoWait("q")));
	}

	@Test
	void parameterValuesAreChecked() throws Exception {
		int port = Stores.closedPort();
		// Each bad pair is tried on a fresh manager so that one value cannot hide another, and
		// every pair must make open fail with 1000. A bare scheduled is refused, while
		// scheduled[5] below is accepted.
		String[][] bad = { { "COMPRESSION_LEVEL", "12" }, { "POLICY", "nonsense" }, { "POLICY", "scheduled" },
				{ "LOG_LEVEL", "7" }, { "MAX_IN_MEMORY_MESSAGE_SIZE", "-1" }, { "ML_PROTOCOL_TYPE", "udp" },
				{ "PUSH", "sometimes" }, { "INC_UPLOAD", "lots" } };
		for (String[] p : bad) {
			QAManager mgr = Stores.create(dir, "params", port, p);
			assertEquals(1000, Stores.code(() -> mgr.open((short) 1)), p[0] + "=" + p[1]);
		}
		// The accepted forms show the conversions: scheduled[5] splits into policy scheduled and
		// interval 5, 2k becomes 2048, 1m becomes 1048576 (1024 * 1024), and lwpoll[30] keeps only
		// lwpoll as the push setting.
		QAManager mgr = Stores.open(dir, "params", port, (short) 1, "POLICY", "scheduled[5]",
				"INC_UPLOAD", "2k", "INC_DOWNLOAD", "1m", "PUSH", "lwpoll[30]", "LOG_LEVEL", "0");
		assertEquals("scheduled", mgr.getStringStoreProperty("ias_policy"));
		assertEquals("5", mgr.getStringStoreProperty("ias_schedule_interval"));
		assertEquals(2048, mgr.getIntStoreProperty("ias_MaxUploadSize"));
		assertEquals(1048576, mgr.getIntStoreProperty("ias_MaxDownloadSize"));
		assertEquals("lwpoll", mgr.getStringStoreProperty("ias_push_notifications"));
		mgr.close();
	}

	@Test
	void logLevelSelectsWhatIsLogged() throws Exception {
		int port = Stores.closedPort();
		// Index 0 runs at LOG_LEVEL 1 and index 1 at 6, and each run writes its own log file.
		String[] acked = new String[2];
		String[] logged = new String[2];
		for (int i = 0; i < 2; i++) {
			Path log = dir.resolve(i + ".log");
			QAManager mgr = Stores.open(dir, "logged", port, (short) 1, "LOG_FILE", log.toString(),
					"LOG_LEVEL", i == 0 ? "1" : "6");
			mgr.putMessage("q", mgr.createTextMessage());
			QAMessage msg = mgr.getMessageNoWait("q");
			mgr.acknowledge(msg);
			mgr.close();
			// The expected text comes from the resource IDS_QANYLIB_MSG_ACKED filled with this
			// message's id, so the check does not depend on the resource's exact wording.
			acked[i] = ResMan.getString("IDS_QANYLIB_MSG_ACKED", msg.getMessageID());
			logged[i] = Files.readString(log);
		}
		assertTrue(logged[0].contains("STORE_ID=logged"));
		assertFalse(logged[0].contains(acked[0]), "acknowledgements are logged at level 6");
		assertTrue(logged[1].contains(acked[1]));
	}
}
