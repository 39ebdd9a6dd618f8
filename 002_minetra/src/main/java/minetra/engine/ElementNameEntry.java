/*
 * A PagedNameNode read from the given page and offset, adding no behaviour.
 */
package minetra.engine;

public final class ElementNameEntry extends PagedNameNode
{
	public ElementNameEntry(Page raw, int offset) {
		super(raw, offset);
	}
}
