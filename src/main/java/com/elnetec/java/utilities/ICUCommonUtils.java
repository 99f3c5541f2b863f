package com.elnetec.java.utilities;

import com.elnetec.java.utilities.exceptions.MaxNumberBytesExceededException;
import com.elnetec.java.utilities.exceptions.UnsupportedCharsetException;
import com.ibm.icu.charset.CharsetDecoderICU;
import com.ibm.icu.charset.CharsetEncoderICU;
import com.ibm.icu.charset.CharsetICU;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class contains utility methods that help facilitate working with the code pages.
 */
public class ICUCommonUtils {
	private static final Logger logger = LoggerFactory.getLogger(ICUCommonUtils.class);

	/**
	 * Minimum combined confidence of the second and third detector matches for isTextBased to
	 * return true; for example 15 + 10 = 25 passes and 15 + 9 = 24 does not.
	 */
	private static final int TEXT_CONFIDENCE_THRESHOLD = 25;

	// Standard names
	private static final String IBM_TEXT = "ibm";
	/**
	 * Prepended to names that do not already start with "ibm", so "1047" is looked up as
	 * "ibm-1047".
	 */
	private static final String IBM_CP_PREFIX = IBM_TEXT + "-";

	// Double byte code pages
	private static final int[] DBCS_CODE_PAGES = { 930, 933, 935, 937, 939, 1364, 1371, 1388, 13218, 13676 };

	// Left-to-right mark and placeholders for EBCDIC double-byte shift out (0x0E) and shift in (0x0F)
	public static final String LEFT_TO_RIGHT_MARK = BidirectionalTextTranslatorBase.LEFT_TO_RIGHT_MARK_STR;
	public static final String SHIFT_OUT_PLACEHOLDER = "\u00BB";
	public static final String SHIFT_IN_PLACEHOLDER = "\u00AB";
	public static final byte SHIFT_OUT_PLACEHOLDER_REPLACEMENT = (byte) 0xFE;
	public static final byte SHIFT_IN_PLACEHOLDER_REPLACEMENT = (byte) 0xFF;

	/**
	 * Filled from ALL_UTF_CODE_PAGES on the first call to isUtfCodepage.
	 */
	private static final SortedSet<String> utfCodePages = Collections.synchronizedSortedSet(new TreeSet<String>());
	/**
	 * Comma separated with no spaces; each entry must match the trimmed input exactly, including
	 * case.
	 */
	private static final String ALL_UTF_CODE_PAGES = "UTF-8,ibm-1208,ibm-1209,ibm-5304,ibm-5305,ibm-13496,ibm-13497,ibm-17592,"
			+ "ibm-17593,windows-65001,cp1208,x-UTF_8J,unicode-1-1-utf-8,unicode-2-0-utf8,UTF-16BE,x-utf-16be,"
			+ "UnicodeBigUnmarked,ibm-1200,ibm-1201,ibm-13488,ibm-13489,ibm-17584,ibm-17585,ibm-21680,ibm-21681,"
			+ "ibm-25776,ibm-25777,ibm-29872,ibm-29873,ibm-61955,ibm-61956,windows-1201,cp1200,cp1201,"
			+ "UTF16_BigEndian,UTF-16LE,x-utf-16le,UnicodeLittleUnmarked,ibm-1202,ibm-1203,ibm-13490,ibm-13491,"
			+ "ibm-17586,ibm-17587,ibm-21682,ibm-21683,ibm-25778,ibm-25779,ibm-29874,ibm-29875,UTF16_LittleEndian,"
			+ "windows-1200";

	// Cache of charsets already looked up by name
	private static final Map<String, Charset> charsetMap = new ConcurrentHashMap<String, Charset>();

	/**
	 * Protected so that only subclasses and classes in this package can create instances.
	 */
	protected ICUCommonUtils() {

	}

