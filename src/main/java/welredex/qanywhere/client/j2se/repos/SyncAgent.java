/*
 * Declares the operations that a sync agent offers; RepositoryFactory.createSyncAgent returns a
 * ULSyncAgent as this type.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.AgentParams;
import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;

/**
 * Synchronizes a store with the synchronization server and runs its delete engine.
 */
public interface SyncAgent
{
	void initialize( AgentParams agentParams );

	/**
	 * Callers get a boolean result and must handle both declared exception types.
	 */
	boolean synchronize() throws BeanRepositoryException, QAExceptionImpl;

	void executeDeleteEngine() throws QAExceptionImpl, BeanRepositoryException;

	String pollLightWeightNotifier( String mlAddress ) throws QAExceptionImpl, BeanRepositoryException;

	void sendSystemMessage( RepositoryManagerBase reposMgr, String sysNetConfig, int sysMessageType )
		throws BeanRepositoryException, QAExceptionImpl;

	/**
	 * Closing may fail with either exception type, so callers must handle both.
	 */
	void close() throws QAExceptionImpl, BeanRepositoryException;
}
