package com.elnetec.java.utilities.exceptions;

/**
 * Exception thrown when a user requests a character set that is unsupported 
 * by the version of Java
 */
public class UnsupportedCharsetException extends Exception {
	private static final long serialVersionUID = 2532839943793960186L;

	/**
	 * Turns the unchecked java.nio exception into a checked one that callers must handle.
	 */
	public UnsupportedCharsetException(java.nio.charset.UnsupportedCharsetException e) {
		super(e);
	}

	public String getCharsetName(){
		// Stays empty when the cause is null or not the java.nio exception.
		String charsetName = "";
		if(getCause() instanceof java.nio.charset.UnsupportedCharsetException) {
			charsetName = ((java.nio.charset.UnsupportedCharsetException)getCause()).getCharsetName();
		}
		return charsetName;
	}

}
