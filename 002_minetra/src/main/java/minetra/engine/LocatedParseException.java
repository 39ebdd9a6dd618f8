/*
 * Unchecked parse error that carries a numeric location alongside its message.
 */
package minetra.engine;

public class LocatedParseException extends RuntimeException {

	public int location;

	public LocatedParseException(String message, int location) {
		super(message);
		this.location = location;
	}

	
}
