/*
 * Stores a variable-length record in one page slot and reads or rewrites its fields in place: a
 * flag byte, a varlong size, a varint capacity, a zigzag-encoded varlong root stored as an offset
 * from the object id, then raw payload bytes. Every accessor repeats the same lookup: the slot
 * table gives start and end offsets, an empty range raises OBJECT_DEAD, and a first byte of -128
 * or -127 redirects to another page and slot. Element access and growth hand the capacity and
 * decoded root to inherited tree helpers. Writes that change a field's length go through
 * removeBytes or makeRoom, and whenever makeRoom returns true the record is looked up again before
 * writing.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field order inside the record matters: each accessor finds a field by skipping the encoded
 * lengths of every field before it, so inserting or reordering a field means changing all of these
 * skip sequences together.
 */
public abstract class PagedArray extends PersistentObject {
    public PagedArray(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Only wraps an existing page and slot in a Blob handle; nothing on the page is read or
     * checked here.
     */
    public static Blob fromSlot(Page page, int slot) {
        return new Blob(page, slot);
    }
    
    public static Blob fromSlotTyped(Page page, int slot, int type) {
        return new Blob(page, slot);
    }

    /**
     * Allocates a fresh four-byte slot, placed by passing the owner's page number to allocate, and
     * writes only the first byte of it.
     */
    public static Blob create(BlobNode owner) {
        BaseSession session = owner.getBaseSession();
        int len = 1;

        // header byte: [flags]
        int offsetSize = len;
        len += 1;

        // slotlen
        len += 2;

        // allocate it
        long ps = allocate(session, owner.getPageNumber(), len);
        // allocate returns a combined page-and-slot value; getPageOf and slotOf split it back into
        // the page and the slot index.
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);

        // initialize header
        byte[] data = page.getDataForWrite();
        // The slot table entry at offset holds the record's start position as an unsigned short;
        // the end position sits two bytes before it.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Writes the flag byte with a value above -127, so later lookups read this slot directly
        // instead of following a redirect.
        data[start] = (byte) 0x7f;
        
        // done
        return new Blob(page, slot);
    }

    /**
     * Flushes the session before reading, then returns the varlong that follows the flag byte of
     * the resolved record.
     */
    private long readSize() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The end bound is read from offset - 2, the entry just before this slot's start entry.
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end at or before start means the slot has no bytes; the exception names the class,
        // page and slot.
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        // The only byte values at or below -127 are -128 and -127, so this branch handles both
        // redirect forms and nothing else.
        if (data[start] <= -127) {
            // With -128 the target is the object id plus the zigzag-decoded varlong after the
            // flag; with -127 it comes from getForwardedId. Example: an id of 1000 and a decoded
            // delta of -3 point at 997.
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            // The unsigned short at offset 27 bounds the slot index; the assertion checks that the
            // redirected slot exists on the target page.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        assert (fs < end);
        // The size always starts one byte past start, immediately after the flag byte.
        long size = readVarLong(data, fs);
        return size;
    }

    /**
     * Calls pin before reading; setSize calls unpin before writing.
     */
    public long getSize() {
        pin();
        return readSize();
    }

    /**
     * Rewrites the size field in place, growing or shrinking the record when the new varlong
     * encoding has a different length from the old one.
     */
    private void writeSize(long value) {
        // get the page and slot
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();

        // figure out exactly where the properties start and end
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }

        // resolve indirection
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // figure out where to start writing
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        fo = fs;
        assert (fo < end);
        // oldlen is the byte length of the size already stored and len that of the new value; only
        // their difference is inserted or removed at fo.
        oldlen = varLongSizeAt(data, fo);
        int len = varLongSize(value);

