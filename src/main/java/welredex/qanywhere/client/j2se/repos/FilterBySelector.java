package welredex.qanywhere.client.j2se.repos;

import java.util.ArrayList;

/**
 * A filter whose condition holds the SQL of a selector; propRefs are the values of the selector's
 * parameters, which follow the condition's own.
 */
public class FilterBySelector extends Filter
{
	private ArrayList propRefs;

	public FilterBySelector( String selector, String condition, int parameterCount, ArrayList propRefs, String orderBy )
	{
		super( condition, parameterCount, orderBy );
		this.propRefs = propRefs;
	}

	Object[] getParameters( Object[] args )
	{
		ArrayList all = new ArrayList( java.util.Arrays.asList( super.getParameters( args ) ) );
		all.addAll( propRefs );
		return all.toArray();
	}
}
