package welredex.qanywhere.example;

import welredex.qanywhere.client.j2se.QAManagerFactory;
import welredex.qanywhere.standaloneclient.QAManager;
import welredex.qanywhere.standaloneclient.QATextMessage;

/**
 * Two stores exchange a message through the synchronization server at localhost:2439 (start it
 * first, see the README): the first puts it for a queue of the second, the second receives and
 * acknowledges it, and the first sees its status change.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String run = Long.toString(System.currentTimeMillis(), 36);
		QAManager first = open("first" + run);
		QAManager second = open("second" + run);

		QATextMessage msg = first.createTextMessage();
		msg.setText("Hello from the first store");
		msg.setStringProperty("topic", "greeting");
		first.putMessage("second" + run + "\\inbox", msg);
		System.out.println("put " + msg.getMessageID());

		QATextMessage got = null;
		for (int i = 0; i < 10 && got == null; i++) {
			second.triggerSendReceive();
			got = (QATextMessage) second.getMessageTimeout("inbox", 1000);
		}
		if (got == null) {
			System.out.println("nothing arrived: is the synchronization server running?");
		} else {
			System.out.println("received \"" + got.getText() + "\" topic=" + got.getStringProperty("topic")
					+ " from " + got.getStringProperty("ias_Originator"));
			second.acknowledge(got);
			for (int i = 0; i < 30 && msg.getIntProperty("ias_Status") != 60; i++) {
				first.triggerSendReceive();
				Thread.sleep(500);
			}
			System.out.println("status at the sender: " + msg.getIntProperty("ias_Status"));
		}
		first.close();
		second.close();
	}

	private static QAManager open(String storeId) throws Exception {
		QAManager mgr = QAManagerFactory.createQAManager();
		mgr.setProperty("STORE_ID", storeId);
		mgr.setProperty("CONNECT_PARAMS", "dbf=target/" + storeId + ".udb");
		mgr.setProperty("ML_PROTOCOL_PARAMS", "host=localhost;port=2439");
		mgr.open((short) 1);
		return mgr;
	}
}
