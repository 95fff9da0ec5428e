/*
 * Holds one manager and, after open, one connection to the store that the manager's parameters
 * name. open also prepares the store through ULSyncAgent.initializeStore. If either step fails,
 * open closes the connection and reports through the manager's throwError. startTransaction only
 * wraps the current connection, so it needs open first; after close it wraps null. The repository
 * factory methods pass no connection, and SyncStatRepository reads through the transaction given
 * to its get.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.client.j2se.AgentParams;
import welredex.qanywhere.client.j2se.QAExceptionImpl;
import welredex.qanywhere.client.j2se.RepositoryManagerBase;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

/**
 * Opens a manager's store and hands out its repositories and transactions, all on one connection.
 */
public class RepositoryFactory
{
	private RepositoryManagerBase mgr;
	private QAConnection con;

	private RepositoryFactory( RepositoryManagerBase mgr )
	{
		this.mgr = mgr;
	}

	public static RepositoryFactory createFactory( RepositoryManagerBase mgr )
	{
		return new RepositoryFactory( mgr );
	}

	/**
	 * Opens the store that the manager's parameters name; a new store gets its schema, its
	 * default properties and its store id.
	 */
	public void open()
		throws QAExceptionImpl
	{
		AgentParams params = mgr.getAgentParameters();
		try
		{
			con = new QAConnection( params.getDBConnString() );
			ULSyncAgent.initializeStore( con, params.getStoreId() );
		}
		catch( QASQLException ex )
		{
			// Both failure kinds take the same path, keeping the original message and error code.
			fail( ex.getMessage(), ex.getErrorCode() );
		}
		catch( BeanRepositoryException ex )
		{
			fail( ex.getMessage(), ex.getErrorCode() );
		}
	}

	private void fail( String msg, int errorCode )
		throws QAExceptionImpl
	{
		try
		{
			// A failed close is ignored so that the error from open is the one reported.
			close();
		}
		catch( BeanRepositoryException ex )
		{
		}
		mgr.throwError( ResMan.getString( "IDS_QANYLIB_MSG_STORE_OPEN_ERROR" ), msg, 1009, errorCode );
	}

	public void close()
		throws BeanRepositoryException
	{
		// Calling close before open, or twice, does nothing.
		if( con == null )
			return;
		try
		{
			// Rolls back before closing so that work not yet committed is discarded, not kept.
			con.rollback();
			con.close();
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
			// Cleared even when rollback or close throws, so the factory counts as closed and a
			// later close returns at once.
			con = null;
		}
	}

	public BeanRepositoryTransaction startTransaction()
		throws BeanRepositoryException
	{
		// Each transaction shares the factory's single connection; none gets its own.
		return new BeanRepositoryTransaction( con );
	}

	public MessageRepository createMessageRepository()
		throws BeanRepositoryException
	{
		return new MessageRepository();
	}

	public GlobalPropsRepository createGlobalPropsRepository()
		throws BeanRepositoryException
	{
		return new GlobalPropsRepository();
	}

	public MessagePropsRepository createMessagePropsRepository()
		throws BeanRepositoryException
	{
		return new MessagePropsRepository();
	}

	public HistoryRepository createHistoryRepository()
		throws BeanRepositoryException
	{
		return new HistoryRepository();
	}

	public SyncStatRepository createSyncStatRepository()
		throws BeanRepositoryException
	{
		return new SyncStatRepository();
	}

	public SyncAgent createSyncAgent()
		throws BeanRepositoryException, QAExceptionImpl
	{
		return new ULSyncAgent( mgr );
	}
}
