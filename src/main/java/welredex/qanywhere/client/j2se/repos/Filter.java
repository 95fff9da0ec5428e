package welredex.qanywhere.client.j2se.repos;

/**
 * A WHERE condition on the deliveries (a row named dr) with its ORDER BY.
 */
public abstract class Filter
{
	private String condition;
	private String orderBy;

	Filter( String condition, int parameterCount, String orderBy )
	{
		this.condition = condition;
		this.orderBy = orderBy;
	}

	String getCondition()
	{
		return condition;
	}

	String getOrderBy()
	{
		return orderBy;
	}

	/**
	 * The values of the condition's parameters: the caller's, then the filter's own.
	 */
	Object[] getParameters( Object[] args )
	{
		return args;
	}
}