        // shift data
        if (len < oldlen) {
            // Example: an old encoding of 3 bytes and a new one of 1 byte drop 2 bytes at fo,
            // which moves every later field down by 2.
            removeBytes(data, slot, fo, oldlen - len);
        } else {
            if (len > oldlen) {
                // A true result means the record was relocated, so the page, slot, start and
                // redirect all have to be resolved again before writing.
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    // The field's distance from start is saved here because start changes when the
                    // record is moved, while this distance does not.
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    // Restores the write position inside the relocated record; without this the
                    // value would be written at the old page offset.
                    fo = start + relative;
                }
            }
        }
        // write the value
        writeVarLong(data, fo, value);
    }


    public void setSize(long value) {
        unpin();
        writeSize(value);
    }

    /**
     * Writes the size with no unpin call; readInto uses it on the object it has just allocated.
     */
    private void writeSizeUnchecked(long value) {
        writeSize(value);
    }

    /**
     * Skips the flag byte and the size's varlong, then reads the capacity varint that follows.
     */
    public int getCapacity() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        return capacity;
    }

    /**
     * Adds 32 to the capacity, has extendRoot build the new root for the old capacity and root,
     * and then rewrites the capacity and root fields together.
     */
    private void grow() {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        int capacitylen = varIntSizeAt(data, fs);
        long rootdiff = readVarLong(data, fs + capacitylen);
        // A stored root difference of 0 means no root; any other value is decoded as an offset
        // from the object id.
        long root = (rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff));
        int newcapacity = capacity + 32;
        // rel records the capacity field's distance from start before extendRoot runs, because the
        // record is looked up again afterwards and its start may have changed.
        int rel = fs - start;
        long newroot = extendRoot(capacity, root);
        slotpage = getPage();
        data = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        fs = start + rel;
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // Capacity and root are adjacent, so they are treated as one span: oldlen covers both old
        // encodings and len both new ones, and a single removeBytes or makeRoom adjusts the
        // difference.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen) {
            removeBytes(data, slot, fs, oldlen - len);
        } else {
            if (len > oldlen) {
                if (makeRoom(data, slot, fs, len - oldlen)) {
                    int relative = fs - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fs = start + relative;
                }
            }
        }
        // The root difference is written straight after the new capacity, at fs plus the
        // capacity's new encoded length.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Calls grow until the stored capacity reaches the request. Example: from capacity 0, a
     * request for 70 grows to 32, 64 and then 96, three calls in total.
     */
    public void ensureCapacity(int capacity) {
        while (getCapacity() < capacity) {
            grow();
        }
    }

    /**
     * Decodes capacity and root from the record and lets getEntry find the element for index.
     */
    public long getElement(int index) {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        assert (fs < end);
        long root = readVarLong(data, fs);
        // A raw root of 0 stays 0 and is passed on as no root; any other value becomes an absolute
        // id.
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        long id = getEntry(capacity, root, index);
        return id;
    }

    /**
     * Reads capacity and root the same way as getElement and passes the value unchanged to
     * setEntry.
     */
    public void setElement(int index, long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        assert (fs < end);
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        long id = value;
        setEntry(capacity, root, index, id);
    }

    /** Release array elements. Only to be called from beforeDelete. */
    private void releaseElements() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        assert (fs < end);
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // freeTree receives the capacity and root decoded above, the same pair that getElement
        // passes to getEntry.
        freeTree(capacity, root);
    }

    /**
     * Copies payload bytes, starting srcPos bytes into the payload, into dest and returns how many
     * were copied.
     */
    public int copyTo(int srcPos, byte[] dest, int destPos, int length) {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // skip past the flags, size, capacity, and root, leaving fs pointing to
        // the data
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        fs = fs + varLongSizeAt(data, fs);

        assert (fs <= end);
        int copystart = fs + srcPos;
        // Copying stops at the record's end. Example: with fs at 10, end at 100, srcPos 5 and
        // length 200, copystart is 15 and 85 bytes are copied. If copystart passes end, copylen is
        // negative and System.arraycopy throws IndexOutOfBoundsException.
        int copylen = Math.min(end - copystart, length);
        System.arraycopy(data, fs + srcPos, dest, destPos, copylen);
        return copylen;
    }

    /**
     * Measures the resolved page rather than the record: after any redirect it reports the page
     * that actually holds the record.
     */
    public int getUsedSpace() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int nslots = Page.readUnsignedShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        // The unsigned short stored at the slot offset for index nslots is read as a position and
        // subtracted from that offset.
        int freespace = Page.readUnsignedShort(data, endoffset);
        return endoffset - freespace;
    }

    /**
     * Replaces the whole payload after the root field with len bytes from src, resizing the record
     * by the difference first.
     */
    public void writeBytes(byte[] src, int srcPos, int len) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        fs = fs + varLongSizeAt(data, fs);
        // The old payload runs from fs to the record end, so its length is end - fs.
        int oldlen = end - fs;
        if (len < oldlen) {
            removeBytes(data, slot, fs, oldlen - len);
        } else {
            if (len > oldlen) {
                if (makeRoom(data, slot, fs, len - oldlen)) {
                    int relative = fs - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
                    if (data[start] <= -127) {
                        long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fs = start + relative;
                }
            }
        }
        // Copies the new payload only after any relocation has been resolved, so fs and data point
        // at the record's current bytes.
        System.arraycopy(src, srcPos, data, fs, len);
    }

    @Override
    public void beforeDelete() {
        // Releasing the elements before deletion hands the tree under the root to freeTree.
        releaseElements();
    }

    /**
     * Emits the flag byte and the size bytes exactly as stored, then calls writeExtra.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        assert (fs < end);
        int len = varLongSizeAt(data, fs);
        // The size is copied as its raw encoded bytes, with its length taken from varLongSizeAt.
        serializer.writeBytes(data, fs, len);
        fs = fs + len;
        int capacity = readVarInt(data, fs);
        fs = fs + varIntSize(capacity);
        long rootdiff = readVarLong(data, fs);
        fs = fs + varLongSize(rootdiff);
        writeExtra(serializer);
        return stack;
    }

    /**
     * Rebuilds an object from a stream: reads one flag byte, allocates a four-byte slot on the
     * page of the owner from peekOwner, copies the flag into the slot and binds this object to it
     * with setLocation. It then reads a long through readLong, stores it as the size and calls
     * readExtra. The order matters: writeSizeUnchecked resolves the record through getPage and
     * getSlot, so setLocation has to run before it.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        
        // --state--
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        // allocate it
        BaseSession session = deserializer.getTypeSystem();
        int len = 1;
        len += 1;
        len += 2;
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);

        // write the flags into the slot header
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }

        // set the page and slot
        setLocation(page, slot);

        // --finals and properties--
        long value = deserializer.readLong();

        // set the property
        writeSizeUnchecked(value);

        // read extra
        readExtra(deserializer);

        // done, no continuation
        return stack;

    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) { throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")")); }
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        fs++;
        fs = fs + varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        fs = fs + varIntSizeAt(data, fs);
        assert (fs < end);
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        collectTreeRoot(seen, capacity, root);
        collectChildren(seen, todo);

    }
}
