/*
 * Round-trips the utility routines: flattening a property map and reading it back, whole-buffer
 * and streamed compression, and the canonical form of store\\queue addresses.
 */
package welredex.qanywhere.client.j2se.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UtilityTest {

	private static byte[] sample() {
		// The data uses 50000 bytes drawn from 16 letters with a fixed seed, so it compresses well
		// and is the same on every run.
		byte[] data = new byte[50000];
		Random random = new Random(7);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (random.nextInt(16) + 'a');
		}
		return data;
	}

	@Test
	void flattenedPropertiesKeepEveryType() throws Exception {
		HashMap props = new HashMap();
		props.put("b", Boolean.TRUE);
		props.put("y", Byte.valueOf((byte) -3));
		props.put("s", Short.valueOf((short) 300));
		props.put("i", Integer.valueOf(-70000));
		props.put("l", Long.valueOf(1L << 40));
		props.put("f", Float.valueOf(1.5f));
		props.put("d", Double.valueOf(-2.25));
		props.put("t", "caf\u00e9 | text");
		// A null value must survive the round trip as a key that maps to null.
		props.put("n", null);
		HashMap back = Utility.unflattenProperties(Utility.flattenProperties(props));
		assertEquals(props, back);
		for (Object key : props.keySet()) {
			Object value = props.get(key);
			// Each value must come back as the same boxed class, so a Byte stays a Byte rather
			// than widening.
			assertEquals(value == null ? null : value.getClass(),
					back.get(key) == null ? null : back.get(key).getClass());
		}
		// A null flattened form reads back as an empty map.
		assertEquals(new HashMap(), Utility.unflattenProperties(null));
	}

	@Test
	void compressAllRoundTrips() throws Exception {
		byte[] data = sample();
		byte[] packed = new CompressHelper(data).compressAll(9);
		assertArrayEquals(data, new CompressHelper(packed).uncompressAll());
	}

	@Test
	void streamingUncompressAcrossSourceChunks() throws Exception {
		byte[] data = sample();
		byte[] packed = new CompressHelper(data).compressAll(6);
		int chunkSize = 1000;
		CompressHelper helper = new CompressHelper(chunkSize);
		byte[] out = new byte[chunkSize];
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// The compressed bytes are fed in 777-byte slices and drained 1000 bytes at a time until
		// uncompress returns 0. The helper must therefore carry its state from one source slice to
		// the next.
		for (int off = 0; off < packed.length; off += 777) {
			helper.setSource(Arrays.copyOfRange(packed, off, Math.min(off + 777, packed.length)));
			int n;
			while ((n = helper.uncompress(out, chunkSize)) > 0) {
				result.write(out, 0, n);
			}
		}
		assertArrayEquals(data, result.toByteArray());
	}

	@Test
	void canonicalAddressRoundTripsAndIgnoresQueueCase() {
		String canonical = Utility.toCanonicalAddress("MyStore\\System");
		// Queue names differ only in case here, so both addresses give the same canonical form.
		assertEquals(Utility.toCanonicalAddress("MyStore\\system"), canonical);
		assertEquals(canonical, Utility.toCanonicalAddress(Utility.fromCanonicalAddress(canonical)));
		// Converting back keeps the store part as written, including its case.
		assertEquals(true, Utility.fromCanonicalAddress(canonical).startsWith("MyStore"));
	}
}
