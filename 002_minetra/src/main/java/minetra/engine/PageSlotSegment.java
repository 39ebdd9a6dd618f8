package minetra.engine;

/**
 * Adds nothing to PagedNameNode but the constructor for a page and offset.
 */
public final class PageSlotSegment extends PagedNameNode
{
	public PageSlotSegment(Page raw, int offset) {
		super(raw, offset);
	}
}
