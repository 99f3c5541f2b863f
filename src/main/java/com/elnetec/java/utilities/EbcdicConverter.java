package com.elnetec.java.utilities;

import com.elnetec.java.utilities.exceptions.InvalidShiftInPlaceholderException;
import com.elnetec.java.utilities.exceptions.InvalidShiftOutPlaceholderException;
import com.elnetec.java.utilities.exceptions.InvalidShiftPlaceholderException;
import com.elnetec.java.utilities.exceptions.UnsupportedCharsetException;
import com.ibm.icu.charset.CharsetDecoderICU;
import com.ibm.icu.charset.CharsetEncoderICU;
import com.ibm.icu.text.Bidi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EBCDIC Conversion utility.
 * <p>
 * This utility uses code pages to convert between EBCDIC and UTF-8 Strings.
 */
public class EbcdicConverter {

	/**
	 * One logger for the class; it is used only to report UTF values that cannot be turned back
	 * into an EBCDIC byte.
	 */
	private static final Logger logger = LoggerFactory.getLogger(EbcdicConverter.class);
	
	private EbcdicConverter() {
		//not called
	}
	
	/**
	 * These bytes open (SO) and close (SI) a double-byte run in a stateful code page. In
	 * double-byte code pages their offsets are recorded before decoding so placeholders can be put
	 * back in the text.
	 */
	public static final byte SHIFT_OUT_VALUE = 0x0E; // Mainframe shift out value
	public static final byte SHIFT_IN_VALUE = 0x0F; // Mainframe shift in value
	
	/**
	 * When decoding adds placeholders, these characters mark where SO and SI bytes stood. When
	 * encoding a double-byte code page, they are turned back into SO and SI bytes only after they
	 * are checked.
	 */
	public static final String SHIFT_OUT_PLACEHOLDER = "\u00BB"; //Java version of the mainframe shift out value
	public static final String SHIFT_IN_PLACEHOLDER = "\u00AB"; //Java version of the mainframe shift in value
	
	public static final char SHIFT_OUT_CHAR = '\u00BB';
	public static final char SHIFT_IN_CHAR = '\u00AB';

	// ThreadLocal memoization is used to hide the costs associated with creating the Charsets.  Charsets
	// are immutable. The encoder must be used by only a single thread.
	private static ThreadLocal<Map<String, CharsetDecoderICU>> dataDecoder = new ThreadLocal<Map<String, CharsetDecoderICU>>();
	private static ThreadLocal<Map<String, CharsetEncoderICU>> dataEncoder = new ThreadLocal<Map<String, CharsetEncoderICU>>();
	
	/*
	 * These UTF16 ranges represent unused UTF16 values which had their values
	 * shifted in the byte mapping.  To map them, the following base values are used.
	 */
	private static final List<UTFRange> RANGES = new ArrayList<UTFRange>();
	
	/**
	 * A single shift range representing one of the ranges of unused UTF16 values
	 * that have been shifted in the byte mapping.
	 */
	private static class UTFRange {
		/**
		 * Each range is a half-open interval. UTF-16 values [rangeStartValue, rangeStartValue +
		 * rangeLength) pair one-to-one with byte values [baseByteValue, baseByteValue +
		 * rangeLength).
		 */
		private int rangeStartValue;
		private int baseByteValue;
		private int rangeLength;
		
		/**
		 * Constructor for {@code UTFRange}.
		 * 
		 * @param startValue the first value used for mapping byte values.
		 * @param baseValue The base value used for mapping UTF values.
		 * @param length The number of shifted characters which a single base value represents.
		 */
		private UTFRange (int startValue, int baseValue, int length) {
			rangeStartValue = startValue;
			baseByteValue = baseValue;
			rangeLength = length;
		}

		/**
		 * Determines if a value is represented by a compressed UTF value in the range.
		 * @param value The value to test.
		 * @return {@code true} if {@code value} is represented by a compressed byte value.
		 */
		private boolean valueInRange(int value) {
			return ((value >= rangeStartValue) && (value < rangeStartValue + rangeLength));
		}
		
		/**
		 * Determines if a value maps to this range of values.
		 * 
		 * @param value The value to test.
		 * @return {@code true} if {@code value} maps to a value in this range.
		 */
		private boolean byteValueInRange(int value) {
			return ((value >= baseByteValue) && (value < baseByteValue + rangeLength));
		}
		
		/**
		 * Uses this range to unmap {@code value} to an EBCDIC byte.
		 * 
		 * @param value The UTF value to unmap.  This value must be part of this range
		 * (determined by calling {@link #valueInRange(int)}) or the returned value will
		 * not be valid.
		 * @return The byte value in {@code value} after unmapping.
		 */
		private int unmapValue(int value) {
			// Inverse of mapByte. For the range starting at 0x9FD6 with base 0x3F, 0x9FD7 unmaps
			// to 0x9FD7 - 0x9FD6 + 0x3F = 0x40.
			return (value - rangeStartValue + baseByteValue);
		}
		
		/**
		 * Uses this range to map {@code value} to a UTF16 value.
		 * 
		 * 
		 * @param value The byte value to map.  This value must be part of this range
		 * (determined by calling {@link #byteValueInRange(int)}) or the returned value will
		 * not be valid.
		 * @return The UTF16 value in {@code value} after mapping.
		 */
		private int mapByte(int value) {
			// For the range starting at 0x9FD6 with base 0x3F, byte 0x40 maps to 0x9FD6 + 0x40 -
			// 0x3F = 0x9FD7.
			return (rangeStartValue + value - baseByteValue);
		}
	}
	
