package minetra.engine;

public abstract class NodeIndexPage extends KeyedIndexBase {

	public NodeIndexPage(Page page, int slot) {
		super(page, slot);
	}

	/** The value an index keeps for a node: its object id, which fetchNode opens again. */
	public static long getPageNumber(final Node2 node) {
		return node.getObjectId();
	}

	@Override
	public Node2 fetchNode(long value, int lockType) {
		return Node2.fromPosition(getSession2(), value);
	}

	public abstract TreeWalkHandler lookupNode(Node2 node, final boolean create);

	public TreeWalkHandler createEntry(Node2 top, final boolean add, final HashEntry metadataEntry) {
		return null;
	}

	public abstract TreeWalkHandler lookupEntry(final ByteBudgetFlusher transaction);

}
