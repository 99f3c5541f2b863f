package com.elnetec.java.utilities;

/*
 * Implemented by classes that need to receive ibmCodePage.
 */
public interface ICodePageReceiver {
	
	/**
	 * Sets the ibmCodePage for the implementing class.
	 * 
	 * @param codePage ibmCodePage String for the implementing class.
	 */
	public void setCodePage (String codePage);

}
