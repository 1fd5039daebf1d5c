/*
 * Runs under Robolectric because EncodingUtils calls android.util.Base64. Checks that an Encoder
 * with a ShufflingAlgorithm round-trips text and refuses blank input, that Base64 output is
 * standard, padded and unwrapped, and that the prime search finds the nearest prime at or above n.
 */
package com.soltaria.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.soltaria.encoding.algorithms.ShufflingAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

	private static Encoder newEncoder() {
		Encoder encoder = new Encoder();
		encoder.addAlgorithm(new ShufflingAlgorithm());
		return encoder;
	}

	@Test
	public void encodeThenDecodeGivesTheTextBack() throws Exception {
		Encoder encoder = newEncoder();
		String text = "a quick brown fox 0123456789 jumps over the lazy dog !@#";
		String encoded = encoder.encode(text);
		assertNotEquals(text, encoded);
		// A fresh encoder decodes the text, so decoding needs no state left over from the encoding
		// instance.
		assertEquals(text, newEncoder().decode(encoded));
		String shortText = "ab";
		assertEquals(shortText, encoder.decode(encoder.encode(shortText)));
	}

	@Test(expected = EncoderException.class)
	public void blankTextIsRefused() throws Exception {
		newEncoder().encode("  ");
	}

	@Test
	public void base64IsStandardPaddedAndUnwrapped() {
		// 100 bytes encode to 136 characters, which is past where Android's default flags break
		// lines. The values i*7+250 wrap past 255, so bytes above 127 are covered.
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7 + 250);
		String encoded = EncodingUtils.base64Encode(bytes);
		assertFalse(encoded.contains("\n"));
		assertEquals("AAAAAQ==", EncodingUtils.base64Encode(new byte[] { 0, 0, 0, 1 }));
		// The bytes 0xfb and 0xff split into the 6-bit values 62, 63 and 60. These give '+', '/'
		// and '8', plus one '=' of padding, so this checks the standard alphabet.
		assertEquals("+/8=", EncodingUtils.base64Encode(new byte[] { (byte) 0xfb, (byte) 0xff }));
		assertEquals(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1),
				new String(EncodingUtils.base64Decode(encoded), java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	@Test
	public void primeIsTheSmallestAtOrAboveN() {
		// 0 is raised to 2 before the search begins, and 17 returns itself because the search
		// starts at n.
		assertEquals(2, EncodingUtils.getPrimeEqualOrGreater(0));
		assertEquals(17, EncodingUtils.getPrimeEqualOrGreater(14));
		assertEquals(17, EncodingUtils.getPrimeEqualOrGreater(17));
		assertEquals(16777259, EncodingUtils.getPrimeEqualOrGreater(16777216));
	}
}
