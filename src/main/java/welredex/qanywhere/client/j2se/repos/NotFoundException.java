/*
 * Signals that a lookup found no row, with a fixed error code.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * No row matched.
 */
public class NotFoundException extends BeanRepositoryException
{
	public NotFoundException( String msg )
	{
		super( msg, 100 );
	}
}
