package welredex.qanywhere.client.j2se.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Utility {

	// Type tags of flattened property values.
	private static final int NULL = 0;
	private static final int BOOLEAN = 1;
	private static final int BYTE = 2;
	private static final int SHORT = 3;
	private static final int INTEGER = 4;
	private static final int LONG = 5;
	private static final int FLOAT = 6;
	private static final int DOUBLE = 7;
	private static final int STRING = 8;

	/**
	 * The stored form of an address "storeId\queue": the store id as written and the
	 * queue name in lower case, so that queue names do not depend on case. An address
	 * without a backslash is a queue name alone.
	 */
	public static String toCanonicalAddress(String address) {
		int sep = address.indexOf('\\');
		return address.substring(0, sep + 1) 
			+ address.substring(sep + 1).toLowerCase(Locale.ROOT);
	}

	/**
	 * The address that a stored (canonical) address gives back to the application:
	 * the stored form itself.
	 */
	public static String fromCanonicalAddress(String address) {
		return address;
	}

	/**
	 * Writes the properties as a count followed by, for each, its name, a type tag and its value.
	 */
	public static byte[] flattenProperties(HashMap props) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(props.size());
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			writeString(out, (String) entry.getKey());
			Object value = entry.getValue();
			if (value == null) {
				out.writeByte(NULL);
			} else if (value instanceof Boolean) {
				out.writeByte(BOOLEAN);
				out.writeBoolean(((Boolean) value).booleanValue());
			} else if (value instanceof Byte) {
				out.writeByte(BYTE);
				out.writeByte(((Byte) value).byteValue());
			} else if (value instanceof Short) {
				out.writeByte(SHORT);
				out.writeShort(((Short) value).shortValue());
			} else if (value instanceof Integer) {
				out.writeByte(INTEGER);
				out.writeInt(((Integer) value).intValue());
			} else if (value instanceof Long) {
				out.writeByte(LONG);
				out.writeLong(((Long) value).longValue());
			} else if (value instanceof Float) {
				out.writeByte(FLOAT);
				out.writeFloat(((Float) value).floatValue());
			} else if (value instanceof Double) {
				out.writeByte(DOUBLE);
				out.writeDouble(((Double) value).doubleValue());
			} else if (value instanceof String) {
				out.writeByte(STRING);
				writeString(out, (String) value);
			} else {
				throw new IOException("Unsupported property type: " + value.getClass().getName());
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * Reads what flattenProperties wrote; null or empty input gives an empty map.
	 */
	public static HashMap unflattenProperties(byte[] buf) throws IOException {
		HashMap props = new HashMap();
		if (buf == null || buf.length == 0) {
			return props;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String name = readString(in);
			int tag = in.readUnsignedByte();
			Object value;
			switch (tag) {
				case NULL: value = null; break;
				case BOOLEAN: value = Boolean.valueOf(in.readBoolean()); break;
				case BYTE: value = Byte.valueOf(in.readByte()); break;
				case SHORT: value = Short.valueOf(in.readShort()); break;
				case INTEGER: value = Integer.valueOf(in.readInt()); break;
				case LONG: value = Long.valueOf(in.readLong()); break;
				case FLOAT: value = Float.valueOf(in.readFloat()); break;
				case DOUBLE: value = Double.valueOf(in.readDouble()); break;
				case STRING: value = readString(in); break;
				default: throw new IOException("Unknown property type tag: " + tag);
			}
			props.put(name, value);
		}
		return props;
	}

	// Strings are written as a byte count and UTF-8 bytes (no 64 KB limit, unlike writeUTF).
	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
