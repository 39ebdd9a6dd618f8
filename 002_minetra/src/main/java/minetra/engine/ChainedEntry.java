package minetra.engine;

/**
 * An entry that can reference a next entry, forming a chain.
 */
public class ChainedEntry extends KeyValueRecord {

	/**
	 * 
	 * @param page
	 *            the page on which the slot to represent dwells
	 * @param slot
	 *            the slot number of this ChainedEntry
	 */
	public ChainedEntry(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Factory method that creates ChainedEntry instances.
	 */
	public static ChainedEntry createChained(LibraryChildNode node, String key,
			String value, boolean isDelete, ChainedEntry next) {
		// createEntry is resolved on this class, so the chain is built from the tail so that next
		// already exists when it is linked.
		ChainedEntry edit = createEntry(node,key,value,isDelete);
		if (next != null) {
			edit.setReference(next);
		}
		return edit;
	}

	/**
	 * Factory method that creates a copy of this ChainedEntry and of all
	 * entries chained after it.
	 * 
	 * @param node
	 *            the node to create the copy on
	 * @return a new ChainedEntry instance that is a copy of this entry.
	 */
	public ChainedEntry copyChain(LibraryChildNode node) {
		ChainedEntry edit = createEntry(node,getKeyString(), getValueString(),
				isDeleted());
		ChainedEntry next = getReference();
		if (next != null) {
			// The copy recurses once per entry, so a very long chain deepens the call stack.
			edit.setReference(next.copyChain(node));
		}
		return edit;
	}

}
