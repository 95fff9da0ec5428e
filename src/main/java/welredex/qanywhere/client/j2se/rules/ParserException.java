package welredex.qanywhere.client.j2se.rules;

// Class	: ParserException
//
// Description	: Thrown when a selector can't be parsed; the message says why.
//
//-------------------------------------------------------------------------------------------------------
public class ParserException extends RuntimeException
{
	public ParserException(String message)
	{
		super(message);
	}

} // End of class ParserException.
