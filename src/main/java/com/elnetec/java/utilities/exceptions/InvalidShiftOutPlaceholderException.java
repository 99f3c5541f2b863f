package com.elnetec.java.utilities.exceptions;

/**
 * Exception thrown when a dangling Shift-out code is encountered in a double byte character 
 * set translation.
 */
public class InvalidShiftOutPlaceholderException extends InvalidShiftPlaceholderException {
	private static final long serialVersionUID = -8975905566801949768L;
	
	/**
	 * The position is where the unmatched shift-out code was found in the input.
	 */
	public InvalidShiftOutPlaceholderException(int invalidShiftOutPlaceholderPosition) {
		super(invalidShiftOutPlaceholderPosition);
	}

}
