package minetra.engine;

public abstract class NodeIndexPage extends KeyedIndexBase {

	public NodeIndexPage(Page page, int slot) {
		super(page, slot);
	}

	/** The value an index keeps for a node: its object id, which fetchNode opens again. */
	public static long getPageNumber(final PersistentNode node) {
		return node.getObjectId();
	}

	@Override
	public PersistentNode fetchNode(long value, int lockType) {
		return PersistentNode.fromPosition(getBaseSession(), value);
	}

	public abstract TreeWalkHandler lookupNode(PersistentNode node, final boolean create);

	public TreeWalkHandler createEntry(PersistentNode top, final boolean add, final HashEntry metadataEntry) {
		return null;
	}

	public abstract TreeWalkHandler lookupEntry(final ByteBudgetFlusher transaction);

}
