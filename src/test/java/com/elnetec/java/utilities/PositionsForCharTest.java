/*
 * Checks that PositionsForChar gives the hex text of the shift byte for a placeholder character:
 * "0E" for U+00BB, "0F" for U+00AB, and nothing for any other character.
 */
package com.elnetec.java.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class PositionsForCharTest {

	@Test
	public void shiftPlaceholdersGiveTheirHexBytes() {
		assertEquals("0E", new String(new PositionsForChar(0, '\u00BB').getShiftCharHex()));
		assertEquals("0F", new String(new PositionsForChar(1, '\u00AB').getShiftCharHex()));
		// A character that is not a placeholder gives an empty array, not null.
		assertEquals("", new String(new PositionsForChar(2, 'a').getShiftCharHex()));
	}
}
