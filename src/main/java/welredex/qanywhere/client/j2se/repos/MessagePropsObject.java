/*
 * Holds the key (message id and name) and the text value of one message property, as
 * MessagePropsRepository reads and writes it.
 */
package welredex.qanywhere.client.j2se.repos;

/**
 * A property of a stored message.
 */
public class MessagePropsObject
{
	private String msgId;
	private String name;
	private String value;

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId( String msgId )
	{
		this.msgId = msgId;
	}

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
}
