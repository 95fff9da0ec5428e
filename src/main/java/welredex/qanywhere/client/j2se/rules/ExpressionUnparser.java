/*
 * Parses a selector with ExpressionParser and walks the Node tree recursively, building SQL text.
 * As it goes, it appends each bound value to _propRefs in the same left-to-right order as the '?'
 * marks it writes. The numeric flag is passed down the tree: comparisons, BETWEEN and IN choose it
 * from their operands, arithmetic and negation force it, and AND, OR, NOT, LIKE and function
 * arguments reset it. ruleToSql clears the list, so getPropRefs must be read after one call and
 * before the next.
 */
package welredex.qanywhere.client.j2se.rules;

import java.util.ArrayList;

// Class	: ExpressionUnparser
//
// Description	: Turns a selector into an SQL condition on the delivery rows (aliased dr) of the
// 				  repository. Property names and constants become parameters ('?'); getPropRefs gives
// 				  their values in the order of the '?'s. A property is compared as a number when the
// 				  other side is a numeric constant or an arithmetic expression, else as a string.
//
//-------------------------------------------------------------------------------------------------------
public class ExpressionUnparser
{
	/**
	 * Correlated with the outer delivery row through dr.MsgId; a message that lacks the property
	 * yields null.
	 */
	private static final String MESSAGE_PROPERTY = "(select p.Value from ml_qa_user_group.ml_qa_repository_props_client_nosync p"
		+ " where p.MsgId = dr.MsgId and p.Name = ?)";
	/**
	 * Matches on Name only, so it does not depend on the message.
	 */
	private static final String STORE_PROPERTY = "(select g.Value from ml_qa_user_group.ml_qa_global_props_client_nosync g"
		+ " where g.Name = ?)";
	/**
	 * Indexed by ArithNode._op, in the same 0 to 3 order.
	 */
	private static final String[] ARITH_OPS = { " * ", " - ", " / ", " + " };

	private ArrayList<Object> _propRefs = new ArrayList<>();	// The values of the '?'s, in order.

	public static ExpressionUnparser getUnparser(int storeType)
	{
		return new ExpressionUnparser();
	}

	public String ruleToSql(String selector)
	{
		_propRefs = new ArrayList<>();

		return unparse(new ExpressionParser().parse(selector), false);
	}

	public ArrayList<Object> getPropRefs()
	{
		return _propRefs;
	}

	private static boolean isNumeric(Node n)
	{
		// An identifier is never numeric by itself, so "a = b" is compared as strings.
		if (n instanceof Node.LiteralNode l)
			return l._type == 0 || l._type == 2;

		if (n instanceof Node.BracketedNode b)
			return isNumeric(b._child);

		return n instanceof Node.ArithNode || n instanceof Node.NegateNode;
	}

	private String unparse(Node n, boolean numeric)		// numeric: compare properties as numbers.
	{
		if (n instanceof Node.IdentifierNode || n instanceof Node.RefNode)
		{
			String name = "";

			// For a.b.c the tree is RefNode(RefNode(a, b), c): the loop prepends ".c", then ".b",
			// and stops at a, giving "a.b.c".
			while (n instanceof Node.RefNode r)
			{
				name = "." + r._right.getValue() + name;
				n = r._left;
			}

			Node.IdentifierNode id = (Node.IdentifierNode) n;

			_propRefs.add(id.getValue() + name);

			// Kind 1 reads the store property; kinds 0 and 2 both read the message property.
			String sql = (id._kind == 1) ? STORE_PROPERTY : MESSAGE_PROPERTY;

			return numeric ? "cast(" + sql + " as double)" : sql;
		}
		else if (n instanceof Node.LiteralNode l)
		{
			// A literal with a null value binds nothing and writes SQL null.
			if (l._value == null)
				return "null";

			// Any type other than string or integer goes through Double.valueOf, which throws
			// NumberFormatException on non-numeric text.
			if (l._type == 4)
				_propRefs.add(l._value);
			else if (l._type == 2)
				_propRefs.add(Long.valueOf(l._value));
			else
				_propRefs.add(Double.valueOf(l._value));

			return "?";
		}
		else if (n instanceof Node.AndOrNode a)
		{
			return "(" + unparse(a._left, false) + (a._isOr ? ") or (" : ") and (") + unparse(a._right, false) + ")";
		}
		else if (n instanceof Node.NotNode u)
		{
			return "not (" + unparse(u._child, false) + ")";
		}
		else if (n instanceof Node.IsNullNode u)
		{
			return unparse(u._child, false) + " is null";
		}
		else if (n instanceof Node.NegateNode u)
		{
			return "-(" + unparse(u._child, true) + ")";
		}
		else if (n instanceof Node.BracketedNode b)
		{
			return "(" + unparse(b._child, numeric) + ")";
		}
		else if (n instanceof Node.CompareNode c)
		{
			// For "price > 10", the integer literal makes num true, giving "cast((select ...) as
			// double) > ?" with refs ["price", 10L].
			boolean num = isNumeric(c._left) || isNumeric(c._right);
			// When both _less and _greater are set, the result is "<>" and _equal is ignored; with
			// none set, it is "=".
			String op = (c._less && c._greater) ? "<>" : c._less ? (c._equal ? "<=" : "<")
				: c._greater ? (c._equal ? ">=" : ">") : "=";

			return unparse(c._left, num) + " " + op + " " + unparse(c._right, num);
		}
		else if (n instanceof Node.ArithNode a)
		{
			// Both operands of arithmetic are always forced numeric.
			return "(" + unparse(a._left, true) + ARITH_OPS[a._op] + unparse(a._right, true) + ")";
		}
		else if (n instanceof Node.BetweenNode b)
		{
			boolean num = isNumeric(b._value) || isNumeric(b._low) || isNumeric(b._high);

			return unparse(b._value, num) + " between " + unparse(b._low, num) + " and " + unparse(b._high, num);
		}
		else if (n instanceof Node.InNode i)
		{
			// A single numeric element makes the value and every element numeric.
			boolean num = isNumeric(i._value);

			for (Node.ListNode l = i._list; l != null; l = l._next)
				num = num || isNumeric(l._elem);

			String sql = unparse(i._value, num) + " in (";

			for (Node.ListNode l = i._list; l != null; l = l._next)
				sql += unparse(l._elem, num) + (l._next == null ? ")" : ", ");

			return sql;
		}
		else if (n instanceof Node.LikeNode l)
		{
			return unparse(l._value, false) + " like " + unparse(l._pattern, false);
		}
		else if (n instanceof Node.CastNode c)
		{
			// The type name is written into the SQL as is, not bound as a parameter.
			return "cast(" + unparse(c._value, false) + " as " + ((Node.LiteralNode) c._type)._value + ")";
		}
		else if (n instanceof Node.DatePartNode d)
		{
			return d._part;
		}
		else
		{
			// Every node kind not matched above is assumed to be a FunctionNode; any other kind
			// throws ClassCastException here.
			Node.FunctionNode f = (Node.FunctionNode) n;
			String sql = f._name + "(";

			for (int i = 0; i < f._args.length; i++)
				sql += (i > 0 ? ", " : "") + unparse(f._args[i], false);

			return sql + ")";
		}
	}

} // End of class ExpressionUnparser.
