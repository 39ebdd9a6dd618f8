/*
 * Reads and rewrites the compact byte record behind a tree node held in one page slot: two flag
 * bytes, a parent reference, then optional next-sibling, previous-sibling, first-child and
 * last-child references, then the content. References are stored as zigzag varlongs holding the
 * difference from this object's id. Flag bits in the second byte record which optional fields are
 * absent, and the bytes for an absent field are left out. Methods that work on an existing slot
 * first resolve it, following a forward when the first byte marks one, then walk the
 * flag-dependent field chain to the offset they need. The public link and content getters pin the
 * object and the public link setters unpin it before calling private workers, which grow or shrink
 * a field in place with makeRoom and removeBytes. Content above half a page is moved to a separate
 * string and replaced by its 8-byte id; writeInto emits flags and content but no references, and
 * readInto rebuilds a slot from them.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node stored in a page slot: two flag bytes, relative references to the
 * parent, siblings and children, followed by the content.
 */
public abstract class PageNode extends PersistentNode {

    /**
     * Binds the node to a page and slot position; a dead slot is detected later by the accessors,
     * through their empty-range check.
     */
    public PageNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates and fills a fresh slot for a node with no siblings and no children, passing the
     * owner's page number to allocate. The bytes follow the same field order the accessors walk:
     * flag bytes at offsets 0 and 1, one byte for the parent reference at offset 2, and content
     * from offset 3, since every optional link is absent. Only the low 2 bits of Type and the low
     * 6 bits of NodeType are kept. Whatever NodeType is, the slot is returned wrapped as an
     * EntityReferenceNode.
     */
    public static EntityReferenceNode createNode(final DocumentNode owner, int Type, final int NodeType, final String Content) {
        final BaseSession session = owner.getBaseSession();

        // len counts slot bytes: 2 for the flags, then the post-increment reserves one byte for
        // the parent reference and leaves len at 3. The four link offsets all equal 3 because none
        // of those fields is written, so the content begins right after the parent byte.
        int len = 2;
        int offsetParentRef = len++;
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetFirstChildRef = len;
        int offsetLastChildRef = len;
        int offsetContent = len;
        int lengthContent = 0;
        boolean bigContent = false;
        // Content longer than half a page is kept out of line and only its 8-byte id lives in the
        // slot. With a 4096-byte page, for example, a 3000-byte UTF-8 string exceeds 2048 and
        // gives len = 3 + 8 = 11, while a 10-byte string stays inline and gives len = 13.
        lengthContent = Page.getUtf8Length(Content);
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8; // size of PageAddress
        }
        len += lengthContent;

