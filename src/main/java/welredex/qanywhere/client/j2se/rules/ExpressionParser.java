package welredex.qanywhere.client.j2se.rules;

import welredex.qanywhere.client.j2se.res.ResMan;

// Class	: ExpressionParser
// 
// Description	: This class implements a parser for the language defined in the class
// 				  ExpressionScanner, see that class for a more detailed overview of how 
// 				  conditions are parsed.
//
//-------------------------------------------------------------------------------------------------------
class ExpressionParser
{
	private Token			_next;			// Next token.
	private ExpressionScanner _scanner;		// The scanner that gives the parser tokens.
	
	//-------------------------------------------------------------------------------------------------------
	public 	ExpressionParser
		()
	//-------------------------------------------------------------------------------------------------------
	{
		_next = null;
		_scanner = new ExpressionScanner();
	}

	//-------------------------------------------------------------------------------------------------------
	public static boolean
		verifyDatePart
		(
			String datePart
		)
	//-------------------------------------------------------------------------------------------------------
	{
		String part = datePart.toLowerCase();

		return ("year".equals(part) || "quarter".equals(part) || "month".equals(part) || "week".equals(part) ||
			"day".equals(part) || "hour".equals(part) || "minute".equals(part) || "second".equals(part) ||
			"millisecond".equals(part));
	}

	//
	// Parsing methods
	//
	
	//-------------------------------------------------------------------------------------------------------
	public Node
		parse
		(
			String input		// A String representation of the expression to be parsed.
		)
	//-------------------------------------------------------------------------------------------------------
	{
		Node	tree;		// The parse tree.
		
		_scanner.setInput(input);

		// See if the condition is empty (token 0 is the end of input).
		if (peekToken().getId() == 0)
		{
			_scanner.setInput("1=1");
			_next = null;
		}

		tree = parseExpr();
		
		if (tree == null) return null;		// Error has been handled.
			
		Token t = nextToken();

		if (t.getId() != 0)		// Have successfully parsed expression, is more input left?
		{
			syntaxError(t);
			return null;
		}
		
		return tree;			// There was no left over input.
	}

	//-------------------------------------------------------------------------------------------------------
	private Token
		peekToken
		()
	// Returns the next input token.
	//-------------------------------------------------------------------------------------------------------
	{
		if (_next == null)
			_next = _scanner.nextToken();
			
		return _next;
	}

	//-------------------------------------------------------------------------------------------------------
	private Token
		nextToken
		()
	// Returns the next input token and removes it from the input stream.
	//-------------------------------------------------------------------------------------------------------
	{
		if (_next == null)
			return _scanner.nextToken();
		else
		{
			Token t = _next;
			
			_next = null;
			
			return t;
		}									 	
	}

	//-------------------------------------------------------------------------------------------------------
	private boolean
		matchToken
		(
			int tokenId				// The id of a token that will be matched to the input stream.
		)
	// Matches a token of the input stream. If the next token isn't the one suplied as an argument, a syntax
	// error is reported. If the next token equals the one specified as an argument, it is removed from the
	// input stream.
	//-------------------------------------------------------------------------------------------------------
	{
		Token t = nextToken();
		
		if (t.getId() != tokenId)
		{
			syntaxError(t);
			return false;
		}
		else
		{
			return true;
		}
	}

	//-------------------------------------------------------------------------------------------------------
	private Node
		parseExpr ()
	//-------------------------------------------------------------------------------------------------------
	{
		Node	node;		// A generic node.
		Node	right;		// Right side on a combined node.

		switch (peekToken().getId())
		{
			case 27:		// NOT; it only applies to the next boolExpr.
				
				nextToken();

				node = parseBoolExpr();
				
				if (node == null) return null;		// Error has been handled.
				
				node = new Node.NotNode(node);
				break;

			default:	// {	boolExpr }
			
				node = parseBoolExpr();
				
				if (node == null) return null;		// Error has been handled.
		}

		Token t = peekToken();

		if (t.getId() == 29 || t.getId() == 28)		// AND or OR.
		{
			int op = t.getId();

			nextToken();
	
			right = parseExpr();

			if (right == null) return null;		// Error has been handled.
			
			node = new Node.AndOrNode(node, right, (op == 28));
		}
		
		return node;
	}

