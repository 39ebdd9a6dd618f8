/*
 * Stores a tree node's sibling and library links inside a slotted page record, and reads, writes,
 * serializes and deserializes them. Each link is kept as a variable-length, zigzag-encoded
 * difference between the target's object id and this record's own id. The two sibling links may be
 * absent, as marked by bits in the flag byte, while the library link is always present and stores
 * 0 for none. Every accessor first follows a forwarding marker to the record's live location, then
 * walks the fields in the fixed order next, previous, library. Serialization and deserialization
 * handle the three fields one at a time through chained continuations, ending with writeExtra or
 * readExtra.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Data structure for PageTreeNode. Implemented as PersistentObject.
 *
 * The record starts with a flag byte:
 * Bit 6: 1 = there is no next sibling reference
 * Bit 5: 1 = there is no previous sibling reference
 *
 * The flag byte is followed by the encoded references to the next sibling,
 * the previous sibling and the library tree node.
 */
public abstract class TreeNodeRecord extends PersistentObject {
    public TreeNodeRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without touching its bytes; allocate below reserves a new record
     * instead.
     */
    public static PageTreeNode create(Page page, int slot) {
        return new PageTreeNode(page, slot);
    }

    /**
     * Reserves a two-byte record on the library's page: the flag byte plus one byte. Because both
     * sibling bits get set, no sibling field precedes the library link, so readLibraryRef looks
     * for that link at start + 1.
     */
    public static PageTreeNode allocate(StoredLibrary lib) {
        BaseSession session = lib.getSession();
        int len = 1;
        int offsetNextSibling = len;
        int offsetPreviousSibling = len;
        int offsetLibraryTreeNode = len;
        len++;

        // ps identifies both the page and the slot; getPageOf and slotOf take it apart.
        long ps = allocate(session, lib.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        // The slot directory entry holds the record's start offset within the page array.
        int start = Page.readUnsignedShort(data, offset);
        // no next and no previous sibling
        data[start] = 31;
        data[start] |= 0x40;
        data[start] |= 0x20;
        PageTreeNode treeNode = new PageTreeNode(page, slot);
        return treeNode;
    }

    // ------------------------------------------
    // NextSibling
    // ------------------------------------------

    private LibraryChildNode readNextSibling() {
        // Read paths begin with flushSession; the write paths below do not.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        // The slot directory keeps the record's start offset at offset and its end offset two
        // bytes below it; end <= start marks a dead slot, which is rejected with OBJECT_DEAD.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        // This is a signed byte comparison, so only 0x80 and 0x81 (-128 and -127) pass, and both
        // mark a record that lives elsewhere. After 0x80 comes the target's id as a zigzag varlong
        // difference from this object's id; for 0x81 the target comes from getForwardedId. The
        // slot is then resolved again on the target page, so start and end below refer to the live
        // bytes.
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        if ((data[start] & 0x40) != 0) {
            // no next Sibling
            return null;
        }
        // When present, the next-sibling field sits right after the flag byte.
        int fs = start;
        ++fs;
        assert fs < end;
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        // Example: an own id of 1000 and a stored difference of -3 give the sibling at id 997,
        // which is then located by page and slot.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return LibraryChildNode.forSlot(idpage, idslot);
    }

    /**
     * The public read pins before reading; readNextSiblingRaw reads without pinning and is used by
     * collectReferences.
     */
    public LibraryChildNode getNextSibling() {
        pin();
        return readNextSibling();
    }

    private LibraryChildNode readNextSiblingRaw() {
        return readNextSibling();
    }

    private void writeNextSibling(LibraryChildNode value) {

        Page slotpage = getPage();
        // Takes the array through getDataForWrite; forwarding is resolved the same way as on the
        // read path, but with a writable array on the target page.
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        // When the field is absent, oldlen and fo both stay 0. A field can never start at offset 0
        // because the flag byte comes first, so fo == 0 later means the insertion point still has
        // to be computed.
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 0x40) != 0) {
            // Bit 6 is cleared on the assumption that a value will be written; the null branch
            // below sets it again, so a null write on an absent field leaves the byte unchanged.
            data[start] &= (byte) 0xBF;
        } else {
            int fs = start;
            ++fs;
            fo = fs;
            assert fo < end;
            // oldlen is the current byte length of the stored varlong, needed to grow or shrink
            // the field in place.
            oldlen = varLongSizeAt(data, fo);
        }
        // A null value removes the field entirely: the flag bit is set and the field's bytes are
        // cut out of the record.
        if (value == null) {
            data[start] |= (byte) 0x40; // no next Sibling
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        // The stored value is the id difference, e.g. an own id of 1000 and a sibling at 1004
        // store +4, zigzag-encoded.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            ++fs;
            fo = fs;
        }
        // Resizes the field in place to the new varlong length. Example: oldlen 1 and len 2 asks
        // makeRoom for 1 more byte, and a previously absent field (oldlen 0) always takes the
        // makeRoom path.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true, the array, slot and start held here can no longer be
            // relied on. They are resolved again from getPage and getSlot with the same forwarding
            // check, and fo is rebuilt from its distance to the flag byte.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                offset -= 2;
                end = Page.readUnsignedShort(data, offset);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                }
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    offset -= 2;
                    end = Page.readUnsignedShort(data, offset);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The value is written only after resizing, so exactly len bytes are available at fo.
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unpins before writing; setNextSiblingRaw skips that step and is reached from deserialization
     * through setNextSiblingOf.
     */
    public void setNextSibling(LibraryChildNode value) {
        unpin();
        writeNextSibling(value);
    }

    private void setNextSiblingRaw(LibraryChildNode value) {
        writeNextSibling(value);
    }

    // ------------------------------------------
    // PreviousSibling
    // ------------------------------------------

    private LibraryChildNode readPreviousSibling() {
        flushSession();

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        // Same dead-slot check and forwarding resolution as in readNextSibling.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        if ((data[start] & 0x20) != 0) {
            // no Previous Sibling
            return null;
        }
        // The previous-sibling field follows the next-sibling field, so the next sibling's varlong
        // is skipped when bit 6 says it exists.
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        long encoded = readVarLong(data, fs);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return LibraryChildNode.forSlot(idpage, idslot);
    }

    /**
     * Pins before reading; readPreviousSiblingRaw reads without pinning for collectReferences.
     */
    public LibraryChildNode getPreviousSibling() {
        pin();
        return readPreviousSibling();
    }

    private LibraryChildNode readPreviousSiblingRaw() {
        return readPreviousSibling();
    }

    private void writePreviousSibling(LibraryChildNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Bit 5 is cleared for the write; the null branch below sets it again if no value is
        // given.
        if ((data[start] & 0x20) != 0) {
            data[start] &= (byte) 0xDF;
        } else {
            // Finding the existing field needs the same skip over the next-sibling varlong as the
            // read path.
            int fs = start;
            ++fs;
            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            data[start] |= (byte) 0x20; // no Previous Sibling
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        // An absent field is inserted where it would sit: after the flag and after the
        // next-sibling bytes, if those are present.
        if (fo == 0) {
            int fs = start;
            ++fs;
            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // As in writeNextSibling, a true result from makeRoom forces the record to be located
            // again, and fo is restored from its offset relative to start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                offset -= 2;
                end = Page.readUnsignedShort(data, offset);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                }
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    offset -= 2;
                    end = Page.readUnsignedShort(data, offset);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unpins before writing; deserialization reaches the Raw variant through setPreviousSiblingOf.
     */
    public void setPreviousSibling(LibraryChildNode value) {
        unpin();
        writePreviousSibling(value);
    }

    private void setPreviousSiblingRaw(LibraryChildNode value) {
        writePreviousSibling(value);
    }

    // ------------------------------------------
    // LibraryTreeNode
    // ------------------------------------------

    private BTreeNode readLibraryRef() {

        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        // The library field follows both optional sibling fields, and each present one is skipped
        // by its varlong length. Example: with bit 6 clear, bit 5 set and a 2-byte next sibling,
        // the library field starts at start + 3.
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        // Library
        long encoded = readVarLong(data, fs);
        // A stored 0 means no library reference; writeLibraryRef stores 0 for null.
        if (encoded == 0)
            return null;
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // Unlike the siblings, this target is always wrapped as a BTreeNode.
        return new BTreeNode(idpage, idslot);
    }

    /**
     * Pins before reading; readLibraryRefRaw skips pinning for collectReferences.
     */
    public BTreeNode getLibraryRef() {
        pin();
        return readLibraryRef();
    }

    private BTreeNode readLibraryRefRaw() {
        return readLibraryRef();
    }

    private void writeLibraryRef(BTreeNode value) {

        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        // The library field is always present, so there is no flag bit to flip; its position and
        // old length are always measured.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        // Null is stored as 0 rather than removed, which keeps the field in place where
        // readLibraryRef expects it.
        if (value == null) { // no lib
            encoded = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        // Resizes as the sibling writers do; only the varlong's byte count changes, not where the
        // field starts.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true, the record is located again and fo is rebuilt from its
            // offset relative to the flag byte.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                offset -= 2;
                end = Page.readUnsignedShort(data, offset);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                }
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);

                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    offset -= 2;
                    end = Page.readUnsignedShort(data, offset);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unpins before writing; deserialization uses setLibraryRefRaw through setLibraryRefOf.
     */
    public void setLibraryRef(BTreeNode value) {
        unpin();
        writeLibraryRef(value);
    }

    private void setLibraryRefRaw(BTreeNode value) {
        writeLibraryRef(value);
    }

    // -- serialization
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        // Works on a read view of the page; the forwarding check matches the accessors, so
        // serialization sees the live record.
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        offset -= 2;
        int end = Page.readUnsignedShort(data, offset);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        }
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            offset -= 2;
            end = Page.readUnsignedShort(data, offset);
            assert end > start;
        }
        int fs = start;
        // The flag byte is written out as it is; readInto uses it to know which fields follow in
        // the stream.
        int flag = data[fs++] & 0xFF;
        serializer.writeByte((byte) flag);
        // With a next sibling, its varlong is decoded and the object goes to an ObjectTypeWriter
        // pushed on top of the continuation, so the sibling is emitted before the remaining
        // fields. fs then points past the next-sibling bytes.
        if ((data[start] & 0x40) == 0) {
            long encoded = readVarLong(data, fs);
            fs += varLongSize(encoded);
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            LibraryChildNode nextSibling = LibraryChildNode.forSlot(idpage, idslot);

            stack = new SerializerContinuationNextSibling(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(nextSibling, stack);
        } else {
            // Without a next sibling nothing is written for it, and the continuation starts right
            // after the flag byte.
            stack = new SerializerContinuationNextSibling(slotpage, start, end, fs, stack);
        }
        return stack;
    }


    /**
     * Continues after the next-sibling field: it handles the previous-sibling field at freeSpace,
     * which serves as the read cursor into the record, then chains the library step.
     */
    private class SerializerContinuationNextSibling extends SerializerContinuation {
        public SerializerContinuationNextSibling(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            // Bit 5 clear means a previous-sibling varlong sits at freeSpace; it is decoded
            // relative to the outer record's id, and the cursor moves past it.
            if ((data[start] & 0x20) == 0) {
                long d = TreeNodeRecord.readLong(data, freeSpace);
                freeSpace += TreeNodeRecord.encodedLength(d);

                long diff = TreeNodeRecord.decodeDiff(d);
                long id = TreeNodeRecord.this.getObjectId() + diff;

                Page idpage = TreeNodeRecord.getPage(TreeNodeRecord.this, id);
                int idslot = TreeNodeRecord.slotFor(id);
                LibraryChildNode value = LibraryChildNode.forSlot(idpage, idslot);

                stack = new SerializerContinuationPreviousSibling(slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(value, stack);
            } else {
                // With no previous sibling, no object is written and freeSpace stays on the
                // library field.
                stack = new SerializerContinuationPreviousSibling(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }

    /**
     * Handles the library field, which is present in every record. A stored 0 becomes a null value
     * that is still handed to ObjectTypeWriter; this matches readInto's side, which always reads
     * one type byte for this field.
     */
    private class SerializerContinuationPreviousSibling extends SerializerContinuation {
        public SerializerContinuationPreviousSibling(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();

            long d = TreeNodeRecord.readLongField(data, freeSpace);
            freeSpace += TreeNodeRecord.encodedSize(d);

            BTreeNode value;
            if (d == 0) {
                value = null;
            } else {
                long diff = TreeNodeRecord.decodeDiffValue(d);
                long id = TreeNodeRecord.this.getObjectId() + diff;

                Page idpage = TreeNodeRecord.getPageOf(TreeNodeRecord.this, id);
                int idslot = TreeNodeRecord.slotIndex(id);
                value = new BTreeNode(idpage, idslot);
            }
            stack = new SerializerContinuationLibraryTreeNode(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

    /**
     * Last step: writes the subclass's extra data through writeExtra and returns the remaining
     * stack unchanged.
     */
    private class SerializerContinuationLibraryTreeNode extends SerializerContinuation {
        public SerializerContinuationLibraryTreeNode(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            TreeNodeRecord.this.writeExtra(serializer);
            return stack;
        }
    }

    // -- deserialization
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        // Reads the flag byte first, because its bits decide the record length and which
        // references follow in the stream.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // The length is one flag byte, one byte for each present sibling and one for the library
        // field, e.g. 4 when both sibling bits are clear. These are starting sizes only; the Raw
        // setters grow a field when its encoded difference needs more bytes.
        int len = 1;
        if ((flags[0] & 0x40) == 0) ++len;
        if ((flags[0] & 0x20) == 0) ++len;
        ++len;

        // The new record is placed on the page of the object that peekOwner reports as the current
        // owner.
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int start = Page.readUnsignedShort(data, slotOffset(data, slot));
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation binds this object to the new slot before any reference is linked, because
        // the setters find the record through getPage and getSlot.
        setLocation(page, slot);

        // A type byte of 0x80 in the stream means no object. Any other type creates an empty
        // LibraryChildNode, which the pushed SerializedStackEntry fills; the continuation beneath
        // it links the node once it is filled.
        if ((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            if (type == (byte) 0x80) {
                stack = new DeserializerContinuationNextSibling(null, flags, stack);
            } else {
                LibraryChildNode value = LibraryChildNode.create(null, 0, type);
                stack = new DeserializerContinuationNextSibling(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNextSibling(null, flags, stack);
        }
        return stack;
    }

    /**
     * Runs after the next sibling has been read: it links the sibling through the Raw setter, then
     * reads the previous sibling the same way if bit 5 is clear.
     */
    private class DeserializerContinuationNextSibling extends Continuation {
        private final LibraryChildNode siblingRef;
        private final byte[] flags;

        public DeserializerContinuationNextSibling(LibraryChildNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.siblingRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (siblingRef != null) {
                TreeNodeRecord.setNextSiblingOf(TreeNodeRecord.this, siblingRef);
            }

            if ((flags[0] & 0x20) == 0) {
                int type = deserializer.readByte();
                if (type == (byte) 0x80) {
                    stack = new DeserializerContinuationPreviousSibling(null, flags, stack);
                } else {
                    LibraryChildNode value = LibraryChildNode.create(null, 0, type);
                    stack = new DeserializerContinuationPreviousSibling(value, flags, stack);
                    stack = new SerializedStackEntry(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPreviousSibling(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Links the previous sibling, then always reads one type byte for the library field, since
     * that field exists in every record.
     */
    private class DeserializerContinuationPreviousSibling extends Continuation {
        private final LibraryChildNode siblingRef;
        private final byte[] flags;

        public DeserializerContinuationPreviousSibling(LibraryChildNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.siblingRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (siblingRef != null) {
                TreeNodeRecord.setPreviousSiblingOf(TreeNodeRecord.this, siblingRef);
            }
            int type = deserializer.readByte();
            if (type == (byte) 0x80) {
                stack = new DeserializerContinuationLibraryTreeNode(null, flags, stack);
            } else {
                // BTreeNode(null, 0) is an unplaced placeholder that the SerializedStackEntry
                // above it fills in.
                BTreeNode value = new BTreeNode(null, 0);
                stack = new DeserializerContinuationLibraryTreeNode(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
            return stack;
        }
    }

    /**
     * Final step: links the library reference if one was read, then lets the subclass read its
     * extra data through readExtra, mirroring writeExtra on the write side.
     */
    private class DeserializerContinuationLibraryTreeNode extends Continuation {
        private final BTreeNode libraryRef;
        private final byte[] flags;

        public DeserializerContinuationLibraryTreeNode(BTreeNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.libraryRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (libraryRef != null) {
                TreeNodeRecord.setLibraryRefOf(TreeNodeRecord.this, libraryRef);
            }
            TreeNodeRecord.this.readExtra(deserializer);
            return stack;
        }
    }


    // collect references

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        LibraryChildNode object = readNextSiblingRaw();
        collectObject(seen, todo, object);

        LibraryChildNode object1 = readPreviousSiblingRaw();
        collectObject(seen, todo, object1);

        BTreeNode object2 = readLibraryRefRaw();
        collectObject(seen, todo, object2);

        collectChildren(seen, todo);
    }

    /**
     * These static wrappers forward to the inherited varlong, zigzag, page and slot helpers; the
     * serialization continuations call them.
     */
    public static long readLong(byte[] data, int offset) {
        return readVarLong(data, offset);
    }

    public static int encodedLength(long value) {
        return varLongSize(value);
    }

    public static long decodeDiff(long value) {
        return zigzagDecode(value);
    }

    public static Page getPage(TreeNodeRecord node, long id) {
        return node.findPage(id);
    }

    public static int slotFor(long id) {
        return slotOf(id);
    }

    public static long readLongField(byte[] data, int offset) {
        return readVarLong(data, offset);
    }

    public static int encodedSize(long value) {
        return varLongSize(value);
    }

    public static long decodeDiffValue(long value) {
        return zigzagDecode(value);
    }

    public static Page getPageOf(TreeNodeRecord node, long id) {
        return node.findPage(id);
    }

    public static int slotIndex(long id) {
        return slotOf(id);
    }

    /**
     * These forward to the Raw setters, so the deserialization continuations link references
     * without the unpin step of the public setters.
     */
    public static void setNextSiblingOf(TreeNodeRecord node, LibraryChildNode sibling) {
        node.setNextSiblingRaw(sibling);
    }

    public static void setPreviousSiblingOf(TreeNodeRecord node, LibraryChildNode sibling) {
        node.setPreviousSiblingRaw(sibling);
    }

    public static void setLibraryRefOf(TreeNodeRecord node, BTreeNode ref) {
        node.setLibraryRefRaw(ref);
    }
}
