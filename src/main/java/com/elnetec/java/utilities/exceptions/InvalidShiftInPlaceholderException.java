package com.elnetec.java.utilities.exceptions;

/**
 * Exception thrown when a dangling Shift-in code is encountered in a double byte character 
 * set translation.
 */
public class InvalidShiftInPlaceholderException extends InvalidShiftPlaceholderException {
	private static final long serialVersionUID = -4433281551662808248L;

	/**
	 * The position is where the unmatched shift-in code was found in the input.
	 */
	public InvalidShiftInPlaceholderException(int invalidShiftInPlaceholderPosition) {
		super(invalidShiftInPlaceholderPosition);
	}



}