	//-------------------------------------------------------------------------------------------------------
	private Node
		parseBoolExpr ()
	//-------------------------------------------------------------------------------------------------------
	{
		Node	node;	// A generic node.
		Node	left;	// Left of comparison.
		Node	right;	// Right side on a combined node.

		node = parseArithExpr();
				
		if (node == null) return null;		// Error has been handled.

		int		op;		// The operator.
		switch (peekToken().getId())
		{
			case 30:		// BETWEEN

				nextToken();
								
				left = parseArithExpr();
				
				if (left == null) return null;	// Error has been handled.
				
				if (matchToken(29) == false) return null;
				
				right = parseArithExpr();
				
				if (right == null) return null;	// Error has been handled.
				
				return new Node.BetweenNode(node, left, right);

			case 31:		// IN

				nextToken();
				
				if (matchToken(7) == false) return null;

				Node.ListNode list;	// The list of elements.

				list = parseStringList();
				
				if (list == null) return null;	// Error has been handled.

				if (matchToken(8) == false) return null;
				
				return new Node.InNode(node, list);
				
			case 35:		// LIKE

				nextToken();				
				return parsePatternExpr(node);

			case 27:		// NOT

				// This could be a not between, not in or not like.
				
				nextToken();
				
				Token tokAfterNot = nextToken();
				
				if (tokAfterNot.getId() == 35)
				{
					// Parse the pattern, then add NotNode to return value.
					
					Node tmpNode = parsePatternExpr(node);

					return new Node.NotNode(tmpNode);					
				}
				else if (tokAfterNot.getId() == 31)
				{
					if (matchToken(7) == false) return null;

					list = parseStringList();
						
					if (list == null) return null;	// Error has been handled.

					if (matchToken(8) == false) return null;
						
					Node.InNode i = new Node.InNode(node, list);
						
					return new Node.NotNode(i);
				}
				else if (tokAfterNot.getId() == 30)
				{
					// Parse the between expr, then add NotNode to return value.
					
					left = parseArithExpr();
	
					if (left == null) return null;		// Error has been handled.
					
					if (matchToken(29) == false) return null;
					
					right = parseArithExpr();
				
					if (right == null) return null;		// Error has been handled.
					
					Node.BetweenNode between;
				
					between = new Node.BetweenNode(node, left, right);
					
					return new Node.NotNode(between);
				}
				else
				{
					syntaxError(tokAfterNot);
					return null;
				}
									
			case 32:		// IS

				nextToken();
				Token t = nextToken();
				boolean not = false;
				
				if (t.getId() == 27)
				{
					not = true;
					t = nextToken();
				}
				
				if (t.getId() != 33)		// NULL
				{
					syntaxError(t);
					return null;
				}

                Node.UnaryNode u = null;
				u = new Node.IsNullNode(node);
                
				if (not)
				{
					u = new Node.NotNode(u);
				}
				
				return u;

			default:
			{
				// Comparison operators.
				op = peekToken().getId();

				if (op == 1 || op == 2 || op == 3 || op == 4)
				{
					nextToken();

					right = parseArithExpr();
					
					if (right == null) return null;		// Error has been handled.
					
					return new Node.CompareNode(node, right, ((op == 1) || (op == 2)),
							((op == 2) || (op == 4)), ((op == 3) || (op == 4)));
				}
				else if (op == 5 || op == 6)
				{
					nextToken();

					right = parseArithExpr();
					
					if (right == null) return null;		// Error has been handled.
					
					return new Node.CompareNode(node, right, (op == 6), (op == 5), (op == 6));
				}
			}
		}

		return node;
	}
	
