package welredex.qanywhere.client.j2se;

import welredex.qanywhere.client.j2se.repos.MessageObject;
import welredex.qanywhere.client.j2se.res.ResMan;
import welredex.qanywhere.client.j2se.util.Utility;

import java.io.IOException;
import java.util.Objects;

/**
 * A delivery handed out and not yet acknowledged; equal to another for the same message id.
 */
class UnackedMsg {
	private MessageObject _msgObj;

	UnackedMsg(MessageObject msgObj) {
		_msgObj = msgObj;
	}

	MessageObject getMsgObject() {
		return _msgObj;
	}

	/** The ids of the message's parts in order (the header's ias_MessagePartIds, a|b|c), else its own id. */
	String[] getMsgPartIds() throws QAExceptionImpl {
		Object ids = null;
		try {
			ids = Utility.unflattenProperties(_msgObj.getProps()).get("ias_MessagePartIds");
		} catch (IOException e) {
			throw new QAExceptionImpl(ResMan.getString("IDS_QANYLIB_PROP_RETRIEVE_ERROR"), 1002, -1, e.getMessage());
		}
		return ids == null ? new String[] { _msgObj.getMsgId() } : ids.toString().split("\\|");
	}

	boolean isMultiPartMsg() throws QAExceptionImpl {
		return getMsgPartIds().length > 1;
	}

	public boolean equals(Object o) {
		return o instanceof UnackedMsg && Objects.equals(_msgObj.getMsgId(), ((UnackedMsg)o)._msgObj.getMsgId());
	}

	public int hashCode() {
		return Objects.hashCode(_msgObj.getMsgId());
	}
}
