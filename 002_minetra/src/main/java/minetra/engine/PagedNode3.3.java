package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Reads and writes five object references kept in this node's slotted-page record, each stored as
 * a delta from this object's id. Every accessor re-walks the record layout from its start, so the
 * skip sequence must match the byte layout in all of them.
 */
public abstract class PagedNode3 extends Document2 {

    /**
     * Returns the slot-entry reference, or null when flag 0x10 marks it absent. Unlike the other
     * references, absence here is a header flag rather than a stored 0.
     */
    private PageSlotEntry readSlotEntryRef() {
        // Each read flushes the session before it touches page bytes. The write paths do not.
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // The slot directory holds the record's start at offset and its end 2 bytes below. An
        // empty or inverted range is reported as error 104, naming the class, page number and
        // slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        // A marker byte of -128 or -127 means the record was moved to another slot
        if (data[start] <= -127) {
            long refId;
            // With marker -128, the target id is this object's id plus a delta varlong stored
            // right after the marker. With marker -127, the target comes from getForwardId().
            // Either way, every offset below is taken from the target record.
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            // The redirected slot must be below the unsigned short stored at byte 27 of the target
            // page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x10 in the third header byte marks this reference as absent
        if ((data[start + 2] & 16) != 0) {
            return null;
        }
        // Skip the header and the fields stored before this reference
        int pos = start;
        // The walk skips 3 header bytes, a varlong and a varint. It then skips two optional
        // length-prefixed fields, three varlongs and an optional varlong. If every varint and
        // varlong is 1 byte, both flags in header byte 1 are set and flag 0x20 in byte 2 is set, a
        // record at 100 has this reference at 108.
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        // A set flag 0x10 or 0x08 in the second header byte means the matching length-prefixed
        // field is not stored at all.
        if ((data[start + 1] & 16) == 0) {
            // A length-prefixed field is a varint length followed by that many bytes. A one-byte
            // length of 5 skips 6 bytes in total.
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        // Flag 0x20 in the third header byte means the optional varlong is omitted. The same test
        // appears in every walk and must stay in sync.
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        assert pos < end;
        // The stored value is delta-coded against this object's id. decodeDelta turns it back into
        // a signed difference, which is added to getObjectId().
        long encoded = readVarLong(data, pos);
        long diff = decodeDelta(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return PageSlotEntry.wrapPage(idPage, idSlot);
    }

    @Override
    public PageSlotEntry getSlotEntryRef() {
        PageSlotEntry ref = this.readSlotEntryRef();
        return ref;
    }

    /**
     * Stores, replaces or removes the slot-entry reference. Null sets the absent flag and deletes
     * the old bytes. A non-null ref inserts or resizes the field right after the fixed prefix.
     */
    private void writeSlotEntryRef(PageSlotEntry ref) {
        Page slotPage = this.getPage();
        // Writable data is requested on both the home and the forwarded page, because the field
        // bytes and header flag are changed in place.
        byte[] data = slotPage.getWritableData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getWritableData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        if ((data[start + 2] & 16) != 0) {
            // -17 is ~16, so only flag 0x10 is cleared and the reference becomes present. oldLen
            // stays 0, so the value written below is inserted rather than replacing old bytes. If
            // ref is null, the flag is set again right after and nothing is removed.
            data[start + 2] = (byte)(data[start + 2] & -17);
        } else {
            int pos = start;
            pos += 3;
            pos += getVarLongLength(data, pos);
            pos += getVarIntLength(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += getVarIntLength(data, pos) + readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += getVarIntLength(data, pos) + readVarInt(data, pos);
            }
            pos += getVarLongLength(data, pos);
            pos += getVarLongLength(data, pos);
            pos += getVarLongLength(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += getVarLongLength(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            // oldLen is the byte length of the current value. Shrinking or growing is measured
            // against it, so it must be read before anything is written.
            oldLen = getVarLongLength(data, fieldOffset);
        }
        if (ref == null) {
            int pos = start;
            // Java evaluates the index expression before the right-hand side, so both sides use
            // pos = start + 2. This sets flag 0x10 on the third header byte and marks the
            // reference absent.
            data[pos += 2] = (byte)(data[pos] | 16);
            if (oldLen != 0) {
                this.removeBytes(data, slot, fieldOffset, oldLen);
            }
            return;
        }
        long diff = ref.getObjectId() - this.getObjectId();
        // A record never refers to itself through this field.
        assert diff != 0L : diff;
        long value = encodeDelta(diff);
        // A computed fieldOffset is always at least start + 3, so 0 can only mean the reference
        // was absent. Its position is walked here, where the new value will be inserted.
        if (fieldOffset == 0) {
            int pos = start;
            pos += 3;
            pos += getVarLongLength(data, pos);
            pos += getVarIntLength(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += getVarIntLength(data, pos) + readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += getVarIntLength(data, pos) + readVarInt(data, pos);
            }
            pos += getVarLongLength(data, pos);
            pos += getVarLongLength(data, pos);
            pos += getVarLongLength(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += getVarLongLength(data, pos);
            }
            fieldOffset = pos;
        }
        int len = getEncodedLength(value);
        // The old value is resized in place before writing. A 3-byte old value replaced by a
        // 1-byte one removes 2 bytes at fieldOffset. A longer value asks makeRoom for the
        // difference. When makeRoom returns false, the write goes to the same array at the same
        // fieldOffset.
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            // The record was relocated while growing; find it again
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getWritableData();
            slot = this.getSlot();
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            // After a relocation the record is resolved again from scratch, including the
            // empty-record check and a new forward marker. It may now sit behind a forward on
            // another page.
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardId();
                }
                slotPage = findPage(refId);
                data = slotPage.getWritableData();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getSlotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    @Override
    public void setSlotEntryRef(PageSlotEntry ref) {
        this.writeSlotEntryRef(ref);
    }

    private NameBase readNameRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        // The name reference follows the slot-entry reference. That reference occupies bytes only
        // while flag 0x10 is clear, so it is skipped conditionally.
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        assert pos < end;
        long encoded = readVarLong(data, pos);
        // An encoded value of 0 stands for a null reference
        if (encoded == 0L) {
            return null;
        }
        long diff = decodeDelta(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return NameBase.wrapPage(idPage, idSlot);
    }

    @Override
    public NameBase getNameRef() {
        NameBase ref = this.readNameRef();
        return ref;
    }

    /**
     * Overwrites the name reference in place. It is always stored, with null written as the value
     * 0.
     */
    private void writeNameRef(NameBase ref) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getWritableData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getWritableData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = getVarLongLength(data, fieldOffset);
        long value;
        // Null is kept as 0 rather than as a header flag. A read of 0 returns null, so a delta
        // that encodes to 0 cannot be told apart from null.
        if (ref == null) {
            value = 0L;
        } else {
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = encodeDelta(diff);
        }
        int len = getEncodedLength(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getWritableData();
            slot = this.getSlot();
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardId();
                }
                slotPage = findPage(refId);
                data = slotPage.getWritableData();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getSlotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    @Override
    public void setNameRef(NameBase ref) {
        // The name, node and next-node setters unpin this node before writing. The slot-entry
        // setter does neither.
        this.unpin();
        this.writeNameRef(ref);
    }

    private Node2 readNodeRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        // The node reference always follows the name reference, which is present in every record.
        pos += getVarLongLength(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = decodeDelta(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return Node2.wrapPage(idPage, idSlot);
    }

    @Override
    public Node2 getNodeRef() {
        // getNodeRef, getNextNodeRef and getCursorRef pin this node before reading. The peek
        // variants read the same field without pinning.
        this.pin();
        Node2 ref = this.readNodeRef();
        return ref;
    }

    private Node2 peekNodeRef() {
        Node2 ref = this.readNodeRef();
        return ref;
    }

    private void writeNodeRef(Node2 ref) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getWritableData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getWritableData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        pos += getVarLongLength(data, pos);
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = getVarLongLength(data, fieldOffset);
        long value;
        if (ref == null) {
            value = 0L;
        } else {
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = encodeDelta(diff);
        }
        int len = getEncodedLength(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getWritableData();
            slot = this.getSlot();
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardId();
                }
                slotPage = findPage(refId);
                data = slotPage.getWritableData();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getSlotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    @Override
    public void setNodeRef(Node2 ref) {
        this.unpin();
        this.writeNodeRef(ref);
    }

    private Node2 readNextNodeRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        // The next-node reference sits after the name and node references, so both are skipped
        // unconditionally.
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = decodeDelta(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return Node2.wrapPage(idPage, idSlot);
    }

    @Override
    public Node2 getNextNodeRef() {
        this.pin();
        Node2 ref = this.readNextNodeRef();
        return ref;
    }

    private Node2 peekNextNodeRef() {
        Node2 ref = this.readNextNodeRef();
        return ref;
    }

    private void writeNextNodeRef(Node2 ref) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getWritableData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getWritableData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = getVarLongLength(data, fieldOffset);
        long value;
        if (ref == null) {
            value = 0L;
        } else {
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = encodeDelta(diff);
        }
        int len = getEncodedLength(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getWritableData();
            slot = this.getSlot();
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardId();
                }
                slotPage = findPage(refId);
                data = slotPage.getWritableData();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = getSlotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    @Override
    public void setNextNodeRef(Node2 ref) {
        this.unpin();
        this.writeNextNodeRef(ref);
    }

    private LeafCursor readCursorRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = getSlotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + decodeDelta(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getSlotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += getVarLongLength(data, pos);
        pos += getVarIntLength(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += getVarIntLength(data, pos) + readVarInt(data, pos);
        }
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += getVarLongLength(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += getVarLongLength(data, pos);
        }
        // The cursor reference is the last field walked here. It comes after the name, node and
        // next-node references.
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        pos += getVarLongLength(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = decodeDelta(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return LeafCursor.wrapPage(idPage, idSlot);
    }

    @Override
    public LeafCursor getCursorRef() {
        this.pin();
        LeafCursor ref = this.readCursorRef();
        return ref;
    }

    private LeafCursor peekCursorRef() {
        LeafCursor ref = this.readCursorRef();
        return ref;
    }
}
