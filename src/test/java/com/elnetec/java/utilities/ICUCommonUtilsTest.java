package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnetec.java.utilities.exceptions.MaxNumberBytesExceededException;

import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnmappableCharacterException;

import org.junit.jupiter.api.Test;

public class ICUCommonUtilsTest {

	@Test
	public void convertsBetweenCodePages() {
		byte[] hello037 = { (byte) 0xC8, (byte) 0x85, (byte) 0x93, (byte) 0x93, (byte) 0x96 };
		assertArrayEquals(hello037, ICUCommonUtils.convertStringToCodePageByteArray("Hello", "037"));
		assertEquals("Hello", ICUCommonUtils.convertByteArrayToCodePageString(hello037, "037"));
		assertEquals("Hello", ICUCommonUtils.convertStringToCodePageString("Hello", "037", "1047"));

		assertNull(ICUCommonUtils.convertStringToCodePageByteArray("Hello", "99999"));
		assertNull(ICUCommonUtils.convertStringToCodePageByteArray("a\u65E5", "037"));
		assertNull(ICUCommonUtils.convertByteArrayToCodePageString(hello037, " "));
		assertNull(ICUCommonUtils.convertStringToCodePageString("Hello", "99999", "037"));
	}

	@Test
	public void validatesUtf8Encoding() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0x82 },
				ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("ab"), "037", 2));
		// shift bytes are allowed on a double-byte code page
		assertArrayEquals(new byte[] { 0x62, 0x0E, 0x45, 0x62, 0x0F },
				ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("a\u65E5"), "930", -1));

		MaxNumberBytesExceededException tooLong = assertThrows(MaxNumberBytesExceededException.class,
				() -> ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("abc"), "037", 2));
		assertEquals(2, tooLong.getMaxNumBytes());
		assertEquals(3, tooLong.getActualNumBytes());
		assertThrows(MalformedInputException.class,
				() -> ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("a\u0005"), "037", -1));
		assertThrows(UnmappableCharacterException.class,
				() -> ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("a\u65E5"), "037", -1));
		assertThrows(MalformedInputException.class,
				() -> ICUCommonUtils.validateUtf8Encode(SafeCharBuffer.wrap("ab\uD800cd"), "037", -1));
	}

	@Test
	public void masksPlaceholdersAndUnmappableCharacters() {
		// a, 0xFE, SO, 日, SI, 0xFF, b, space for the unmappable euro sign
		assertArrayEquals(new byte[] { 0x62, (byte) 0xFE, 0x0E, 0x45, 0x62, 0x0F, (byte) 0xFF, 0x63, 0x40 },
				ICUCommonUtils.getEbcdicBytes(SafeCharBuffer.wrap("a\u00BB\u65E5\u00ABb\u20AC"), "930", false));
		assertArrayEquals(new byte[] { 0x62, 0x45, 0x62, 0x63 },
				ICUCommonUtils.getEbcdicBytes(SafeCharBuffer.wrap("a\u65E5b"), "930", true));
		// unpaired surrogates are masked with spaces too, inside the text and at its end
		assertArrayEquals(new byte[] { (byte) 0x81, 0x40, (byte) 0x82, 0x40 },
				ICUCommonUtils.getEbcdicBytes(SafeCharBuffer.wrap("a\uD800b\uD800"), "037", false));
	}

	@Test
	public void codePageRules() throws Exception {
		assertTrue(ICUCommonUtils.isDoubleByteCodePage("930"));
		assertTrue(ICUCommonUtils.isDoubleByteCodePage(13676));
		assertFalse(ICUCommonUtils.isDoubleByteCodePage("037"));
		assertFalse(ICUCommonUtils.isDoubleByteCodePage("ibm-930"));
		assertFalse(ICUCommonUtils.isDoubleByteCodePage(null));

		assertTrue(ICUCommonUtils.isUtfCodepage("1208"));
		assertTrue(ICUCommonUtils.isUtfCodepage(" UTF-8 "));
		assertTrue(ICUCommonUtils.isUtfCodepage("21680"));
		assertTrue(ICUCommonUtils.isUtfCodepage("UnicodeBigUnmarked"));
		assertFalse(ICUCommonUtils.isUtfCodepage("1047"));

		assertEquals(ICUCommonUtils.getIbmCharset("1047"), ICUCommonUtils.getIbmCharset("IBM-1047"));
		assertThrows(IllegalCharsetNameException.class, () -> ICUCommonUtils.getIbmCharset(" "));
	}

	@Test
	public void detectsTextAndShowsHex() {
		String prose = "Voilà un café crème près de la façade, où l'élève naïf lit à côté du théâtre.";
		assertTrue(ICUCommonUtils.isTextBased(prose.getBytes(StandardCharsets.UTF_8)));
		assertFalse(ICUCommonUtils.isTextBased(new byte[] { 1, 2, (byte) 0xFF, 0, 5 }));

		assertEquals("0E FF ", ICUCommonUtils.showbytesAsHex(new byte[] { 0x0E, -1 }));
	}
}