	/*
	 * Since we are compressing the range of UTF values, we use all ranges sequentially
	 * for a continuous ID total.
	 */
	static {
		// Byte bases are handed out in the order the ranges are added, so each range starts where
		// the previous one ends. Reordering or resizing a range changes which character every
		// later byte maps to, in both directions. Text decoded earlier would then no longer encode
		// back to the same bytes.
		int baseValue = 0x0000;
		
		RANGES.add(new UTFRange(0xA7B8, baseValue, 0x3F));
		baseValue += 0x3F;
		
		RANGES.add(new UTFRange(0x9FD6, baseValue, 0x2A));
		baseValue += 0x2A;
		
		RANGES.add(new UTFRange(0xFADA, baseValue, 0x26));
		baseValue += 0x26;
		
		RANGES.add(new UTFRange(0xAAC3, baseValue, 0x18));
		baseValue += 0x18;
		
		RANGES.add(new UTFRange(0xA62C, baseValue, 0x14));
		baseValue += 0x14;
		
		RANGES.add(new UTFRange(0xD7A4, baseValue, 0x0C));
		baseValue += 0x0C;
		
		RANGES.add(new UTFRange(0xFB07, baseValue, 0x0C));
		baseValue += 0x0C;
		
		RANGES.add(new UTFRange(0xA954, baseValue, 0x0B));
		baseValue += 0x0B;
		
		RANGES.add(new UTFRange(0xAAF7, baseValue, 0x0A));
		baseValue += 0x0A;
		
		RANGES.add(new UTFRange(0xAB66, baseValue, 0x0A));
		baseValue += 0x0A;
		
		RANGES.add(new UTFRange(0xA8C5, baseValue, 0x09));
		baseValue += 0x09;
		
		// This range gets base 0xFB. Lengths total 0x104, so bases 0x00 to 0x103 are covered
		// without gaps, and every byte value 0x00 to 0xFF falls in some range.
		RANGES.add(new UTFRange(0xAA37, baseValue, 0x09));					
	}
	
	/**
	 * Obtains the current thread's cache of decoders, keyed by code page.
	 * 
	 * @return The decoder map for the current thread.
	 */
	private static Map<String, CharsetDecoderICU> getDecoderMap(){
		
		if (dataDecoder.get() == null )
			{
				// Each thread gets its own map, because a coder keeps state between calls and must
				// not be shared across threads. Weak keys let an entry go once its code page
				// string is no longer referenced; the coder is then rebuilt on the next request.
				dataDecoder.set(new WeakHashMap<String, CharsetDecoderICU>());
			}	
		return dataDecoder.get();
	}

	/**
	 * Obtains the current thread's cache of encoders, keyed by code page.
	 * 
	 * @return The encoder map for the current thread.
	 */
	private static Map<String, CharsetEncoderICU> getEncoderMap(){
	
		if (dataEncoder.get() == null )
			{
				dataEncoder.set(new WeakHashMap<String, CharsetEncoderICU>());
			}	
		return dataEncoder.get();
	}	

	/**
	 * Obtains a {@link CharsetDecoderICU} for a given code page.
	 * 
	 * @param codePage
	 *            The code page.
	 * @return A character decoder for the specified code page.
	 * @throws UnsupportedCharsetException
	 * 				if the code page is not supported.
	 */
	public static CharsetDecoderICU decoderFor(String codePage) throws UnsupportedCharsetException {
		if (codePage == null) {
			throw new IllegalArgumentException(codePage);
		}
		Map<String, CharsetDecoderICU> decoderMap = getDecoderMap();
		CharsetDecoderICU charsetDecoder = decoderMap.get(codePage);
		if (charsetDecoder == null) {
			// Building the charset is the costly step, so it runs only on a cache miss for this
			// thread.
			Charset cs = ICUCommonUtils.getIbmCharset(codePage);
			charsetDecoder = (CharsetDecoderICU)cs.newDecoder();
			decoderMap.put(codePage, charsetDecoder);
		}
		return charsetDecoder;
	}

	/**
	 * Obtains a {@link CharsetEncoderICU} for a given code page.
	 * 
	 * @param codePage
	 *            The code page.
	 * @return A character encoder for the specified code page.
	 * @throws UnsupportedCharsetException
	 * 				if the code page is not supported.
	 */
	public static CharsetEncoderICU encoderFor(String codePage) throws UnsupportedCharsetException {
		if (codePage == null) {
			throw new IllegalArgumentException(codePage);
		}

		Map<String, CharsetEncoderICU> encoderMap = getEncoderMap();
		CharsetEncoderICU charsetEncoder = encoderMap.get(codePage);
		if (charsetEncoder == null) {
			Charset cs = ICUCommonUtils.getIbmCharset(codePage);
			charsetEncoder = (CharsetEncoderICU)cs.newEncoder();
			// Lets ICU use its fallback mappings, so a character with only a fallback mapping is
			// encoded rather than reported as unmappable.
			charsetEncoder.setFallbackUsed(true);
			encoderMap.put(codePage, charsetEncoder);
		}
		return charsetEncoder;
	}

