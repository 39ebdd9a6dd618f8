// Stand-in for the Sedna XML database's Java driver (ru.ispras.sedna.driver), which no registry
// serves: the error every driver call reports, with the server's message.
package ru.ispras.sedna.driver;

public class DriverException extends Exception {

	public DriverException(String message) {
		super(message);
	}
}
