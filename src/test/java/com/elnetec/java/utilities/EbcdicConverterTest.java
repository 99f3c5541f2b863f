/*
 * Exercises EbcdicConverter end to end. It covers decoding and encoding on single-byte,
 * double-byte and UTF code pages, and the placeholders U+00BB and U+00AB that stand for the
 * shift-out and shift-in bytes. It also covers byte counting, the one-to-one mapping of each byte
 * value onto a reserved range of characters, the exceptions raised for bad input, and per-thread
 * caching of decoders and encoders.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.java.utilities.exceptions.InvalidShiftInPlaceholderException;
import com.elnetec.java.utilities.exceptions.InvalidShiftOutPlaceholderException;
import com.elnetec.java.utilities.exceptions.UnsupportedCharsetException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;

import org.junit.jupiter.api.Test;

public class EbcdicConverterTest {

	// "ab", SO, the two double-byte characters of "日本", SI, "cd" on code page 930
	private static final byte[] JAPANESE_930 = { 0x62, 0x63, 0x0E, 0x45, 0x62, 0x45, 0x66, 0x0F, 0x64, 0x65 };
	private static final String JAPANESE = "ab\u65E5\u672Ccd";
	private static final String JAPANESE_WITH_PLACEHOLDERS = "ab\u00BB\u65E5\u672C\u00ABcd";

	/**
	 * Takes ints so values above 0x7F need no cast at the call site; the (byte) cast keeps the low
	 * eight bits, so 0xC8 is stored as -56.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void decodesSingleByteCodePagesAndKeepsControlBytes() throws Exception {
		assertEquals("Hello", EbcdicConverter.ebcdicToUtf(bytes(0xC8, 0x85, 0x93, 0x93, 0x96), "037", false));
		// The InputStream overload must decode the same way as the byte-array overload.
		assertEquals("ab", EbcdicConverter.ebcdicToUtf(new ByteArrayInputStream(bytes(0x81, 0x82)), "1047", false));

		// 0x05 (tab) becomes its range character, which encodes back to the same byte
		String decoded = EbcdicConverter.ebcdicToUtf(bytes(0xC1, 0x05, 0xC2), "037", false);
		assertEquals("A\uA7BDB", decoded);
		// Encoding the decoded text restores the original bytes, so the range character carries
		// the control byte through a round trip.
		assertArrayEquals(bytes(0xC1, 0x05, 0xC2), EbcdicConverter.utfToEbcdic(decoded, "037"));

		// control characters of a UTF code page are left as they are
		assertEquals("a\nb", EbcdicConverter.ebcdicToUtf("a\nb".getBytes(StandardCharsets.UTF_16BE), "21680", false));
	}

	@Test
	public void encodesSingleAndDoubleByteCodePages() throws Exception {
		assertArrayEquals(bytes(0xC8, 0x85, 0x93, 0x93, 0x96), EbcdicConverter.utfToEbcdic("Hello", "037"));
		// Passing null as the third argument still yields the same 930 bytes as the plain
		// two-argument form.
		assertArrayEquals(JAPANESE_930, EbcdicConverter.utfToEbcdic(JAPANESE, "930", null));
	}

	@Test
	public void encodingErrors() {
		// A character with no mapping on the target code page raises an exception instead of being
		// replaced with a substitute byte.
		assertThrows(UnmappableCharacterException.class, () -> EbcdicConverter.utfToEbcdic("a\u65E5", "037"));

		// The shift-out placeholder at index 2 has no shift-in after it, and its index is reported
		// as the invalid position.
		InvalidShiftOutPlaceholderException shiftOut = assertThrows(InvalidShiftOutPlaceholderException.class,
				() -> EbcdicConverter.utfToEbcdic("ab\u00BB", "930"));
		assertEquals(2, shiftOut.getInvalidShiftPosition());
		// A shift-in placeholder at index 0 has no shift-out before it, so it is reported at
		// position 0.
		InvalidShiftInPlaceholderException shiftIn = assertThrows(InvalidShiftInPlaceholderException.class,
				() -> EbcdicConverter.utfToEbcdic("\u00ABab", "930"));
		assertEquals(0, shiftIn.getInvalidShiftPosition());

		UnsupportedCharsetException unknown = assertThrows(UnsupportedCharsetException.class,
				() -> EbcdicConverter.utfToEbcdic("a", "99999"));
		// The code page number is prefixed with "ibm-" to form the charset name, so "99999" is
		// reported as "ibm-99999".
		assertEquals("ibm-99999", unknown.getCharsetName());
	}

	@Test
	public void shiftPlaceholdersRoundTripOnDoubleBytePages() throws Exception {
		// With true, the SO and SI bytes appear as placeholder characters in the output; with
		// false they are dropped.
		assertEquals(JAPANESE_WITH_PLACEHOLDERS, EbcdicConverter.ebcdicToUtf(JAPANESE_930, "930", true));
		assertEquals(JAPANESE, EbcdicConverter.ebcdicToUtf(JAPANESE_930, "930", false));
		// Text that already holds placeholders encodes to the same bytes as plain text, so each
		// placeholder becomes its shift byte and no extra shift byte is added.
		assertArrayEquals(JAPANESE_930, EbcdicConverter.utfToEbcdic(JAPANESE_WITH_PLACEHOLDERS, "930"));

		// an empty shift pair
		assertEquals("a\u00BB\u00ABb", EbcdicConverter.ebcdicToUtf(bytes(0x62, 0x0E, 0x0F, 0x63), "930", true));
		// The adjacent placeholders encode back to an empty SO/SI pair instead of being removed.
		assertArrayEquals(bytes(0x62, 0x0E, 0x0F, 0x63), EbcdicConverter.utfToEbcdic("a\u00BB\u00ABb", "930"));

		// the unmapped double-byte code 0x4159 is mapped byte by byte, and what follows it stays double-byte
		assertEquals("a" + (char) EbcdicConverter.mapEbcdicByteToUtfValue(0x41) + (char) EbcdicConverter.mapEbcdicByteToUtfValue(0x59)
				+ "\u65E5b", EbcdicConverter.ebcdicToUtf(bytes(0x62, 0x0E, 0x41, 0x59, 0x45, 0x62, 0x0F, 0x63), "930", false));
	}

	@Test
	public void countsEbcdicBytes() throws Exception {
		// "ab" SO 2 bytes 2 bytes SI
		assertEquals(8, EbcdicConverter.ebcdicByteCount("ab\u65E5\u672C", "930", true));
		// The boolean controls whether a closing SI is counted: a, b, SO and 2 + 2 double bytes
		// make 7, and the final SI makes 8.
		assertEquals(7, EbcdicConverter.ebcdicByteCount("ab\u65E5\u672C", "930", false));
		// an explicit shift-in placeholder is always counted
		assertEquals(8, EbcdicConverter.ebcdicByteCount("ab\u00BB\u65E5\u672C\u00AB", "930", false));
		// a trailing shift-out placeholder counts one byte
		assertEquals(3, EbcdicConverter.ebcdicByteCount("ab\u00BB", "930", false));
		// On a single-byte page each character counts one byte.
		assertEquals(5, EbcdicConverter.ebcdicByteCount("Hello", "037", false));
	}

	@Test
	public void rangesMapEveryByteAndRejectOtherCharacters() throws Exception {
		// All 256 byte values must map into the reserved range and unmap back to the same byte.
		for (int b = 0; b < 256; b++) {
			int utfValue = EbcdicConverter.mapEbcdicByteToUtfValue((byte) b);
			assertTrue(EbcdicConverter.utfValueCanBeUnmapped(utfValue));
			assertEquals(b, EbcdicConverter.unmapUtfValueToEbcdicByte(0, utfValue));
		}
		// An ordinary letter and a supplementary code point both lie outside the reserved range.
		assertFalse(EbcdicConverter.utfValueCanBeUnmapped('A'));
		assertFalse(EbcdicConverter.utfValueCanBeUnmapped(0x1F600));
		UnmappableCharacterException e = assertThrows(UnmappableCharacterException.class,
				() -> EbcdicConverter.unmapUtfValueToEbcdicByte(3, 'A'));
		// The first argument of unmapUtfValueToEbcdicByte becomes the exception's input length:
		// passing 3 gives getInputLength() of 3.
		assertEquals(3, e.getInputLength());
	}

	@Test
	public void codersAreCachedPerThread() throws Exception {
		// Repeated calls on one thread return the very same coder instance.
		assertSame(EbcdicConverter.decoderFor("037"), EbcdicConverter.decoderFor("037"));
		assertSame(EbcdicConverter.encoderFor("037"), EbcdicConverter.encoderFor("037"));
		Object[] other = new Object[1];
		Thread thread = new Thread(() -> {
			try {
				// A Runnable cannot throw the checked exception, so it is rethrown as an
				// AssertionError.
				other[0] = EbcdicConverter.decoderFor("037");
			} catch (UnsupportedCharsetException e) {
				throw new AssertionError(e);
			}
		});
		thread.start();
		// join makes the other thread's write to other[0] visible here before it is compared.
		thread.join();
		assertNotSame(EbcdicConverter.decoderFor("037"), other[0]);
		// A null code page is rejected with IllegalArgumentException by both lookups.
		assertThrows(IllegalArgumentException.class, () -> EbcdicConverter.decoderFor(null));
		assertThrows(IllegalArgumentException.class, () -> EbcdicConverter.encoderFor(null));
	}
}
