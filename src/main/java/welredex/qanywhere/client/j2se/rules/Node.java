package welredex.qanywhere.client.j2se.rules;

// Class	: Node
//
// Description	: The nodes of the parse tree that the ExpressionParser builds and the
// 				  ExpressionUnparser turns into SQL.
//
//-------------------------------------------------------------------------------------------------------
abstract class Node
{
	abstract static class UnaryNode extends Node
	{
		final Node	_child;

		UnaryNode(Node child)
		{
			_child = child;
		}
	}

	static class NotNode extends UnaryNode
	{
		NotNode(Node child)
		{
			super(child);
		}
	}

	static class IsNullNode extends UnaryNode
	{
		IsNullNode(Node child)
		{
			super(child);
		}
	}

	static class NegateNode extends UnaryNode
	{
		NegateNode(Node child)
		{
			super(child);
		}
	}

	static class BracketedNode extends Node
	{
		final Node	_child;

		BracketedNode(Node child)
		{
			_child = child;
		}
	}

	static class AndOrNode extends Node
	{
		final Node		_left, _right;
		final boolean	_isOr;

		AndOrNode(Node left, Node right, boolean isOr)
		{
			_left = left;
			_right = right;
			_isOr = isOr;
		}
	}

	static class BetweenNode extends Node
	{
		final Node	_value, _low, _high;

		BetweenNode(Node value, Node low, Node high)
		{
			_value = value;
			_low = low;
			_high = high;
		}
	}

	static class ListNode extends Node
	{
		final Node		_elem;
		final ListNode	_next;		// The rest of the list, or null.

		ListNode(Node elem, ListNode next)
		{
			_elem = elem;
			_next = next;
		}
	}

	static class InNode extends Node
	{
		final Node		_value;
		final ListNode	_list;

		InNode(Node value, ListNode list)
		{
			_value = value;
			_list = list;
		}
	}

	static class LikeNode extends Node
	{
		final Node			_value;
		final LiteralNode	_pattern;

		LikeNode(Node value, LiteralNode pattern, Node escape)		// ESCAPE isn't supported; escape is null.
		{
			_value = value;
			_pattern = pattern;
		}
	}

	static class CompareNode extends Node
	{
		final Node		_left, _right;
		final boolean	_less, _equal, _greater;	// Which outcomes make the comparison true.

		CompareNode(Node left, Node right, boolean less, boolean equal, boolean greater)
		{
			_left = left;
			_right = right;
			_less = less;
			_equal = equal;
			_greater = greater;
		}
	}

	static class ArithNode extends Node
	{
		final Node	_left, _right;
		final int	_op;		// 0 '*', 1 '-', 2 '/', 3 '+'.

		ArithNode(Node left, Node right, int op)
		{
			_left = left;
			_right = right;
			_op = op;
		}
	}

	static class LiteralNode extends Node
	{
		final int		_type;		// 0 real, 1 time, 2 integer, 4 string, 5 date, 6 type name.
		final String	_value;		// Null for date and time constants.

		LiteralNode(int type, String value)
		{
			_type = type;
			_value = value;
		}
	}

	static class IdentifierNode extends Node
	{
		final String	_name;
		final int		_kind;		// 0 plain, 1 ias_store property, 2 ias_message property.

		IdentifierNode(String name)
		{
			this(name, 0);
		}

		IdentifierNode(String name, int kind)
		{
			_name = name;
			_kind = kind;
		}

		String getValue()
		{
			return _name;
		}
	}

	static class RefNode extends Node
	{
		final Node				_left;		// An IdentifierNode or a RefNode.
		final IdentifierNode	_right;

		RefNode(Node left, IdentifierNode right)
		{
			_left = left;
			_right = right;
		}
	}

	static class CastNode extends Node
	{
		final Node			_value;
		final Node			_type;		// A LiteralNode holding the type name.

		CastNode(Node value, Node type)
		{
			_value = value;
			_type = type;
		}
	}

	static class DatePartNode extends Node
	{
		final String	_part;

		DatePartNode(String part)
		{
			_part = part;
		}
	}

	static class FunctionNode extends Node
	{
		final String	_name;
		final Node[]	_args;

		FunctionNode(String name, Node[] args)
		{
			_name = name;
			_args = args;
		}
	}

} // End of class Node.
