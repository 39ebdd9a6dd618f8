/*
 * Reads and rewrites one variable-length record in a page slot. The record holds one flags byte
 * and a varint int value. It then holds two growable arrays, each stored as a varint capacity plus
 * a zigzag varlong root offset, and ends with a zigzag varlong link to a ContainerNode. Every
 * accessor first resolves the slot to its start and end bytes, and follows a forwarding marker to
 * another page and slot when the flags byte is -128 or -127. It then walks past the earlier
 * variable-length fields to reach its own. Writers resize the field in place and resolve the
 * record again whenever makeRoom returns true or extendRoot has run. writeInto, readInto and
 * collectReferences walk the same layout to serialize, rebuild and trace references.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for records holding an int value, two object arrays and a link to a node.
 */
public abstract class PageArray extends NameBase {
    public PageArray(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a fresh page and builds a 7-byte record in slot 0. The bytes are the flags byte,
     * the int value, first capacity, first root, second capacity, second root and link, each
     * counted here as one byte. The len arithmetic must keep matching the field order the
     * accessors below walk, and readInto repeats it. Returns a handle to that page and slot.
     */
    public static ArrayHandle create(AbstractSegment segment, boolean temporary, boolean Type) {
        BaseSession session = segment.getSession();
        int len = 1;
        int offsetSize = len;
        len++;
        len += 2;
        len += 2;
        int offsetParent = len;
        len++;
        // Temporary segments get page type 1 and all others page type 3; readInto always uses 3.
        int pagetype = temporary ? 1 : 3;
        Page page = session.allocateSegment(segment, pagetype);
        int slot = 0;
        byte[] data = initOwnerPage(page, len, 7);
        int offset = slotOffset(data, slot);
        // The slot's entry in the offset table gives the record's start byte, which is the flags
        // byte written below.
        int start = Page.readUnsignedShort(data, offset);
        // flags byte: low bits set, bit 6 holds the type
        data[start] = 63;
        // Type sets bit 6, so the flags byte becomes 63 when Type is false and 127 when it is
        // true. Neither value is -128 or -127, so a new record is never read as forwarded.
        data[start] |= (Type ? 1 : 0) << 6;
        return new ArrayHandle(page, slot);
    }

    /** Read the value. */
    private int readIntValue() {
        // The session is flushed before the bytes are read. getLink does the same; the other
        // readers here skip this step.
        flushSession();

        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        // The record's start sits at the slot's table offset and its end two bytes before it. Both
        // are unsigned shorts that index into the same page data.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An empty or inverted byte range means the slot no longer holds a live record. The error
        // names the class, page number and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // A signed flags byte of -128 or -127 marks a forwarded record, and these are the only
        // byte values that pass this test. The real bytes are then read from another page and
        // slot, and start and end are taken again from there.
        if (data[start] <= -127) {
            // With -128 the target id is relative: a zigzag varlong follows the flags byte. For
            // object id 1000 and a stored 5, zigzagDecode gives -3, so the target is 997. With
            // -127 the id comes from getForwardedId instead.
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

// The target slot index must be below the unsigned short read from the target page's header; this
// is checked only when assertions are on.
assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The int value is the first field after the single flags byte.
        int fs = start;
fs++;
assert fs < end;
        int value = readVarInt(data, fs);

        return value;
    }

    /** Read the value. */
    public int getIntValue() {
        return readIntValue();
    }

    /** Write the value. */
    private void writeIntValue(int value) {
        Page slotPage = getPage();

        // getDataForWrite is used from the start because this method always ends by writing into
        // the record's bytes.
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // fo is the int field's offset in the resolved record, just past the flags byte.
        int oldlen = 0, fo = 0, fs = start;
fs++;
        fo = fs;
assert fo < end;
        // oldlen is the encoded width of the stored varint and newlen below is the width the new
        // value needs. Only a difference between them shifts the later fields.
        oldlen = varIntSizeAt(data, fo);

        int len = varIntSize(value);
        // A shorter encoding drops the surplus bytes at fo so the capacity, root and link fields
        // move up and stay adjacent.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result from makeRoom means the offsets held here may no longer point at the
            // record. The record is then resolved again from getPage and getSlot, including any
            // forwarding, before writing.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                // The field's distance from the record start is kept so its new position can be
                // found after the record is resolved again.
                int relative = fo - start;

                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    slotPage = findPage(refPageId);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                // The field now sits at the same distance from the new start. When makeRoom
                // returns false the old data, slot and fo stay in use.
                fo = start + relative;
            }
        }

        // The value is written only after the space exactly fits its varint width.
        writeVarInt(data, fo, value);
    }

