/*
 * Base for the persistent native indexes, each stored at a page and slot. open reads the stored
 * type code, and create builds the matching subclass. Key lookups go through lookupStamped, which
 * gives the node timestamps under a key. The node wrappers then fetch each node by timestamp with
 * the caller's lock type. Key ranges come from openKeyIterator, wrapped so that each key's nodes
 * can be listed. Serialization stores only the segment id, and reading rebinds that segment to the
 * stored library node.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.io.IOException;

/**
 * Base class of the native indexes.
 */
public abstract class IndexBase extends PersistentObject implements
        MinetraIndexIf {

    public IndexBase(Page p, int s) {
        super(p, s);
    }

    /** Creates the index object for the stored index type code. */
    public static IndexBase create(Page p, int s, int type) {
        // Codes 1 and 2 both map to the node full-text index, and codes 10 and 11 both map to the
        // metadata full-text index. Any code not listed throws an internal error that names the
        // page and slot.
        switch (type) {
        case 0:
            return new NodeValueIndex(p, s);
        case 3:
            return new LibraryNameIndex(p, s);
        case 4:
            return new LibraryIdIndex(p, s);
        case 5:
            return new AllElementNameIndex(p, s);
        case 6:
            return new ElementNameIndex(p, s);
        case 7:
            return new NodeFilterIndex(p, s);
        case 8:
            return new IdAttributeIndex(p, s);
        case 9:
            return new MetadataValueIndex(p, s);
        case 12:
            return new PathValueIndex(p, s);
        case 1:
        case 2:
            return new NodeFullTextIndex(p, s);
        case 10:
        case 11:
            return new MetadataFullTextIndex(p, s);
        default:
            throw new MinetraException(MinetraException.INTERNAL_ERROR,
                    "Unknown index type " + type + " (page: " + p.getPageId()
                            + " slot: " + s + ")");
        }
    }

    public static IndexBase open(Page p, int s) {
        // The type code is read from the stored object itself, so open needs no knowledge of which
        // index class was saved there.
        int type = typeAt(p, s);
        return create(p, s, type);
    }

    public abstract void bindSegment(ContainerNode doc, AbstractSegment segment);

    public final void attachTo(ContainerNode doc) {
        // Binds to the root segment that the document returns from getLockedRoot.
        bindSegment(doc, doc.getLockedRoot());
    }

    public abstract String getStoredName();

    public abstract void setStoredName(String name);

    public String getName() {
        return getStoredName();
    }

    public void setName(String name) {
        // Empty names are rejected before setStoredName runs, so the stored name is never changed
        // to an empty value.
        Assert.paramNotEmpty(name, "name");
        setStoredName(name);
    }

    public abstract ContainerNode getOwnerDocument();

    public abstract void setOwnerDocument(ContainerNode doc);

    /** iterator for selecting or iterating a range of keys */
    private final class KeyIteratorWrapper extends
            ReadOnlyIterator<Object> implements MinetraIndexKeyIteratorIf,
            IndexKeyIterator {
        /**
         * The key source that supplies both the keys and, through currentKeyValues, the timestamps
         * for the current key.
         */
        private final AbstractLongSource all;
        /**
         * The key most recently returned by next. getNodes depends on it, so it is only meaningful
         * after next has been called at least once.
         */
        private Object current;

        public KeyIteratorWrapper(AbstractLongSource iterator) {
            this.all = iterator;
        }

        public boolean hasNext() {
            return all.hasNext();
        }

        public Object next() {
            return current = all.next();
        }

        public DocumentNodeIterator getNodes() {
            Stamped values = all.currentKeyValues();
            // The nodes for the current key are wrapped with lock type 0. A null timestamp source
            // gives an empty iterator.
            return wrapNodes(values, 0, current);
        }

        public NodeIterator getNodeIterator() {
            return getNodes();
        }
    }

    /** Opens an iterator over a range of keys. */
    public abstract AbstractLongSource openKeyIterator(Object startKey,
            Object endKey, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending);

    public final KeyIteratorWrapper getKeyRange(Object startKey, Object endKey,
            boolean startPrefix, boolean endPrefix, boolean startExclusive,
            boolean endExclusive, boolean descending) {
        AbstractLongSource iterator = openKeyIterator(startKey, endKey,
                startPrefix, endPrefix, startExclusive, endExclusive, descending);
        return new KeyIteratorWrapper(iterator);
    }

    public final KeyIteratorWrapper getKeys() {
        // Null bounds with every prefix and exclusive flag off cover the whole key space in
        // ascending order. The other shortcuts change only the start key or the direction.
        return getKeyRange(null, null, false, false, false, false, false);
    }

    public final KeyIteratorWrapper getKeysFrom(Object startKey) {
        return getKeyRange(startKey, null, false, false, false, false, false);
    }

    public final KeyIteratorWrapper getKeysDescending() {
        return getKeyRange(null, null, false, false, false, false, true);
    }

    public final KeyIteratorWrapper getKeysDescendingFrom(Object startKey) {
        return getKeyRange(startKey, null, false, false, false, false, true);
    }

    public abstract PersistentNode fetchNode(long timestamp, int lockType);

    /** Iterates the nodes stored under one key. */
    private final class NodeIteratorWrapper extends
            ReadOnlyIterator<MinetraNodeIf> implements
            DocumentNodeIterator {
        private final Stamped iterator;
        private final int lockType;
        private final Object key;

        private NodeIteratorWrapper(Stamped iterator, int lockType, Object key) {
            this.iterator = iterator;
            this.lockType = lockType;
            this.key = key;
        }

        public boolean hasNext() {
            // next calls getTimestamp, which moves past the current timestamp, so hasNext and next
            // must be called in turns.
            return iterator.hasTimestamp();
        }

        public PersistentNode next() {
            long value = iterator.getTimestamp();
            return fetchNode(value, lockType);
        }

        public int size() {
            // size makes a new lookup for the same key instead of reading this iterator. The count
            // therefore covers every timestamp under the key, however many have already been
            // returned by next, and it is 0 when the lookup gives null.
            Stamped itr = lookupStamped(key, lockType);
            int count = 0;
            if (itr != null)
                while (itr.hasTimestamp()) {
                    itr.getTimestamp();
                    ++count;
                }
            return count;
        }
    }

    public final DocumentNodeIterator getNodesByKey(Object key) {
        // Lock type 0 is used when the caller does not give one.
        return getNodesByKeyWithLock(key, 0);
    }

    public final DocumentNodeIterator getNodesByKeyWithLock(Object key,
            int lockType) {
        Stamped iterator = lookupStamped(key, lockType);
        return wrapNodes(iterator, lockType, key);
    }

    private DocumentNodeIterator wrapNodes(Stamped iterator, int lockType,
            Object key) {
        // A key with no entries gives an empty iterator, never null.
        if (iterator == null)
            return new EmptyDocumentNodeIterator();
        return new NodeIteratorWrapper(iterator, lockType,
                key);
    }

    public final PersistentNode getNodeByKey(Object key) {
        return getNodeByKeyWithLock(key, 0);
    }

    public final PersistentNode getNodeByKeyWithLock(Object key, int lockType) {
        Stamped iterator = lookupStamped(key, lockType);
        // Only the first timestamp under the key is used. Any other nodes stored under the same
        // key are ignored, and a missing key gives null.
        if (iterator != null && iterator.hasTimestamp()) {
            return fetchNode(iterator.getTimestamp(), lockType);
        } else {
            return null;
        }
    }

    /**
     * Looks up the node timestamps stored under a key.
     * 
     * @return the timestamps, or null if there are none
     */
    public abstract Stamped lookupStamped(Object keyValue, int lockType);

    public abstract void applyOptions();

    public String getElementURI() {
        return null;
    }

    public String getElementName() {
        return null;
    }

    public String getAttributeURI() {
        return null;
    }

    public String getAttributeName() {
        return null;
    }

    public String[] getSelectedElementIndexNames() {
        return null;
    }

    public String getMetadataKeyName() {
        return null;
    }

    public String getAnalyzerClassName() {
        return null;
    }

    public String getPathIndexPath() {
        return null;
    }

    public void flushIndex() {
        // Flushing deletes the persistent object itself through deleteObject.
        deleteObject();
    }

    public final void rebuildIndex() {
        ContainerNode doc = getOwnerDocument();
        // The rebuild is queued on the owner document's index adder, and doAddIndexes then
        // performs the queued work. Calling only the first step would leave the rebuild pending.
        MinetraIndexAdderIf indexAdder = doc.getIndexAdder();
        indexAdder.rebuildIndex(this);
        indexAdder.doAddIndexes();
    }

    public abstract ContainerNode getStoredLibraryNode();

    @Override
    public void writeExtra(Serializer out) throws IOException {
        // Only the segment id is written. readExtra must read it back in the same position to find
        // the segment again.
        out.writeString(getSegment().getId());
    }

    @Override
    public void readExtra(BinaryDeserializer in) throws IOException {
        String segmentId = in.readString();
        AbstractSegment segment = in.getNodeById(segmentId);
        // The owner comes from getStoredLibraryNode and not from getOwnerDocument, and the segment
        // is looked up by id through the deserializer.
        ContainerNode owner = getStoredLibraryNode();
        bindSegment(owner, segment);
    }

    public MinetraSessionIf getSession() {
        return super.getBaseSession();
    }
}
