package welredex.qanywhere.client.j2se.repos;

/**
 * A filter given by its condition alone.
 */
public class FilterByCondition extends Filter
{
	public FilterByCondition( String condition, int parameterCount, String orderBy )
	{
		super( condition, parameterCount, orderBy );
	}
}
