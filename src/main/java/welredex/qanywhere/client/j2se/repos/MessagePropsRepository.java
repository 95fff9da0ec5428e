/*
 * Reads and writes per-message property rows keyed by message id and name. get fills in the value
 * or throws NotFoundException, and upsert updates the row or inserts it.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * The properties of stored messages, one row each, values as text.
 */
public class MessagePropsRepository
{
	/**
	 * Fills in the value of the property that prop names.
	 */
	public void get( MessagePropsObject prop, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// The constant second column is there because the row helper reads two columns.
		Object[] row = MessageRepository.row( tx.getConnection(), "select Value, 1 from " + SchemaNames.MSG_PROPS +
			" where MsgId = ? and Name = ?", new Object[] { prop.getMsgId(), prop.getName() } );
		if( row == null )
			throw new NotFoundException( "No property " + prop.getName() );
		prop.setValue( (String)row[0] );
	}

	public void upsert( MessagePropsObject prop, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// One array serves both statements, because the update's placeholders and the insert's
		// column list are in the same order.
		Object[] args = new Object[] { prop.getValue(), prop.getMsgId(), prop.getName() };
		if( MessageRepository.update( tx.getConnection(), "update " + SchemaNames.MSG_PROPS +
			" set Value = ? where MsgId = ? and Name = ?", args ) == 0 )
		{
			// Runs only when the update changed no row.
			MessageRepository.update( tx.getConnection(), "insert into " + SchemaNames.MSG_PROPS +
				" (Value, MsgId, Name) values( ?, ?, ? )", args );
		}
	}
}
