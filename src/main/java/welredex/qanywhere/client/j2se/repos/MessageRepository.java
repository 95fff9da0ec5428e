package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAConnection;
import welredex.qanywhere.dbi.QAPreparedStatement;
import welredex.qanywhere.dbi.QAResultSet;
import welredex.qanywhere.dbi.QASQLException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * The deliveries of the store with their messages' properties and content. A filter's condition
 * sees one row per delivery, named dr, whose columns are named once each.
 */
public class MessageRepository
{
	private static final String DELIVERIES =
		"select * from ( select d.MsgId, d.Address, d.Target, d.Status, d.StatusTime, d.Originator, d.Priority," +
		" d.Expires, d.Kind, d.Seqno, s.SyncStatus, s.ReceiverId, r.ContentSize, r.Props" +
		" from " + SchemaNames.DELIVERY + " d join " + SchemaNames.STAGING + " s on s.MsgId = d.MsgId and s.Address = d.Address" +
		" left outer join " + SchemaNames.REPOSITORY + " r on r.MsgId = d.MsgId ) dr";
	/** Whole messages for this store (its id the parameter) waiting to be received. */
	private static final String INCOMING = "Target = ? and Status = 1 and Kind & 16 = 0" +
		" and ( Expires is null or Expires > current timestamp )";
	/** Whole messages put here (this store's id the parameter) and not yet uploaded. */
	private static final String OUTGOING = "Originator = ? and Status = 1 and Kind & 16 = 0 and SyncStatus in ( 0, 3 )";

	/**
	 * The first delivery matching the filter.
	 */
	public MessageObject get( Filter filter, Object[] args, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		ArrayList list = getList( filter, args, tx );
		if( list.isEmpty() )
			throw new NotFoundException( "No message found" );
		return (MessageObject)list.get( 0 );
	}

	public MessageObject get( String msgId, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		return get( new FilterByCondition( "dr.MsgId = ?", 1, null ), new Object[] { msgId }, tx );
	}

	/**
	 * The deliveries matching the filter, in its order; their content is not read.
	 */
	public ArrayList getList( Filter filter, Object[] args, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		ArrayList list = new ArrayList();
		QAPreparedStatement pStmt = null;
		QAResultSet rs = null;
		try
		{
			pStmt = tx.getConnection().prepareStatement( DELIVERIES + " where " + filter.getCondition() +
				( filter.getOrderBy() == null ? "" : " order by " + filter.getOrderBy() ) );
			rs = ULSyncAgent.executeQuery( pStmt, filter.getParameters( args ) );
			while( rs.next() )
			{
				MessageObject m = new MessageObject();
				m.setMsgId( (String)rs.getObject( 1 ) );
				m.setAddress( (String)rs.getObject( 2 ) );
				m.setTarget( (String)rs.getObject( 3 ) );
				m.setStatus( ((Number)rs.getObject( 4 )).intValue() );
				m.setStatusTime( (Date)rs.getObject( 5 ) );
				m.setOriginator( (String)rs.getObject( 6 ) );
				m.setPriority( ((Number)rs.getObject( 7 )).intValue() );
				m.setExpires( (Date)rs.getObject( 8 ) );
				m.setKind( ((Number)rs.getObject( 9 )).intValue() );
				m.setSyncStatus( ((Number)rs.getObject( 11 )).intValue() );
				m.setReceiverId( (String)rs.getObject( 12 ) );
				Object size = rs.getObject( 13 );
				m.setContentSize( size == null ? -1 : ((Number)size).longValue() );
				m.setProps( (byte[])rs.getObject( 14 ) );
				list.add( m );
			}
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
			ULSyncAgent.cleanUp( pStmt, rs, null );
		}
		return list;
	}

	/**
	 * One column of the first delivery matching the filter.
	 */
	public Object getScalar( String column, Filter filter, Object[] args, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		Object[] row = row( tx.getConnection(), "select " + column + ", 1 from ( " + DELIVERIES + " ) dr where " +
			filter.getCondition(), filter.getParameters( args ) );
		if( row == null )
			throw new NotFoundException( "No message found" );
		return row[0];
	}

