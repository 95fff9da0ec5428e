/*
 * Ties repository calls to one connection and turns the engine's SQL failures on commit or
 * rollback into BeanRepositoryException, keeping the engine's error code.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QASQLException;

/**
 * A transaction on the connection of a repository factory.
 */
public class BeanRepositoryTransaction
{
	private QAConnection con;

	/**
	 * The constructor is package-private, so only classes in the repos package can create a
	 * transaction.
	 */
	BeanRepositoryTransaction( QAConnection con )
	{
		this.con = con;
	}

	public QAConnection getConnection()
	{
		return con;
	}

	public void commit()
		throws BeanRepositoryException
	{
		try
		{
			con.commit();
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
	}

	public void rollback()
		throws BeanRepositoryException
	{
		try
		{
			con.rollback();
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
	}
}
