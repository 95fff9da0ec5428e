package welredex.qanywhere.client.j2se;

/**
 * A listener registered on a queue: its selector and its type (1 QAMessageListener, 2 QAMessageListener2).
 */
class ListenerInfo {
	private String _selector;
	private int _type;
	private Object _listener;

	ListenerInfo(String selector, int type, Object listener) {
		_selector = selector;
		_type = type;
		_listener = listener;
	}

	String getSelector() {
		return _selector;
	}

	void setSelector(String selector) {
		_selector = selector;
	}

	int getType() {
		return _type;
	}

	Object getMsgListener() {
		return _listener;
	}

	void setMsgListener(Object listener) {
		_listener = listener;
	}
}
