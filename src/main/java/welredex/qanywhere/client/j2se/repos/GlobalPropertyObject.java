/*
 * Holds the fields of one store property row as GlobalPropsRepository reads and writes them.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * A store property.
 */
public class GlobalPropertyObject
{
	private String name;
	/**
	 * May be null; getNames lists only the names whose value is not null.
	 */
	private String value;
	private int modifiers;
	private Integer last_Modified;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public void setModifiers( int modifiers )
	{
		this.modifiers = modifiers;
	}

	public void setLast_Modified( Integer last_Modified )
	{
		this.last_Modified = last_Modified;
	}
}
