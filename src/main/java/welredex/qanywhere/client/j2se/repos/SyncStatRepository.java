/*
 * Builds a SyncStatObject from the store's status table.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The synchronization status of the store's agent.
 */
public class SyncStatRepository
{
	public SyncStatObject get( BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// Sync_flag is selected, but only Ml_user is copied into the result.
		Object[] row = MessageRepository.row( tx.getConnection(), "select Ml_user, Sync_flag from " + SchemaNames.SYNC_STATUS,
			new Object[0] );
		// A store without a status row throws rather than returning null.
		if( row == null )
			throw new NotFoundException( "No sync status" );
		SyncStatObject stat = new SyncStatObject();
		stat.setMl_user( (String)row[0] );
		return stat;
	}
}
