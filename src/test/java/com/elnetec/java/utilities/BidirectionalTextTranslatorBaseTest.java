/*
 * Checks that Hebrew text on code page 424 is reordered between logical and visual order only
 * while the static translation switch is on. This holds both through EbcdicConverter and through a
 * bare subclass of the base. The switch is global, so the @AfterEach turns it off after every test
 * to stop one test's setting leaking into the next.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class BidirectionalTextTranslatorBaseTest {

	// "שלום עולם" in logical order, and its 424 bytes in logical and in visual order
	private static final String HEBREW = "\u05E9\u05DC\u05D5\u05DD \u05E2\u05D5\u05DC\u05DD";
	private static final byte[] LOGICAL_424 = { 0x69, 0x54, 0x46, 0x55, 0x40, 0x62, 0x46, 0x54, 0x55 };
	private static final byte[] VISUAL_424 = { 0x55, 0x54, 0x46, 0x62, 0x40, 0x55, 0x46, 0x54, 0x69 };

	/**
	 * Adds nothing, so calls on it exercise the base class's own instance behaviour.
	 */
	private static class Translator extends BidirectionalTextTranslatorBase {
	}

	@AfterEach
	public void disableTranslation() {
		BidirectionalTextTranslatorBase.setTranslationEnabled(false);
	}

	@Test
	public void hebrewIsReorderedOnlyWhenEnabled() throws Exception {
		// This step relies on translation being off at test start, where the encoded bytes keep
		// logical order.
		assertArrayEquals(LOGICAL_424, EbcdicConverter.utfToEbcdic(HEBREW, "424"));

		BidirectionalTextTranslatorBase.setTranslationEnabled(true);
		assertArrayEquals(VISUAL_424, EbcdicConverter.utfToEbcdic(HEBREW, "424"));
		// With translation on, decoding the visual bytes gives the logical string again, so the
		// decoding step reverses the reordering applied during encoding.
		assertEquals(HEBREW, EbcdicConverter.ebcdicToUtf(VISUAL_424, "424", false));
		// Even with the switch on, 037 is not a code page that gets translated.
		assertFalse(BidirectionalTextTranslatorBase.shouldTranslate("037"));
	}

	@Test
	public void subclassTranslatesForItsCodePage() {
		Translator translator = new Translator();
		// Before setCodePage is called, asking whether to translate throws IllegalStateException,
		// so the code page must be set first.
		assertThrows(IllegalStateException.class, () -> translator.shouldTranslate());

		translator.setCodePage("424");
		// Translation needs both a matching code page and the global switch; here only the code
		// page is set.
		assertFalse(translator.shouldTranslate());
		BidirectionalTextTranslatorBase.setTranslationEnabled(true);
		assertTrue(translator.shouldTranslate());

		String visual = translator.translateLogicalToVisual(HEBREW);
		assertNotEquals(HEBREW, visual);
		assertEquals(HEBREW, translator.translateVisualToLogical(visual));
		// Empty input comes back as empty output.
		assertEquals("", translator.translateVisualToLogical(""));
	}
}
