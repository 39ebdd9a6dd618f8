package minetra.engine;

public final
class LeafCursor
    extends SlotList
{
    /**
     * A cursor over the slot at the given page position.
     */
    public LeafCursor(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public PageEntry<IndexBase> getNextEntry() {
	return nextRef();
    }

    @Override
    public void link(PageEntry<IndexBase> node) {
	// Throws ClassCastException unless the node is a LeafCursor.
	setRef((LeafCursor) node);
    }

    @Override
    public IndexBase getValue() {
	return nextValue();
    }
}