	/**
	 * Converts EBCDIC data from an {@link InputStream} into UTF-8.
	 * 
	 * @param ebcdicData {@link InputStream} containing EBCDIC data to convert
	 * @param codePage	The code page to use for decoding the data.
	 * @return String containing the Unicode equivalent of the bytes.
	 * @throws UnsupportedCharsetException if the {@code codePage} is not supported.
	 * @throws IOException	if an error occurs when reading the EBCDIC data.
	 */
	public static String ebcdicToUtf(InputStream ebcdicData, String codePage, boolean addShiftPlaceholders)
			throws UnsupportedCharsetException, IOException {
		// The whole stream is read into memory. Commons IO leaves the stream open, so the caller
		// must close it.
		return ebcdicToUtf(IOUtils.toByteArray(ebcdicData), codePage, addShiftPlaceholders);
	}

	/**
	 * Converts EBCDIC data from a byte array into UTF-8.
	 * 
	 * @param ebcdicData	Byte array containing EBCDIC data to convert
	 * @param codePage	The code page to use for decoding the data.
	 * @return String containing the Unicode equivalent of the bytes.
	 * @throws UnsupportedCharsetException if the {@code codePage} is not supported.
	 */
	public static String ebcdicToUtf(byte[] ebcdicData, String codePage, boolean addShiftPlaceholders)
			throws UnsupportedCharsetException {
		return ebcdicToUtf (SafeByteBuffer.wrap(ebcdicData), codePage, addShiftPlaceholders);
	}

	/**
	 * Converts EBCDIC data from a {@link SafeByteBuffer} into UTF-8.
	 * 
	 * @param ebcdicData	ByteBuffer containing EBCDIC data to convert
	 * @param codePage	The code page to use for decoding the data.
	 * @return String containing the Unicode equivalent of the bytes.
	 * @throws UnsupportedCharsetException if the {@code codePage} is not supported.
	 */
	public static String ebcdicToUtf(SafeByteBuffer ebcdicData, String codePage, boolean addShiftPlaceholders) 
			throws UnsupportedCharsetException{
		
		// Shift offsets must be gathered before decoding, because decoding consumes the buffer.
		// getTranslationShiftPositions sets the position back to 0 when it is done.
		List<TranslationShiftPositions> positions = getTranslationShiftPositions(ebcdicData, codePage);

		String utfData = decodeEbcdicToUtf(ebcdicData, codePage);
		
		// Placeholders are added only for double-byte code pages. They go in before the
		// control-character pass, which can drop characters and would break the one-to-one
		// character counts addShiftPlaceholders relies on.
		if (addShiftPlaceholders) {
			if (ICUCommonUtils.isDoubleByteCodePage(codePage)) {
				utfData = addShiftPlaceholders (ebcdicData, utfData, positions, codePage);
			}
		}
		
		if (!ICUCommonUtils.isUtfCodepage(codePage)) {
			utfData = replaceNonDisplayableData(utfData, codePage);
		}
		
		if (BidirectionalTextTranslatorBase.shouldTranslate(codePage)) {
			utfData = translateBidirectionalData(utfData, Bidi.INSERT_LRM_FOR_NUMERIC);
		}
		
		return utfData;
	}
	
	/**
	 * Collects the positions of the shift out and shift in bytes in the EBCDIC data
	 * for double byte code pages.
	 * 
	 * @param ebcdicData	ByteBuffer containing EBCDIC data to convert
	 * @param codePage	The code page to use for decoding the data.
	 * @return the list of {@link TranslationShiftPositions} found
	 */
	private static List<TranslationShiftPositions> getTranslationShiftPositions(SafeByteBuffer ebcdicData, String codePage) {

		List<TranslationShiftPositions> positions = new ArrayList<TranslationShiftPositions>();
		
		if (ICUCommonUtils.isDoubleByteCodePage(codePage)) {
			byte b;
			
			// The offsets recorded are relative to position 0, so this assumes the buffer is at
			// its start on entry.
			for (int i = 0; i < ebcdicData.limit(); i++) {
				b = ebcdicData.get();
				if (b == SHIFT_OUT_VALUE || b == SHIFT_IN_VALUE) {
					positions.add(new TranslationShiftPositions(i, b));
				}
			}
			
			// should leave the EBCDIC data position at the beginning
			ebcdicData.position(0);
			
		}
		return positions;
	}
	

	/**
	 * Decoded the given EBCDIC data to the appropriate UTF data
	 * 
	 * @param ebcdicData - the {@link SafeByteBuffer} of data to decode
	 * @param codePage - the code page used to encode the data
	 * @return the decoded string of data
	 * @throws UnsupportedCharsetException
	 */
	private static String decodeEbcdicToUtf(SafeByteBuffer ebcdicData, String codePage)
		throws UnsupportedCharsetException {

		// This is the same decoder cached for this thread. reset clears any shift state left from
		// an earlier call.
		CharsetDecoder decoder = decoderFor(codePage);
		decoder.reset();
		int maxCharsPerByte = ICUCommonUtils.getMaxCharsPerByte(decoder, false);
		// The size is the remaining bytes times the most characters one byte can yield, plus one.
		// For example, 10 bytes at 1 char per byte gives 11 chars. Overflow is not an error, so an
		// undersized buffer would end the loop early and cut the text.
		int outputBufferLength = (ebcdicData.limit() - ebcdicData.position()) * maxCharsPerByte + 1;
		SafeCharBuffer outputBuffer = SafeCharBuffer.allocate(outputBufferLength);

		CoderResult result;
		// Each pass decodes until it reaches an error or the end of the input. Bad bytes are
		// mapped through RANGES instead of being dropped, and decoding then resumes just after
		// them.
		do {
			result = decoder.decode(ebcdicData.getByteBuffer(), outputBuffer.getCharBuffer(), true);
			if (result.isError()) {
				// The decoder is neither flushed nor reset here, so it keeps its shift state and
				// double-byte data after the bad bytes is still decoded as double-byte.
				mapEbcdicBytesToUtf(ebcdicData, outputBuffer, result);
			}
		} while (result.isError());
		decoder.flush(outputBuffer.getCharBuffer());
		// flip limits the buffer to the characters actually written.
		return outputBuffer.flip().toString();
	}
	