    /** Write the value. */
    public void setIntValue(int value) {
        writeIntValue(value);
    }

    /** Get the capacity of the array. */
    public int getCapacity() {
        // The first array's capacity follows the flags byte and the varint int value. It is read
        // without flushing the session.
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
// Skips the int value, whose width varies with its magnitude, to land on the first capacity field.
fs += varIntSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        return capacity;
    }

    /**
     * Grow the array page(s) by one block of 32 elements.
     */
    private void growArray() {
        // Reads the first array's capacity and root, extends the tree through extendRoot, then
        // rewrites both fields with the capacity raised by 32.
        Page slotPage = getPage();

        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);

        // Get the current capacity of the array.
        int capacity = readVarInt(data, fs);
        // The capacity's current width is needed to find the root field and to size the old pair
        // of fields.
        int capacitylen = varIntSizeAt(data, fs);

        // Get the root of the tree.
        long rootdiff = readVarLong(data, fs + capacitylen);
        // A stored root offset of 0 means no tree yet, so root stays 0. Otherwise the root id is
        // the object id plus the zigzag-decoded offset.
        long root = rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff);

        // Each growth adds exactly 32 slots, so 0 becomes 32 and 32 becomes 64.
        int newcapacity = capacity + 32;
        // rel records the capacity field's distance from the record start, because extendRoot may
        // change pages and the record must be found again afterwards.
        int rel = fs - start;

        // Extend the tree, giving the new root.
        long newroot = extendRoot(capacity, root);

        // The record is resolved again after extendRoot, and fs is placed back at the same
        // distance from the new start.
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        fs = start + rel;
        // The new root is stored as a zigzag offset from this object's id. A root 3 below the id
        // encodes as 5, and one 3 above as 6.
        long newrootdiff = zigzagEncode(newroot - getObjectId());

        // Capacity and root are resized together as one span, because a width change in either
        // moves every later field.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varIntSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        // The same shrink-or-grow rule as the int value applies, with a second resolution if
        // makeRoom returns true.
        if (len < oldlen) {
            removeBytes(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fs, len - oldlen)) {
                int relative = fs - start;

                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    slotPage = findPage(refPageId);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                fs = start + relative;
            }
        }
        // The capacity goes first and the root immediately after it, matching the order readers
        // skip them in.
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /** Grow the array page(s) when necessary. */
    public void ensureCapacity(int capacity) {
        // getCapacity is read fresh on each pass, and each growArray adds 32. A request for 70
        // from 0 grows three times, to 96. A request at or below the current capacity does
        // nothing.
        while (getCapacity() < capacity) {
            growArray();
        }
    }

    /** Get the element at the specified index. */
    public StoredObject getElement(int index) {
        // Resolves the record, reads the first array's capacity and root, and asks the tree for
        // the id stored at index.
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
// Skips the int value to reach the first capacity. The root varlong follows it directly.
fs += varIntSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
fs += varIntSizeAt(data, fs);
assert fs < end;
        long root = readVarLong(data, fs);
        // 0 stays 0 for an absent tree; any other value is turned from a zigzag offset into an
        // absolute id.
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // An id of 0 means an empty element, returned as null. Any other id is split by findPage
        // and slotOf into the page and slot of the stored object.
        long id = getEntry(capacity, root, index);
        if (id == 0)
            return null;

        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return new StoredObject(idpage, idslot);
    }

    /** Set the element at the specified index. */
    public void setElement(int index, StoredObject value) {
        Page slotPage = getPage();

        // Read-only page data is enough here, because setEntry writes into the tree rather than
        // into this record.
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
fs += varIntSizeAt(data, fs);
assert fs < end;
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // A null value is stored as id 0, which getElement reads back as null.
        long id = value == null ? 0 : value.getObjectId();
        // The capacity and root are passed as read. The record's own bytes are not changed by this
        // call.
        setEntry(capacity, root, index, id);
    }

    /** Get the capacity of the second array. */
    public int getSecondCapacity() {
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The second capacity comes after the flags byte, the int value, the first capacity and
        // the first root varlong, so four fields are skipped to reach it.
        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
        return capacity;
    }

    /**
     * Grow the second array page(s) by one block of 32 elements.
     */
    private void growSecondArray() {
        // Mirrors growArray for the second array. Its capacity and root come after the first
        // array's two fields, and the first array is left unchanged.
        Page slotPage = getPage();

        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);

        // Get the current capacity of the array.
        int capacity = readVarInt(data, fs);
        int capacitylen = varIntSizeAt(data, fs);

        // Get the root of the tree.
        long rootdiff = readVarLong(data, fs + capacitylen);
        long root = rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff);

        // Growth here is also exactly 32 slots per call.
        int newcapacity = capacity + 32;
        int rel = fs - start;

        // Extend the tree, giving the new root.
        long newroot = extendRoot(capacity, root);

        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // rel is reapplied to the fresh start, so the first array's fields ahead of it must not
        // change width during extendRoot.
        fs = start + rel;
        long newrootdiff = zigzagEncode(newroot - getObjectId());

        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varIntSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if (len < oldlen) {
            removeBytes(data, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fs, len - oldlen)) {
                int relative = fs - start;

                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    slotPage = findPage(refPageId);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                fs = start + relative;
            }
        }
        writeVarInt(data, fs, newcapacity);
        writeVarLong(data, fs + newcapacitylen, newrootdiff);
    }

    /** Grow the second array page(s) when necessary. */
    public void ensureSecondCapacity(int capacity) {
        // Grows in 32-slot steps until the second capacity reaches the requested count.
        while (getSecondCapacity() < capacity) {
            growSecondArray();
        }
    }

    /** Get the element at the specified index in the second array. */
    public StoredObject getSecondElement(int index) {
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
        // Reads the second capacity, then the root varlong right after it, using the same
        // 0-means-empty rule as the first array.
        int capacity = readVarInt(data, fs);
fs += varIntSizeAt(data, fs);
assert fs < end;
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // An id of 0 gives null, the same as in getElement.
        long id = getEntry(capacity, root, index);
        if (id == 0)
            return null;

        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return new StoredObject(idpage, idslot);
    }

    /** Set the element at the specified index in the second array. */
    public void setSecondElement(int index, StoredObject value) {
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
        int capacity = readVarInt(data, fs);
fs += varIntSizeAt(data, fs);
assert fs < end;
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // A null value clears the entry by storing id 0.
        long id = value == null ? 0 : value.getObjectId();
        setEntry(capacity, root, index, id);
    }

    /** Read the link. */
    private ContainerNode getLink() {
        // The link is the last field: the int value, both capacities and both roots are skipped
        // before it is read.
        flushSession();

        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
assert fs < end;
        long encoded = readVarLong(data, fs);
        // An encoded 0 means no link. Any stored link therefore differs from this object's id.
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            // The link is stored as an offset from this object's id. The absolute id is rebuilt
            // here and its page and slot are handed to ContainerNode.loadNode.
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            return ContainerNode.loadNode(idpage, idslot);
        }
    }

    /** Read the link. */
    public ContainerNode getLinkValue() {
        return getLink();
    }

    /** Write the link. */
    private void writeLink(ContainerNode value) {
        Page slotPage = getPage();

        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0, fo = 0, fs = start;
fs++;
fs += varIntSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
fs += varIntSizeAt(data, fs);
fs += varLongSizeAt(data, fs);
        fo = fs;
assert fo < end;
        // oldlen is the link's current varlong width. It is the only field after it, so a resize
        // moves no other field.
        oldlen = varLongSizeAt(data, fo);

        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            // A link to this object itself would encode as 0 and read back as null, so the offset
            // must be non-zero. This is checked only when assertions are on.
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }

        // Shrinks or grows the link field to the new width and resolves the record again after a
        // true makeRoom, as the other writers do.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;

                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }

                if (data[start] <= -127) {
                    long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    slotPage = findPage(refPageId);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }

                fo = start + relative;
            }
        }

        // Writes the zigzag offset, or 0 for null, into the sized field.
        writeVarLong(data, fo, encoded);
    }

    /** Write the link. */
    public void setLink(ContainerNode value) {
        writeLink(value);
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        // Writes the segment id first, then the record's fields in layout order, then the extra
        // data and attributes. The stack is returned unchanged.
        serializer.writeString(getSegmentOfPage().getId());

        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        // Write the flags byte
        int value = data[fs];
        serializer.writeByte((byte) value);
fs++;
assert fs < end;
        // Write the int value
        int len = varIntSizeAt(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        // Write the arrayCapacity
        int capacity = readVarInt(data, fs);
        fs += varIntSize(capacity);
        long rootdiff = readVarLong(data, fs);
        fs += varLongSize(rootdiff);
        // A root offset of 0 stays 0 so getEntry sees an empty tree; otherwise it becomes an
        // absolute id.
        long root = rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff);
        serializer.writeInt(capacity);
        for (int i = 0; i < capacity; i++) {
            StoredObject object;
            long id = getEntry(capacity, root, i);
            if (id == 0) {
                object = null;
            } else {
                Page idpage = findPage(id);
                int idslot = slotOf(id);
                object = new StoredObject(idpage, idslot);
            }
            serializer.writeNode(object);
        }
        // Write the secondArrayCapacity
        int capacity1 = readVarInt(data, fs);
        fs += varIntSize(capacity1);
        long rootdiff1 = readVarLong(data, fs);
        fs += varLongSize(rootdiff1);
        long root1 = rootdiff1 == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff1);
        serializer.writeInt(capacity1);
        for (int i = 0; i < capacity1; i++) {
            StoredObject object;
            long id = getEntry(capacity1, root1, i);
            if (id == 0) {
                object = null;
            } else {
                Page idpage = findPage(id);
                int idslot = slotOf(id);
                object = new StoredObject(idpage, idslot);
            }
            serializer.writeNode(object);
        }
        // Skip the link
        long encoded = readVarLong(data, fs);
        fs += varLongSize(encoded);

        writeExtra(serializer);
        writeAttributes(serializer);
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        // Rebuilds a record from the stream in the order writeInto produced: the segment id, then
        // the flags, int value, both arrays, extra data and attributes.
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.getNodeById(segmentId);
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // The same 7-byte layout as create. Every field starts one byte wide and is widened by the
        // setters below.
        int len = 1;
        len++;
        len += 2;
        len += 2;
        len++;
        // Page type 3 is always used, so a record read back is placed as non-temporary whatever
        // its source was.
        int pagetype = 3;
        Page page = session.allocateSegment(segment, pagetype);
        int slot = 0;
        byte[] data = initOwnerPage(page, len, 7);
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The stored flags byte replaces the first byte of the new record.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation must come before the setters below, because they find the record through
        // getPage and getSlot.
        setLocation(page, slot);
        // pushOwner is paired with the popOwner at the end, and the element reads and readExtra
        // run between them.
        deserializer.pushOwner(this);
        {
            // setIntValue widens the one-byte int field as needed for the value read.
            int value = deserializer.readInt();
            setIntValue(value);
        }
        // Read the arrayCapacity
        {
            // Capacity is ensured before any setElement. It is rounded up to a multiple of 32 by
            // growArray, so 40 gives 64.
            int capacity = deserializer.readInt();
            ensureCapacity(capacity);
            for (int i = 0; i < capacity; i++) {
                // Each entry starts with a type byte, and -128 marks an empty entry that is left
                // unset.
                int type = deserializer.readByte();
                if (type != -128) {
                    // A placeholder with no page is filled by deserializer.readObject and then
                    // stored by its object id.
                    StoredObject object = new StoredObject(null, 0);
                    deserializer.readObject(object);
                    setElement(i, object);
                }
            }
        }
        // Read the secondArrayCapacity
        {
            // The second array is read the same way, after the first, matching writeInto's order.
            int capacity = deserializer.readInt();
            ensureSecondCapacity(capacity);
            for (int i = 0; i < capacity; i++) {
                int type = deserializer.readByte();
                if (type != -128) {
                    StoredObject object = new StoredObject(null, 0);
                    deserializer.readObject(object);
                    setSecondElement(i, object);
                }
            }
        }
        // readExtra and readAttributes must follow the arrays in the same order writeExtra and
        // writeAttributes used.
        readExtra(deserializer);
        readAttributes(deserializer);
        deserializer.popOwner();
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        // Pages are collected first, then the first array's tree pages and elements, then the
        // second array's, then the link and children.
        collectAllPages(seen);
        Page slotPage = getPage();

        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refPageId = data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageId);
            data = slotPage.getData();
            slot = slotOf(refPageId);

