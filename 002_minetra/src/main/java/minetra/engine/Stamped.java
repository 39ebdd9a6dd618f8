/*
 * Lets an object report whether it carries a timestamp, and its value.
 */
package minetra.engine;

public interface Stamped {
	public boolean hasTimestamp();

	public long getTimestamp();
}
