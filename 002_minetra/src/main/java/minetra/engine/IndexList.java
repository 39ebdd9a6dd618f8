package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * List of the indexes created to manage this db
 */
public final class IndexList extends LinkedNodeList<IndexBase> implements MinetraIndexListIf {

    public IndexList(ContainerNode ctx) {
        context = ctx;
    }

    @Override
    public MinetraSessionIf getSession() {
        return context.getSession();
    }

    /**
     * Find an index by name
     */
    public IndexBase getIndex(String name) {
        // Linear scan from the head; the first index with a matching name wins, and null means
        // none matches.
        IndexListEntry thisIndexRef = context.getIndexStore();
        while (thisIndexRef != null) {
            IndexBase index = thisIndexRef.nextValue();
            String indexId = index.getName();
            if (indexId.equals(name)) {
                return index;
            }
            thisIndexRef = thisIndexRef.nextRef();
        }
        return null; // not found
    }

    public void addIndex(String name, IndexBase index) {
        // New entries are prepended, so lookups find the most recently added index first.
        IndexListEntry node = IndexListEntry.create(context);
        node.setValue(index);
        prepend(node);
    }

    /**
     * Remove an index
     * @param index the index to remove
     */
    public void removeIndex(MinetraIndexIf index) {
        // The index is passed to context.addIndex before it is unlinked here.
        context.addIndex(index);
        IndexBase impl = (IndexBase) index;
        // Flushing only after an actual unlink keeps an index that was not in this list untouched.
        if (this.unlinkElement(impl)) { // only flush if indeed unlinked
            impl.flushIndex();
        }
    }

    /**
     * Return an index of the appropriate type
     */
    public IndexBase getIndexByType(int type) {
        // Returns the first index of the given type and ignores any later ones.
        IndexListEntry thisIndexRef = context.getIndexStore();
        while (thisIndexRef != null) {
            IndexBase index = thisIndexRef.nextValue();
            if (index.getType() == type) {
                return index;
            }
            thisIndexRef = thisIndexRef.nextRef();
        }
        return null;
    }

    public IndexBase getUniqueIndex() {
        return getIndexByType(3);
    }

    public LibraryIdIndex getValueIndex() {
        return (LibraryIdIndex) getIndexByType(1);
    }

    public LibraryNameIndex getPathIndex() {
        return (LibraryNameIndex) getIndexByType(2);
    }

    /**
     * Check that this db does not yet have an index with the given type.
     * @param type to check on uniqueness
     * @throws MinetraException if an index of this type exists
     */
    public void checkSingleIndex(int type) {
        // Rejects a second index of a type that is meant to be single; the message names only the
        // unique kind.
        IndexBase index = getIndexByType(type);
        if (index != null) {
            throw new MinetraException(MinetraException.INDEX_ALREADY_EXISTS, "Only one unique index allowed");
        }
    }