assert slot < Page.readUnsignedShort(data, 27) : slot;

            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
fs++;
fs += varIntSizeAt(data, fs);
        // The first array's capacity and root are read here only to pass the tree to
        // collectTreeRoot.
        int capacity = readVarInt(data, fs);
fs += varIntSizeAt(data, fs);
assert fs < end;
        long root = readVarLong(data, fs);
        if (root != 0) {
            root = getObjectId() + zigzagDecode(root);
        }
        // Registers the tree's own pages in seen before its elements are visited.
        collectTreeRoot(seen, capacity, root);
        for (int i = 0; i < capacity; i++) {
            // Each getElement call resolves the record again and looks up one id; null elements
            // are passed to collectObject as they are.
            StoredObject object = getElement(i);
            collectObject(seen, todo, object);
        }
        // The record is resolved afresh for the second array rather than reusing data from before
        // the element loop.
        Page slotPage1 = getPage();

        byte[] data1 = slotPage1.getData();
        int slot1 = getSlot();
        int offset1 = slotOffset(data1, slot1);
        int start1 = Page.readUnsignedShort(data1, offset1);
        int end1 = Page.readUnsignedShort(data1, offset1 - 2);
        if (end1 <= start1) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data1[start1] <= -127) {
            long refPageId = data1[start1] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data1, start1 + 1))) : getForwardedId();
            slotPage1 = findPage(refPageId);
            data1 = slotPage1.getData();
            slot1 = slotOf(refPageId);

