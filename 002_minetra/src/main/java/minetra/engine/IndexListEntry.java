/*
 * A list entry stored in a page slot, whose next entry and value are both read from the slot's
 * reference.
 */
package minetra.engine;

public final
class IndexListEntry
    extends SlotList
{
    public IndexListEntry(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public PageEntry<IndexBase> getNextEntry() {
	return nextRef();
    }

    @Override
    public void link(PageEntry<IndexBase> node) {
	// Throws ClassCastException unless the node is an IndexListEntry.
	setRef((IndexListEntry) node);
    }

    @Override
    public IndexBase getValue() {
	return nextValue();
    }
}
