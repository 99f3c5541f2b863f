package com.elnetec.java.utilities.exceptions;

/**
 * Base exception for a dangling Shift-in or Shift-out code in a double byte character set 
 * translation.
 */

public abstract class InvalidShiftPlaceholderException extends Exception  {

	private static final long serialVersionUID = -4998913903553873375L;
	private int invalidShiftPlaceholderPosition;

	/**
	 * Only subclasses are created, so catching this base handles both shift-in and shift-out
	 * cases.
	 */
	protected InvalidShiftPlaceholderException(int invalidShiftPlaceholderPosition) {
		this.invalidShiftPlaceholderPosition = invalidShiftPlaceholderPosition;
	}
	public int getInvalidShiftPosition(){
		return invalidShiftPlaceholderPosition;
	}

}