	/**
	 * Converts a UTF-8 string to an array of EBCDIC bytes.
	 * 
	 * @param utfData The string to convert.
	 * @param codePage The code page to use for encoding the EBCDIC data.
	 * @param stripCharacters Characters to strip prior to bi-directional translation.
	 * @return An array of bytes representing the converted data.
	 * @throws UnsupportedCharsetException If the specified code page is not available.
	 * @throws UnmappableCharacterException If the string contains characters not available in the code page.
	 * @throws InvalidShiftPlaceholderException If a shifted string does not have a valid shift placeholder.
	 * @throws MalformedInputException If a malformed UTF character is encountered.
	 */
	public static byte[] utfToEbcdic(String utfData, String codePage, String stripCharacters) 
				throws UnsupportedCharsetException, UnmappableCharacterException, 
						InvalidShiftPlaceholderException, MalformedInputException {

		String modifiedString = utfData;
		// Bidirectional reordering runs before encoding. Trailing stripCharacters, or trailing
		// whitespace when it is null, are removed first.
		if (BidirectionalTextTranslatorBase.shouldTranslate(codePage)) {
			modifiedString = translateBidirectionalData(modifiedString, 0, stripCharacters);
		}
		
		return encodeUtfToEbcdic(modifiedString, codePage);
	}
	
	/**
	 * Maps an EBCDIC byte to its UTF16 value.
	 * 
	 * @param ebcdicByteValue The byte to map.  
	 * @return The original byte or a mapped value long form UTF16 value.
	 */
	public static int mapEbcdicByteToUtfValue(int ebcdicByteValue) {
		// The mask undoes sign extension, so (byte)0xC1 becomes 0xC1 and not a negative value.
		int utfValue = ebcdicByteValue & 0xFF;
		// The ranges cover every value 0x00 to 0xFF, so the first range that matches always remaps
		// the byte.
		Iterator<UTFRange> iterator = RANGES.iterator();
		while (iterator.hasNext()) {
			UTFRange range = iterator.next();
			if (range.byteValueInRange(utfValue)) {
				utfValue = range.mapByte(utfValue);
				break;
			}
		}
		
		return utfValue;
	}
	
	/**
	 * Maps a UTF16 byte to its EBCDIC value unless the mapping is not possible,
	 * in which case an appropriate exception is thrown.
	 * 
	 * @param utfCharBufferPosition  The buffer position to assign to the exception if needed.
	 * @param utfValue The UTF value to unmap to an EBCDIC value.
	 * @return An int representing the EBCDIC value.
	 * @throws UnmappableCharacterException if the UTF value is not mappable.
	 */
	public static int unmapUtfValueToEbcdicByte(int utfCharBufferPosition, int utfValue)
				throws UnmappableCharacterException {
		int ebcdicByteValue = utfValue;
		boolean unmapped = false;
		
		Iterator<UTFRange> iterator = RANGES.iterator();
		while (iterator.hasNext()) {
			UTFRange range = iterator.next();
			// Only values inside a range can be turned back into a byte. Anything else is logged
			// and rejected.
			if (range.valueInRange(ebcdicByteValue)) {
				ebcdicByteValue = range.unmapValue(ebcdicByteValue);
				unmapped = true;
				break;
			}
		}
		
		if (!unmapped) {
			logger.error(String.format("Failed to unmap UTF value to an EBCDIC byte: %s", utfValue));
			throw new UnmappableCharacterException(utfCharBufferPosition);
		}
		return ebcdicByteValue;
	}
	
	/**
	 * Determines if a UTF value can be unmapped to an EBCDIC value.
	 * 
	 * @param utfValue The value to check.
	 * @return {@code true} if the value can be unmapped.
	 */
	public static boolean utfValueCanBeUnmapped(int utfValue) {
		boolean canUnmapUtfValue = false;
		// Values outside the BMP cannot lie in any range, so they are rejected before the ranges
		// are scanned.
		if (Character.isBmpCodePoint(utfValue)) {
			Iterator<UTFRange> iterator = RANGES.iterator();
			while (iterator.hasNext()) {
				UTFRange range = iterator.next();
				if (range.valueInRange(utfValue)) {
					canUnmapUtfValue = true;
					break;
				}
			}
		}
		
		return canUnmapUtfValue;
	}
	
