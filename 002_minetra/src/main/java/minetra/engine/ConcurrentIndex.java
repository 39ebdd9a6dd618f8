/*
 * Keeps an index's keys in a separate store segment, which store() looks up from the current root
 * page number on every call. Keys, values and positions are encoded into byte arrays before they
 * reach the store: inserts go through writeHeader, updates through writeTrailer, and range lookups
 * through beginRecord, whose raw keys a small adapter decodes back into key objects. Bulk loading
 * uses an inner builder that drains the loaded heap into the store and then refreshes the key and
 * node counts. Locking, authority, owner and dates are all taken from the tree. setDepth and flush
 * both compact the store first; setDepth then points the header at a newly allocated segment.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Date;
import java.util.List;

/**
 * implements concurrent index storage
 *
 */
public final class ConcurrentIndex extends TreeHeaderCell {
    public ConcurrentIndex(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Each value takes 8 bytes, plus 2 when a position is kept, so hasPosition gives 10. The same
     * size is used to allocate the segment and to create the header, and later encodings read it
     * back through getValueSize.
     */
    public static ConcurrentIndex createIndex(ContainerNode owner, AbstractSegment segment, int keytype, boolean hasPosition, int options) {
        BaseSession session = owner.getSession();
        int valueSize = 8;

        if (hasPosition) {
            valueSize += 2;
        }

        long rootpage = session.allocateSegment(segment, valueSize, options);
        return create(owner, 1, rootpage, keytype, valueSize);
    }

    @Override
    public IndexNode createNode(int keytype) {
        return ConcurrentKeyTypeEntry.create(getTree(), keytype);
    }

    @Override
    public void setRoot(IndexNode node) {
        setKeyTypeListHead((ConcurrentKeyTypeEntry)node);
    }

    @Override
    public int getMaxKeyLength(int pagesize) {
        // Half of what is left after reserving 128 bytes of the page; for example, a 4096-byte
        // page allows (4096 - 128) / 2 = 1984 bytes.
        return (pagesize - 128) / 2;
    }

    /**
     * The store is resolved again on each call, so once setDepth has replaced the root page, every
     * later operation reaches the new segment.
     */
    private ConcurrentIndexStore store() {
        return getBaseSession().getSegmentImpl(getRootpage());
    }

    @Override
    public void insertEntry(Object key, long value, int position, boolean unique) {
        // Inserts encode with the final flag true and go to writeHeader; setEntry encodes the same
        // fields with the flag false and goes to writeTrailer.
        byte[] searchKey = encodeEntry(key, value, position, getValueSize(), true);
        store().writeHeader(searchKey);
    }

    @Override
    public void setEntry(Object key, long value, int position) {
        byte[] searchKey = encodeEntry(key, value, position, getValueSize(), false);
        store().writeTrailer(searchKey);
    }

    @Override
    public AbstractLongSource lookup(Object start, Object end,
                                     boolean startPrefix, boolean endPrefix,
                                     boolean startExclusive, boolean endExclusive,
                                     boolean descending) {
        byte[] startKey = encodeSearchKey(start);
        // The test compares references. When the same object is passed as both bounds, the start
        // key bytes are reused; equal but distinct objects are encoded separately.
        byte[] endKey = (end == start) ? startKey : encodeSearchKey(end);
        IndexCursor iterator =
            store().beginRecord(startKey, endKey, startPrefix, endPrefix,
                           startExclusive, endExclusive, descending);

        return new ConcurrentIndexKeyIterator(iterator);
    }

    @Override
    public Stamped findEntry(Object key, int lockType) {
        // Only the key is encoded here, with no value or position, into a buffer sized exactly by
        // keySize.
        int searchKeylen = keySize(key);
        byte[] searchKey = new byte[searchKeylen];
        encodeKey(searchKey, 0, key);
        return store().readPage(searchKey, lockType);
    }

    @Override
    public Stamped findByPath(ExecutionPlan query,
                               List<?> fixedKeys,
                               int ftiIndex) {

        // The prefix holds fixedKeys[0, ftiIndex) and the suffix holds (ftiIndex, size); the key
        // at ftiIndex is in neither. With 4 keys and ftiIndex 2, the prefix is keys 0 and 1 and
        // the suffix is key 3. With ftiIndex 0 the prefix is null; a negative ftiIndex leaves both
        // null; when ftiIndex is the last index, the suffix is null.
        byte[] prefix;
        if (ftiIndex > 0) {
            int len = listEncodedSize(fixedKeys, 0, ftiIndex);
            prefix = new byte[len];
            writeKeyList(prefix, 0, fixedKeys, 0, ftiIndex);
        } else {
            prefix = null;
        }
        byte[] suffix;
        if (ftiIndex >= 0 && ftiIndex+1 < fixedKeys.size()) {
            int len = listEncodedSize(fixedKeys, ftiIndex+1, fixedKeys.size());
            suffix = new byte[len];
            writeKeyList(suffix, 0, fixedKeys, ftiIndex+1, fixedKeys.size());
        } else {
            suffix = null;
        }

        return store().fetchPage(query, prefix, suffix);
    }

    @Override
    public long reserve(int lockType, long timeout) {
        return store().allocatePages(lockType, timeout);
    }

    /**
     * Adapts the store cursor: next() decodes each raw key with the enclosing index's decodeKey,
     * and currentKeyValues passes the cursor's current entry through unchanged.
     */
    private final class ConcurrentIndexKeyIterator extends AbstractLongSource {
        private final IndexCursor delegate;

        public ConcurrentIndexKeyIterator(IndexCursor iterator) {
            delegate = iterator;
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Object next() {
            byte[] next = delegate.next();
            return ConcurrentIndex.this.decodeKey(next, 0, next.length);
        }

        @Override
        public Stamped currentKeyValues() {
            return delegate.getCurrent();
        }
    }

    @Override
    public CacheClient openCursor(ByteBudgetFlusher cache, boolean unique) {
        return new ConcurrentIndexCreator(cache, unique);
    }

    /**
     * Bulk builder for this index; keyLength is the index value size, read once when the builder
     * is constructed.
     */
    private final class ConcurrentIndexCreator extends PageTreeBuilder {
        private final int keyLength = ConcurrentIndex.this.getValueSize();

        public ConcurrentIndexCreator(ByteBudgetFlusher cache, boolean unique) {
            super (cache, ConcurrentIndex.this);
        }

        @Override
        public byte[] makeSearchKey(Object key, long value, int position) {
            return getIndex().encodeEntry(key, value, position, keyLength, true);
        }

        @Override
        public long allocateRootPage() {
            // The root id comes from the owner id; no new page is allocated.
            return getRootId(ConcurrentIndex.this);
        }

        @Override
        public void appendToTree(byte[][] dataheap, int[] offsetheap) {

            // Each heap entry at slot 0 is a 2-byte unsigned length followed by that many key
            // bytes. It is copied out and written, and advanceHeap brings the next entry to slot 0
            // until none is left. Because this is a do-while, dataheap[0] must be non-null on
            // entry.
            ConcurrentIndexStore index = storeOf(ConcurrentIndex.this);

            // Take all the loaded keys
            do {
                int len = Page.readUnsignedShort(dataheap[0], offsetheap[0]);
                byte[] key = new byte[len];
                System.arraycopy(dataheap[0], offsetheap[0] + 2, key, 0, len);
                index.writeHeader(key);

                advanceHeap(dataheap, offsetheap, 0);
            } while (dataheap[0] != null);
            // Key and node counts are refreshed once, after all keys have been written.
            ConcurrentIndex.this.updateStatistics();
        }
    }

    @Override
    public void setDepth(int options) {
        // The tree is locked with mode 1 before the old store is compacted. A new segment with the
        // same value size is then allocated and becomes the root page that store() will use from
        // now on.
        getTree().lock(1);
        store().compact();

        BaseSession session = getBaseSession();
        AbstractSegment segment = getSegmentOfPage();
        int valuesize = getValueSize();

        long rootpage = session.allocateSegment(segment, valuesize, options);
        setRootpage(rootpage);
    }

    @Override
    public void updateStatistics() {
        // The store's array supplies the key count in element 0 and the node count in element 1.
        long[] statistics = store().getFreePages();
        setNumberOfKeys(statistics[0]);
        setNumberOfNodes(statistics[1]);
    }

    @Override
    public long getStoragePages() {
        return store().getStoragePages();
    }

    public static long getRootId(ConcurrentIndex index) {
        return index.getOwnerId();
    }

    public static ConcurrentIndexStore storeOf(ConcurrentIndex index) {
        return index.store();
    }

    @Override
    public void flush() {
        // The store is compacted before the header object itself is deleted.
        store().compact();
        deleteObject();
    }

    @Override
    public long getLockingContextId() {
        // Always 0 for this index.
        return 0L;
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return getTree();
    }

    /** The tree stands for the whole index, as for its authority, owner and dates. */
    @Override
    public void lock(int mode) {
        getTree().lock(mode);
    }

    @Override
    public Date getCreated() {
        return getTree().getCreated();
    }

    @Override
    public Date getLastModified() {
        return getTree().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return getTree().getOwner();
    }

    @Override
    public long allocateNextId() {
        // The id counter lives in the store, so peekNextId and setNextId act on the same value.
        return store().allocateNextId();
    }

    @Override
    public long peekNextId() {
        return store().peekNextId();
    }

    @Override
    public void setNextId(long id) {
        store().setNextId(id);
    }
}
