package welredex.qanywhere.client.j2se.rules;

// Class	: Token
//
// Description	: A token read by the ExpressionScanner: its id and its text.
//
//-------------------------------------------------------------------------------------------------------
class Token
{
	private int		_id;		// The token id.
	private String	_value;		// The token text (unquoted for strings).

	public Token(int id, String value)
	{
		_id = id;
		_value = value;
	}

	public int getId()
	{
		return _id;
	}

	public String getValue()
	{
		return _value;
	}

} // End of class Token.
