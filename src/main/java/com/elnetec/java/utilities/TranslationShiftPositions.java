package com.elnetec.java.utilities;

/**
 * Container to store information about the shift-out or shift-in location in an input stream 
 * and what the proper state of the stream should be given that shift.
 */
public class TranslationShiftPositions {
	/**
	 * Package-private, so classes in this package can read or change these fields directly.
	 */
	int offset;
	byte shiftByte;
	public TranslationShiftPositions(int offset, byte b) {
		this.offset = offset;
		shiftByte = b;
	}
	public int getOffset() {
		return offset;
	}
	public byte getShiftByte() {
		return shiftByte;
	}
}
