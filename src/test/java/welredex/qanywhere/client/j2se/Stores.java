package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.standaloneclient.QAException;
import welredex.qanywhere.standaloneclient.QAManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

/**
 * Opens managers on stores in a test's folder; a store reaches the synchronization server at
 * the given port (a closed one unless a test starts a server).
 */
class Stores {
	static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A manager with STORE_ID, CONNECT_PARAMS, ML_PROTOCOL_PARAMS and DELETE_PERIOD set, then the given name/value pairs. */
	static QAManager create(Path dir, String storeId, int port, String... params) throws QAException {
		QAManager mgr = QAManagerFactory.createQAManager();
		mgr.setProperty("STORE_ID", storeId);
		mgr.setProperty("CONNECT_PARAMS", "dbf=" + dir.resolve(storeId + ".udb") + ";uid=ml_qa_user;pwd=qanywhere");
		mgr.setProperty("ML_PROTOCOL_PARAMS", "host=localhost;port=" + port);
		// the delete engine runs only where a test asks for it, so it does not race the test
		mgr.setProperty("DELETE_PERIOD", "0");
		for (int i = 0; i < params.length; i += 2) {
			mgr.setProperty(params[i], params[i + 1]);
		}
		return mgr;
	}

	static QAManager open(Path dir, String storeId, int port, short mode, String... params) throws QAException {
		QAManager mgr = create(dir, storeId, port, params);
		mgr.open(mode);
		return mgr;
	}

	/** The number of deliveries in the manager's store that match the condition. */
	static int deliveries(RepositoryManagerBase mgr, String condition) throws Exception {
		synchronized (mgr._mgrLock) {
			BeanRepositoryTransaction tx = mgr.startSubTransaction();
			int n = mgr.getMsgRepos().getList(new FilterByCondition(condition, 0, null), new Object[0], tx).size();
			mgr.endSubTransaction();
			return n;
		}
	}

	/** The error code of the QAException that the call throws, or 0. */
	static int code(Call call) {
		try {
			call.run();
			return 0;
		} catch (QAException e) {
			return e.getErrorCode();
		}
	}

	interface Call {
		void run() throws QAException;
	}
}
