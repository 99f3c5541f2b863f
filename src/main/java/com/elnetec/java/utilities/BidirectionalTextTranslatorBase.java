/*
 * Reorders text between logical and visual order with ICU's Bidi, for a code page set through
 * setCodePage. Translation applies only when the global switch is on and the code page equals
 * HEBREW_CODE_PAGE. Both directions run the same inverse-mode reordering and differ only in the
 * write options. The two static flags are shared by every instance. The instance shouldTranslate
 * requires setCodePage to have been called first.
 */
package com.elnetec.java.utilities;

import com.ibm.icu.text.Bidi;

public class BidirectionalTextTranslatorBase implements ICodePageReceiver {
	/**
	 * The Left-to-Right Mark character is an unicode, non-printing, directional formatting mark.
	 * It is used to inform the system that text being represented after the placement of the mark
	 * is of the Left-to-Right text direction. It should be ignored when printing.
	 */
	public static final char LEFT_TO_RIGHT_MARK = '\u200E';

	/**
	 * The Left-to-Right Mark character as a String.
	 */
	public static final String LEFT_TO_RIGHT_MARK_STR = Character.toString (LEFT_TO_RIGHT_MARK);

	private static final String HEBREW_CODE_PAGE = "424";

	/**
	 * Because these flags are static, changing them affects every instance. Translation starts off
	 * and mark insertion starts on.
	 */
	private static boolean isTranslationEnabled = false;
	private static boolean isInsertLeftToRightMarks = true;

	private String codePage = null;

	@Override
	public void setCodePage (final String codePage) {
		this.codePage = codePage;
	}

	protected String getCodePage () {
		return this.codePage;
	}

	protected boolean shouldTranslate () {
		// A null code page would otherwise just read as "don't translate", which hides a missing
		// setCodePage call.
		AssertionUtilities.assertStateNotNull (this.codePage, "Code page was not set. The code page is needed to determine if translation should occur.");
		return shouldTranslate (this.codePage);
	}

	public static boolean shouldTranslate (final String codePage) {
		if (isTranslationEnabled && HEBREW_CODE_PAGE.equals (codePage)) {
			return true;
		}

		return false;
	}

	protected String translateBidirectionalText(final String text, final short options){
		final Bidi bidi = new Bidi();
		// Inverse mode with a left-to-right paragraph level is used for both directions.
		bidi.setInverse(true);
		bidi.setPara(text, Bidi.LTR, null);

		return bidi.writeReordered(options);
	}

	protected String translateLogicalToVisual(final String text) {
		// REMOVE_BIDI_CONTROLS strips directional marks from the visual output.
		return translateBidirectionalText(text, Bidi.REMOVE_BIDI_CONTROLS);
	}

	protected String translateVisualToLogical(final String text) {
		// An empty string returns early, because the charAt(start) check below would throw on an
		// empty result.
		if(text.isEmpty()) return text;

		String result;
		if(isInsertLeftToRightMarks){
			result = translateBidirectionalText(text, Bidi.INSERT_LRM_FOR_NUMERIC);
			int start = 0;
			int end = result.length();
			
			if(result.charAt(start) == LEFT_TO_RIGHT_MARK){
				start++;
			}

			if(end > start && result.charAt(end - 1) == LEFT_TO_RIGHT_MARK){
				end--;
			}

			if(start != 0 || end != result.length()){
				result = result.substring(start, end);
			}

		} else {
			// No write options, so no marks are inserted and none are removed.
			result = translateBidirectionalText(text, (short) 0);
		}
		return result;
	}

	public static void setTranslationEnabled (final boolean isTranslationEnabled) {
		BidirectionalTextTranslatorBase.isTranslationEnabled = isTranslationEnabled;
	}

	public static void setInsertLeftToRightMarks (final boolean isInsertLeftToRightMarks) {
		BidirectionalTextTranslatorBase.isInsertLeftToRightMarks = isInsertLeftToRightMarks;
	}
}