	//-------------------------------------------------------------------------------------------------------
	private Node
		parsePatternExpr (Node tree)
		// Parses a pattern expression into a LIKE node. An ESCAPE clause is not supported.
	//-------------------------------------------------------------------------------------------------------
	{
		Token pattern = nextToken();

		if (pattern.getId() != 17)
		{
			syntaxError(pattern);
			return null;
		}

		if (peekToken().getId() == 34)
		{
			syntaxError(pattern);
			return null;
		}

		Node.LiteralNode l = new Node.LiteralNode(4, pattern.getValue());

		return new Node.LikeNode(tree, l, null);
	}

	//-------------------------------------------------------------------------------------------------------
	private Node.ListNode
		parseStringList()
	// This functions parses a list of strings. The strings in the list must be separated by commas. Will
	// not consume the end parenthesis.
	//
	//	<stringList>	:: <stringListElem> {',' <stringListElem>}
	//
	//-------------------------------------------------------------------------------------------------------
	{
		Node		elem;		// The most recently parsed element.
		Node.ListNode	list;		// The parsed list.
		
		elem = parseArithElement();

		if (elem == null) return null;	// Error has been handled.
				
		if (peekToken().getId() == 9)
 		{
			nextToken(); // Skip comma.
			 			 					
			list = parseStringList();
							
			if (list == null) return null;	// Error has been handled.

			return new Node.ListNode(elem, list);
		}
		else
		{
			return new Node.ListNode(elem, null);
		}
	}

	//-------------------------------------------------------------------------------------------------------
	private Node
		parseArithExpr ()
	//-------------------------------------------------------------------------------------------------------
	{
		Node	left;		// Generic node.
		Node	right;		// Right side in a combined node.

		left = parseArithExpr1();
		
		if (left == null) return null;		// Error has been handled.

		for (Token t = peekToken(); ; t = peekToken())	// Operators of one level group to the left.
		switch (t.getId())
		{
			case 10:
			case 11:

				boolean	plus;		// Is it a '+' or '-' operator.
			
				plus = (t.getId() == 10);

				nextToken();

				right = parseArithExpr1();
				
				if (right == null) return null;	// Error has been handled.
				
				left = new Node.ArithNode(left, right, (plus ? 3 : 1));
				break;
			
			default:

				return left;
		}
	}
	
	//-------------------------------------------------------------------------------------------------------
	private Node
		parseArithExpr1 ()
	//-------------------------------------------------------------------------------------------------------
	{
		Node	left;		// Generic node.
		Node	right;		// Right side in a combined node.

		left = parseArithExpr2();
		
		if (left == null) return null;		// Error has been handled.

		for (Token t = peekToken(); ; t = peekToken())	// Operators of one level group to the left.
		switch (t.getId())
		{
			case 12:
			case 13:

				boolean	divide;		// Is it a '/' or '*' operator.
			
				divide = (t.getId() == 12);

				nextToken();

				right = parseArithExpr2();
				
				if (right == null) return null;		// Error has been handled.
				
				left = new Node.ArithNode(left, right, (divide ? 2 : 0));
				break;
			
			default:

				return left;
		}
	}

	//-------------------------------------------------------------------------------------------------------
	private Node
		parseArithExpr2 ()
	//-------------------------------------------------------------------------------------------------------
	{
		boolean negate = false;
		
		switch (peekToken().getId()) {
			case 10:

				nextToken();
				// If operator = + then is pretty insignificant to this grammar -> parse as arithElement.
    
				return parseArithElement();
				
			case 11:
				
				negate = true;
				break;
		}
		
		if (negate)
		{
			nextToken();
			
			Node node = parseArithElement();
			
			if (node == null) return null;	// Error has been handled.
			
			return new Node.NegateNode(node);
		}
		
		return parseArithElement();
	}
	
