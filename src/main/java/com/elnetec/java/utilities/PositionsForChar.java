/*
 * Maps a stored shift placeholder character back to the two-digit hex text of the EBCDIC shift
 * byte it stands for, alongside a mutable offset.
 */
package com.elnetec.java.utilities;

/*
 * Holds the offset of a shift placeholder character and the character itself.
 */
public class PositionsForChar {
	private static final String SHIFT_OUT_HEX_VALUE = "0E";
	private static final String SHIFT_IN_HEX_VALUE = "0F";
	
	int offset;
	char shiftChar;

	public PositionsForChar(int offset, char shiftChar) {
		this.offset = offset;
		this.shiftChar = shiftChar;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public char getShiftChar() {
		return shiftChar;
	}
	
	public char[] getShiftCharHex() {
		if (shiftChar == ICUCommonUtils.SHIFT_OUT_PLACEHOLDER.charAt(0)) {
			return SHIFT_OUT_HEX_VALUE.toCharArray();
		} else if (shiftChar == ICUCommonUtils.SHIFT_IN_PLACEHOLDER.charAt(0)) {
			return SHIFT_IN_HEX_VALUE.toCharArray();
		} else {
			return new char[]{};
		}
	}
}
