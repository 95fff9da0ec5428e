/*
 * Reads and writes the store's property rows whose Client is 'c', over the transaction's
 * connection. get and update throw NotFoundException when no row has that name. upsert updates the
 * row first and inserts one only when no row changed. getNames returns the names that have a
 * value, sorted by name.
 */
package welredex.qanywhere.client.j2se.repos;

import welredex.qanywhere.dbi.QAPreparedStatement;
import welredex.qanywhere.dbi.QAResultSet;
import welredex.qanywhere.dbi.QASQLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The store's properties. A property written here is stamped (Last_Modified) two past the count of
 * synchronizations, so that the next synchronization uploads it even where one that has already
 * staged the properties ends after the write.
 */
public class GlobalPropsRepository
{
	/**
	 * The subquery reads the property named by its parameter, which is always
	 * "ias_Stored_End_Progress" here, casts that value to double and adds 2, so a value of "5"
	 * gives a stamp of 7; if that row is missing, the subquery yields null.
	 */
	private static final String STAMP = "( select cast( Value as double ) + 2 from " + SchemaNames.GLOBAL_PROPS +
		" where Client = 'c' and Name = ? )";

	public GlobalPropertyObject get( String name, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// The row helper returns the first two columns, so row[0] is the value and row[1] is the
		// modifiers.
		Object[] row = MessageRepository.row( tx.getConnection(), "select Value, Modifiers from " + SchemaNames.GLOBAL_PROPS +
			" where Client = 'c' and Name = ?", new Object[] { name } );
		if( row == null )
			throw new NotFoundException( "No property " + name );
		GlobalPropertyObject prop = new GlobalPropertyObject();
		prop.setName( name );
		prop.setValue( (String)row[0] );
		prop.setModifiers( ((Number)row[1]).intValue() );
		return prop;
	}

	/**
	 * Writes an existing property's value and modifiers.
	 */
	public void update( GlobalPropertyObject prop, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// write returns the count of changed rows, and zero means no row has this name.
		if( write( prop, tx ) == 0 )
			throw new NotFoundException( "No property " + prop.getName() );
	}

	public void upsert( GlobalPropertyObject prop, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		if( write( prop, tx ) == 0 )
		{
			// The values follow the insert's placeholders in order: name, modifiers, the stamp's
			// property name, then value.
			MessageRepository.update( tx.getConnection(), "insert into " + SchemaNames.GLOBAL_PROPS +
				" (Client, Name, Modifiers, Last_Modified, Value) values( 'c', ?, ?, " + STAMP + ", ? )",
				new Object[] { prop.getName(), Integer.valueOf( prop.getModifiers() ), "ias_Stored_End_Progress", prop.getValue() } );
		}
	}

	/**
	 * The names of the properties that have a value.
	 */
	public Enumeration getNames( BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		ArrayList names = new ArrayList();
		QAPreparedStatement pStmt = null;
		QAResultSet rs = null;
		try
		{
			pStmt = tx.getConnection().prepareStatement( "select Name from " + SchemaNames.GLOBAL_PROPS +
				" where Client = 'c' and Value is not null order by Name" );
			rs = pStmt.executeQuery();
			while( rs.next() )
				names.add( rs.getObject( 1 ) );
		}
		catch( QASQLException ex )
		{
			throw new BeanRepositoryException( ex.getMessage(), ex.getErrorCode() );
		}
		finally
		{
			ULSyncAgent.cleanUp( pStmt, rs, null );
		}
		return Collections.enumeration( names );
	}

	private int write( GlobalPropertyObject prop, BeanRepositoryTransaction tx )
		throws BeanRepositoryException
	{
		// The values follow the SQL's placeholders in order: value, modifiers, the stamp's
		// property name, then the name in the where clause.
		return MessageRepository.update( tx.getConnection(), "update " + SchemaNames.GLOBAL_PROPS +
			" set Value = ?, Modifiers = ?, Last_Modified = " + STAMP + " where Client = 'c' and Name = ?",
			new Object[] { prop.getValue(), Integer.valueOf( prop.getModifiers() ), "ias_Stored_End_Progress", prop.getName() } );
	}
}