	/*
	 * Calls {@link #getIbmCharsetUnchecked(String)} and wraps an unchecked
	 * java.nio UnsupportedCharsetException in the checked UnsupportedCharsetException
	 */
	public static final Charset getIbmCharset(String codePage) throws UnsupportedCharsetException {
		// A code page unknown to ICU surfaces as the checked exception, but a blank name still
		// escapes as IllegalCharsetNameException.
		try {
			return getIbmCharsetUnchecked(codePage);
		} catch (java.nio.charset.UnsupportedCharsetException e) { // NOSONAR - ok to catch and rethrow
			throw new UnsupportedCharsetException(e);
		}
	}

	/*
	 * Get an IBM specific charset for the given code page, adding the "ibm-"
	 * prefix if it is missing.
	 * 
	 * @throws IllegalCharsetNameException
	 */
	public static final Charset getIbmCharsetUnchecked(String codePage) {
		// Blank names are rejected before prefixing, otherwise "" would be looked up as "ibm-".
		if (StringUtils.isBlank(codePage)) {
			throw new IllegalCharsetNameException(codePage);
		}

		// Prefix with "ibm-" unless the name already starts with "ibm"
		if (!StringUtils.startsWithIgnoreCase(codePage, IBM_TEXT)) {
			// The check ignores case, so "IBM-1047" is left as is while "1047" becomes "ibm-1047".
			codePage = IBM_CP_PREFIX + codePage;
		}

		return getCharsetUnchecked(codePage);
	}

	/*
	 * Get the ICU charset for the given character set name, caching the result.
	 * 
	 * @throws IllegalCharsetNameException
	 */
	public static final Charset getCharsetUnchecked(String codePage) {
		if (StringUtils.isBlank(codePage)) {
			throw new IllegalCharsetNameException(codePage);
		}

		Charset charset;
		// Keys are the exact strings passed in, so "ibm-037" and "IBM-037" are cached separately;
		// a lookup that throws leaves no entry.
		if (charsetMap.containsKey(codePage)) {
			charset = charsetMap.get(codePage);
		} else {
			charset = CharsetICU.forNameICU(codePage);
			charsetMap.put(codePage, charset);
		}

		return charset;
	}

	/**
	 * In the case of DBCS on EBCDIC shift characters need to be measured to find
	 * the max number of characters.
	 * 
	 * @param encoder
	 * @param considerShiftIn
	 * @return the maximum number of bytes per character
	 */
	public static final int getMaxBytesPerChar(CharsetEncoder encoder, boolean considerShiftIn) {
		// maxBytesPerChar() is a float, and rounding up keeps a fractional maximum from being
		// truncated.
		int maxBytesPerChar = (int) Math.ceil(encoder.maxBytesPerChar());

		// Only a maximum of exactly 3 is raised, to 4; values of 1, 2 or 4 come back unchanged.
		if (considerShiftIn && maxBytesPerChar == 3) {
			maxBytesPerChar++;
		}

		return maxBytesPerChar;
	}

	/**
	 * In the case of DBCS on EBCDIC shift characters need to be measured to find
	 * the max number of characters.
	 * 
	 * @param decoder
	 * @param considerShiftIn
	 * @return the maximum number of characters per byte
	 */
	public static int getMaxCharsPerByte(CharsetDecoder decoder, boolean considerShiftIn) {
		// Same rounding and 3-to-4 rule as getMaxBytesPerChar, applied to the decoder's characters
		// per byte.
		int maxCharsPerByte = (int) Math.ceil(decoder.maxCharsPerByte());

		if (considerShiftIn && maxCharsPerByte == 3) {
			maxCharsPerByte++;
		}

		return maxCharsPerByte;
	}

