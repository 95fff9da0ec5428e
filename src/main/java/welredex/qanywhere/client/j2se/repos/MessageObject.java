package welredex.qanywhere.client.j2se.repos;

/**
 * A delivery with its message's flattened properties.
 */
public class MessageObject extends DeliveryObject
{
	private byte[] props;

	public byte[] getProps()
	{
		return props;
	}

	public void setProps( byte[] props )
	{
		this.props = props;
	}
}
