package com.minetra.messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/**
 * Handle Exception for an Ant task
 */
public class HandleException {

	/**
	 * The bundle is looked up once per instance, by the bundle class's own name.
	 */
	private final ResourceBundle bundle =
		MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());

	/**
	 * Format message from resource bundle using optional parameters
	 *
	 * @param code identifying the message
	 * @param parameters for the message (may be <code>null</code>)
	 *
	 * @return formatted message
	 */
	private String formatMessage(int code, Object[] parameters) {
		// If the key is missing, getString throws MissingResourceException instead of returning a
		// default text.
		String message = bundle.getString(MinetraAntResourceBundle.asString(code));
		if (parameters == null) {
			return message;
		}
		return MessageFormat.format(message, parameters);
	}

	/**
	 * Handle exception for Ant
	 *
	 * @param e to handle
	 * @param path file location
	 *
	 * @throws BuildException to Ant
	 */
	public void ant(Exception e, String path) {
		// variabelen initialisatie
		String[] params = { e.getLocalizedMessage() };


		// build params
		if (path != null) {
			// When a path is given, {0} in the template is the path and the exception text moves
			// to {1}.
			params = new String[] { path, e.getLocalizedMessage() };
		} else {
			params = new String[] { e.getLocalizedMessage() };
		}

		// replace message based on type
		if (e instanceof FileNotFoundException) {
			// FileNotFoundException is a subclass of IOException, so it must be tested first or
			// the IO_ERROR message would win.
			throw new BuildException(formatMessage(MinetraAntResourceBundle.FILE_NOT_FOUND, params),e);
		}
		if (e instanceof IOException) {
			throw new BuildException(formatMessage(MinetraAntResourceBundle.IO_ERROR, params),e);
		}
		if (e instanceof SAXException) {
			throw new BuildException(formatMessage(MinetraAntResourceBundle.SAX_ERROR, params),e);
		}
		// default, just rethrow
		throw new BuildException(e.getMessage(),e);

	}
}