	/**
	 * Converts native string (uses standard Unicode string to UTF-16) to a byte
	 * array given a code page.
	 * 
	 * @param strToConvert - A string in Unicode format that needs to be converted
	 * @param codePage     - code page to encode to
	 * @return byte array for the given code page, or null if the conversion fails
	 */
	public static byte[] convertStringToCodePageByteArray(String strToConvert, String codePage) {

		byte[] byteArray = null;

		// A null string or a blank code page returns null without attempting to encode.
		if (strToConvert != null && StringUtils.isNotBlank(codePage)) {
			try {
				Charset ibmCharset = getIbmCharset(codePage);
				CharsetEncoderICU encoder = (CharsetEncoderICU) ibmCharset.newEncoder();
				// Fallback mappings are used instead of being reported as unmappable.
				encoder.setFallbackUsed(true);

				SafeCharBuffer charBuffer = SafeCharBuffer.wrap(strToConvert);
				SafeByteBuffer byteBuffer = new SafeByteBuffer(encoder.encode(charBuffer.getCharBuffer()));

				// encode returns a flipped buffer, so limit() is the number of encoded bytes.
				byteArray = new byte[byteBuffer.limit()];
				byteBuffer.get(byteArray);

			} catch (UnsupportedCharsetException | CharacterCodingException e) {
				// Callers get null both for an unknown code page and for text that cannot be
				// encoded, and cannot tell the two apart.
				byteArray = null;
			}
		}

		return byteArray;

	}

	/**
	 * Converts byte array in a specific code page encoding to a native Java string
	 * (native strings are UTF-16).
	 * 
	 * @param bytesToConvert - a byte array that needs to be converted to a String
	 *                       object
	 * 
	 * @param codePage       - code page the bytes are encoded to
	 * @return String, or null if the conversion fails
	 */
	public static String convertByteArrayToCodePageString(byte[] bytesToConvert, String codePage) {
		String convertedStr = null;
		if (bytesToConvert != null && StringUtils.isNotBlank(codePage)) {

			try {
				Charset ibmCharset = getIbmCharset(codePage);
				CharsetDecoderICU decoder = (CharsetDecoderICU) ibmCharset.newDecoder();

				SafeByteBuffer byteBuffer = SafeByteBuffer.wrap(bytesToConvert);

				// The decoder reports malformed or unmappable input by throwing, which yields null
				// rather than replacement characters.
				convertedStr = decoder.decode(byteBuffer.getByteBuffer()).toString();

			} catch (UnsupportedCharsetException | CharacterCodingException e) {
				convertedStr = null;
			}
		}

		return convertedStr;
	}

	/**
	 * Encodes the string with the source code page and decodes the resulting
	 * bytes with the destination code page.
	 * 
	 * @param strToConvert         - string to convert
	 * @param sourceCodePage       - source code page
	 * @param destinationCodePage  - destination code page
	 * 
	 * @return String that is a result of the conversion from one code page to
	 *         another code page, or null if either step fails
	 */
	public static String convertStringToCodePageString(String strToConvert, String sourceCodePage,
			String destinationCodePage) {
		// If encoding fails, the null byte array passes straight through and the result is null.
		byte[] bytesToConvert = convertStringToCodePageByteArray(strToConvert, sourceCodePage);
		return convertByteArrayToCodePageString(bytesToConvert, destinationCodePage);
	}

