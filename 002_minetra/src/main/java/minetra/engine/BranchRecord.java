/*
 * Stores a branch record as a variable-length byte slot inside a page and reads, writes,
 * serializes and deserializes its fields in place. The slot begins with one flag byte, then two
 * varint references that are always present, then up to three optional fields whose absence is
 * marked by flag bits 0x40, 0x20 and 0x10, in that field order. Every accessor first resolves the
 * slot, following a forwarding stub if the record was moved, then walks past the earlier fields by
 * their varint widths to reach its own. Public getters call pin() and setters call unpin() before
 * the shared private read or write routine, while the peek and replace variants skip that step.
 * Serialization and deserialization split the record into chained continuations, so each
 * referenced object is handled on the stack between the fields around it.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field order after the flag byte is Reference, ObjectRef, ValueRef, LongValue, TypedRef. Object
 * references are kept as this object's id subtracted from the target id and passed through
 * zigzagEncode. An absent optional field takes no bytes, so each later field's offset depends on
 * the flags of the fields before it.
 */
public abstract class BranchRecord extends PersistentObject {

    public BranchRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or checking its bytes.
     */
    public static BranchImpl forSlot(Page page, int slot) {
        return new BranchImpl(page, slot);
    }

    public static BranchImpl forTypedSlot(Page page, int slot, int type) {
        return new BranchImpl(page, slot);
    }

    /**
     * Creates a new, minimal record in a page chosen from the owner's page number and returns a
     * wrapper around its slot.
     */
    public static BranchImpl allocate(LibraryChildNode owner) {
        BaseSession session = owner.getBaseSession();
        // The byte count starts at one for the flag byte and gains one byte for each of the two
        // fields with no absence flag, ending at 3; the optional fields start absent and need no
        // room.
        int len = 1;
        int offsetHead = len;
        len++;
        int offsetVersionSpace = len;
        len++;
        int offsetVersionLabelListHead = len;
        int offsetNextCheckoutId = len;
        int offsetFirstCheckoutData = len;
        // The returned value packs page and slot together; getPageOf and slotOf take it apart.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] a = page.getDataForWrite();
        int offset = slotOffset(a, slot);
        // The directory entry at this offset gives the record's first byte, which is the flag
        // byte.
        int start = Page.readUnsignedShort(a, offset);
        // flag bits 0x40, 0x20 and 0x10 mark the optional fields as absent
        a[start] = 15;
        // After these three ORs the flag byte holds 15 | 0x70, so every optional field reads as
        // absent until a writer clears its bit and inserts its bytes.
        a[start] |= 0x0040;
        a[start] |= 0x0020;
        a[start] |= 0x0010;
        return new BranchImpl(page, slot);
    }

