package com.minetra.messages;

public final class MinetraGeneralError {

	private MinetraGeneralError() { }

	/**
	 * The bundle is loaded during class initialisation. If it cannot be found, getBundle throws
	 * and MinetraGeneralError fails to initialise.
	 */
	private static final MinetraResources resources = new MinetraResources(MinetraGeneralErrorResources.class.getName());

	/** Error message has one argument: {0}. */
	public static final int FILE_NOT_FOUND_1 = 10001;
	/** Error message has two arguments: {0} and {1}. */
	public static final int RENAME_FAILED_2 = 10002;
	/** Error message has one argument: {0}. */
	public static final int FILE_EXISTS_1 = 10003;
	public static final int INVALID_PARAMETER = 10004;



	public static final int NO_PATH_ATTRIBUTE = 10100;

	/**
	 * @return the Message for the given operation and error
	 * @param operation the operation that was tried, one of the operation constants defined here
	 * @param parameters, adapted to the operation
	 */
	public static String getMessage(int operation, Object parameters) {
    	// The value is always wrapped, so an array passed as a plain Object becomes {0} itself. A
    	// null gives a one-element array and is formatted as "null".
    	Object[] params = { parameters };
		return resources.getMessage(operation, params);
	}

	/**
	 * @return the Message for the given operation and error
	 * @param errorNumber the operation that was tried, one of the operation constants defined here
	 */
	public static String getMessage(int errorNumber) {
		return resources.getMessage(errorNumber, null);
	}

	/**
	 * @return the Message for the given operation and error
	 * @param errorNumber the operation that was tried, one of the error constants defined here
	 */
	public static String getMessage(int errorNumber, Object[] args) {
		return resources.getMessage(errorNumber, args);
	}
}
