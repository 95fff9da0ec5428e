/*
 * Exercises message selectors against four messages put in q before each test. Messages a, b and c
 * carry an int n and a string city, c also has ias_Network.IP, d has no properties, and the store
 * property home is Lima. A selector is judged by which message texts it browses. The tests then
 * get and listen by selector, and check that malformed selectors fail without taking anything.
 */
package welredex.qanywhere.client.j2se;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QAMessage;
import welredex.qanywhere.standaloneclient.QATextMessage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class SelectorTest {
	@TempDir
	Path dir;
	QAManager mgr;

	@BeforeEach
	void fill() throws Exception {
		mgr = Stores.open(dir, "sel", Stores.closedPort(), (short) 1);
		// a: n=1 city=Oslo; b: n=5 city=Lima; c: n=10 city=Rome ias_Network.IP=1.2.3.4; d: no properties
		Object[][] props = { { 1, "Oslo" }, { 5, "Lima" }, { 10, "Rome" }, null };
		for (int i = 0; i < props.length; i++) {
			QATextMessage msg = mgr.createTextMessage();
			msg.setText(String.valueOf((char) ('a' + i)));
			if (props[i] != null) {
				msg.setIntProperty("n", (Integer) props[i][0]);
				msg.setStringProperty("city", (String) props[i][1]);
			}
			if (i == 2) {
				msg.setStringProperty("ias_Network.IP", "1.2.3.4");
			}
			mgr.putMessage("q", msg);
		}
		mgr.setStringStoreProperty("home", "Lima");
	}

	@AfterEach
	void closeStore() throws Exception {
		mgr.close();
	}

	/**
	 * Collects the texts of the matching messages in a sorted set and joins them, so a result such
	 * as ac does not depend on browse order.
	 */
	private String picked(String selector) throws Exception {
		TreeSet<String> texts = new TreeSet<>();
		for (Object m : Collections.list(mgr.browseMessagesBySelector(selector))) {
			texts.add(((QATextMessage) m).getText());
		}
		return String.join("", texts);
	}

	@Test
	void selectorsPickTheMatchingMessages() throws Exception {
		// d has neither n nor city, so every comparison leaves it out, even under not, not
		// between, not in and not like; only is null picks it. The arithmetic cases need
		// left-to-right evaluation: (10 - 2) - 3 = 5 and (20 / 2) / 2 = 5 pick b, while
		// right-to-left would give 11 and 20. For the date case, 2020-01-01 plus n days equals
		// 01-06 only for n = 5. The pattern _i% matches Lima, and ias_store.home reads the store's
		// Lima.
		String[][] cases = { { "n = 5", "b" }, { "n <> 5", "ac" }, { "n < 5", "a" }, { "n <= 5", "ab" },
				{ "n > 5", "c" }, { "n >= 5", "bc" }, { "n > 1 and city <> 'Rome'", "b" },
				{ "n = 1 or city = 'Rome'", "ac" }, { "not n = 1", "bc" }, { "not n = 1 and city <> 'Rome'", "b" },
				{ "n between 2 and 10", "bc" },
				{ "n not between 2 and 10", "a" }, { "city in ('Oslo', 'Rome')", "ac" },
				{ "city not in ('Oslo')", "bc" }, { "city like '_i%'", "b" }, { "city not like 'R%'", "ab" },
				{ "city is null", "d" }, { "city is not null", "abc" }, { "n * 2 + 1 = 11", "b" },
				{ "n = 10 - 2 - 3", "b" }, { "n = 20 / 2 / 2", "b" },
				{ "-n < -4", "bc" }, { "ias_Network.IP = '1.2.3.4'", "c" }, { "ias_message.city = 'Oslo'", "a" },
				{ "city = ias_store.home", "b" }, { "length(city) = 4 and substring(city, 1, 1) = 'R'", "c" },
				{ "datediff(day, dateadd(day, n, datetime('2020-01-01')), datetime('2020-01-06')) = 0", "b" },
				{ "datepart(year, datetime('2020-01-01')) = 2020 and n = 10", "c" } };
		for (String[] c : cases) {
			assertEquals(c[1], picked(c[0]), c[0]);
		}
	}

	@Test
	void getAndListenBySelector() throws Exception {
		// The get takes b, so the same selector then finds nothing.
		assertEquals("b", ((QATextMessage) mgr.getMessageBySelectorNoWait("q", "city = 'Lima'")).getText());
		assertNull(mgr.getMessageBySelectorNoWait("q", "city = 'Lima'"));
		ArrayList<String> got = new ArrayList<>();
		// n >= 5 matches b and c, but b is already gone, so c alone must reach the listener.
		mgr.setMessageListenerBySelector("q", "n >= 5", new welredex.qanywhere.standaloneclient.QAMessageListener() {
			public void onMessage(QAMessage message) {
				try {
					got.add(((QATextMessage) message).getText());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onException(welredex.qanywhere.standaloneclient.QAException e, QAMessage message) {
			}
		});
		mgr.start();
		// Waits up to about five seconds (100 times 50 ms) for the listener to receive something
		// after start.
		for (int i = 0; i < 100 && got.isEmpty(); i++) {
			Thread.sleep(50);
		}
		mgr.stop();
		assertEquals(java.util.List.of("c"), got);
	}

	@Test
	void syntaxErrorsChangeNothing() throws Exception {
		// An unclosed string, an unclosed parenthesis, a doubled operator and a stray closing
		// parenthesis must each give 1023 for both get and browse. The count of 4 afterwards shows
		// that no failed get took a message.
		for (String bad : new String[] { "city = 'Lima", "(n = 1", "n = = 1", "n = 1 )" }) {
			assertEquals(1023, Stores.code(() -> mgr.getMessageBySelectorNoWait("q", bad)), bad);
			assertEquals(1023, Stores.code(() -> mgr.browseMessagesBySelector(bad)), bad);
		}
		assertEquals(4, Collections.list(mgr.browseMessages()).size());
	}
}
