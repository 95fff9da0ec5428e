package welredex.qanywhere.client.j2se;

import welredex.qanywhere.standaloneclient.QATextMessage;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A message whose body is text. A body that stayed in the store (not in memory) is read from there
 * as UTF-8; readIndex then counts bytes, otherwise characters of the text.
 */
class SimpleTextMessage extends SimpleMessage implements QATextMessage {
	private String _text;
	private String _rest;

	public SimpleTextMessage(String agentId, RepositoryManagerBase mgrBase) {
		super(agentId, mgrBase);
	}

	public void setText(String text) throws QAExceptionImpl {
		checkIsWriteable();
		_text = text;
	}

	public String getText() {
		return _text;
	}

	/** Characters of the body; -1 for no text (stored as a null content). */
	public long getTextLength() {
		if (!getInternalInMemory()) {
			return getInternalContentSize();
		}
		return _text == null ? -1 : _text.length();
	}

	public String readText(int maxLength) throws QAExceptionImpl {
		checkIsReadable();
		if (getInternalInMemory()) {
			if (_text == null || readIndex >= _text.length()) {
				return null;
			}
			int start = (int)readIndex;
			readIndex = Math.min(_text.length(), start + (long)maxLength);
			return _text.substring(start, (int)readIndex);
		}
		if (_rest != null) {
			String rest = _rest;
			_rest = null;
			return rest;
		}
		// room for a surrogate pair even when one character is asked for; its low half is kept in _rest
		CharBuffer out = CharBuffer.allocate((int)Math.min(maxLength == 1 ? 2 : maxLength, getInternalContentSize()));
		CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		while (out.hasRemaining()) {
			// at least 4 bytes so that one whole character always fits in what is read
			byte[] buf = new byte[Math.max(out.remaining(), 4)];
			int n = (int)readContent(buf);
			if (n <= 0) {
				break;
			}
			ByteBuffer in = ByteBuffer.wrap(buf, 0, n);
			dec.decode(in, out, false);
			// bytes not decoded (a split character, or no room left) are read again next time
			readIndex -= in.remaining();
			if (in.position() == 0) {
				break;
			}
		}
		out.flip();
		if (out.length() > maxLength) {
			_rest = out.subSequence(maxLength, out.length()).toString();
			out.limit(maxLength);
		}
		return out.length() == 0 ? null : out.toString();
	}

	public void reset() throws QAExceptionImpl {
		super.reset();
		_rest = null;
	}

	public void clearBody() throws QAExceptionImpl {
		super.clearBody();
		_text = null;
	}
}
