/*
 * Exercises message bodies and delivery on one store: text and binary bodies with their reply
 * fields, and browsing compared with getting. It covers bodies larger than
 * MAX_IN_MEMORY_MESSAGE_SIZE read in chunks, messages split into parts by INC_UPLOAD, and
 * compressed bodies.
 */
package welredex.qanywhere.client.j2se;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import welredex.qanywhere.standaloneclient.QABinaryMessage;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

class MessageTest {
	@TempDir
	Path dir;
	QAManager mgr;

	@AfterEach
	void closeStore() throws Exception {
		mgr.close();
	}

	/**
	 * Each test opens store ms in its own temporary directory with the given parameter pairs, and
	 * keeps the manager in mgr so closeStore can close it.
	 */
	private QAManager open(String... params) throws Exception {
		return mgr = Stores.open(dir, "ms", Stores.closedPort(), (short) 1, params);
	}

	private static String body(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; b.length() < n; i++) {
			b.append("line ").append(i).append(" é; ");
		}
		return b.substring(0, n);
	}

	private String putText(String queue, String text) throws Exception {
		QATextMessage msg = mgr.createTextMessage();
		msg.setText(text);
		mgr.putMessage(queue, msg);
		return msg.getMessageID();
	}

	/**
	 * Reads the body step characters at a time until readText returns null, which marks the end.
	 */
	private static String readAll(QATextMessage msg, int step) throws Exception {
		StringBuilder b = new StringBuilder();
		for (String s = msg.readText(step); s != null; s = msg.readText(step)) {
			b.append(s);
		}
		return b.toString();
	}

	/**
	 * readBinary returns -1 at the end and may return fewer than step bytes, so only the n bytes
	 * actually read are copied.
	 */
	private static byte[] readAll(QABinaryMessage msg, int step) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[step];
		for (int n = msg.readBinary(buf, 0, step); n != -1; n = msg.readBinary(buf, 0, step)) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	void textAndBinaryBodiesComeBack() throws Exception {
		open();
		QABinaryMessage bin = mgr.createBinaryMessage();
		byte[] bytes = { 0, 1, 2, (byte) 255, 4 };
		// Writes only elements 1 to 3 of the array (offset 1, length 3), so the body must come
		// back as 1, 2, 255 with length 3.
		bin.writeBinary(bytes, 1, 3);
		bin.setReplyToAddress("other\\answers");
		bin.setInReplyToID("ID:x");
		mgr.putMessage("q", bin);
		// An empty body and a null body are both put, and they must come back distinct: the first
		// as "" with length 0, the second as null.
		putText("q", "");
		putText("q", null);

		QABinaryMessage gotBin = (QABinaryMessage) mgr.getMessageNoWait("q");
		assertEquals(3, gotBin.getBodyLength());
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, readAll(gotBin, 2));
		assertEquals("other\\answers", gotBin.getReplyToAddress());
		assertEquals("ID:x", gotBin.getInReplyToID());
		// A received message's body cannot be written: writeBinary gives 1005, and so does setText
		// on a received text message.
		assertEquals(1005, Stores.code(() -> gotBin.writeBinary(bytes, 0, 1)));
		QATextMessage empty = (QATextMessage) mgr.getMessageNoWait("q");
		assertEquals("", empty.getText());
		assertEquals(0, empty.getTextLength());
		assertNull(((QATextMessage) mgr.getMessageNoWait("q")).getText());
		assertEquals(1005, Stores.code(() -> empty.setText("no")));
	}

	@Test
	void browsingShowsWhatAGetWouldReceive() throws Exception {
		open();
		String first = putText("q", "one");
		QATextMessage msg = mgr.createTextMessage();
		msg.setIntProperty("n", 5);
		mgr.putMessage("other", msg);
		// far\q names a queue in another store, so browseMessages lists only the two local
		// messages in q and other.
		putText("far\\q", "outgoing");

		assertEquals(2, Collections.list(mgr.browseMessages()).size());
		ArrayList byQueue = Collections.list(mgr.browseMessagesByQueue("q"));
		assertEquals(1, byQueue.size());
		assertEquals("one", ((QATextMessage) byQueue.get(0)).getText());
		assertEquals(first, ((QAMessage) Collections.list(mgr.browseMessagesByID(first)).get(0)).getMessageID());
		assertEquals(msg.getMessageID(), ((QAMessage) Collections.list(mgr.browseMessagesBySelector("n > 4")).get(0)).getMessageID());
		// Acknowledging a message obtained by browsing, rather than by a get, gives 1020.
		assertEquals(1020, Stores.code(() -> mgr.acknowledge((QAMessage) byQueue.get(0))));

		QAMessage got = mgr.getMessageNoWait("q");
		assertEquals(first, got.getMessageID());
		assertEquals(1, got.getIntProperty("ias_DeliveryCount"), "browsing is no delivery");
		// The get removed q's message, so only the one in other is left to browse.
		assertEquals(1, Collections.list(mgr.browseMessages()).size());
	}

	@Test
	void largeBodiesStayInTheStoreAndReadAcrossChunks() throws Exception {
		// A limit of 101 keeps a 1000-character body from loading with the message, so getText
		// returns null and the body must be read with readText and readBinary.
		open("MAX_IN_MEMORY_MESSAGE_SIZE", "101", "COMPRESSION_LEVEL", "6");
		String text = body(1000);
		putText("q", text);
		QABinaryMessage bin = mgr.createBinaryMessage();
		byte[] bytes = text.getBytes("UTF-8");
		bin.writeBinary(bytes, 0, bytes.length);
		mgr.putMessage("q", bin);

		QATextMessage gotText = (QATextMessage) mgr.getMessageNoWait("q");
		assertNull(gotText.getText(), "the body stayed in the store");
		assertEquals(1000, gotText.getTextLength());
		// A step of 37 does not divide 1000 (27 * 37 = 999), so the last piece holds one character
		// and the join must still match.
		assertEquals(text, readAll(gotText, 37));
		assertNull(gotText.readText(10), "nothing past the end");
		QABinaryMessage gotBin = (QABinaryMessage) mgr.getMessageNoWait("q");
		// Reads of 102 bytes each span more than the 101 limit, and the whole UTF-8 body must come
		// back byte for byte.
		assertArrayEquals(bytes, readAll(gotBin, 102));
		assertEquals(-1, gotBin.readBinary(new byte[5], 0, 5));
		// reset rewinds the body after the end was reached, so a 50-byte read succeeds again.
		gotBin.reset();
		assertEquals(50, gotBin.readBinary(new byte[50], 0, 50));
	}

	@Test
	void multipartMessagesArriveWholeAndFinishEveryPart() throws Exception {
		// INC_UPLOAD 100 splits the 250-character body into parts. The test expects three
		// deliveries with Status = 1, while the queue depth counts them as one message.
		open("INC_UPLOAD", "100");
		String text = body(250);
		putText("q", text);
		RepositoryManagerBase base = (RepositoryManagerBase) mgr;
		assertEquals(3, Stores.deliveries(base, "Status = 1"));
		assertEquals(1, mgr.getQueueDepth("q", (short) 1));

		QATextMessage got = (QATextMessage) mgr.getMessageNoWait("q");
		assertEquals(text, got.getText());
		// The received message lists three part ids. The repository lookup runs inside
		// startSubTransaction, which endSubTransaction then closes.
		assertEquals(3, new UnackedMsg(base.getMsgRepos().get(got.getMessageID(), base.startSubTransaction())).getMsgPartIds().length);
		base.endSubTransaction();
		// No remaining part is handed out as a message of its own.
		assertNull(mgr.getMessageNoWait("q"));
		mgr.acknowledge(got);
		// One acknowledge covers every part, giving three deliveries with Status = 60.
		assertEquals(3, Stores.deliveries(base, "Status = 60"));
	}

	@Test
	void compressedBodiesComeBackUnchanged() throws Exception {
		// Level 9 on a 5000-character body; ias_Compressed confirms the body was compressed, and
		// the text must still match exactly.
		open("COMPRESSION_LEVEL", "9");
		String text = body(5000);
		putText("q", text);
		QATextMessage got = (QATextMessage) mgr.getMessageNoWait("q");
		assertEquals(text, got.getText());
		assertTrue(got.getBooleanProperty("ias_Compressed"));
	}
}