    public void checkNameUnused(String name) {
        // Blank or null names are rejected before the lookup.
        Assert.paramNotNull(name, "name");
        Assert.paramNotEmpty(name, "name");
        MinetraIndexIf index = getIndex(name);
        if (index != null) {
            // Error 106 carries the duplicate name.
            throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, name);
        }
    }

    /**
     * <p>This method adds the definition for an nodeFilter index to the database.</p>
     *
     * @param nodeFilter   a string representation of the node specification
     * @param name         the name for this nodeFilterIndex
     */
    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name) {
        return addNodeFilterIndex(nodeFilter, name, 0);
    }

    public MinetraCCIndexIf addNodeFilterIndex(String nodeFilter, String name, int flags) {
        // Each add builds the index at once through the adder, then returns it by looking the name
        // up in this list.
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addNodeFilterIndex(nodeFilter, name, flags);
        indexAdder.doAddIndexes();
        // The cast assumes the adder created a node filter index under this name.
        return ((MinetraCCIndexIf) getIndex(name));
    }

    /**
     * This method adds an ID attribute index.
     *
     * @param name the name for this index
     * @see #removeIndex
     */
    public MinetraIndexIf addIdAttributeIndex(String name) {
        return addIdAttributeIndex(name, 0);
    }

    public MinetraIndexIf addIdAttributeIndex(String name, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addIdAttributeIndex(name, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    /**
     * This  method  allows you to create an index that maps library
     * entry id.
     *
     * @param  name    the name for this index
     * @see #removeIndex
     */
    public MinetraIndexIf addLibraryIdIndex(String name) {
        return addLibraryIdIndex(name, 0);
    }

    public MinetraIndexIf addLibraryIdIndex(String name, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addLibraryIdIndex(name, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    /**
     * This  method  allows you to create a name index
     *
     * @param indexKey       the name for this index
     * @see #removeIndex
     */
    public MinetraIndexIf addLibraryNameIndex(String indexKey) {
        return addLibraryNameIndex(indexKey, 0);
    }

    public MinetraIndexIf addLibraryNameIndex(String indexKey, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addLibraryNameIndex(indexKey, flags);
        indexAdder.doAddIndexes();
        return getIndex(indexKey);
    }

    /**
     * This method adds a value index on an element or attribute.
     *
     * @param name     the name for this index
     * @param indexedNodeNamespaceUri the name space uri of an node on which the command operates
     * @param indexedNodeName the  name of an node on which the command operates
     * @param indexedAttributeNamespaceUri the namespace uri of the attribute
     * @param indexedAttributeName the name of the attribute
     */
    public MinetraIndexIf addValueIndex(String name,
                                      String indexedNodeNamespaceUri,
                                      String indexedNodeName,
                                      String indexedAttributeNamespaceUri,
                                      String indexedAttributeName)
    {
        return addValueIndex(name,
                indexedNodeNamespaceUri,
                indexedNodeName,
                indexedAttributeNamespaceUri,
                indexedAttributeName,
                0);
    }

    public MinetraIndexIf addValueIndex(String name,
                                      String indexedNodeNamespaceUri,
                                      String indexedNodeName,
                                      String indexedAttributeNamespaceUri,
                                      String indexedAttributeName,
                                      int flags)
    {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addValueIndex(name, indexedNodeNamespaceUri, indexedNodeName, indexedAttributeNamespaceUri, indexedAttributeName, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    /**
     * This  method allows an index to be generated on element
     * names.
     *
     * @param name      the name for this index
     * @see #removeIndex
     */
    public MinetraIndexIf addElementNameIndex(String name) {
        // A null nodeNames list passes no node-name restriction to the adder.
        return addElementNameIndex(name, null, 0);
    }

    public MinetraIndexIf addElementNameIndex(String name, int flags) {
        return addElementNameIndex(name, null, flags);
    }

    public MinetraIndexIf addElementNameIndex(String name, String[] nodeNames) {
        return addElementNameIndex(name, nodeNames, 0);
    }

    public MinetraIndexIf addElementNameIndex(String name, String[] nodeNames, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addElementNameIndex(name, nodeNames, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    public MinetraIndexIf addFullTextIndex(String name,
                                         String indexedNodeNamespaceUri,
                                         String indexedNodeName,
                                         String indexedAttributeNamespaceUri,
                                         String indexedAttributeName,
                                         String analyzerClassName,
                                         int flags)
    {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addFullTextIndex(name, indexedNodeNamespaceUri, indexedNodeName, indexedAttributeNamespaceUri, indexedAttributeName, analyzerClassName, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    public MinetraIndexIf addMetadataValueIndex(String name, String attributeName, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addMetadataValueIndex(name, attributeName, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    public MinetraIndexIf addMetadataFullTextIndex(String name, String attributeName, String analyzerClassName, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addMetadataFullTextIndex(name, attributeName, analyzerClassName, flags);
        indexAdder.doAddIndexes();
        return getIndex(name);
    }

    public MinetraIndexIf addPathValueIndex(String key, String pathSpecification, int flags) {
        MinetraIndexAdderIf indexAdder = context.getIndexAdder();
        indexAdder.addPathValueIndex(key, pathSpecification, flags);
        indexAdder.doAddIndexes();
        return getIndex(key);
    }

    /**
     * <p>
     * This  method removes all the current definitions for indexes.
     * </p>
     */
    public void removeAllIndexes() {
        IndexListEntry thisIndexRef = context.getIndexStore();
        while (thisIndexRef != null) {
            // The next reference is taken before remove(), which unlinks the current entry.
            IndexListEntry nextRef = thisIndexRef.nextRef();
            IndexBase index = thisIndexRef.nextValue();
            unlinkElement(index);
            // Each index is flushed after being unlinked, so nothing is left pointing at flushed
            // data.
            index.flushIndex();
            thisIndexRef = nextRef;
        }
    }

    @Override
    public PageEntry<IndexBase> getHead() {
        return context.getIndexStore();
    }

    @Override
    public void setHead(PageEntry<IndexBase> head) {
        // The head must be an IndexListEntry, since the store holds only that type.
        context.setIndexStore((IndexListEntry) head);
    }

    @Override
    public void releaseElement(IndexBase index) {
        // Unlinking goes through removeIndex so the index is also flushed.
        removeIndex(index);
    }

    private final ContainerNode context;

}
