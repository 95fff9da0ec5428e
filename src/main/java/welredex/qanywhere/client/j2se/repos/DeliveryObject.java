/*
 * Carries the fields of one delivery, and inherits the content fields. MessageRepository.getList
 * fills these fields from a query that joins the delivery and staging rows. updateDelivery writes
 * target, status, status time and kind to the delivery row, then sync status and receiver id to
 * the staging row, keying both by message id and address.
 */
package welredex.qanywhere.client.j2se.repos;

import java.util.Date;

/**
 * A delivery: a message at an address, with its status and its staging state.
 */
public class DeliveryObject extends ContentObject
{
	/**
	 * Together with address, this is the key that updateDelivery uses for both tables.
	 */
	private String msgId;
	private String address;
	private String target;
	private int status;
	private Date statusTime;
	private String originator;
	/**
	 * Defaults to 4, and MessageRepository.add stores it unchanged.
	 */
	private int priority = 4;
	/**
	 * Null means no expiry, because the incoming condition accepts "Expires is null" and
	 * MessageRepository.timestamp keeps null as null.
	 */
	private Date expires;
	/**
	 * A kind with bit 16 set is left out of the incoming and outgoing counts and out of browsing,
	 * since each of those conditions requires Kind & 16 = 0.
	 */
	private int kind;
	/**
	 * The outgoing count takes values 0 and 3, while canCancelMessages refuses on values 1 and 3.
	 */
	private int syncStatus;
	/**
	 * This value is stored in the staging row, not the delivery row.
	 */
	private String receiverId;

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId( String msgId )
	{
		this.msgId = msgId;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget( String target )
	{
		this.target = target;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public Date getStatusTime()
	{
		return statusTime;
	}

	public void setStatusTime( Date statusTime )
	{
		this.statusTime = statusTime;
	}

	public String getOriginator()
	{
		return originator;
	}

	public void setOriginator( String originator )
	{
		this.originator = originator;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority( int priority )
	{
		this.priority = priority;
	}

	public Date getExpires()
	{
		return expires;
	}

	public void setExpires( Date expires )
	{
		this.expires = expires;
	}

	public int getKind()
	{
		return kind;
	}

	public void setKind( int kind )
	{
		this.kind = kind;
	}

	public int getSyncStatus()
	{
		return syncStatus;
	}

	public void setSyncStatus( int syncStatus )
	{
		this.syncStatus = syncStatus;
	}

	public String getReceiverId()
	{
		return receiverId;
	}

	public void setReceiverId( String receiverId )
	{
		this.receiverId = receiverId;
	}
}