	/**
	 * Encodes with the per-thread encoder. Unmappable characters go to handleUnmappableResult,
	 * which either writes a substitute or throws. Malformed input always throws.
	 */
	private static byte[] encodeUtfToEbcdic(String utfData, String codePage) 
			throws UnsupportedCharsetException, UnmappableCharacterException,
				InvalidShiftPlaceholderException, MalformedInputException {

		CharsetEncoder encoder = encoderFor(codePage);
		encoder.reset();
		SafeCharBuffer utfCharBuffer = SafeCharBuffer.wrap(utfData);
		int maxBytesPerChar = ICUCommonUtils.getMaxBytesPerChar(encoder, false);
		// The size is the char count times the most bytes one char can need, plus one. For
		// example, 3 chars at 4 bytes each gives 13 bytes.
		int outputBufferLength = utfCharBuffer.length() * maxBytesPerChar + 1;
		SafeByteBuffer outputByteBuffer = SafeByteBuffer.allocate(outputBufferLength);
		CoderResult result;
		do {
			result = encoder.encode(utfCharBuffer.getCharBuffer(), outputByteBuffer.getByteBuffer(), true);
			if (result.isUnmappable()) {
				// flush first, so bytes the encoder still holds are written before the handler
				// appends its own. The handler may call encodeUtfToEbcdic again, which resets and
				// reuses this same per-thread encoder. The reset that follows therefore has to
				// come after the handler returns.
				encoder.flush(outputByteBuffer.getByteBuffer());
				handleUnmappableResult(utfCharBuffer, codePage, outputByteBuffer);
				encoder.reset();
			} else if (result.isMalformed()) {
				// The offending character is taken to be the one just before the input position.
				throw new MalformedInputException(utfCharBuffer.position() - 1);
			}
		} while (!utfData.equals(SHIFT_OUT_PLACEHOLDER) && result.isUnmappable());
		encoder.flush(outputByteBuffer.getByteBuffer());
		outputByteBuffer.flip();
		byte[] outputBytes = new byte[outputByteBuffer.limit()];
		outputByteBuffer.get(outputBytes);
		return outputBytes;
	}
	