	/**
	 * Each byte becomes two uppercase hex digits followed by a space; for example {0x0E, -1} gives
	 * "0E FF ".
	 */
	public static String showbytesAsHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();
	}

	public static boolean isTextBased(byte[] bytes) {
		boolean isTextBased = false;
		CharsetDetector detector = new CharsetDetector();
		detector.setText(bytes);
		CharsetMatch[] matches = detector.detectAll();

		// Text when UTF-8 is a certain match and the next two matches together reach the threshold
		if (matches.length >= 3) {
			CharsetMatch match0 = matches[0];

			// Qualifies only when the first match is "UTF-8" with a confidence of exactly 100.
			if (match0.getConfidence() == 100 && "UTF-8".equals(match0.getName())) {
				int totalConfidence = matches[1].getConfidence() + matches[2].getConfidence();
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("text detection confidence: %d", totalConfidence));
				}

				if (totalConfidence >= TEXT_CONFIDENCE_THRESHOLD) {
					isTextBased = true;
				}
			}
		}

		if (isTextBased) {
			logger.info("text based doc");
		}

		return isTextBased;
	}

	/**
	 * Checks if the given code page is double-byte.
	 * 
	 * @param codePage an integer-based ibmCodePage.
	 * 
	 * @return if the ibmCodePage is a EBCDIC double-byte code page.
	 */
	public static boolean isDoubleByteCodePage(int codePage) {
		if (Arrays.binarySearch(DBCS_CODE_PAGES, codePage) >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if the given {@link String} representation of a code page is
	 * double-byte.
	 * 
	 * @param codePage a {@link String} representation of an integer-based
	 *                 ibmCodePage.
	 * 
	 * @return if the ibmCodePage is a EBCDIC double-byte code page.
	 */
	public static boolean isDoubleByteCodePage(String codePage) {
		// Null, empty or non-numeric input returns false; " 930" with surrounding spaces fails
		// parseInt and is also false.
		boolean isDBCSCodePage = false;

		try {
			if (codePage != null && !codePage.isEmpty()) {
				int intCodePage = Integer.parseInt(codePage);
				isDBCSCodePage = ICUCommonUtils.isDoubleByteCodePage(intCodePage);
			}
		} catch (NumberFormatException e) {
			// not a numeric code page
		}

		return isDBCSCodePage;
	}

	/**
	 * Encodes the UTF-8 {@code SafeCharBuffer} into an EBCDIC byte array given the
	 * EBCDIC code page. This method ensures that no bytes that are invalid for any
	 * EBCDIC code pages are returned, such as byte sequences that have 0x00-0x3F.
	 * However, unlike {@link #getEbcdicBytes(SafeCharBuffer, String, boolean)} this
	 * method does not mask any illegal characters and will instead throw; only
	 * left-to-right marks are skipped when bidirectional translation applies.
	 * 
	 * @param utf8CharBuffer characters that are expected to be UTF-8 Normalization NFC.
	 * @param codePage      EBCDIC code page.
	 * @param maxNumBytes   maximum number of bytes. If this number is exceeded then
	 *                      an {@link MaxNumberBytesExceededException} will be
	 *                      thrown. If less than zero, then this check will not be
	 *                      performed.
	 * 
	 * @return non-masked EBCDIC bytes.
	 * 
	 * @throws UnsupportedCharsetException   if the ibmCodePage is not a valid or
	 *                                       supported.
	 * @throws UnmappableCharacterException  if there is a character that does not
	 *                                       map to the ibmCodePage.
	 * @throws MalformedInputException       if there is an EBCDIC illegal byte
	 *                                       sequence or a malformed character.
	 * @throws MaxNumberBytesExceededException if the resulting EBCDIC byte array
	 *                                       size exceeds a given maximum limit.
	 */
	public static byte[] validateUtf8Encode(SafeCharBuffer utf8CharBuffer, String codePage, int maxNumBytes)
			throws UnsupportedCharsetException, UnmappableCharacterException, MalformedInputException,
			MaxNumberBytesExceededException {
		// Left-to-right marks may be skipped only when bidirectional translation applies to this
		// code page.
		boolean allowLeftToRightMarks = BidirectionalTextTranslatorBase.shouldTranslate(codePage);
		// A non-numeric code page name never counts as double-byte here, so 0x0E and 0x0F then
		// fail the byte check below.
		boolean isDoubleByteCodePage = isDoubleByteCodePage(codePage);

		Charset ebcdicCharset = getIbmCharset(codePage);
		CharsetEncoderICU encoder = (CharsetEncoderICU) ebcdicCharset.newEncoder();
		encoder.setFallbackUsed(true);
		int maxBytesPerChar = getMaxBytesPerChar(encoder, false);
		// Sized for every character taking the encoder's maximum, plus one byte; for example 10
		// chars at 2 bytes gives 21.
		int outputBufferLength = utf8CharBuffer.length() * maxBytesPerChar + 1; // +1 in case of Unmapped char

		SafeByteBuffer outputByteBuffer = SafeByteBuffer.allocate(outputBufferLength);
		CoderResult result;
		do {
			result = encoder.encode(utf8CharBuffer.getCharBuffer(), outputByteBuffer.getByteBuffer(), true);

			if (result.isUnmappable()) {
				// The encoder has already consumed the unmappable character, so it sits at
				// position() - 1.
				int utf8CharBufferPosition = utf8CharBuffer.position() - 1;
				String unmappableChar = String.valueOf(utf8CharBuffer.get(utf8CharBufferPosition));

				// if configured translation only allows LTR - ignore that character and
				// continue
				if (allowLeftToRightMarks && LEFT_TO_RIGHT_MARK.equals(unmappableChar)) {
					// Reset is required after flush before encode can be called again; the next
					// pass resumes after the skipped mark.
					encoder.flush(outputByteBuffer.getByteBuffer());
					encoder.reset();
				} else {
					throw new UnmappableCharacterException(utf8CharBufferPosition);
				}
			}
		} while (result.isUnmappable());
		// A malformed character, such as an unpaired surrogate, also ends the loop above.
		if (result.isMalformed()) {
			throw new MalformedInputException(utf8CharBuffer.position() - 1);
		}

		// Flush any leftover bytes that were in the encoders internal state
		encoder.flush(outputByteBuffer.getByteBuffer());
		encoder.reset();

		// After encoding, position() is the number of bytes written, so the buffer is rewound and
		// exactly that many bytes are copied.
		byte[] encodedBytes = new byte[outputByteBuffer.position()];
		outputByteBuffer.rewind();
		outputByteBuffer.get(encodedBytes);

		// Check for EBCDIC illegal byte sequences
		for (int i = 0; i < encodedBytes.length; i++) {
			// Bytes are signed, so the >= 0x00 test excludes 0x80-0xFF; 0x0E and 0x0F pass only
			// for double-byte code pages, and any other byte up to 0x3F is rejected.
			byte currentByte = encodedBytes[i];

			// If DBCS then ignore 0x0E and 0x0F bytes
			if (currentByte >= 0x00 && currentByte <= 0x3F) {
				// 0x0E and 0x0F only legal for DBCS
				if (!isDoubleByteCodePage || (currentByte != EbcdicConverter.SHIFT_OUT_VALUE && currentByte != EbcdicConverter.SHIFT_IN_VALUE)) {
					// Reports the 1-based offset of the rejected byte.
					throw new MalformedInputException(i + 1);
				}
			}
		}

		// A negative limit disables this check, and 0 accepts only empty output; the length is
		// checked after byte validation, so malformed bytes are reported first.
		if ((maxNumBytes >= 0) && (encodedBytes.length > maxNumBytes)) {
			throw new MaxNumberBytesExceededException(maxNumBytes, encodedBytes.length);
		}

		return encodedBytes;
	}

	/**
	 * Get EBCDIC with Unmapped/Unmappable masking
	 * 
	 * @param utf8CharBuffer
	 * @param codePage
	 * @param removeShiftChars
	 * @return EBCDIC bytes
	 */
	public static byte[] getEbcdicBytes(SafeCharBuffer utf8CharBuffer, String codePage, boolean removeShiftChars) {
		// The unchecked lookup lets an unknown code page throw java.nio's
		// UnsupportedCharsetException.
		Charset ibmCharset = getIbmCharsetUnchecked(codePage);
		CharsetEncoderICU encoder = (CharsetEncoderICU) ibmCharset.newEncoder();
		encoder.setFallbackUsed(true);

		int maxBytesPerChar = getMaxBytesPerChar(encoder, false);
		int outputBufferLength = utf8CharBuffer.length() * maxBytesPerChar + 1; // +1 in case of Unmapped char

		SafeByteBuffer outputByteBuffer = SafeByteBuffer.allocate(outputBufferLength);
		CoderResult result;

		do {
			result = encoder.encode(utf8CharBuffer.getCharBuffer(), outputByteBuffer.getByteBuffer(), true);
			if (result.isUnmappable()) {
				String unmappableChar = String.valueOf(utf8CharBuffer.get(utf8CharBuffer.position() - 1));

				// The unmappable character decides the replacement byte, and each replacement adds
				// one byte.
				if (unmappableChar.equals(SHIFT_OUT_PLACEHOLDER)) {
					// Swap the unmappable bytes with placeholder bytes
					encoder.flush(outputByteBuffer.getByteBuffer());
					outputByteBuffer.put(SHIFT_OUT_PLACEHOLDER_REPLACEMENT);
					// Reset after flush is required before encode can be called again.
					encoder.reset();
				} else if (unmappableChar.equals(SHIFT_IN_PLACEHOLDER)) {
					// Swap the unmappable bytes with placeholder bytes
					encoder.flush(outputByteBuffer.getByteBuffer());
					outputByteBuffer.put(SHIFT_IN_PLACEHOLDER_REPLACEMENT);
					encoder.reset();
				} else {
					// Swap the unmappable bytes with SPACE byte (0x40)
					encoder.flush(outputByteBuffer.getByteBuffer());
					outputByteBuffer.put((byte) 0x40);
					encoder.reset();
				}
			} else if (result.isMalformed()) {
				// Swap a malformed character, such as an unpaired surrogate, with SPACE byte (0x40)
				encoder.flush(outputByteBuffer.getByteBuffer());
				outputByteBuffer.put((byte) 0x40);
				encoder.reset();
				// A high surrogate that ends the text is reported without being consumed, so it is skipped.
				if (utf8CharBuffer.remaining() == result.length()
						&& Character.isHighSurrogate(utf8CharBuffer.get(utf8CharBuffer.position()))) {
					utf8CharBuffer.position(utf8CharBuffer.limit());
				}
			}
		} while (result.isError());
		// Flush any leftover bytes that were in the encoders internal state
		encoder.flush(outputByteBuffer.getByteBuffer());

		// Only 0x0E and 0x0F are stripped; the 0xFE and 0xFF placeholder bytes stay.
		if (removeShiftChars) {
			return removeEbcdicShiftChars(outputByteBuffer);
		}

		// Sets the limit to the number of bytes written before they are copied out.
		outputByteBuffer.flip();

		byte[] outputBytes = new byte[outputByteBuffer.limit()];
		outputByteBuffer.get(outputBytes);

		return outputBytes;
	}

	/**
	 * Checks whether the given code page names a UTF code page. A purely numeric
	 * code page is treated as an IBM code page ("ibm-" prefix).
	 * 
	 * @param codepage
	 * @return - true if the given codepage is a UTF codepage
	 */
	public static boolean isUtfCodepage(String codepage) {
		if (utfCodePages.isEmpty()) {
			String[] codePages = ALL_UTF_CODE_PAGES.split(",");
			utfCodePages.addAll(Arrays.asList(codePages));
		}

		// A null code page throws NullPointerException.
		String targetPage = codepage.trim();

		// Only all-digit names are prefixed, so "1208" matches "ibm-1208" while "cp1208" is looked
		// up unchanged.
		if (targetPage.matches("\\A\\d+\\z")) {
			targetPage = IBM_CP_PREFIX + targetPage;
		}

		return utfCodePages.contains(targetPage);
	}

	/**
	 * Removes the EBCDIC shift IN and shift OUT characters from the EBCDIC buffer.
	 * 
	 * @param byteBuffer EBCDIC bytes.
	 * 
	 * @return EBCDIC bytes with shift characters removed;
	 */
	private static byte[] removeEbcdicShiftChars(SafeByteBuffer byteBuffer) {
		// Expects a buffer still in write mode; flipping makes the written bytes readable, and
		// removal can only shrink the data, so the same capacity suffices.
		byteBuffer.flip();

		SafeByteBuffer cleanedByteBuffer = SafeByteBuffer.allocate(byteBuffer.limit());
		while (byteBuffer.hasRemaining()) {
			byte nextByte = byteBuffer.get();
			if (!isEbcdicShiftChar(nextByte)) {
				cleanedByteBuffer.put(nextByte);
			}
		}

		cleanedByteBuffer.flip();

		byte[] cleanedBytes = new byte[cleanedByteBuffer.limit()];
		cleanedByteBuffer.get(cleanedBytes);

		return cleanedBytes;
	}

	/**
	 * Returns whether the given byte is an EBCDIC shift character or not.
	 * 
	 * @param ebcdicByte a byte to check.
	 * @return if the byte is an EBCDIC shift character or not.
	 */
	private static boolean isEbcdicShiftChar(byte ebcdicByte) {
		if (ebcdicByte == EbcdicConverter.SHIFT_OUT_VALUE || ebcdicByte == EbcdicConverter.SHIFT_IN_VALUE) {
			return true;
		}

		return false;
	}
}
