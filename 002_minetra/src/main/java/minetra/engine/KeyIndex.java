/*
 * Converts typed key values to byte arrays for a persistent index and back, leaving tree storage,
 * lookup and cursors to subclasses that create and forPage pick by a type number. keyType selects
 * the encoding, and composite keys (type 12) take each part's type from a chain of IndexNodes that
 * starts at getRootNode and is built by addPathIndex through createNode and setRoot. Sizing
 * (keySize, listEncodedSize) must agree byte for byte with writing (encodeKey, writeKeyList),
 * because every buffer is allocated from the computed size before it is filled. Numeric encodings
 * flip the sign bit or invert the bits so that signed values become order-preserving unsigned
 * patterns. compareBytes then orders encoded keys as unsigned bytes.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An index is a btree that indexes some value. An index entry consists of a
 * key and a value. When an index entry is inserted, then this means that
 * the <code>key</code> and this <code>value</code> are inserted in the index.
 * Depending on which key and value, an entry implies a different type of
 * index, and the index will be treated as such by the clients.
 */
public abstract class KeyIndex extends PersistentObject implements MinetraAuthorityIf {
    /**
     * Creates an index stored at the given page slot.
     *
     * @param   page   the page to which this index belongs.
     * @param   slot    the slot within this page.
     */
    public KeyIndex(Page page, int slot) {
        super(page, slot);
    }
    
    
    