    /**
     * Loads the page named by the owner id and wraps slot 0 of it as the owning node.
     */
    public LibraryChildNode getRecord() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return LibraryChildNode.forSlot(page, 0);
    }

    /**
     * Reads the first field; a stored zero means no reference, so this returns null rather than
     * failing.
     */
    private VersionImpl readReference() {
        // The session is flushed before any page bytes are read, on the pinning getter path and
        // the peek path alike.
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        // The record's end is the directory entry two bytes before its start entry.
        int end = Page.readUnsignedShort(a, offset - 2);
        // A slot whose end is not past its start holds no bytes and is reported as a dead object
        // with its class, page and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            // the slot content has been moved; follow the reference
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            // A leading byte of -128 is followed by a varint delta, decoded and added to this
            // object's id to give the new location; -127 takes the location from getForwardedId()
            // instead. Every later offset is then taken from the target slot.
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            // The target slot must be below the 16-bit value stored at byte 27 of that page.
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        // The first field starts right after the single flag byte.
        int fs = start;
        fs += 1;
        assert fs < end;
        long d = readVarLong(a, fs);
        // Zero is the encoding of a missing reference; writers never store zero for a real target.
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        // Adding the decoded delta to this object's id restores the target id: with own id 5000
        // and a decoded delta of -40 the target is 4960, which findPage and slotOf split into page
        // and slot.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return VersionImpl.wrap(idpage, idslot);
    }

    public VersionImpl getReference() {
        // pin() runs before the read; the private peek variant reads the same value without it.
        pin();
        return readReference();
    }

    private VersionImpl peekReference() {
        return readReference();
    }

    /**
     * Rewrites the first field in place, growing or shrinking the slot when the new varint width
     * differs from the old one.
     */
    private void writeReference(VersionImpl value) {
        Page slotpage = getPage();
        // Writable page data is fetched up front because the field bytes, and possibly the slot
        // size, will change.
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 1;
        fo = fs;
        assert fo < end;
        // The current width of the stored varint decides how many bytes must be removed or
        // inserted.
        oldlen = varLongSizeAt(a, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A zero delta would encode to the null marker, so a record must never reference
            // itself here.
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        // Only the width difference is moved: for an old width of 1 and a new width of 3, makeRoom
        // inserts 2 bytes at the field offset and the varint then fills all 3.
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result means the slot moved, so the local page data, slot and offsets are
            // stale and must be rebuilt.
            if (makeRoom(a, slot, fo, len - oldlen)) {
                // the slot was relocated; find it again
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                } else if (a[start] <= -127) {
                    long refps = (a[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                // The field keeps its distance from the record start, so a field at start + 1 in
                // the old place is at start + 1 in the new one.
                fo = start + relative;
            }
        }
        // The field now has exactly the width of the new varint.
        writeVarLong(a, fo, d);
    }

    public void setReference(VersionImpl value) {
        // unpin() runs before the write; replaceReference writes the same way without it.
        unpin();
        writeReference(value);
    }

    public void replaceReference(VersionImpl value) {
        writeReference(value);
    }

    /**
     * Reads the second field, which sits after the first field's varint; zero again means null.
     */
    private VersionSpace readObjectRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 1;
        // The first field's width is measured in place, so its value does not have to be decoded.
        fs += varLongSizeAt(a, fs);
        assert fs < end;
        long d = readVarLong(a, fs);
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return VersionSpace.wrap(idpage, idslot);
    }

    public VersionSpace getObjectRef() {
        pin();
        return readObjectRef();
    }

    private VersionSpace peekObjectRef() {
        return readObjectRef();
    }

    /**
     * Same in-place rewrite as the first field, but the offset skips one varint first.
     */
    private void writeObjectRef(VersionSpace value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 1;
        // The first field has no absence flag, so its varint is always present and is always
        // skipped.
        fs += varLongSizeAt(a, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(a, fo);
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                } else if (a[start] <= -127) {
                    long refps = (a[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(a, fo, d);
    }

    public void setObjectRef(VersionSpace value) {
        unpin();
        writeObjectRef(value);
    }

    public void replaceObjectRef(VersionSpace value) {
        writeObjectRef(value);
    }

    //VersionLabelListHead
    private ChainedNode readValueRef() {
        // Reads the third field, present only while flag 0x40 is clear; here absence rather than a
        // stored zero means null.
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        // With the bit set no bytes exist for this field, so there is nothing to read.
        if ((a[start] & 0x0040) != 0) {
            return null;
        }
        int fs = start;
        fs += 1;
        fs += varLongSizeAt(a, fs);
        // Skips the two fields that are always present to land on this one.
        fs += varLongSizeAt(a, fs);
        assert fs < end;
        long d = readVarLong(a, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return ChainedNode.ofSlot(idpage, idslot);
    }

    public ChainedNode getValueRef() {
        pin();
        return readValueRef();
    }

    private ChainedNode peekValueRef() {
        return readValueRef();
    }

    /**
     * Writes the third field, keeping flag 0x40 and the presence of its bytes consistent with the
     * value.
     */
    private void writeValueRef(ChainedNode value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing the bit leaves the offset at 0 and the old width at 0, recording that the field
        // has no bytes yet; 0 can never be a real field offset because fields begin at least one
        // byte past the record start.
        if ((a[start] & 0x0040) != 0) {
            a[start] &= ~0x0040;
        } else {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(a, fo);
        }
        // Null sets the absence bit and drops any existing bytes; if the field was already absent,
        // the bit was cleared just above and is set back, so nothing changes.
        if (value == null) {
            int fs = start;
            a[fs] |= 0x0040;
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);
        // For a field that had no bytes, the insertion point is found after the two fixed fields,
        // and the full varint width is then inserted there.
        if (fo == 0) {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fo = fs;
        }
        int len = varLongSize(d);
        // The width comparison uses an old width of 0 for a newly added field, so makeRoom inserts
        // the whole varint.
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                } else if (a[start] <= -127) {
                    long refps = (a[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(a, fo, d);
    }

    public void setValueRef(ChainedNode value) {
        unpin();
        writeValueRef(value);
    }

    private void replaceValueRef(ChainedNode value) {
        writeValueRef(value);
    }

    /**
     * Reads the fourth field, a plain number rather than a reference; an absent field, flag 0x20,
     * reads as 0.
     */
    private long readLongValue() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        if ((a[start] & 0x0020) != 0) {
            return 0L;
        }
        int fs = start;
        fs += 1;
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        // The third field is skipped only if its bytes exist, which flag 0x40 being clear shows.
        if ((a[start] & 0x0040) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        assert fs < end;
        // The number is stored directly, with no zigzag step or base id.
        return readVarLong(a, fs);
    }

    public long getLongValue() {
        pin();
        return readLongValue();
    }

    /**
     * Writes the fourth field, choosing between the absence flag and inline bytes by the value.
     */
    private void writeLongValue(long value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing the bit marks the field present; the 0 offset signals that its bytes must be
        // inserted below.
        if ((a[start] & 0x0020) != 0) {
            a[start] &= ~0x0020;
        } else {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start] & 0x0040) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(a, fo);
        }
        // Zero is never stored inline: writing 0 removes the bytes and sets the flag, and the
        // reader returns 0 from the flag alone.
        if (value == 0L) {
            a[start] |= 0x0020;
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
            return;
        }
        // The insertion point depends on whether the third field is present, so flag 0x40 is
        // checked again here.
        if (fo == 0) {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start] & 0x0040) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fo = fs;
        }
        // The width comes from the raw value itself, unlike the reference fields, which measure
        // their encoded delta.
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                } else if (a[start] <= -127) {
                    long refps = (a[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(a, fo, value);
    }

    public void setLongValue(long value) {
        unpin();
        writeLongValue(value);
    }

    private void replaceLongValue(long value) {
        writeLongValue(value);
    }

    /**
     * Reads the fifth field, present only while flag 0x10 is clear. For example, with the flag
     * byte at 100, a 1-byte first field, a 2-byte second field, no third field and a 3-byte fourth
     * field, this field starts at 100 + 1 + 1 + 2 + 3 = 107.
     */
    private BranchData readTypedRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        if ((a[start] & 0x0010) != 0) {
            return null;
        }
        int fs = start;
        fs += 1;
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start] & 0x0040) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        // The fourth field adds bytes to the walk only when flag 0x20 is clear.
        if ((a[start] & 0x0020) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        assert fs < end;
        long d = readVarLong(a, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return BranchData.forSlot(idpage, idslot);
    }

    public BranchData getTypedRef() {
        pin();
        return readTypedRef();
    }

    private BranchData peekTypedRef() {
        return readTypedRef();
    }

    /**
     * Writes the fifth field with the same add, replace or remove steps as the other optional
     * fields.
     */
    private void writeTypedRef(BranchData value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing 0x10 marks the field present before its bytes are inserted further down.
        if ((a[start] & 0x0010) != 0) {
            a[start] &= ~0x0010;
        } else {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start] & 0x0040) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start] & 0x0020) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(a, fo);
        }
        // Null sets the absence bit and removes whatever bytes the field had.
        if (value == null) {
            int fs = start;
            a[fs] |= 0x0010;
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);
        // The insertion point lies past every earlier field that exists, judged by flags 0x40 and
        // 0x20.
        if (fo == 0) {
            int fs = start;
            fs += 1;
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start] & 0x0040) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start] & 0x0020) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fo = fs;
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // On relocation the field offset is rebuilt relative to the new record start, as in
            // the other writers.
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                } else if (a[start] <= -127) {
                    long refps = (a[start] == -128 ? getObjectId()
                            + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(a, fo, d);
    }

    public void setTypedRef(BranchData value) {
        unpin();
        writeTypedRef(value);
    }

    private void replaceTypedRef(BranchData value) {
        writeTypedRef(value);
    }

    /**
     * Serializes the record by writing the flag byte and then handing the rest to continuations,
     * so referenced objects can be written between fields.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer,
            SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        } else if (a[start] <= -127) {
            long refps = (a[start] == -128 ? getObjectId()
                    + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int fs = start;
        // The flag byte goes out first, so a reader knows which optional fields follow before it
        // reads them.
        int value = a[fs];
        serializer.writeByte((byte) value);
        fs++;
        // The two fields with no absence flag are stepped over by re-measuring each decoded
        // varint.
        long d = readVarLong(a, fs);
        fs += varLongSize(d);
        long d1 = readVarLong(a, fs);
        fs += varLongSize(d1);
        // When the third field is present, the continuation is pushed first and the object writer
        // on top, so the referenced node is written before the remaining fields.
        if ((a[start] & 0x0040) == 0) {
            long d2 = readVarLong(a, fs);
            fs += varLongSize(d2);
            long diff = zigzagDecode(d2);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            ChainedNode value1 = ChainedNode.ofSlot(idpage, idslot);
            // The continuation keeps the page, record bounds and current offset so it can pick up
            // at the fourth field later.
            stack = new SerializerContinuationVersionLabelListHead(slotpage,
                    start, end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        } else {
            stack = new SerializerContinuationVersionLabelListHead(slotpage,
                    start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Continues serialization at the fourth field, using the offset kept in freeSpace.
     */
    private class SerializerContinuationVersionLabelListHead extends
            SerializerContinuation {

        public SerializerContinuationVersionLabelListHead(Page slotpage,
                int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer,
                SerializeStack stack) throws IOException {
            // Page data is fetched again from the stored page rather than reused from the earlier
            // call.
            byte[] a = slotPage.getData();
            // A present fourth field is copied as its raw varint bytes, with its width found from
            // the stored data.
            if ((a[start] & 0x0020) == 0) {
                assert freeSpace < end;
                int len = BranchRecord.lengthAt(a, freeSpace);
                serializer.writeBytes(a, freeSpace, len);
                freeSpace += len;
            }
            // A present fifth field is decoded to its target id, and that object is written before
            // the final continuation runs.
            if ((a[start] & 0x0010) == 0) {
                long d = BranchRecord.readLongAt(a, freeSpace);
                freeSpace += BranchRecord.varintLength(d);
                long diff = BranchRecord.decodeDelta(d);
                long id = BranchRecord.this.getObjectId() + diff;
                Page idpage = BranchRecord.loadPage(BranchRecord.this, id);
                int idslot = BranchRecord.slotOfBranchDataId(id);
                BranchData value = BranchData.forSlot(idpage, idslot);
                // The final continuation sits below the object writer on the stack, so it runs
                // after the referenced object is written.
                stack = new SerializerContinuationFirstCheckoutData(slotPage,
                        start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(value, stack);
            } else {
                stack = new SerializerContinuationFirstCheckoutData(slotPage,
                        start, end, freeSpace, stack);
            }
            return stack;
        }
    }

    /**
     * Last serialization step: after every field and referenced object, writeExtra writes the rest
     * of the record.
     */
    private class SerializerContinuationFirstCheckoutData extends
            SerializerContinuation {

        public SerializerContinuationFirstCheckoutData(Page slotpage,
                int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer,
                SerializeStack stack) throws IOException {
            slotPage.getData();
            // writeExtra is called on the outer record, not on this continuation object.
            BranchRecord.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds a record from serialized input: it reads the flags, allocates a slot sized for
     * them, and then fills fields through continuations.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer,
            Continuation stack) throws IOException {
        // The record format has exactly one flag byte.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // The size is the flag byte, one byte for each fixed field and one per present optional
        // field: with only 0x20 set, that is 1 + 2 + 1 + 1 = 5 bytes.
        int len = 1;
        len++;
        len++;
        if ((flags[0] & 0x0040) == 0) {
            len++;
        }
        if ((flags[0] & 0x0020) == 0) {
            len++;
        }
        if ((flags[0] & 0x0010) == 0) {
            len++;
        }
        PersistentObject owner = deserializer.peekOwner();
        // The slot is allocated near the page of the owner the deserializer reports.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] a = page.getDataForWrite();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        for (int i = 0; i < numflags; i++) {
            a[start + i] = flags[i];
        }
        // setLocation binds this object to the new slot before any continuation writes fields into
        // it.
        setLocation(page, slot);
        if ((flags[0] & 0x0040) == 0) {
            // A type byte of -128 means no referenced object follows; any other value names the
            // type of object to build.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationVersionLabelListHead(null,
                        flags, stack);
            } else {
                // The node is made with no page yet, using the type read. SerializedStackEntry is
                // pushed on top so its contents are read before this continuation resumes and
                // stores the reference.
                ChainedNode value = ChainedNode.ofSlotTyped((Page) null, 0, type);
                stack = new DeserializerContinuationVersionLabelListHead(value,
                        flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationVersionLabelListHead(null,
                    flags, stack);
        }
        return stack;
    }

    /**
     * Second deserialization step: stores the third field once its object is read, then reads the
     * fourth and fifth fields.
     */
    private class DeserializerContinuationVersionLabelListHead extends
            Continuation {

        private final ChainedNode value;
        private final byte[] flags;

        public DeserializerContinuationVersionLabelListHead(ChainedNode value,
                byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer,
                Continuation stack) throws IOException {
            // A null node here means the third field was either absent or marked with -128, and
            // nothing is stored.
            if (value != null) {
                BranchRecord.writeValueRefTo(BranchRecord.this, value);
            }
            // The fourth field is read from the input with readLong and written through the
            // private path, which also sets the absence flag when the value is 0.
            if ((flags[0] & 0x0020) == 0) {
                long value = deserializer.readLong();
                BranchRecord.writeLongTo(BranchRecord.this, value);
            }
            if ((flags[0] & 0x0010) == 0) {
                // The fifth field uses the same type-byte scheme as the third, with -128 meaning
                // no object.
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationFirstCheckoutData(null,
                            flags, stack);
                } else {
                    BranchData value = BranchData.forSlotAndType(null,
                            0, type);
                    stack = new DeserializerContinuationFirstCheckoutData(value,
                            flags, stack);
                    stack = new SerializedStackEntry(value, stack);
                }
            } else {
                stack = new DeserializerContinuationFirstCheckoutData(null,
                        flags, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step: stores the fifth field's reference, then reads the extra data.
     */
    private class DeserializerContinuationFirstCheckoutData extends
            Continuation {

        private final BranchData value;
        private final byte[] flags;

        public DeserializerContinuationFirstCheckoutData(BranchData value,
                byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer,
                Continuation stack) throws IOException {
            // By this point SerializedStackEntry has run for the BranchData, so its id can be used
            // to compute the delta.
            if (value != null) {
                BranchRecord.writeTypedRefTo(BranchRecord.this, value);
            }
            // readExtra runs last, matching the point at which writeExtra ran during
            // serialization.
            BranchRecord.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Visits the four reference fields in record order, then the children; the peek readers are
     * used so the walk calls no pin().
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        VersionImpl object = peekReference();
        collectObject(seen, todo, object);
        VersionSpace object1 = peekObjectRef();
        collectObject(seen, todo, object1);
        ChainedNode object2 = peekValueRef();
        collectObject(seen, todo, object2);
        BranchData object3 = peekTypedRef();
        collectObject(seen, todo, object3);
        collectChildren(seen, todo);
    }

    /**
     * Static wrappers over the varint helpers, called by the serializer continuation with the
     * class name.
     */
    public static int lengthAt(byte[] data, int offset) {
        return varLongSizeAt(data, offset);
    }

    public static long readLongAt(byte[] data, int offset) {
        return readVarLong(data, offset);
    }

    public static int varintLength(long value) {
        return varLongSize(value);
    }

    public static long decodeDelta(long value) {
        return zigzagDecode(value);
    }

    /**
     * Resolves an id to its page through the given record's findPage.
     */
    public static Page loadPage(BranchRecord target, long id) {
        return target.findPage(id);
    }

    public static int slotOfBranchDataId(long id) {
        return slotOf(id);
    }

// VersionLabelListHead
    public static void writeValueRefTo(BranchRecord target, ChainedNode value) {
        // Stores through the private replace path, which skips unpin(); deserialization
        // continuations use this and the two methods below.
        target.replaceValueRef(value);
    }

    public static void writeLongTo(BranchRecord target, long value) {
        // A value of 0 here marks the fourth field absent rather than storing bytes.
        target.replaceLongValue(value);
    }

    public static void writeTypedRefTo(BranchRecord target, BranchData value) {
        // Null marks the fifth field absent; any other value is stored as a delta from the
        // record's own id.
        target.replaceTypedRef(value);
    }
}