        // allocate returns a single long from which getPageOf and slotOf recover the page and the
        // slot number; the slot table entry then gives the offset of the slot's first byte.
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte data[] = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);

        { // Write the flags
            // First flag byte: Type in bits 7-6 and NodeType in bits 5-0, each masked so it cannot
            // spill into the other's bits.
            data[start] = 0;
            data[start] |= ((Type & 3) << 6);
            data[start] |= ((NodeType & 63) << 0);
            // Second flag byte: the low two bits start as 3, then bit 3 (no next sibling), bit 2
            // (no previous sibling), bit 6 (no first child) and bit 4 (no last child) are set,
            // giving 95. Bit 7, the read-only flag, and bit 5 stay clear. With every absence bit
            // set, the readers skip all link fields and find the content at offset 3.
            data[start + 1] = 3;
            data[start + 1] |= (1 << 3);
            data[start + 1] |= (1 << 2);
            data[start + 1] |= (1 << 6);
            data[start + 1] |= (1 << 4);
        }

        { // Write the Content
            // For big content the write array is fetched again after createString, so the id goes
            // into the array the page holds once the string has been stored. The inline path
            // writes the UTF-8 bytes straight into the array fetched after allocation.
            if (bigContent) {
                final long ownerId = owner.getPageNumber();
                final long StringId = createString(session, ownerId, Content);
                data = page.getDataForWrite();
                writeStringId(data, start + offsetContent, StringId);
            } else {
                Page.writeString(data, start + offsetContent, Content);
            }
        }
        return new EntityReferenceNode(page, slot);
    }

    /**
     * Returns the document that owns this node.
     */
    public DocumentNode getDocument() {
        // The owner id names a page, and the document is always taken from slot 0 of that page.
        long id = getOwnerId();
        final Page page = getBaseSession().getPage(id);
        return DocumentNode.get(page, 0);
    }

    /**
     * Returns whether the read-only flag of this node is set.
     */
    @Override
    public boolean getReadOnly() {
        // Every accessor starts the same way. It finds the slot's start from the slot table entry
        // and its end from the entry 2 bytes before it, and an empty or inverted range raises
        // MinetraException 104. If the first byte is -128 or -127, the slot is a forward. With -128,
        // a zigzag varlong relative to this object's id follows. Otherwise getRedirectAddress
        // supplies the target, and the target slot is read instead.
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        // ~126 is -127 and ~127 is -128; as signed bytes these two are the only values that pass
        // this test.
        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        // Bit 7 of the second flag byte is the read-only flag. It sits apart from the link flags
        // in bits 6 to 2, so it never changes which fields are present or where they start.
        return ((data[fs] & (1 << 7)) != 0);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Resolves the slot the same way as getReadOnly, but through getDataForWrite both for the
        // home page and for a forward target, because the bit is changed on whichever page holds
        // the live bytes.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        if (readOnly) {
            // Only bit 7 is touched; the other flag bits and all field bytes keep their values.
            data[fs] |= (1 << 7);
        } else {
            data[fs] &= ~(1 << 7);
        }
    }

    /**
     * Reads the parent link, which always occupies the varlong at offset 2. Unlike the other links
     * it has no absence flag: a stored 0 means no parent. Example: for object 1000 with parent 998
     * the field holds the zigzag form of -2, and decoding adds -2 back to reach 998. The
     * difference is added to this object's own id even when the bytes came from a forward target.
     */
    private PersistentNode readParent() {

        // Every private reader flushes the session before it looks at page bytes; the setters do
        // not.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        fs += 2;
        assert (fs < end);
        long d = readVarLong(data, fs);
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        // findPage and slotOf split the absolute id back into the page and the slot that forSlot
        // wraps.
        long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    public PersistentNode getParent() {
        // Public readers pin the object first; the private Impl variants skip that step and are
        // the ones collectReferences uses.
        pin();
        return readParent();
    }

    private PersistentNode getParentImpl() {
        return readParent();
    }

    /**
     * Rewrites the parent varlong in place, resizing the field when the new encoding has a
     * different byte count. null is written as 0, which matches how readParent reads it. A
     * reference to this node itself would encode as 0 and read back as no parent, which is what
     * the assertion on diff guards.
     */
    private void setParentNode(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // fo is the field's offset and oldlen its current byte length, both measured before
        // anything changes.
        int oldlen = 0;
        int fo = 0;
        {
            int fs = start;
            fs += 2;
            fo = fs;
            assert (fo < end);
            oldlen = varLongSizeAt(data, fo);
        }
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert (diff != 0) : diff;
            d = zigzagEncode(diff);
        }
        {
            // The field is resized before writing: removeBytes drops the surplus bytes at fo and
            // makeRoom inserts the missing ones. For example, replacing a 1-byte encoding with a
            // 3-byte one asks makeRoom for 2 more bytes, and a 3-byte to 1-byte change removes 2.
            int len = varLongSize(d);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // A true result from makeRoom is treated as the slot having moved, so the old
                // array, slot number and start are not used again. The slot is resolved once more
                // from getPage and getSlot, following any forward, and fo is rebuilt at the same
                // distance from the new start.
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }

        // By this point the field spans exactly the number of bytes the encoding of d takes.
        writeVarLong(data, fo, d);
    }

    /**
     * unpin() runs before the page is changed.
     */
    public void setParent(PersistentNode value) {
        unpin();
        setParentNode(value);
    }

    /**
     * The next-sibling field exists only when bit 3 of the second flag byte is clear. It follows
     * the parent field, whose length is measured with varLongSizeAt. There is no zero sentinel
     * here, because absence is carried by the flag alone.
     */
    private PersistentNode getNextSiblingNode() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 3)) != 0) {
            return null;
        }

        int fs = start;
        fs += 2;
        fs += varLongSizeAt(data, fs);
        assert (fs < end);
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    public PersistentNode getNextSibling() {
        pin();
        return getNextSiblingNode();
    }

    private PersistentNode getNextSiblingImpl() {
        return getNextSiblingNode();
    }

    /**
     * Handles two stored states: bit 3 set with no field, or a field right after the parent. When
     * bit 3 is set it is cleared up front and fo stays 0, which cannot be a real field offset
     * since fields start at least 2 bytes into the slot; fo == 0 later means the field has to be
     * inserted. Setting null on a node that already has none clears the bit and sets it again,
     * leaving the slot as it was.
     */
    private void setNextSiblingNode(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fo = 0;

        if ((data[start + 1] & (1 << 3)) != 0) {
            data[start + 1] &= ~(1 << 3);
        } else {
            {
                int fs = start;
                fs += 2;
                fs += varLongSizeAt(data, fs);
                fo = fs;
                assert (fo < end);
                oldlen = varLongSizeAt(data, fo);
            }
        }
        if (value == null) {
            int fs = start;
            fs++;
            // Absent is recorded only by the flag; any old field bytes are removed so later fields
            // move up and the offsets the readers compute stay correct.
            data[fs] |= (1 << 3);
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        long d = zigzagEncode(diff);

        // Inserting a missing field: its position is right after the parent field, and with oldlen
        // still 0 the resize below asks makeRoom for the full encoded length.
        if (fo == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }

        {
            int len = varLongSize(d);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }

        writeVarLong(data, fo, d);
    }

    public void setNextSibling(PersistentNode value) {
        unpin();
        setNextSiblingNode(value);
    }

    /**
     * Bit 2 marks no previous sibling. The field sits after the parent field and, only when bit 3
     * is clear, after the next-sibling field, so its offset depends on the next-sibling flag as
     * well.
     */
    private PersistentNode getPreviousSiblingNode() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 2)) != 0) {
            return null;
        }
        int fs = start;
        fs += 2;

        fs += varLongSizeAt(data, fs);

        if ((data[start + 1] & (1 << 3)) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert (fs < end);
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    public PersistentNode getPreviousSibling() {
        pin();
        return getPreviousSiblingNode();
    }

    private PersistentNode getPreviousSiblingImpl() {
        return getPreviousSiblingNode();
    }

    /**
     * Same scheme as setNextSiblingNode, using bit 2. Because the field's position depends on bit
     * 3, the offset is taken from the next-sibling state as currently stored in the slot.
     */
    private void setPreviousSiblingNode(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fo = 0;

        if ((data[start + 1] & (1 << 2)) != 0) {
            data[start + 1] &= ~(1 << 2);
        } else {
            {
                int fs = start;
                fs += 2;
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & (1 << 3)) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fo = fs;
                assert (fo < end);
                oldlen = varLongSizeAt(data, fo);
            }
        }
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= (1 << 2);
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        long d = zigzagEncode(diff);

        // A missing field is inserted after the parent and, when bit 3 is clear, after the
        // next-sibling field, matching where getPreviousSiblingNode will look.
        if (fo == 0) {
            int fs = start;
            fs += 2;
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }

        {
            int len = varLongSize(d);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }

        writeVarLong(data, fo, d);
    }

    public void setPreviousSibling(PersistentNode value) {
        unpin();
        setPreviousSiblingNode(value);
    }

    /**
     * First child has three states: bit 6 set means none, bit 5 set means the child is the object
     * with the next id (diff 1) and no bytes are stored, otherwise a varlong follows the parent
     * and any sibling fields. Example: node 500 with first child 501 stores nothing and reads back
     * 500 + 1, while first child 520 stores the zigzag form of 20.
     */
    private PersistentNode getFirstChildNode() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 6)) != 0) {
            return null;
        }
        long diff;
        if ((data[start + 1] & (1 << 5)) != 0) {
            diff = 1;
        } else {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            assert (fs < end);
            long d = readVarLong(data, fs);
            diff = zigzagDecode(d);
        }

        long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    public PersistentNode getFirstChild() {
        pin();
        return getFirstChildNode();
    }

    private PersistentNode getFirstChildImpl() {
        return getFirstChildNode();
    }

    /**
     * Clears whichever state flag is set (bit 6 first, else bit 5) or locates the stored field,
     * then picks the new state. null sets bit 6 and a child at diff 1 sets bit 5, each dropping
     * any old bytes; any other child is written as a varlong. The field exists only while both
     * bits are clear, which is what getLastChildNode and the content readers test before skipping
     * it.
     */
    private void updateFirstChild(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & (1 << 6)) != 0) {
            data[start + 1] &= ~(1 << 6);
        } else if ((data[start + 1] & (1 << 5)) != 0) {
            data[start + 1] &= ~(1 << 5);
        } else {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= (1 << 6);
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        // The diff-1 shortcut stores no bytes at all, so a child allocated right after its parent
        // costs only a flag bit.
        if (diff == 1) {
            int fs = start;
            fs++;
            data[fs] |= (1 << 5);
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long d = zigzagEncode(diff);

        // fo is still 0 when the node had no stored field before; the field is then inserted after
        // the parent and whichever sibling fields are present.
        if (fo == 0) {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            fo = fs;
        }

        {
            int len = varLongSize(d);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }

        writeVarLong(data, fo, d);
    }

    public void setFirstChild(PersistentNode value) {
        unpin();
        updateFirstChild(value);
    }

    /**
     * Bit 4 marks no last child; unlike the first child there is no diff-1 shortcut. The field
     * follows the parent, the next sibling (bit 3 clear), the previous sibling (bit 2 clear) and
     * the first child (bits 6 and 5 both clear).
     */
    private PersistentNode getLastChildNode() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        if ((data[start + 1] & (1 << 4)) != 0) {
            return null;
        }

        int fs = start;
        fs += 2;

        fs += varLongSizeAt(data, fs);

        if ((data[start + 1] & (1 << 3)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        if ((data[start + 1] & (1 << 2)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        if ((data[start + 1] & (1 << 6)) == 0
                && (data[start + 1] & (1 << 5)) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert (fs < end);
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    public PersistentNode getLastChild() {
        pin();
        return getLastChildNode();
    }

    private PersistentNode getLastChildImpl() {
        return getLastChildNode();
    }

    /**
     * Same steps as the sibling setters, using bit 4: clear the absence flag or locate the field,
     * then either set the flag and drop the bytes for null, or resize and write the varlong,
     * inserting it when fo is still 0.
     */
    private void updateLastChild(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & (1 << 4)) != 0) {
            data[start + 1] &= ~(1 << 4);
        } else {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 6)) == 0
                    && (data[start + 1] & (1 << 5)) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            data[fs] |= (1 << 4);
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        long d = zigzagEncode(diff);

        if (fo == 0) {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 6)) == 0
                    && (data[start + 1] & (1 << 5)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            fo = fs;
        }

        {
            int len = varLongSize(d);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }

        writeVarLong(data, fo, d);
    }

    public void setLastChild(PersistentNode value) {
        unpin();
        updateLastChild(value);
    }

    /**
     * Content fills everything from the end of the last present link field to the slot end. A zero
     * first byte on a nonempty range marks an out-of-line string whose 8-byte id follows; anything
     * else is decoded as inline text. The length check keeps an empty range from being taken for a
     * marker.
     */
    private String readContent() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        fs += 2;

        fs += varLongSizeAt(data, fs);

        if ((data[start + 1] & (1 << 3)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        if ((data[start + 1] & (1 << 2)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        if ((data[start + 1] & (1 << 6)) == 0
                && (data[start + 1] & (1 << 5)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        if ((data[start + 1] & (1 << 4)) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        final int stringend = end;
        assert (fs <= end);
        assert (stringend <= end);

        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8); // assert PageAddressSize
            long StringId = readStringId(data, fs);
            return readString(getBaseSession(), StringId);
        }

        return Page.decodeString(data, fs, stringend);
    }

    public String getContent() {
        // Pins the object like the link getters before reading.
        pin();
        return readContent();
    }

    /**
     * Replaces the content in place. It measures the current content and remembers its string id
     * if it is out of line, sizes the slot for the new value, and then stores it. Four cases
     * follow: big to big passes the existing id and the value to appendString, inline to big
     * creates a new string and writes its id, big to inline frees the old string before writing
     * the bytes, and inline to inline just writes them.
     */
    private void writeContent(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        {
            int fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 6)) == 0
                    && (data[start + 1] & (1 << 5)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 4)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            fo = fs;
            // oldlen is the whole tail of the slot, so the resize is relative to the entire
            // current content; replacing 10 inline bytes with 4, for example, removes 6.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength; // assert
                // PageAddressSize
                wasBigString = readStringId(data, stringstart);
            }
        }

        // With a 4096-byte page the limit is 2048 UTF-8 bytes. A 3000-byte value becomes len 8,
        // and replacing 3 inline bytes with it asks makeRoom for 5 more.
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8; // PageAddressSize
        }
        {
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= ~126) {
                        long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }

                    fo = start + relative;
                }
            }
        }
        // For big to big, len and oldlen are both 8, so no resize happened and the slot keeps its
        // existing id.
        if (bigString) {
            if (wasBigString != 0) {
                final long ownerId = getOwnerId();
                appendString(getBaseSession(), ownerId, wasBigString, value);
            } else {
                final long ownerId = getOwnerId();
                final long StringId = createString(getBaseSession(), ownerId, value);
                // The write array is fetched again after createString before the id is stored at
                // fo.
                writeStringId(slotpage.getDataForWrite(), fo, StringId);
            }
        } else {
            if (wasBigString != 0) {
                final long ownerId = getOwnerId();
                freeString(getBaseSession(), ownerId, wasBigString);
                // After freeString the write array is fetched again so the inline bytes go into
                // the page's current array.
                data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    private void updateContent(String value) {
        // Runs writeContent without any pin or unpin step; readInto is its caller.
        writeContent(value);
    }

    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs;
        {
            fs = start;
            fs += 2;

            fs += varLongSizeAt(data, fs);

            if ((data[start + 1] & (1 << 3)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 2)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 6)) == 0
                    && (data[start + 1] & (1 << 5)) == 0) {
                fs += varLongSizeAt(data, fs);
            }

            if ((data[start + 1] & (1 << 4)) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            final int stringstart = fs;
            final int stringlength = end - stringstart;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength; // assert
                // PageAddressSize
                long StringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), StringId);
            }
        }
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= ~126) {
            long refps = (data[start] == ~127) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        int value1 = data[fs];
        value1 |= (1 << 6);
        value1 &= ~(1 << 5);
        value1 |= (1 << 4);
        value1 |= (1 << 3);
        value1 |= (1 << 2);
        serializer.writeByte((byte) value1);
        fs++;
        // The parent field is always present. The guarded skips after it test the stored flags in
        // data[start + 1], not the modified value1, because they must follow the layout actually
        // in the slot.
        long d = readVarLong(data, fs);
        fs += varLongSize(d);

		if ((data[start + 1] & (1 << 3)) == 0) {
            long d1 = readVarLong(data, fs);
            fs += varLongSize(d1);
        }

		if ((data[start + 1] & (1 << 2)) == 0) {
            long d1 = readVarLong(data, fs);
            fs += varLongSize(d1);
        }

		if ((data[start + 1] & (1 << 6)) == 0
                && (data[start + 1] & (1 << 5)) == 0) {
            long d1 = readVarLong(data, fs);
            fs += varLongSize(d1);
        }

		if ((data[start + 1] & (1 << 4)) == 0) {
            long d1 = readVarLong(data, fs);
            fs += varLongSize(d1);
        }
        final int len = end - fs;
        assert (fs <= end);

        // Out-of-line content is written through writeString by id, and inline bytes are copied
        // after their character count. Either way the reader receives it through readString.
        if (data[fs] == 0 && len > 0) {
            // The marker rule matches readContent: a zero first byte on a nonempty tail means an
            // 8-byte string id.
            assert (len == 8); // assert PageAddressSize
            long StringId = readStringId(data, fs);
            writeString(serializer, getBaseSession(), StringId);
        } else {
            serializer.writeLengthPrefixedBytes(data, fs, len);
        }
        fs += len;

        writeExtra(serializer);
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        final int numflags = 2;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        int len = 2;
        len++;
        if ((flags[1] & (1 << 3)) == 0) {
            len++;
        }
        if ((flags[1] & (1 << 2)) == 0) {
            len++;
        }
        if ((flags[1] & (1 << 6)) == 0 && (flags[1] & (1 << 5)) == 0) {
            len++;
        }
        if ((flags[1] & (1 << 4)) == 0) {
            len++;
        }

        final PersistentObject owner = deserializer.peekOwner();
        // The new slot is allocated with the page number of the owner returned by peekOwner.
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte data[] = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        setLocation(page, slot);

        String value = deserializer.readString();
        // The content arrives through readString whether writeInto sent it by string id or inline,
        // and writeContent again chooses inline or out-of-line storage by the half-page rule.
        updateContent(value);

        readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        final PersistentNode object = getParentImpl();
        collectObject(seen, todo, object);
        final PersistentNode object1 = getNextSiblingImpl();
        collectObject(seen, todo, object1);
        final PersistentNode object2 = getPreviousSiblingImpl();
        collectObject(seen, todo, object2);
        final PersistentNode object3 = getFirstChildImpl();
        collectObject(seen, todo, object3);
        final PersistentNode object4 = getLastChildImpl();
        collectObject(seen, todo, object4);

        collectChildren(seen, todo);
    }
}
