package welredex.qanywhere.client.j2se.repos;

/**
 * The content of a message, or one chunk of it (SeqNo).
 */
public class ContentObject
{
	private byte[] content;
	private int seqNo;
	private long contentSize;

	public byte[] getContent()
	{
		return content;
	}

	public void setContent( byte[] content )
	{
		this.content = content;
	}

	public int getSeqNo()
	{
		return seqNo;
	}

	public void setSeqNo( int seqNo )
	{
		this.seqNo = seqNo;
	}

	public long getContentSize()
	{
		return contentSize;
	}

	public void setContentSize( long contentSize )
	{
		this.contentSize = contentSize;
	}
}