    /**
     * Type 0 creates a BtreeKeyIndex and type 1 a ConcurrentIndex; any other value throws error 2.
     */
    public static KeyIndex create(Page page, int slot, int type) {
        switch (type) {
            case 0:
                return(new BtreeKeyIndex(page, slot));
            case 1:
                return(new ConcurrentIndex(page, slot));
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown index type " + type + " (page: " + page.getPageId() + " slot: " + slot + ')');
        }
    }

    
    
    
    /*
     * Instantiates the index stored at the given page slot, using the type recorded there.
     */
    public static KeyIndex forPage(Page page, int slot) {
        // typeAt supplies the stored type number, so a slot holding any number other than 0 or 1
        // makes create throw.
        int type = typeAt(page, slot);
        return(KeyIndex.create(page, slot, type));
    }
    
    
    /**
     * Selects the encoding used by keySize, encodeKey and decodeKey; for 12 the key is a List
     * whose parts are typed by the node chain from getRootNode.
     */
    public abstract int keyType();
    
    public abstract void insertEntry(Object aKey, long aValue, int aValue2, boolean checkKeyInUniqueIndex);
    
    public abstract void setEntry(Object aKey, long aValue, int aValue2);
    
    public abstract AbstractLongSource lookup(Object aWantedKey, Object aComparableKey, boolean includeStartKey, boolean includeEndKey, boolean iter, boolean prefetch, boolean includedStartReverseScan);
    
    public abstract Stamped findEntry(Object key, int aStatementId);
    
    public abstract Stamped findByPath(ExecutionPlan query, List<?> keys, int aStatementId);
    
    
    public abstract long reserve(int aSize, long anEntry);
    
    public abstract CacheClient openCursor(ByteBudgetFlusher aCurrentIndexCursorFlushers, boolean search);

    
    /**
     * Lays out key bytes, a zero terminator, then the 8-byte value, plus a 2-byte position when
     * valueSize is 10; for example a 4-byte key with valueSize 10 gives 15 bytes, with the value
     * at 5..12 and the position at 13..14.
     */
    public final byte[] encodeEntry(Object key, long value, int position, int valueSize, boolean checkSize) {
        
        int keylen = keySize(key);
        // 1 extra for terminator of key
        int total = keylen + valueSize + 1;
        // The limit covers key, terminator and value together, and is checked before allocation,
        // so an oversized key throws before anything is built.
        if (checkSize) {
            checkKeySize(total, key);
        }
        byte[] searchKey = new byte[total];
        // The byte at index keylen is never written, so it keeps the zero a new Java array starts
        // with and serves as the terminator.
        encodeKey(searchKey, 0, key);
        Page.writeLong(searchKey, keylen + 1, value);
        // Only 8 and 10 are accepted; with 8 the position argument is ignored.
        switch (valueSize) {
            case 8:
                break;
            case 10:
                Page.writeShort(searchKey, keylen + 9, position);
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown valueSize " + valueSize);
        }
        return(searchKey);
    }
    
    
    /**
     * Rejects an entry whose total encoded length exceeds the subclass limit for the session's
     * page size, reporting both the key and that limit.
     */
    public final void checkKeySize(int total, Object key) {
        int pagesize = getBaseSession().getPageSize();
        int maxLength = getMaxKeyLength(pagesize);
        if (total > maxLength) {
            Object[] args = new Object[]{key, new Integer(maxLength)};
            throw new MinetraException(MinetraException.INDEX_KEY_TOO_LARGE, args);
        }
    }
    
    
    
    public abstract int getMaxKeyLength(int pagesize); 
    


    /**
     * Returns -2 or +2 when a byte differs, -1 or +1 when one range is a strict prefix of the
     * other, and 0 when both are equal; for example {1,2} against {1,2,3} gives -1, and a first
     * byte 0x01 against 0xFF gives -2.
     */
    public static final int compareBytes(byte[] buf1, int off1, int len1, byte[] buf2, int off2, int len2) {
        
        int i;
        
        int compareLen = Math.min(len1, len2);
        for (i = 0; i < compareLen; i++) {
            // Java bytes are signed, so the test below masks with 0xFF; unmasked, 0xFF would read
            // as -1 and sort before 0x01.
            int b1 = buf1[off1 + i];
            int b2 = buf2[off2 + i];
            if (b1 != b2) {
                return(((b1 & 0xFF) < (b2 & 0xFF)) ? -2 : +2);
            }
        }
        if (len1 == len2) {
            return(0);
        }
        //Return -1 and 1, since one key is a prefix of another and can thus not be equal
        return(len1 == compareLen ? -1 : +1);
    }
    
    
    // Compares two byte arrays
    public static final int compareWithOffset(byte[] searchKey, byte[] another, int offset, int keylen) {
        // Compares the whole of searchKey with keylen bytes of another starting at offset, so a
        // key can be matched inside a larger stored entry.
        return(KeyIndex.compareBytes(searchKey, 0, searchKey.length, another, offset, keylen));
    }
    
    
    /**
     * Compares two whole arrays; a key that is a prefix of the other sorts first with result -1.
     */
    public final static int compareKeys(byte[] key1, byte[] key2) {
        return(KeyIndex.compareWithOffset(key1, key2, 0, key2.length));
    }   

        
    
    /**
     * Start of the node chain that gives the type of each part of a composite key; buildPath sets
     * it through setRoot.
     */
    public abstract IndexNode getRootNode();
    
    
    // Key types 0 (string) and 6 (document string) have variable length and need a terminator
    private static boolean isVariableKey(int keytype) {
        return((keytype == 0) || (keytype == 6));
    }
    
    
    
    
    /**
     * Byte length of a key without any terminator; each case must match the bytes writeKey
     * produces for the same type.
     */
    private int encodedSize(Object key, int keytype) {
        int keylen;
        switch (keytype) {
            case 0:
                keylen = Page.getUtf8Length((String)key);
                break;
            case 1:
            case 3:
                keylen = 4;
                break;
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 11:
                keylen = 8;
                break;
            case 6:
                // An 8-byte document id followed by the UTF-8 bytes of the string.
                keylen = 8 + Page.getUtf8Length(((NodeFilterIndex.DocumentString)key).string);
                break;
            case 7:
            case 10:
                keylen = 12;
                break;
            case 12:
                List list = (List)key;
                // Composite keys are sized part by part against the node chain, starting at the
                // first element.
                keylen = listEncodedSize(list, 0, list.size());
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keyType());
            }
        return(keylen);
    }
    