	/**
	 * Handle the unmappable result from ICU.
	 * 
	 * @param utfCharBuffer sequence of UTF characters to process
	 * @param codePage code page used to convert the data
	 * @param outputByteBuffer data after conversion
	 * @throws UnmappableCharacterException if the data cannot be mapped
	 * @throws InvalidShiftPlaceholderException if the shift placeholders are invalid
	 */
	private static void handleUnmappableResult(SafeCharBuffer utfCharBuffer,
			String codePage, SafeByteBuffer outputByteBuffer) 
				throws UnmappableCharacterException, InvalidShiftPlaceholderException {

		boolean isDoubleByteCodePage = ICUCommonUtils.isDoubleByteCodePage(codePage);
		// The character just before the input position is the one ICU could not map.
		int unmappableCharPosition = utfCharBuffer.position() - 1;
		String unmappableStr = CharUtils.toString(utfCharBuffer.get(unmappableCharPosition));
		// Placeholders get their own handling only in double-byte code pages. Elsewhere they are
		// treated like any other character.
		if ( isDoubleByteCodePage && StringUtils.equals(unmappableStr, SHIFT_OUT_PLACEHOLDER) ) {
			handleUnmappableShiftOutPlaceholder(utfCharBuffer, unmappableCharPosition, outputByteBuffer, codePage);
		} else if (isDoubleByteCodePage && StringUtils.equals(unmappableStr, SHIFT_IN_PLACEHOLDER) ) {
			handleUnmappableShiftInPlaceholder(utfCharBuffer, unmappableCharPosition, outputByteBuffer, codePage, true);
		} else {
			int cp = unmappableStr.codePointAt(0);
			if (utfValueCanBeUnmapped(cp)) {
				// This reverses the decode-side mapping. For example, U+A7BD lies in the range
				// starting at 0xA7B8 with base 0, so it becomes byte 0x05.
				outputByteBuffer.put((byte)unmapUtfValueToEbcdicByte(unmappableCharPosition, cp));
			} else {
				throw new UnmappableCharacterException(unmappableCharPosition);
			}
		}
	}

	
	/**
	 * Validates a shift out placeholder and converts it to a shift out byte.
	 * 
	 * @param utfCharBuffer CharBuffer containing the data.
	 * @param shiftOutPlaceholderPosition The index of the shift out placeholder 
	 * @param ebcdicByteBuffer ByteBuffer into which the shift out is placed.
	 * @param codePage  code page used for the conversion
	 * @throws InvalidShiftOutPlaceholderException
	 */
	public static void handleUnmappableShiftOutPlaceholder (SafeCharBuffer utfCharBuffer, int shiftOutPlaceholderPosition,
							SafeByteBuffer ebcdicByteBuffer, String codePage) throws InvalidShiftOutPlaceholderException {

		// Double Byte Shift out -- next position will be a valid Unicode, which could be in there more than once.
		int nextCharPosition = shiftOutPlaceholderPosition + 1;
		// A shift-out placeholder must be followed by a character. A trailing one is invalid.
		if ( nextCharPosition < utfCharBuffer.limit() ) {
			String nextChar = CharUtils.toString(utfCharBuffer.get(nextCharPosition));
			// Double Byte Shift Out -- next char is shift in OR unable to convert the next character to a two byte shift out
			if ( nextChar.equals(SHIFT_IN_PLACEHOLDER) ) {
				// An empty pair "»«" writes SO here, and the following shift-in placeholder adds
				// SI.
				ebcdicByteBuffer.put(SHIFT_OUT_VALUE);// small enough, not a fits test
			} else if ( nextChar.equals(SHIFT_OUT_PLACEHOLDER) ) {
				throw new InvalidShiftOutPlaceholderException(shiftOutPlaceholderPosition);
			} else {
				// confirm the next unicode can convert to a multi byte shift out
				try {
					// This encodes the next character on its own, through the same per-thread
					// encoder the caller is using.
					byte[] nextCharEbcdicBytes = encodeUtfToEbcdic(nextChar, codePage);
					// A single double-byte character encodes to 4 bytes: SO, two data bytes, SI.
					// When it starts with SO, nothing is written here, because the encoder writes
					// that SO itself when it reaches the character.
					if ((nextCharEbcdicBytes != null && nextCharEbcdicBytes.length == 4 && nextCharEbcdicBytes[0] == SHIFT_OUT_VALUE) ) {
						
					} else {
						throw new InvalidShiftOutPlaceholderException(shiftOutPlaceholderPosition);
					}
				} catch (UnsupportedCharsetException | UnmappableCharacterException | InvalidShiftPlaceholderException | MalformedInputException e) {
					throw new InvalidShiftOutPlaceholderException(shiftOutPlaceholderPosition);
				}
			}
		} else {
			throw new InvalidShiftOutPlaceholderException(shiftOutPlaceholderPosition);
		}
	}
	
	
	/**
	 * Validates a shift in placeholder and converts it to a shift in byte.
	 * 
	 * @param utfCharBuffer CharBuffer containing the data.
	 * @param shiftInPlaceholderPosition The index of the shift in placeholder 
	 * @param ebcdicByteBuffer ByteBuffer into which the shift in is placed.
	 * @param codePage  code page used for the conversion
	 * @param save whether a shift in is written instead of failing when the previous character does not end with one
	 * @throws InvalidShiftInPlaceholderException
	 */
	public static void handleUnmappableShiftInPlaceholder (SafeCharBuffer utfCharBuffer, int shiftInPlaceholderPosition,
							SafeByteBuffer ebcdicByteBuffer, String codePage, boolean save) throws InvalidShiftInPlaceholderException {
		
		// Double byte shift in -- previous position will be a valid UTF-8, which could be in there more than once.
		int previousCharPosition = shiftInPlaceholderPosition - 1;
		// A shift-in placeholder at index 0 has nothing before it to close, so it is invalid.
		if ( previousCharPosition >= 0 ) {
			// Double byte shift In -- previous char is shift out OR unable to convert the previous character to a two byte shift in
			String previousChar = CharUtils.toString(utfCharBuffer.get(previousCharPosition));
			if ( previousChar.equals(SHIFT_OUT_PLACEHOLDER) ) {
				// This closes the empty pair "»«". The SO was written by the shift-out handler.
				ebcdicByteBuffer.put(SHIFT_IN_VALUE);// small enough,  not a fits test
			} else if ( save && previousChar.equals(SHIFT_IN_PLACEHOLDER) ) {
				ebcdicByteBuffer.put(SHIFT_IN_VALUE);// small enough,  not a fits test
			} else {
				// confirm the previous unicode can convert to our shift in value
				try {
					byte[] previousCharEbcdicBytes = encodeUtfToEbcdic(previousChar, codePage);
					// When the previous character alone encodes to SO, two bytes, SI, the encoder
					// has already written the SI, so nothing is added.
					if ((previousCharEbcdicBytes != null && previousCharEbcdicBytes.length == 4 && previousCharEbcdicBytes[3] == SHIFT_IN_VALUE) ) {
					} else {
						// Without save, a shift-in placeholder that does not follow a double-byte
						// character is an error. With save, an SI byte is written anyway.
						if ( !save ) {
							throw new InvalidShiftInPlaceholderException(shiftInPlaceholderPosition);
						}
						else {
							ebcdicByteBuffer.put(SHIFT_IN_VALUE);// small enough,  not a fits test
						}
					}
				} catch (UnsupportedCharsetException | UnmappableCharacterException | InvalidShiftPlaceholderException | MalformedInputException e) {
					throw new InvalidShiftInPlaceholderException(shiftInPlaceholderPosition);
				}
			}
		}  else {
			throw new InvalidShiftInPlaceholderException(shiftInPlaceholderPosition);
		}
	}
	
	/**
	 * Converts a UTF-8 string to an array of EBCDIC bytes.
	 * 
	 * @param textToConvert  String to convert into EBCDIC.
	 * @param codePage  The code page to use for conversion.
	 * @return  Converted EBCDIC bytes.
	 * @throws UnsupportedCharsetException  If no character set is available for the code page.
	 * @throws MalformedInputException If a malformed UTF character is encountered.
	 * @throws UnmappableCharacterException If the string contains characters not available in the code page.
	 * @throws InvalidShiftPlaceholderException If a shift placeholder is invalid.
	 */
	public static byte[] utfToEbcdic(String textToConvert, String codePage)
			throws UnmappableCharacterException, MalformedInputException,
			UnsupportedCharsetException, InvalidShiftPlaceholderException {
		return utfToEbcdic(textToConvert, codePage, null); 
	}
	
	
	/**
	 * For the given String and codePage, determine the byte count
	 * 
	 * @param utfData the UTF-8 string to convert.
	 * @param codePage the code page to use for conversion.
	 * @param includeTrailingShiftIn whether to include a trailing shift in
	 * @return the byte count as an int
	 * @throws UnsupportedCharsetException If no character set is available for the code page.
	 * @throws UnmappableCharacterException If the string contains characters not available in the code page.
	 * @throws InvalidShiftPlaceholderException If a shift placeholder is invalid.
	 * @throws MalformedInputException If a malformed UTF character is encountered.
	 */
	public static int ebcdicByteCount(String utfData, String codePage, boolean includeTrailingShiftIn) 
			throws UnsupportedCharsetException, UnmappableCharacterException,
				InvalidShiftPlaceholderException, MalformedInputException {
		return ebcdicByteCount(utfData, codePage, includeTrailingShiftIn, null);
	}
	
