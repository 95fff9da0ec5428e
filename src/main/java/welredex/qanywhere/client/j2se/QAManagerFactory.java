package welredex.qanywhere.client.j2se;

import welredex.qanywhere.standaloneclient.QAManager;

/**
 * Creates managers: the start of the library.
 */
public final class QAManagerFactory {
	public static QAManager createQAManager() {
		return new RepositoryManager();
	}
}
