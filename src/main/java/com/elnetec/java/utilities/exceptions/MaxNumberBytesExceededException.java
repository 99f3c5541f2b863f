package com.elnetec.java.utilities.exceptions;

import java.io.IOException;

/**
 * Exception thrown when more bytes are available than the requested amount in a 
 * restricted read operation.
 */

public class MaxNumberBytesExceededException extends IOException {

	private static final long serialVersionUID = -3647863413790040984L;
	private final int maxNumBytes;
	private final int actualNumBytes;

	/**
	 * No message is set, so getMessage returns null; callers should read the two counts instead.
	 */
	public MaxNumberBytesExceededException(int maxNumBytes, int actualNumBytes) {
		this.maxNumBytes = maxNumBytes;
		this.actualNumBytes = actualNumBytes;
	}

	public int getMaxNumBytes() {
		return maxNumBytes;
	}

	public int getActualNumBytes() {
		return actualNumBytes;
	}

}
