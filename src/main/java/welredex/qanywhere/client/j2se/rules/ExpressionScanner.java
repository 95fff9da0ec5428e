package welredex.qanywhere.client.j2se.rules;

import java.util.HashMap;

// Class	: ExpressionScanner
//
// Description	: Splits a selector into tokens for the ExpressionParser. Keywords are case-insensitive,
// 				  strings are quoted with ' ('' is a quote inside a string), identifiers start with a
// 				  letter or '_' and a '.' is a token of its own.
//
//-------------------------------------------------------------------------------------------------------
class ExpressionScanner
{
	private static final HashMap<String, Integer> KEYWORDS = new HashMap<>();

	static
	{
		String[] words = { "as", "cast", "not", "or", "and", "between", "in", "is", "null", "escape", "like" };

		for (int i = 0; i < words.length; i++)
			KEYWORDS.put(words[i], 25 + i);

		String[] functions = { "dateadd", "datediff", "datepart", "datetime", "substring", "length" };

		for (int i = 0; i < functions.length; i++)
			KEYWORDS.put(functions[i], 47 + i);
	}

	private static final String	PAIRS = "<=>=<>!=";
	private static final int[]	PAIR_IDS = { 2, 4, 6, 6 };
	private static final String	SINGLES = "<>=(),+-/*.";
	private static final int[]	SINGLE_IDS = { 1, 3, 5, 7, 8, 9, 10, 11, 12, 13, 16 };

	private String	_input;		// The text being scanned.
	private int		_pos;		// Position of the next character.

	public void setInput(String input)
	{
		_input = input;
		_pos = 0;
	}

	private char peek(int offset)
	{
		return (_pos + offset < _input.length()) ? _input.charAt(_pos + offset) : '\0';
	}

	public Token nextToken()
	{
		while (_pos < _input.length() && Character.isWhitespace(_input.charAt(_pos)))
			_pos++;

		if (_pos >= _input.length())
			return new Token(0, null);

		int start = _pos;
		char c = _input.charAt(_pos);

		if (c == '\'')
		{
			StringBuilder text = new StringBuilder();

			for (_pos++; _pos < _input.length(); _pos++)
			{
				c = _input.charAt(_pos);

				if (c == '\'')
				{
					if (peek(1) != '\'')
					{
						_pos++;
						return new Token(17, text.toString());
					}
					_pos++;
				}
				text.append(c);
			}
			return new Token(24, _input.substring(start));
		}

		if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1))))
			return scanNumber(start);

		if (Character.isLetter(c) || c == '_')
		{
			while (_pos < _input.length() && (Character.isLetterOrDigit(_input.charAt(_pos)) || _input.charAt(_pos) == '_'))
				_pos++;

			String word = _input.substring(start, _pos);
			Integer id = KEYWORDS.get(word.toLowerCase());

			return new Token(id == null ? 23 : id.intValue(), word);
		}

		String pair = _input.substring(start, Math.min(start + 2, _input.length()));
		int i = PAIRS.indexOf(pair);

		if (pair.length() == 2 && i >= 0 && i % 2 == 0)
		{
			_pos += 2;
			return new Token(PAIR_IDS[i / 2], pair);
		}

		i = SINGLES.indexOf(c);
		_pos++;

		// A character that isn't part of the language gets id -1; the parser reports it.
		return new Token(i < 0 ? -1 : SINGLE_IDS[i], String.valueOf(c));
	}

	private Token scanNumber(int start)
	{
		boolean real = false;

		while (Character.isDigit(peek(0)))
			_pos++;

		if (peek(0) == '.' && Character.isDigit(peek(1)))
		{
			real = true;
			_pos++;

			while (Character.isDigit(peek(0)))
				_pos++;
		}

		if ((peek(0) == 'e' || peek(0) == 'E') && (Character.isDigit(peek(1))
			|| ((peek(1) == '+' || peek(1) == '-') && Character.isDigit(peek(2)))))
		{
			real = true;
			_pos += 2;

			while (Character.isDigit(peek(0)))
				_pos++;
		}

		return new Token(real ? 19 : 18, _input.substring(start, _pos));
	}

} // End of class ExpressionScanner.