	public Object getComputedValue( String sql, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		try
		{
			return ULSyncAgent.executeScalar( tx.getConnection(), sql, new Object[0] );
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
	}

	/**
	 * Adds a delivery, its staging row and its message.
	 */
	public void add( MessageObject m, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		QAConnection con = tx.getConnection();
		try
		{
			ULSyncAgent.executeNonQuery( con, "insert into " + SchemaNames.DELIVERY +
				" (MsgId, Address, Target, Status, StatusTime, Originator, Priority, Expires, Kind) values( ?, ?, ?, ?, ?, ?, ?, ?, ? )",
				new Object[] { m.getMsgId(), m.getAddress(), m.getTarget(), Integer.valueOf( m.getStatus() ),
					timestamp( m.getStatusTime() ), m.getOriginator(), Integer.valueOf( m.getPriority() ),
					timestamp( m.getExpires() ), Integer.valueOf( m.getKind() ) } );
			ULSyncAgent.executeNonQuery( con, "insert into " + SchemaNames.STAGING + " (MsgId, Address, SyncStatus) values( ?, ?, ? )",
				new Object[] { m.getMsgId(), m.getAddress(), Integer.valueOf( m.getSyncStatus() ) } );
			ULSyncAgent.executeNonQuery( con, "insert into " + SchemaNames.REPOSITORY + " (MsgId, ContentSize, Props, Content) values( ?, ?, ?, ? )",
				new Object[] { m.getMsgId(), Long.valueOf( m.getContentSize() ), m.getProps(), m.getContent() } );
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
	}

	/**
	 * Writes a delivery's status, target and kind, and its staging state.
	 */
	public void updateDelivery( DeliveryObject d, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		QAConnection con = tx.getConnection();
		int count = update( con, "update " + SchemaNames.DELIVERY + " set Target = ?, Status = ?, StatusTime = ?, Kind = ?" +
			" where MsgId = ? and Address = ?", new Object[] { d.getTarget(), Integer.valueOf( d.getStatus() ),
			timestamp( d.getStatusTime() ), Integer.valueOf( d.getKind() ), d.getMsgId(), d.getAddress() } );
		if( count == 0 )
			throw new NotFoundException( "No delivery " + d.getMsgId() );
		update( con, "update " + SchemaNames.STAGING + " set SyncStatus = ?, ReceiverId = ? where MsgId = ? and Address = ?",
			new Object[] { Integer.valueOf( d.getSyncStatus() ), d.getReceiverId(), d.getMsgId(), d.getAddress() } );
	}

	/**
	 * Messages waiting to be received at an address of this store.
	 */
	public int countIncoming( String address, String storeId, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		return count( tx, "Address = ? and " + INCOMING, new Object[] { address, storeId } );
	}

	/**
	 * Messages waiting to be received at any address of this store but the one given.
	 */
	public int countAllIncoming( String exceptAddress, String storeId, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		return count( tx, "Address <> ? and " + INCOMING, new Object[] { exceptAddress, storeId } );
	}

	/**
	 * Messages put here for an address of another store and not yet uploaded.
	 */
	public int countOutgoing( String address, String storeId, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		return count( tx, "Address = ? and " + OUTGOING, new Object[] { address, storeId } );
	}

	/**
	 * Messages put here for any address not matching the given pattern and not yet uploaded.
	 */
	public int countAllOutgoing( String exceptPattern, String storeId, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		return count( tx, "Address not like ? and " + OUTGOING, new Object[] { exceptPattern, storeId } );
	}

	/**
	 * Whether none of the given parts has been uploaded or marked for upload.
	 */
	public boolean canCancelMessages( String[] msgIds, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		for( int i = 0; i < msgIds.length; i++ )
		{
			if( count( tx, "MsgId = ? and SyncStatus in ( 1, 3 )", new Object[] { msgIds[i] } ) > 0 )
				return false;
		}
		return true;
	}

	/**
	 * Reads the message's content from offset into buf; returns the count, or -1 past its end.
	 */
	public long getContentBytes( String msgId, long offset, byte[] buf, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		Object[] row = row( tx.getConnection(), "select byte_length( Content ), substr( Content, ?, ? ) from " +
			SchemaNames.REPOSITORY + " where MsgId = ?", new Object[] { Long.valueOf( offset + 1 ), Integer.valueOf( buf.length ), msgId } );
		if( row == null )
			throw new NotFoundException( "No message " + msgId );
		if( row[0] == null || offset >= ((Number)row[0]).longValue() )
			return -1;
		byte[] part = (byte[])row[1];
		System.arraycopy( part, 0, buf, 0, part.length );
		return part.length;
	}

	/**
	 * Reads up to count bytes from offset of one stored chunk of a message's content into buf.
	 */
	public long getContentBytesByChunk( String msgId, int seqNo, int offset, byte[] buf, int count, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		Object[] row = row( tx.getConnection(), "select substr( Content, ?, ? ), 1 from " + SchemaNames.CONTENT +
			" where MsgId = ? and SeqNo = ?", new Object[] { Integer.valueOf( offset + 1 ), Integer.valueOf( count ), msgId, Integer.valueOf( seqNo ) } );
		if( row == null )
			throw new NotFoundException( "No content " + msgId );
		byte[] part = row[0] == null ? new byte[0] : (byte[])row[0];
		System.arraycopy( part, 0, buf, 0, part.length );
		return part.length;
	}

	/**
	 * Stores one chunk (MsgId, SeqNo, Content) of a message's content.
	 */
	public void addContentBytes( MessageObject m, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		update( tx.getConnection(), "insert into " + SchemaNames.CONTENT + " (MsgId, SeqNo, Content) values( ?, ?, ? )",
			new Object[] { m.getMsgId(), Integer.valueOf( m.getSeqNo() ), m.getContent() } );
	}

	private int count( BeanRepositoryTransaction tx, String condition, Object[] args )
		throws BeanRepositoryException
	{
		return ((Number)row( tx.getConnection(), "select count(*), 1 from ( " + DELIVERIES + " ) dr where " + condition, args )[0]).intValue();
	}

	static Timestamp timestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	static int update( QAConnection con, String sql, Object[] args )
		throws BeanRepositoryException
	{
		QAPreparedStatement pStmt = null;
		try
		{
			pStmt = con.prepareStatement( sql );
			ULSyncAgent.bindParameters( pStmt, args );
			return pStmt.executeStatement();
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
			ULSyncAgent.cleanUp( pStmt, null, null );
		}
	}

	/**
	 * The first two columns of the first row, or null when there is none.
	 */
	static Object[] row( QAConnection con, String sql, Object[] args )
		throws BeanRepositoryException
	{
		QAPreparedStatement pStmt = null;
		QAResultSet rs = null;
		try
		{
			pStmt = con.prepareStatement( sql );
			rs = ULSyncAgent.executeQuery( pStmt, args );
			return rs.next() ? new Object[] { rs.getObject( 1 ), rs.getObject( 2 ) } : null;
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
			ULSyncAgent.cleanUp( pStmt, rs, null );
		}
	}
}
