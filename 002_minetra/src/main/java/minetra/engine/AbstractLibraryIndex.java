/*
 * Maintains an index from keys to the object ids of library child nodes, with each subclass
 * choosing the key through keyOf. Entries are added one at a time through insert, or in bulk by a
 * visitor that writes into a cursor opened on a flusher. fetchNode turns a stored object id back
 * into a node in the base session.
 */
package minetra.engine;

public abstract class AbstractLibraryIndex extends KeyedIndexBase {

    public AbstractLibraryIndex(final Page page, final int slot) {
        super(page, slot);
    }

    @Override
    public String toString() {
        return "Library index";
    }

    /**
     * Returns the key a node is indexed under; a null key makes the bulk visitor skip that node.
     */
    public abstract Object keyOf(final LibraryChildNode node);

    public static long objectIdOf(final LibraryChildNode node) {
        return node.getObjectId();
    }

    @Override
    public PersistentNode fetchNode(final long objectId, final int lockType) {
        return PersistentNode.fromPosition(getBaseSession(), objectId, lockType);
    }

    public final void insert(final Object key, final LibraryChildNode doc) {
        addEntry(key, objectIdOf(doc));
    }

    public final void remove(final Object key, final LibraryChildNode doc) {
        updateEntry(key, objectIdOf(doc));
    }

    public final NodeVisitor createVisitor(final ByteBudgetFlusher cache) {
        return new NodeVisitor() {
            private CacheClient index = openCursor(cache);
            @Override
            public void visit(final LibraryChildNode node) {
                final Object key = keyOf(node);
                final long value = objectIdOf(node);
                if (key != null) {
                    index.put(key, value);
                }
            }
        };
    }
}