	private static String translateBidirectionalData(String text, int option) {
		return translateBidirectionalData(text, option, null);	
	}
	
	private static String translateBidirectionalData(String text, int option, String stripEndStr) {
		// A null stripEndStr makes StringUtils.stripEnd remove trailing whitespace.
		String translated = StringUtils.stripEnd(text, stripEndStr);
		// When nothing is left after stripping, the text is returned as it came in, with no
		// reordering.
		if (translated.isEmpty()) {
			translated = text;
		} else {
			Bidi bidi = new Bidi();
			// Inverse mode treats the input as visual order and produces logical order. The
			// stripped text is reordered, so trailing strip characters never reach the output.
			bidi.setInverse(true);
			bidi.setPara(StringUtils.stripEnd(text, stripEndStr), Bidi.LTR, null);
			translated = bidi.writeReordered(option);
			// strip the LRM marks inserted at either end
			if (option == Bidi.INSERT_LRM_FOR_NUMERIC) {
				int start = 0;
				int end = translated.length();
				if (translated.charAt(start) == BidirectionalTextTranslatorBase.LEFT_TO_RIGHT_MARK) start++;
				if (translated.charAt(end - 1) == BidirectionalTextTranslatorBase.LEFT_TO_RIGHT_MARK) end--;
				if ((start != 0) || (end != translated.length())) {
					translated = translated.substring(start, end);
				}
			}
		}
		return translated;
	}
	
	/**
	 * For the given String, creates a new String in which control characters
	 * are replaced by their mapped values, dropping those that cannot be mapped.
	 * 
	 * @param utfData String to convert
	 * @param codePage code page used to convert the data by ICU
	 * @return String that contains all non-control characters
	 */
	private static String replaceNonDisplayableData(String utfData, String codePage) {
		StringBuilder newString = new StringBuilder();
		for (int i = 0; i < utfData.length(); i++) {
		    String currentChar = CharUtils.toString(utfData.charAt(i));
		    // This works one UTF-16 char at a time, so surrogate halves are not ISO controls and
		    // pass through unchanged.
		    if (!Character.isISOControl(currentChar.codePointAt(0))) {
		    	newString.append(currentChar);
		    } else {
				try {
					// The control character is replaced with the RANGES value of its first EBCDIC
					// byte. For example, one that encodes to 0x05 becomes U+A7BD, which
					// handleUnmappableResult turns back into 0x05. A control character that cannot
					// be encoded is dropped.
					byte ebcdicByte = encodeUtfToEbcdic(currentChar, codePage)[0];
					int codepoint = mapEbcdicByteToUtfValue(ebcdicByte);
					newString.append(Character.toChars(codepoint)[0]);
				} catch (UnsupportedCharsetException | UnmappableCharacterException | 
													InvalidShiftPlaceholderException | MalformedInputException e) {
					//If unmappable, just continue
				}
		    }
		 }
		return newString.toString();
	}

	/**
	 * Add the shift out and shift in place holders in
	 * the correct locations.
	 * 
	 * @param ebcdicData data to search for the shift out/in characters
	 * @param utfData old string data to modify
	 * @param positions list of positions in which to add the shift characters
	 * @param codePage the codePage to use to decode the EBCDIC string
	 * 
	 * @return the string with added characters
	 */
	private static String addShiftPlaceholders(SafeByteBuffer ebcdicData, String utfData,
							List<TranslationShiftPositions> positions, String codePage) throws UnsupportedCharsetException {
		
		StringBuilder newString = new StringBuilder();
		SafeCharBuffer oldString = SafeCharBuffer.wrap(utfData);
		
		// Decoding consumed the buffer. The walk below needs the position back at 0.
		ebcdicData.rewind();

		// Positions are in ascending offset order, as they were collected. ebcdicData.position
		// tracks the byte offset already copied into newString.
		for (TranslationShiftPositions position : positions) {
			if (position.getShiftByte() == SHIFT_OUT_VALUE) {
				addShiftOut(ebcdicData, oldString, newString, position);
			} 
			else {
				addShiftIn(ebcdicData, oldString, newString, position, codePage);
			}
		}
		
		// add the remaining part of the old string.
		for (int i=oldString.position(); i < oldString.limit(); i++) {
			// Copies whatever decoded text follows the last shift byte.
			newString.append(oldString.get());
		}
		
		return newString.toString();	
	}
	
	/**
	 * Places characters on the utf data stream, based on the position
	 * of a shift In.
	 * 
	 * @param ebcdicData the data used to retrieve the data before the shiftIn
	 * @param oldString can be the utf or ebcdic character to add
	 * @param newString the string to append
	 * @param position the position to get the shiftIn information
	 * @param codePage the code page used to decode character
	 */
	private static void addShiftIn(SafeByteBuffer ebcdicData, SafeCharBuffer oldString,
			StringBuilder newString, TranslationShiftPositions position, String codePage)
					throws UnsupportedCharsetException {

		int currentLimit = ebcdicData.limit();
		
		// The limit is set so the decode covers the bytes from the current position through the SI
		// byte. The number of characters decoded tells how many characters of the run to copy.
		ebcdicData.limit(position.getOffset() + 1);
		String data = decodeEbcdicToUtf(ebcdicData, codePage);
		// Restores the full limit. The position now sits just past the SI byte, which is where the
		// next addShiftOut starts counting.
		ebcdicData.limit(currentLimit);

		// add the number of characters from the string
		for(int i = 0; i < data.length(); i++) {
			newString.append(oldString.get());
		}
		newString.append(SHIFT_IN_PLACEHOLDER);
	}
	