assert slot1 < Page.readUnsignedShort(data1, 27) : slot1;

            offset1 = slotOffset(data1, slot1);
            start1 = Page.readUnsignedShort(data1, offset1);
            end1 = Page.readUnsignedShort(data1, offset1 - 2);
            assert end1 > start1;
        }

        int fs1 = start1;
fs1++;
fs1 += varIntSizeAt(data1, fs1);
fs1 += varIntSizeAt(data1, fs1);
fs1 += varLongSizeAt(data1, fs1);
        // The second capacity and root are found by skipping the int value, the first capacity and
        // the first root.
        int capacity1 = readVarInt(data1, fs1);
fs1 += varIntSizeAt(data1, fs1);
assert fs1 < end1;
        long root1 = readVarLong(data1, fs1);
        if (root1 != 0) {
            root1 = getObjectId() + zigzagDecode(root1);
        }
        // The second array's tree pages are added to seen before its elements are visited.
        collectTreeRoot(seen, capacity1, root1);
        for (int i = 0; i < capacity1; i++) {
            StoredObject object = getSecondElement(i);
            collectObject(seen, todo, object);
        }
        // The link is read through getLinkValue, which flushes the session before reading and
        // returns null when no link is stored.
        ContainerNode object = getLinkValue();
        collectObject(seen, todo, object);
        // Children are collected last, after both arrays and the link.
        collectChildren(seen, todo);
    }
}
