package welredex.qanywhere.client.j2se.repos;

/**
 * The status history of the deliveries.
 */
public class HistoryRepository
{
	/**
	 * Records the delivery's status; a status already recorded with the same sync status stays.
	 */
	public void add( DeliveryObject d, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		try
		{
			MessageRepository.update( tx.getConnection(), "insert into " + SchemaNames.HISTORY +
				" (MsgId, Address, Status, StatusTime, SyncStatus) values( ?, ?, ?, ?, ? )",
				new Object[] { d.getMsgId(), d.getAddress(), Integer.valueOf( d.getStatus() ),
					MessageRepository.timestamp( d.getStatusTime() ), Integer.valueOf( d.getSyncStatus() ) } );
		}
		catch( BeanRepositoryException ex )
		{
			if( ex.getErrorCode() != -193 )
				throw ex;
		}
	}
}
