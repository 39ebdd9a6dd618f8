package com.minetra.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MinetraResources {

	private final ResourceBundle bundle;

	public MinetraResources(String resourceBundleName) {
		bundle = ResourceBundle.getBundle(resourceBundleName);
	}

	/**
	 * Return the Message for the given operation and error {0}-style parameter formatting
	 *
	 * @param code the error code
	 * @param parameter the single substition argument
	 * @return the Message for the given operation and error
	 */
	public String getMessage(int code, Object parameter) {
		Object[] parameters = { parameter };
		return getMessage(code, parameters);
	}

	/**
	 * Return the Message for the given operation and error
	 *
	 * @param code the error code
	 * @return the Message for the given operation and error
	 */
	public String getMessage(int code) {
		// A bare null selects the Object[] overload, so the template comes back unformatted with
		// its braces intact.
		return getMessage(code, null);
	}

	/**
	 * Return the Message for the given operation and error {0}-style parameter formatting
	 *
	 * @param code the error code
	 * @param parameters the substition arguments (may be <code>null</code>)
	 * @return the Message for the given operation and error, or <code>null</code> if there is none
	 */
	public String getMessage(int code, Object[] parameters) {
		String msg = null;

		try {
			msg = bundle.getString(String.valueOf(code));
		} catch (MissingResourceException mre) {
			// A missing key gives null, not an exception, so callers must check the result.
			return null;
		}

		if (msg == null) {
			return null;
		}
		// Missing arguments stay literal: "Could not rename {0} to {1}" with the single argument
		// "a" gives "Could not rename a to {1}".
		return parameters != null ?
				MessageFormat.format(msg, parameters) : msg;
	}
}
