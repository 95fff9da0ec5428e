package welredex.qanywhere.client.j2se.repos;

/**
 * A failure of a repository; getErrorCode() is the store engine's SQL code, or -1.
 */
public class BeanRepositoryException extends Exception
{
	private int errorCode;

	public BeanRepositoryException( String msg )
	{
		this( msg, -1 );
	}

	public BeanRepositoryException( String msg, int errorCode )
	{
		super( msg );
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
