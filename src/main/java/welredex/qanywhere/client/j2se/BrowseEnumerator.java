/*
 * Takes a snapshot of the messages a receive would return at this moment. The constructor builds a
 * SQL filter from the kind and its argument, reads every matching delivery in one sub-transaction,
 * turns each into a message marked as browsed, and keeps the list. The enumeration methods only
 * walk that list, so messages that arrive or are received later do not change it.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.BeanRepositoryException;
import welredex.qanywhere.client.j2se.repos.BeanRepositoryTransaction;
import welredex.qanywhere.client.j2se.repos.Filter;
import welredex.qanywhere.client.j2se.repos.FilterByCondition;
import welredex.qanywhere.client.j2se.repos.FilterBySelector;
import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.repos.SchemaNames;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.rules.ExpressionUnparser;
import welredex.qanywhere.client.j2se.rules.ParserException;
import welredex.qanywhere.client.j2se.util.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * The messages that a get would receive now, read when it is created: kind 1 all, 2 by queue
 * (null: all), 3 by message id, 4 by selector. Created under the manager's lock.
 */
class BrowseEnumerator implements Enumeration {
	private Iterator _iter;

	BrowseEnumerator(int kind, String arg, RepositoryManagerBase mgr) throws QAExceptionImpl {
		// Only kind 2 with a queue name matches one address; every other case uses a LIKE pattern
		// of the agent id followed by a backslash and %, before the address is put in canonical
		// form.
		boolean byQueue = kind == 2 && arg != null;
		String address = byQueue ? mgr.transformAddress(arg) : mgr._agentId + "\\%";
		// the receive condition of RepositoryManagerBase.getMessageNoWait
		String filterText = (byQueue ? "Address = ? " : "Address like ? ")
			+ "and (ReceiverId is null or ReceiverId <> ? ) "
			+ "and (Status in ( 1, 10 ) ) "
			+ "and (Status = 10 or Expires is null  or Expires > current timestamp) "
			+ "and Kind & 16 = 0 ";
		Object[] params = new Object[] { Utility.toCanonicalAddress(address), mgr._receiverid };
		Filter filter;
		if (kind == 3) {
			filter = new FilterByCondition(filterText + " and dr.MsgId = ?", 3, SchemaNames.BASIC_ORDER_BY);
			// Kind 3 adds the message id as a third value, after the address and the receiver id,
			// matching the third placeholder.
			params = new Object[] { params[0], params[1], arg };
		} else if (kind == 4 && arg != null) {
			ExpressionUnparser unparser = ExpressionUnparser.getUnparser(mgr.getStoreType());
			String selector = null;
			try {
				selector = unparser.ruleToSql(arg);
			} catch (ParserException pe) {
				mgr.throwError(ResMan.getString("IDS_QANYLIB_SELECTOR_SYNTAX_ERROR"), pe.getMessage(), 1023);
			}
			// The selector's SQL goes in parentheses so that an OR inside it cannot escape the AND
			// of the receive condition; FilterBySelector.getParameters appends the unparser's
			// values after the two base ones.
			filter = new FilterBySelector(null, filterText + " and (" + selector + ")", 2,
					unparser.getPropRefs(), SchemaNames.BASIC_ORDER_BY);
		} else {
			// Kind 1, kind 2 with or without a queue, kind 4 with a null selector, and any other
			// kind all use the plain receive condition.
			filter = new FilterByCondition(filterText, 2, SchemaNames.BASIC_ORDER_BY);
		}

		ArrayList msgs = new ArrayList();
		try {
			BeanRepositoryTransaction tx = mgr.startSubTransaction();
			for (Object o : mgr.getMsgRepos().getList(filter, params, tx)) {
				SimpleMessage msg = mgr.messageDeliveryToQAMessage(new UnackedMsg((MessageObject)o), tx);
				msg.setInternalIsBrowsedMsg(true);
				msgs.add(msg);
			}
			mgr.endSubTransaction();
		} catch (BeanRepositoryException e) {
			mgr.throwError(ResMan.getString("IDS_QANYLIB_MSG_RETRIEVE_ERROR"), e.getMessage(), 1007, e.getErrorCode());
		} finally {
			// Runs on every path, including after a failed read or conversion.
			mgr.cleanUpSubTransaction();
		}
		_iter = msgs.iterator();
	}

	public boolean hasMoreElements() {
		return _iter.hasNext();
	}

	public Object nextElement() {
		return _iter.next();
	}
}
