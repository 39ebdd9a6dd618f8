/*
 * Abstract base for keyed indexes that hands storage to a KeyIndex which subclasses hold through
 * primaryIndex, secondaryIndex and setIndex. bindSegment chooses the implementation from option
 * bit 0x10: a BtreeKeyIndex when the bit is clear, a ConcurrentIndex when it is set. Lookups,
 * cursors, id allocation, flushing, locking and metadata always go to primaryIndex. Entry writes,
 * depth and statistics go to activeIndex, which uses secondaryIndex when the bit is clear. Options
 * are reread through readOptions on every call, so bit tests follow the stored value.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Date;
import java.util.List;

public abstract class KeyedIndexBase extends IndexBase {


    /**
     * Create a new Index
     *
     * @param page          the page that holds the index
     * @param slot          the slot, on page, of the index
     */
    public KeyedIndexBase(Page page, int slot) {
        super(page, slot);
    }

    public abstract KeyIndex primaryIndex();

    public abstract KeyIndex secondaryIndex();

    public abstract void setIndex(KeyIndex index);

    /**
     * Create the storage of this index
     *
     * @param segment the storage area to create the index in
     */
    @Override
    public void bindSegment(ContainerNode context, AbstractSegment segment) {
        // The owner document is set before the index is created, since the concurrent branch
        // receives the same context.
        setOwnerDocument(context);
        int keytype = getKeyType();
        boolean hasPosition = hasPositions();
        int options = getOptions();
        KeyIndex index;
        if ((options & 0x10) == 0) {
            // The B-tree gets a back-reference to this index as its containing index.
            BtreeKeyIndex btreeIndex = BtreeKeyIndex.createIndex(segment, keytype, hasPosition);
            btreeIndex.setContainingIndex(this);
            index = btreeIndex;
        } else {
            // The concurrent index receives the full options word, not just the key type.
            index = ConcurrentIndex.createIndex(context, segment, keytype, hasPosition, options);
        }
        setIndex(index);
        // Key type 12 also registers a path index built from pathIndexSpec; with the defaults here
        // the key type is 0, so this needs a subclass override.
        if (keytype == 12) {
            PathStep pathIndexSpec = pathIndexSpec();
            index.addPathIndex(pathIndexSpec);
        }
    }

    /**
     * Default key type 0, which typeName reports as xs:string.
     */
    public int getKeyType() {
        return 0;
    }


    /**
     * Returns null by default, so pathIndexSpec yields null unless a subclass overrides this.
     */
    public <T extends AbstractPathStep<T>>T createFromFactory( NodeFactory<T> factory) {
        return null;
    }

    public final PathStep pathIndexSpec() {
        return createFromFactory(PathStep.FACTORY);
    }

    public final long getStorageSize() {
        return primaryIndex().getStorageSize();
    }
    public final long getStorageCount() {
        return primaryIndex().getStorageCount();
    }

    public boolean hasPositions() {
        return false;
    }

    /**
     * Bit 4 marks uniqueness; options 0x14, for example, are both unique and concurrent.
     */
    public final boolean isUnique() {
        return (getOptions() & 4) != 0;
    }

    /**
     * Bit 0x10 clear selects secondaryIndex and set selects primaryIndex, so write paths differ
     * between the two layouts.
     */
    private KeyIndex activeIndex() {
        if ((getOptions() & 0x10) == 0) {
            return secondaryIndex();
        } else {
            return primaryIndex();
        }
    }

    public final void addEntry(Object key, long value) {
        insertEntryAt(key, value, 0);
    }

    /**
     * The uniqueness flag is read from the options on each insert.
     */
    public final void insertEntryAt(Object key, long value, int position) {
        activeIndex().insertEntry(key, value, position, isUnique());
    }

    public final void updateEntry(Object key, long value) {
        updateEntryAt(key, value, 0);
    }

    public final void updateEntryAt(Object key, long value, int position) {
        activeIndex().setEntry(key, value, position);
    }


    public final void storeEntry(Object node, long nodeId, boolean afterCommit) {
        storeEntryAt(node, nodeId, 0, afterCommit);
    }

    /**
     * afterCommit true inserts a new entry; false overwrites through setEntry at the same
     * position.
     */
    public final void storeEntryAt(Object node, long nodeId, int position, boolean afterCommit) {
        if (afterCommit) {
            insertEntryAt(node, nodeId, position);
        } else {
            updateEntryAt(node, nodeId, position);
        }
    }

    public abstract int readOptions();

    public int getOptions() {
        return readOptions();
    }

    public abstract int getType();

    @Override
    public abstract String toString();

    public final CacheClient openCursor(ByteBudgetFlusher cache) {
        return primaryIndex().openCursor(cache, isUnique());
    }

    @Override
    public final AbstractLongSource openKeyIterator(Object fromKey, Object toKey, boolean typedFrom, boolean typedTo,
                                                    boolean inclusiveFrom, boolean inclusiveTo,boolean reverse) {
        return primaryIndex().lookup(fromKey, toKey, typedFrom, typedTo, inclusiveFrom, inclusiveTo, reverse);
    }

    @Override
    public final Stamped lookupStamped(Object key, int lock) {
        return primaryIndex().findEntry(key, lock);
    }

    public final Stamped findByPath(ExecutionPlan query, List<?> fixedKeys, int ftiIndex) {
        return primaryIndex().findByPath(query, fixedKeys, ftiIndex);
    }

    public boolean isKeySorted() {
        return true;
    }

    public long allocateNextId() {
        return primaryIndex().allocateNextId();
    }

    public long peekNextId() {
        return primaryIndex().peekNextId();
    }

    public void setNextId(long id) {
        primaryIndex().setNextId(id);
    }

    /**
     * A null string is written without quotes, so it can be told apart from the text "null".
     */
    public final void appendQuoted(StringBuilder sb, String str) {
        if (str == null) {
            sb.append("null");
        } else {
            sb.append("\"");
            sb.append(str);
            sb.append("\"");
        }

    }


    /**
     * The whole options word is passed to setDepth, not a single extracted field.
     */
    @Override
    public void applyOptions() {
        int options = getOptions();
        activeIndex().setDepth(options);
    }

    public void updateStatistics() {
        activeIndex().updateStatistics();
    }

    public final long getStoragePages() {
        return primaryIndex().getStoragePages();
    }

    /**
     * The primary index is flushed before the superclass flush runs.
     */
    @Override
    public void flushIndex() {
        primaryIndex().flush();
        super.flushIndex();
    }

    public void lock(int mode ) {
        primaryIndex().lock(mode);
    }

    public long getLockingContextId() {
        return primaryIndex().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment() {
        return primaryIndex().getSegment();
    }

    public MinetraAuthorityIf getAuthority() {
        return primaryIndex().getAuthority();
    }

    @Override
    public Date getCreated() {
        return primaryIndex().getCreated();
    }

    @Override
    public Date getLastModified() {
        return primaryIndex().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return primaryIndex().getOwner();
    }

    /**
     * Codes not listed return "unexpected type" rather than throwing.
     */
    public static String typeName(int type) {
        switch (type) {
            case 0:
                return "xs:string";
            case 256:
                return "xs:int";
            case 512:
                return "xs:long";
            case 768:
                return "xs:float";
            case 1024:
                return "xs:double";
            case 1536:
                return "xs:date";
            case 1280:
                return "xs:dateTime";
            case 1792:
                return "xs:time";
            case 3328:
                return "xs:yearMonthDuration";
            case 3584:
                return "xs:dayTimeDuration";
            default:
                return "unexpected type";
        }
    }


}
