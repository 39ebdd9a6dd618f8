package com.minetra.tools;

/**
 * This exception indicates that some problem occurred
 * during executing a tool in the com.minetra.tools package.
 */
public class MinetraToolException extends Exception {

	/**
	 * Constructor.
	 * 
	 * @param message	description of the exceptional occurrence that occurred.
	 */
	public MinetraToolException(String message) {
		// The message is the text shown to the user, e.g. "-port <port> option is required".
		super(message);
	}

}