    /**
     * Sums the encoded sizes of list elements from start, typing each by the matching node in the
     * chain; for a string node then an int node, ["ab", 5] gives 2 + 1 terminator + 4 = 7 bytes.
     */
    public final int listEncodedSize(List<?> list, int start, int end) {
        IndexNode node = getRootNode();
        // If this nodes has not enough elements to go past 'start'
        for (int i = 0; i < start; i++) {
            node = node.getNext();
            // A chain with no node at position start yields size 0.
            if (node == null) {
                return(0);
            }
        }
            
        // listIterator throws IndexOutOfBoundsException when start is greater than the list size.
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return(0);
        }
        int total = 0;
        for (int i = start; i < end; i++) {
            Object nodekey = iterator.next();
            if (nodekey == null) {
                // If key is a list and prefix matching is used, let iteration stop here
                break;
            }
            int nodekeytype = node.getKeyType();
            total += encodedSize(nodekey, nodekeytype);
            // Stopping here, before the terminator is counted, means the last component never gets
            // a terminator byte; writeKeyList stops at the same point.
            if (!iterator.hasNext()) {
                break;
            }
            node = node.getNext();
            if (node == null) {
                break;
            }
            if (isVariableKey(nodekeytype)) {
                //Add one byte for a terminator
                total++;
            }
        }
        return(total);
    }
    
    
    
    /**
     * For type 12 this is the composite size from listEncodedSize.
     */
    public final int keySize(Object key) {
        int keytype = keyType();
            return(encodedSize(key, keytype));
    }
    


    /**
     * Writes one key of the given type at offset; the caller must have sized buf with encodedSize
     * for the same key and type.
     */
    private void writeKey(byte[] buf, int offset, Object key, int keytype) {
        switch (keytype) {
            case 0:
                Page.writeString(buf, offset, (String)key);
                break;
            case 1:
                // Flipping the sign bit maps signed order onto unsigned order: -1 becomes
                // 0x7FFFFFFF and 0 becomes 0x80000000.
                Page.writeInt(buf, offset, ((Integer)key).intValue() ^ 0x80000000);
                break;
            case 2:
                Page.writeLong(buf, offset, ((Long)key).longValue() ^ 0x8000000000000000L);
                break;
            case 3:
                int floatbits = Float.floatToRawIntBits(((Float)key).floatValue());
                // Non-negative floats get the sign bit set, and negative floats have all bits
                // inverted so that larger magnitudes give smaller patterns; 1.0f becomes
                // 0xBF800000, -1.0f becomes 0x407FFFFF and -2.0f becomes 0x3FFFFFFF.
                Page.writeInt(buf, offset, (floatbits >= 0) ? (floatbits ^ 0x80000000) : ~floatbits);
                break;
            case 4:
                long doublebits = Double.doubleToRawLongBits(((Double)key).doubleValue());
                Page.writeLong(buf, offset, (doublebits >= 0) ? (doublebits ^ 0x8000000000000000L) : ~doublebits);
                break;
            case 5:
                // Node keys are stored as their raw object id with no sign flip.
                Page.writeLong(buf, offset, ((DocumentNode)key).getObjectId());
                break;
            case 6:
                NodeFilterIndex.DocumentString ds = (NodeFilterIndex.DocumentString)key;
                Page.writeLong(buf, offset, ds.document.getObjectId());
                // The string follows the 8-byte document id directly, as the 8 + UTF-8 length in
                // encodedSize expects.
                Page.writeString(buf, offset + 8, ds.string);
                break;
            case 7:
                // Formula from dateTime to seconds:
                // dateTime.seconds = second + 60 * (minute + 60 * (hour + 24 * (day + 31 * month)));
                DateTimeValue dt = new DateTimeValue((String)key);
                dt.normalize();
                int dtYear = dt.getYear();
                // For month 2, day 3, 04:05:06 this gives 6 + 60 * (5 + 60 * (4 + 24 * (3 + 31 *
                // 2))) = 5630706; readKey divides it back out.
                int dtSeconds = dt.getSecond() + 60 * (dt.getMinute() + 60 * (dt.getHour() + 24 * (dt.getDay() + 31 * dt.getMonth())));
                int dtNanoSeconds = dt.getNanos();
                Page.writeInt(buf, offset, dtYear ^ 0x80000000);
                Page.writeInt(buf, offset + 4, dtSeconds ^ 0x80000000);
                Page.writeInt(buf, offset + 8, dtNanoSeconds ^ 0x80000000);
                break;
            case 8:
                // Formula from date to days:
                // date.days = day + 31 * month
                DateValue d = new DateValue((String)key);
                d.normalize();
                int dYear = d.getYear();
                // Month 2, day 3 gives 3 + 31 * 2 = 65.
                int dDays = d.getDay() + 31 * d.getMonth();
                Page.writeInt(buf, offset, dYear ^ 0x80000000);
                Page.writeInt(buf, offset + 4, dDays ^ 0x80000000);
                break;
            case 9:
                // Formula from time to seconds:
                // time.seconds = second + 60 * (minute + 60 * hour);
                TimeValue t = new TimeValue((String)key);
                t.normalize();
                // 10:20:30 gives 30 + 60 * (20 + 60 * 10) = 37230.
                int tSseconds = t.getSecond() + 60 * (t.getMinute() + 60 * t.getHour());
                int tNanoSeconds = t.getNanos();
                Page.writeInt(buf, offset, tSseconds ^ 0x80000000);
                Page.writeInt(buf, offset + 4, tNanoSeconds ^ 0x80000000);
                break;
            case 10:
                DayTimeDuration dtd = new DayTimeDuration((String)key);
                // Long arithmetic keeps large day counts from overflowing; 1 day 02:03:04 gives 4
                // + 60 * (3 + 60 * (2 + 24 * 1)) = 93784.
                long dtdSeconds = dtd.getSecond() + 60L * (dtd.getMinute() + 60L * (dtd.getHour() + 24L * dtd.getDay()));
                int dtdNanoSeconds = dtd.getNanoSecond();
                Page.writeLong(buf, offset, dtdSeconds ^ 0x8000000000000000L);
                Page.writeInt(buf, offset + 8, dtdNanoSeconds ^ 0x80000000);
                break;
            case 11:
                YearMonthDuration ymd = new YearMonthDuration((String)key);
                // 2 years 5 months gives 5 + 12 * 2 = 29.
                long ymdMonths = ymd.getMonth() + 12L * ymd.getYear();
                Page.writeLong(buf, offset, ymdMonths ^ 0x8000000000000000L);
                break;
            case 12:
                List list = (List)key;
                writeKeyList(buf, offset, list, 0, list.size());
                break;
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keytype);
            }
    }
    
    /**
     * Writes list elements from start using the node chain for their types, in step with
     * listEncodedSize so that the bytes written fit the buffer sized from it.
     */
    public final void writeKeyList(byte[] buf, int offset, List<?> list, int start, int end) {
        
        IndexNode node = getRootNode();
        // If this nodes has not enough elements to go past 'start'
        for (int i = 0; i < start; i++) {
            node = node.getNext();
            if (node == null) {
                return;
            }
        }
            
        Iterator<?> iterator = list.listIterator(start);
        if (!iterator.hasNext()) {
            return;
        }
        for (int i = start; i < end; i++) {
            Object nodekey = iterator.next();
            if (nodekey == null) {
                //If key is a list and prefix matching is used, let iteration stop here
                break;
            }
            int nodekeytype = node.getKeyType();
            writeKey(buf, offset, nodekey, nodekeytype);
            if (!iterator.hasNext()) {
                break;
            }
            node = node.getNext();
            if (node == null) {
                break;
            }
            // The offset moves, and a terminator is written, only once a next element and a next
            // node are known to exist, which mirrors the sizing loop.
            offset += encodedSize(nodekey, nodekeytype);
            if (isVariableKey(nodekeytype)) {
                // A zero byte ends a string or document-string part so that the next part can
                // follow it.
                buf[offset++] = 0;
            }
        }
    }


    
    public final void encodeKey(byte[] buf, int offset, Object key) {
        int keytype = keyType();
        writeKey(buf, offset, key, keytype);
    }



    /**
     * Encodes only the key, with no terminator, value or size check, unlike encodeEntry; a null
     * key gives null.
     */
    public final byte[] encodeSearchKey(Object key) {
        if (key == null) {
            return(null);
        }
        int searchKeyLen = keySize(key);
        byte[] searchKey = new byte[searchKeyLen];
        encodeKey(searchKey, 0, key);
        return(searchKey);
    }



    /**
     * Inverse of writeKey; length is used only by the variable-length types and by the last part
     * of a composite key.
     */
    private Object readKey(byte[] buf, int offset, int length, int keytype) {
        switch (keytype) {
            case 0:
                return(Page.decodeString(buf, offset, offset + length));
            case 1:
                // Flipping the sign bit again restores the original int.
                return(new Integer(Page.readInt(buf, offset) ^ 0x80000000));
            case 2:
                return(new Long(Page.readLong(buf, offset) ^ 0x8000000000000000L));
            case 3:
                int floatbits = Page.readInt(buf, offset);
                // A stored pattern without its top bit set came from a negative float, so it is
                // inverted back; all other patterns only lose the sign bit.
                return(new Float(Float.intBitsToFloat((floatbits >= 0) ? ~floatbits : floatbits ^ 0x80000000)));
            case 4:
                long doublebits = Page.readLong(buf, offset);
                return(new Double(Double.longBitsToDouble((doublebits >= 0) ? ~doublebits : doublebits ^ 0x8000000000000000L)));
            case 5:
                return(PersistentNode.fromPosition(getBaseSession(), Page.readLong(buf, offset)));
            case 6:
                NodeFilterIndex.DocumentString ds = new NodeFilterIndex.DocumentString();
                ds.document = (DocumentNode)PersistentNode.fromPosition(getBaseSession(), Page.readLong(buf, offset));
                ds.string = Page.decodeString(buf, offset + 8, offset + length);
                return(ds);
            case 7:
                int dtYear = Page.readInt(buf, offset) ^ 0x80000000;
                int dtSeconds = Page.readInt(buf, offset + 4) ^ 0x80000000;
                int dtNanoSeconds = Page.readInt(buf, offset + 8) ^ 0x80000000;
                // 5630706 / 2678400 gives month 2, leaving 273906; / 86400 gives day 3, leaving
                // 14706; then 4 hours, 5 minutes and 6 seconds.
                int dtMonth = dtSeconds / (60 * 60 * 24 * 31);
                dtSeconds %= 60 * 60 * 24 * 31;
                int dtDay = dtSeconds / (60 * 60 * 24);
                dtSeconds %= 60 * 60 * 24;
                int dtHour = dtSeconds / (60 * 60);
                dtSeconds %= 60 * 60;
                int dtMinute = dtSeconds / 60;
                int dtSecond = dtSeconds % 60;
                DateTimeValue dt = new DateTimeValue(dtYear, dtMonth, dtDay, dtHour, dtMinute, dtSecond, dtNanoSeconds, 0, true, true);
                return(dt.toStringNoZone());
            case 8:
                int dYear = Page.readInt(buf, offset) ^ 0x80000000;
                int dDays = Page.readInt(buf, offset + 4) ^ 0x80000000;
                // 65 / 31 gives month 2 and 65 % 31 gives day 3.
                int dMonth = dDays / 31;
                int dDay = dDays % 31;
                DateValue d = new DateValue(dYear, dMonth, dDay, 0, true, true);
                return(d.toDateString());
            case 9:
                int tSeconds = Page.readInt(buf, offset) ^ 0x80000000;
                int tNanoSeconds = Page.readInt(buf, offset + 4) ^ 0x80000000;
                int tHour = tSeconds / (60 * 60);
                tSeconds %= 60 * 60;
                int tMinute = tSeconds / 60;
                int tSecond = tSeconds % 60;
                TimeValue t = new TimeValue(tHour, tMinute, tSecond, tNanoSeconds, 0, true, true);
                return(t.toStringNormalized());
            case 10:
                long dtdSeconds = Page.readLong(buf, offset) ^ 0x8000000000000000L;
                int dtdNanoSeconds = Page.readInt(buf, offset + 8) ^ 0x80000000;
                // 93784 / 86400 gives 1 day, leaving 7384, then 2 hours, 3 minutes and 4 seconds.
                int dtdDays = (int)(dtdSeconds / (60L * 60 * 24));
                dtdSeconds %= 60L * 60 * 24;
                int dtdHours = (int)(dtdSeconds / (60L * 60));
                dtdSeconds %= 60L * 60;
                int dtdMinutes = (int)(dtdSeconds / 60L);
                dtdSeconds %= 60L;
                DayTimeDuration dtd = new DayTimeDuration(dtdDays, dtdHours, dtdMinutes, (int)dtdSeconds, dtdNanoSeconds);
                return(dtd.toString());
            case 11:
                long ymdMonths = Page.readLong(buf, offset) ^ 0x8000000000000000L;
                // 29 months gives 2 years and 29 % 12 = 5 months.
                int ymdYears = (int)(ymdMonths / 12L);
                ymdMonths %= 12L;
                YearMonthDuration ymd = new YearMonthDuration(ymdYears, (int)ymdMonths);
                return(ymd.toString());
            case 12:
                // Walks the node chain from the root, decoding one part per node, so the chain
                // must be the one the key was written with.
                IndexNode node = getRootNode();
                int end = offset + length;
                List list = new ArrayList();
                while (true) {
                    int nodekeytype = node.getKeyType();
                    IndexNode next = node.getNext();
                    if (next == null) {
                        // The last key takes the rest of the buffer
                        list.add(readKey(buf, offset, end - offset, nodekeytype));
                        return(list);
                    }
                    // String parts are read up to their terminator by readStringInto, whose
                    // returned offset starts the next part; other parts are read with length 0 and
                    // the offset is advanced by their encoded size.
                    if (nodekeytype == 0) {
                        offset = Page.readStringInto(buf, offset, list);
                    } else {
                        Object nodekey = readKey(buf, offset, 0, nodekeytype);
                        list.add(nodekey);
                        offset += encodedSize(nodekey, nodekeytype);
                    }
                    node = next;
                }
            default:
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown keytype " + keyType());
        }
    }

    
    
    /**
     * Uses this index's key type; for type 12 the result is a List.
     */
    public final Object decodeKey(byte[] buf, int offset, int length) {
        int keytype = keyType();
        return(readKey(buf, offset, length, keytype));
    }


    
    /**
     * Creates a node.
     */    
    public abstract IndexNode createNode(int keyType);
    

    public abstract void setRoot(IndexNode aRoot);
    
    


    /**
     * Builds the chain of index nodes for the leaf values of a path index specification.
     */    

    public void addPathIndex(PathStep pathIndexSpec) {
        // Starts with no previous node, so the first leaf of the specification becomes the root.
        buildPath(pathIndexSpec, null);
    }
    
    
    /**
     * Depth-first walk that creates a node only for each step without a child value, typing it
     * from the step's value type, and returns the last node created; for children a (leaf) and b
     * with leaves c and d, the chain is a, c, d.
     */
    private IndexNode buildPath(PathStep spec, IndexNode prev) {
        PathStep child = spec.getFirstChildValue();
        if (child == null) {
            int valuetype = spec.getType();
            int keytype = NodeValueIndex.toKeyType(valuetype);
            IndexNode node = createNode(keytype);
            if (prev == null) {
                setRoot(node);
            } else {
                // Links the new node after the previous leaf, so all leaves form one chain in
                // depth-first order.
                prev.assign(node);
            }
            return(node);
        } else {
            do {
                prev = buildPath(child, prev);
                child = child.getNextSiblingValue();
            } while (child != null);
            return(prev);
        }
    }
    
    public abstract long allocateNextId();
    public abstract long peekNextId();
    
    public abstract void setNextId(long id);
  
    public abstract void setDepth(int aDepth);
    
    public abstract void updateStatistics();
    
    public abstract long getStoragePages();

    public abstract void flush();
    
    public abstract long getLockingContextId();

    /** Locks the index in the given mode through its page, as LibraryChildNode.lock does. */
    public void lock(int mode) {
        // The lock is taken on the page that holds this index, through getDataWithLock.
        getPage().getDataWithLock(mode);
    }
    
    public abstract MinetraAuthorityIf getAuthority();
    
    public abstract long getStorageSize();

    public abstract long getStorageCount();
    
    public MinetraSessionIf getSession() {
        // Returns the base session typed as the public session interface.
        return(super.getBaseSession());
    }
    
}
