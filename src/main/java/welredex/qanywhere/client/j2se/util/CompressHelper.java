package welredex.qanywhere.client.j2se.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and uncompresses message content (zlib format), either all at once or,
 * for uncompressing, as a stream fed one source chunk at a time.
 */
public class CompressHelper {

	private byte[] _source;
	private Inflater _inflater;

	/**
	 * For compressAll and uncompressAll on the given bytes.
	 */
	public CompressHelper(byte[] source) {
		_source = source;
	}

	/**
	 * For streaming: setSource with each compressed chunk in turn, uncompress until it returns 0.
	 * The chunk size is the caller's buffer size; every call of uncompress names its own limit.
	 */
	public CompressHelper(int chunkSize) {
		_inflater = new Inflater();
	}

	public byte[] compressAll(int level) {
		if (_source == null) {
			return null;
		}
		Deflater deflater = new Deflater(level);
		deflater.setInput(_source);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			int n = deflater.deflate(buf);
			out.write(buf, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	public byte[] uncompressAll() throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(_source);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("Compressed content is incomplete");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}

	/**
	 * Gives the next compressed chunk; called when uncompress has returned 0.
	 */
	public void setSource(byte[] source) {
		_inflater.setInput(source);
	}

	/**
	 * Uncompresses into out, at most max bytes (and at most out.length).
	 * 
	 * @return the number of bytes written into out; 0 when the current chunk is used up
	 *         or the compressed content is complete.
	 * @throws IOException if the compressed content is corrupt.
	 */
	public int uncompress(byte[] out, int max) throws IOException {
		try {
			return _inflater.inflate(out, 0, Math.min(max, out.length));
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