	//-------------------------------------------------------------------------------------------------------
	private Node
		parseArithElement ()
	// This method parses for each element type in the arithExpr grammar and generates the corresponding
	// nodes.
	//
	//	<arithElement>	::	'(' <expr> ')' | 'cast' '(' <expr> as <identifier> ')' | 'DATEADD' '(' <identifier> ',' <expr> ',' <expr> ')' |
	//						'DATEDIFF' '(' <identifier> ',' <expr> ',' <expr> ')' | 'DATEPART' '(' <identifier> ',' <expr> ')' |
	//						'getdate' '(' <expr> ')' | 'SUBSTRING' '(' <expr> ', <expr> ',' <expr> ')' | LENGTH '(' <expr> ')'
	//						<identifier> | <string> | <int> | <real> | <money> | <timestamp> | <date> | <time>
	//
	//-------------------------------------------------------------------------------------------------------
	{
		Node	node;
		
		Token	t = nextToken();
		int		tokenId = t.getId();

		switch (tokenId)
		{
			case 17:		// String constant.
			
				return new Node.LiteralNode(4, t.getValue());

			case 18:			
				return new Node.LiteralNode(2, t.getValue());

			case 19:			
				return new Node.LiteralNode(0, t.getValue());

			case 20:
				
				return new Node.LiteralNode(0, t.getValue());
			
			// Date and time constants; only their type is kept.
			case 21:
			case 54:
			case 55:
			case 56:
			case 57:
				
				return new Node.LiteralNode(5, null);

			case 22:
			case 58:
			case 59:
			case 60:
			case 61:
				
				return new Node.LiteralNode(1, null);

			case 23:		// Identifier.
			{
				Node.IdentifierNode i = new Node.IdentifierNode(t.getValue());
				Node left = i;

				if (peekToken().getId() == 16)
				{
					if ("ias_store".equals(i.getValue().toLowerCase()))
					{
						nextToken();
						
						Token name = nextToken();

						if (name.getId() == 23)
							left = new Node.IdentifierNode(name.getValue(), 1);
						else
						{
							syntaxError(name);
							return null;
						}
					}
					else if ("ias_message".equals(i.getValue().toLowerCase()))
					{
						nextToken();
						
						Token name = nextToken();

						if (name.getId() == 23)
							left = new Node.IdentifierNode(name.getValue(), 2);
						else
						{
							syntaxError(name);
							return null;
						}
					}

					t = peekToken();
					
					while (t.getId() == 16)
					{
						// This is a '.'.
			
						nextToken();

						Token rid = nextToken();

						if (rid.getId() == 23)
							left = new Node.RefNode(left, new Node.IdentifierNode(rid.getValue()));
						else
						{
							syntaxError(rid);
							return null;
						}
		
						t = peekToken();
					}
				}
				return left;
			}
						
			case 24:		// Unterminated string.
				syntaxError(t);
				return null;
				
			case 7:
					
				node = parseExpr();
					
				if (node == null) return null;		// Error has been handled.
				
				if (matchToken(8) == false) return null;
					
				return new Node.BracketedNode(node);
				
			case 26:		// CAST
			
				if (matchToken(7) == false) return null;
				
				node = parseExpr();
				
				if (node == null) return null;		// Error has been handled.
				
				if (matchToken(25) == false) return null;
						
				t = nextToken();

				Node type = null;
				
				if (t.getId() == 23)
					type = new Node.LiteralNode(6, t.getValue());
				else
				{
					syntaxError(t);
					return null;
				}
					
				if (matchToken(8) == false) return null;
				
				return new Node.CastNode(node, type);

			case 47:

				// dateadd(datepart, number, date)
			
				if (matchToken(7) == false) return null;
								
				t = nextToken();				
				
				if (t.getId() == 23)
				{
					// Make sure we can recognize the datepart.
					
					if (!verifyDatePart(t.getValue()))
					{
						syntaxError(t.getValue());
						return null;
					}									
				}
				else
				{
					syntaxError(t);
					return null;
				}
				
				if (!matchToken(9))
                    return null;

				Node number;
				
				number = parseExpr();
				
				if (number == null) return null;
				
				if (!matchToken(9))
                    return null;
					
				Node dateVal;
				
				dateVal = parseExpr();									
			
				if (dateVal == null) return null;		// Error has been handled.
				
				if (matchToken(8) == false) return null;

				Node datePart;
				
				datePart = new Node.DatePartNode(t.getValue());

				return new Node.FunctionNode("dateadd", new Node[] {datePart, number, dateVal});
					
			case 48:

				// datediff(datepart, expr, expr)
			
				if (matchToken(7) == false) return null;
								
				t = nextToken();				
				
				if (t.getId() == 23)
				{
					// Make sure we can recognize the datepart.
					
					if (!verifyDatePart(t.getValue()))
					{
						syntaxError(t.getValue());
						return null;
					}									
				}
				else
				{
					syntaxError(t);
					return null;
				}
				
				if (!matchToken(9))
                    return null;

				Node startDate;
				
				startDate = parseExpr();
				
				if (startDate == null) return null;
				
				if (!matchToken(9))
                    return null;
					
				Node endDate;
				
				endDate = parseExpr();									
			
				if (endDate == null) return null;		// Error has been handled.
				
				if (matchToken(8) == false) return null;

				Node datePart1;
				
				datePart1 = new Node.DatePartNode(t.getValue());

				return new Node.FunctionNode("datediff", new Node[] {datePart1, startDate, endDate});

			case 49:
			{
				// DATEPART( datepart , date )
			
				if (matchToken(7) == false) return null;
								
				t = nextToken();
								
				if (t.getId() == 23)
				{
					// Make sure we can recognize the datepart.
					
					if (!(verifyDatePart(t.getValue()) || "weekday".equals(t.getValue().toLowerCase()) || "dayofyear".equals(t.getValue().toLowerCase())))
					{
						syntaxError(t.getValue());
						return null;
					}									
				}
				else
				{
					syntaxError(t);
					return null;
				}
				
				if (!matchToken(9))
                    return null;
					
				Node date;
				
				date = parseExpr();									
			
				if (date == null) return null;			// Error has been handled.
				
				if (matchToken(8) == false) return null;

				Node part = new Node.DatePartNode(t.getValue());

				return new Node.FunctionNode("datepart", new Node[] {part, date});
			}
			
			case 50:
			{
				if (matchToken(7) == false) return null;
				
				node = parseExpr();

				if (node == null) return null;			// Error has been handled.
				
				if (matchToken(8) == false) return null;

				return new Node.FunctionNode("datetime", new Node[] {node});
			}

			case 51:
			{
				if (matchToken(7) == false) return null;
				
				Node target = parseExpr();

				if (target == null) return null;		// Error has been handled.

				if (matchToken(9) == false) return null;

				Node index = parseExpr();

				if (index == null) return null;			// Error has been handled.

				if (matchToken(9) == false) return null;
				
				Node count = parseExpr();
				
				if (count == null) return null;		// Error has been handled.

				if (matchToken(8) == false) return null;

				return new Node.FunctionNode("substring", new Node[] {target, index, count});
			}

			case 52:
			{
				if (matchToken(7) == false) return null;
				
				node = parseExpr();

				if (node == null) return null;			// Error has been handled.

				if (matchToken(8) == false) return null;

				return new Node.FunctionNode("length", new Node[] {node});
			}

			default:
				syntaxError(t);
				return null;
		}
	}

	//
	// Error handling methods
	//

	//-------------------------------------------------------------------------------------------------------
	private void
		syntaxError
		(
			Token token
		)
	//-------------------------------------------------------------------------------------------------------
	{
		if (token.getId() == 0)
			throw new ParserException(ResMan.getString("IDS_QAAGENT_UNEXPECTED_EOI"));
		else if (token.getId() == 24)
			throw new ParserException(ResMan.getString("IDS_QAAGENT_UNTERMINATED_STRING", token.getValue()));
		else
			syntaxError(token.getValue());
	}

	//-------------------------------------------------------------------------------------------------------
	private void
		syntaxError
		(
			String t
		)
	//-------------------------------------------------------------------------------------------------------
	{
		throw new ParserException(ResMan.getString("IDS_QAAGENT_UNEXPECTED_TOKEN", t));
	}
	
} // End of class ExpressionParser.