	/**
	 * Places characters on the utf data stream, based on the position
	 * of a shift Out. 
	 * 
	 * @param ebcdicData the data used to retrieve the data before the shiftOut
	 * @param oldString can be the utf or ebcdic character to add
	 * @param newString the string to append
	 * @param position the position to get the shiftOut information
	 */
	private static void addShiftOut(SafeByteBuffer ebcdicData, SafeCharBuffer oldString, StringBuilder newString,
										TranslationShiftPositions position) {
		
		// add the remaining characters from the old data
		for(int i = ebcdicData.position(); i < position.offset; i++)	{
			// This assumes the single-byte stretch before an SO yields exactly one character per
			// byte.
			newString.append(oldString.get());
		}
		
		// The SO byte itself is decoded in the next addShiftIn, so the position is left on it.
		ebcdicData.position(position.getOffset());
		newString.append(SHIFT_OUT_PLACEHOLDER);
	}
	

	/**
	 * Maps unmappable or malformed EBCDIC bytes to String. Each byte other
	 * than a shift out is mapped with {@link #mapEbcdicByteToUtfValue(int)}.
	 * The buffer position is advanced, as appropriate.
	 * 
	 * @param byteBuffer Buffer containing the byte(s)
	 * @param outputBuffer Buffer to receive the mapped character.
	 * @param result Result describing the problem mapping the bytes.
	 */
	private static void mapEbcdicBytesToUtf(SafeByteBuffer byteBuffer, SafeCharBuffer outputBuffer,
										CoderResult result) {
		
		// Assertion: result is either malformed or unmappable.
		
		byteBuffer.position(byteBuffer.position()-result.length());
		
		for (int i = 0; i < result.length(); ++i) {
			// The loop reads the result.length() bytes the caller stepped back over. It ends with
			// the position just past them, where decoding resumes.
			byte unmappableByte = byteBuffer.get();
			// A stray SO byte yields no character, so it adds nothing to the text.
			if (unmappableByte != SHIFT_OUT_VALUE) {
				int codePoint = mapEbcdicByteToUtfValue(unmappableByte);
				// Every range lies in the BMP, so the code point is a single char.
				outputBuffer.put(Character.toChars(codePoint)[0]);
			}
		}
	}
	
	/**
	 * For the given String, codePage and strip characters, calculates the byte count 
	 * 
	 * @param utfData
	 *            The UTF-8 string to convert.
	 * @param codePage
	 *            The code page to use for conversion.
	 *@param includeTrailingShiftIn
	 *	Option to include trailing shift-in
	 * @param stripCharacters
	 *	Characters to strip prior to bi-directional translation.
	 * @return  EBCDIC byte count
	 * @throws UnsupportedCharsetException
	 *             If no character set is available for the code page.
	 * @throws MalformedInputException
	 *             If a malformed UTF character is encountered.
	 * @throws UnmappableCharacterException
	 *             If the string contains characters not available in the code
	 *             page.
	 * @throws InvalidShiftPlaceholderException
	 *             If a shift placeholder is invalid.
	 */
	public static int ebcdicByteCount(String utfData, String codePage,
			boolean includeTrailingShiftIn, String stripCharacters)
			throws UnsupportedCharsetException, UnmappableCharacterException,
			InvalidShiftPlaceholderException, MalformedInputException {
		
		// A trailing shift-out placeholder cannot be encoded alone. The rest is encoded and one
		// byte is added for the SO.
		int count;

		// handle the case when the last unicode is a single shift-out
		if (ICUCommonUtils.isDoubleByteCodePage(codePage) && StringUtils.endsWith(utfData, SHIFT_OUT_PLACEHOLDER) ) {
			
			// ignore the trailing shift out and convert the rest of the data
			byte[] ebcdicBytes = utfToEbcdic(StringUtils.chop(utfData), codePage);
			// add the count for the shift out
			count = ebcdicBytes.length + 1;
		} else {
			byte[] ebcdicBytes = utfToEbcdic(utfData, codePage, stripCharacters);
			count = ebcdicBytes.length;
			// When the caller asks to leave out a trailing SI, only the SI the encoder added to
			// close a final double-byte run is dropped. An explicit trailing "«", or an empty SO
			// SI pair, is still counted. For example, "ab" plus one double-byte character encodes
			// as a, b, SO, two bytes, SI, which is 6 bytes counted as 5.
			if (!includeTrailingShiftIn && ICUCommonUtils.isDoubleByteCodePage(codePage)) {
				// check if the last unicode character is a two byte shift in or an invalid one byte shift in
				if ( !StringUtils.endsWith(utfData, SHIFT_IN_PLACEHOLDER)
						&& count >= 4 && ebcdicBytes[count-1] == SHIFT_IN_VALUE && ebcdicBytes[count-2] != SHIFT_OUT_VALUE) {
					count--;
				}
			}
		}
		return count;
	}
	
}
