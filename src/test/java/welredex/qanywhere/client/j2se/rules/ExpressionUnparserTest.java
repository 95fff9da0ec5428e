/*
 * Checks how an ExpressionUnparser turns selector text into SQL with ? parameters, and which names
 * and constants getPropRefs lists in the order their parameters appear. Covers and/or/not
 * grouping, negated forms, dotted and ias_store names, numeric casts, and parse error messages.
 * sql() replaces the message-property and store-property subqueries with P and G so the expected
 * strings stay short.
 */
package welredex.qanywhere.client.j2se.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import welredex.qanywhere.client.j2se.res.ResMan;

class ExpressionUnparserTest
{
	private static final String MESSAGE_PROPERTY = "(select p.Value from ml_qa_user_group.ml_qa_repository_props_client_nosync p"
		+ " where p.MsgId = dr.MsgId and p.Name = ?)";
	private static final String STORE_PROPERTY = "(select g.Value from ml_qa_user_group.ml_qa_global_props_client_nosync g"
		+ " where g.Name = ?)";

	/**
	 * One unparser is reused, so getPropRefs always reflects the most recent ruleToSql call.
	 */
	private final ExpressionUnparser _unparser = ExpressionUnparser.getUnparser(2);

	// The SQL for a selector, with the property subqueries shortened to P (message) and G (store).
	private String sql(String selector)
	{
		return _unparser.ruleToSql(selector).replace(MESSAGE_PROPERTY, "P").replace(STORE_PROPERTY, "G");
	}

	private String error(String selector)
	{
		return assertThrows(ParserException.class, () -> _unparser.ruleToSql(selector)).getMessage();
	}

	@Test
	void andOrGroupToTheRightAndNotTakesOneCondition()
	{
		// "and" groups tighter than "or", giving a or (b and c). Keyword case does not matter.
		assertEquals("(P = ?) or ((P = ?) and (P = ?))", sql("a = 'x' or b = 'y' AND c = 'z'"));
		assertEquals("(P = ?) and (not (P = ?))", sql("a = 'x' and NOT b = 'y'"));
		// The references come only from the second selector: each property name, then its
		// constant.
		assertEquals(List.of("a", "x", "b", "y"), _unparser.getPropRefs());
		assertEquals("(not (P = ?)) and (P = ?)", sql("not a = 'x' and b = 'y'"));
	}

	@Test
	void negatedFormsBecomeNotOfThePositiveForm()
	{
		assertEquals("not (P like ?)", sql("a not like 'x%'"));
		assertEquals("not (P in (?, ?))", sql("a not in ('x', 'y')"));
		assertEquals("not (P between ? and ?)", sql("a not between 'a' and 'm'"));
		assertEquals("not (P is null)", sql("a is not null"));
	}

	@Test
	void dottedNamesAreOneMessageProperty()
	{
		assertEquals("P = ?", sql("ias_Network.IP = 'x'"));
		assertEquals(List.of("ias_Network.IP", "x"), _unparser.getPropRefs());
		// The ias_message. prefix is stripped and the rest, "a.b", is kept as one name. != becomes
		// <>.
		assertEquals("P <> ?", sql("ias_message.a.b != 'x'"));
		assertEquals(List.of("a.b", "x"), _unparser.getPropRefs());
	}

	@Test
	void iasStoreNamesAStoreProperty()
	{
		assertEquals("G = ?", sql("ias_store.mode = 'on'"));
		assertEquals(List.of("mode", "on"), _unparser.getPropRefs());
	}

	@Test
	void constantsBecomeParametersAndNumbersCompareAsDoubles()
	{
		// The doubled quote in 'it''s' is read back as one quote. Whole-number constants come out
		// as Long and decimals as Double, and any property in arithmetic or a numeric comparison
		// is cast to double.
		assertEquals("(P = ?) or ((cast(P as double) > ?) or (((cast(P as double) * ?) - ?) < ?))",
			sql("s = 'it''s' or n > 3 or r * 2 - 1 < 2.5"));
		assertEquals(List.of("s", "it's", "n", 3L, "r", 2L, 1L, 2.5), _unparser.getPropRefs());
	}

	@Test
	void errorsNameWhatWentWrong()
	{
		assertEquals(ResMan.getString("IDS_QAAGENT_UNEXPECTED_EOI"), error("n ="));
		// For an unterminated string and for a character that cannot be read, the message quotes
		// the offending text.
		assertTrue(error("n = 'abc").contains("abc"));
		assertTrue(error("n = #").contains("#"));
	}
}
