/*
 * Holds a byte body in an in-memory buffer or, when the message is not in memory, reads it in
 * pieces from the store through readContent. writeBinary appends to the buffer, and readBinary
 * reads onward from readIndex.
 */
package welredex.qanywhere.client.j2se;

import welredex.qanywhere.standaloneclient.QABinaryMessage;

import java.util.Arrays;

/**
 * A message whose body is bytes, held in memory or, for a large received message, read from the store.
 */
class SimpleBinaryMessage extends SimpleMessage implements QABinaryMessage {
	private byte[] _data = new byte[0];
	private int _size;

	public SimpleBinaryMessage(String agentId, RepositoryManagerBase mgrBase) {
		super(agentId, mgrBase);
	}

	public void writeBinary(byte[] buf, int offset, int length) throws QAExceptionImpl {
		checkIsWriteable();
		if (_size + length > _data.length) {
			// The array grows to the larger of double its capacity and the size needed: from
			// empty, writing 10 bytes gives 10, and writing 3 more gives max(20, 13) = 20.
			_data = Arrays.copyOf(_data, Math.max(_data.length * 2, _size + length));
		}
		System.arraycopy(buf, offset, _data, _size, length);
		_size += length;
	}

	byte[] getContentBytes() {
		// Copies only the _size bytes that were written, not the spare capacity.
		return Arrays.copyOf(_data, _size);
	}

	public long getBodyLength() {
		return getInternalInMemory() ? _size : getInternalContentSize();
	}

	public int readBinary(byte[] buf, int offset, int length) throws QAExceptionImpl {
		checkIsReadable();
		if (getInternalInMemory()) {
			if (readIndex >= _size) {
				return -1;
			}
			int n = (int)Math.min(length, _size - readIndex);
			System.arraycopy(_data, (int)readIndex, buf, offset, n);
			readIndex += n;
			return n;
		}
		byte[] tmp = new byte[length];
		int n = (int)readContent(tmp);
		// A store read that returns zero bytes or fewer is reported as -1, the end of the body.
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(tmp, 0, buf, offset, n);
		return n;
	}

	public void clearBody() throws QAExceptionImpl {
		super.clearBody();
		_data = new byte[0];
		_size = 0;
	}
}
