package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Abstract node whose fields live in one record of a slotted page. Every accessor locates the
 * record again and walks its layout: a marker byte, two flag bytes, then the fields in a fixed
 * order. Some fields exist only when a flag bit is clear. Adding, removing or reordering a field
 * means changing every skip sequence in this class the same way.
 */
public abstract class PagedNode3 extends Document2
{
    private void storeLink(final DocumentTypeImpl value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        // The end offset sits two bytes below the start offset in the slot entry. An empty or
        // inverted range means the slot holds no record, and this is reported as error 104 with
        // the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding entry instead of the record itself. For
        // -128 the target is the object id plus a zigzag-decoded varLong stored right after the
        // marker. For -127 the target comes from getRelocatedPosition(). All later offsets refer
        // to the record on the target page.
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            // The slot index must stay below the unsigned short at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset = 0;
        // skip the fields stored before the link
        int fs = start;
        // Skips the marker byte and the two flag bytes at start + 1 and start + 2.
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // A clear bit means the field is present, stored as a varint length followed by that many
        // bytes. A set bit means the field takes no bytes at all.
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Here a clear bit means a single varLong is present.
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The link varLong starts right after the last optional field. readContentType and the
        // string accessors skip it to reach the fields after it.
        offset = fs;
        assert offset < end;
        oldlen = varLongSizeAt(data, offset);
        final long delta2;
        // Null is stored as 0, which can only mean "no link" because a real delta is never 0.
        if (value == null) {
            delta2 = 0L;
        }
        else {
            final long delta = value.getObjectId() - this.getObjectId();
            // A zero delta would encode as 0, the same value as a null link, so a node must never
            // link to itself. Zigzag keeps small negative deltas short: -1 becomes 1, 1 becomes 2,
            // -3 becomes 5.
            assert delta != 0L : delta;
            delta2 = zigzagEncode(delta);
        }
        final int len = varLongSize(delta2);
        // The link is rewritten in place. The record shrinks or grows only by the difference in
        // encoded size, and stays as it is when both sizes match.
        if (len < oldlen) {
            removeBytes(data, slot, offset, oldlen - len);
        }
        else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
            final int relative = offset - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                assert end > start;
            }
            offset = start + relative;
        }
        writeVarLong(data, offset, delta2);
    }
    
    /**
     * Differs from setLink only in calling unpin() before the write.
     */
    public void updateLink(final DocumentTypeImpl value) {
        this.unpin();
        this.storeLink(value);
    }
    
    public void setLink(final DocumentTypeImpl value) {
        this.storeLink(value);
    }
    
    private int readContentType() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        // skip the fields stored before the content type
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Skips the link varLong written by storeLink. The content type varint follows it.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        return readVarInt(data, fs);
    }
    
    /**
     * pin() runs before the record is read. The public write paths updateLink and setString2 call
     * unpin() instead.
     */
    public int getContentType() {
        this.pin();
        return this.readContentType();
    }
    
    private void writeContentType(final int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset = 0;
        // skip the fields stored before the content type
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        offset = fs;
        assert offset < end;
        // Sizes are compared in encoded varint bytes, so a new value moves later bytes only when
        // its encoded length differs.
        oldlen = varIntSizeAt(data, offset);
        final int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, offset, oldlen - len);
        }
        else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
            final int relative = offset - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            if (end <= start) {
                throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                assert end > start;
            }
            offset = start + relative;
        }
        writeVarInt(data, offset, value);
    }
    
    private void setContentType(final int value) {
        this.writeContentType(value);
    }
    
    /**
     * Returns null when the null flag is set, the out-of-page string when the bytes hold a
     * reference, and otherwise decodes the bytes stored in the record.
     */
    private String readString() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        // Flag 0x8 in the second flag byte marks a null string, and no string bytes are stored
        // then.
        if ((data[start + 2] & 0x8) != 0x0) {
            return null;
        }
        // skip the fields stored before the string
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // Skips the content type varint. The string has no length prefix and runs from here to the
        // record end, so an empty string takes no bytes.
        fs += varIntSizeAt(data, fs);
        final int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // a leading zero byte marks a reference to a string stored outside the page
        if (data[fs] == 0 && stringend > fs) {
            // An out-of-page reference always fills the rest of the record with exactly 8 bytes,
            // read back as the string id.
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return readBigString(this.getSession2(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }
    
    public String getString() {
        this.pin();
        return this.readString();
    }
    
    /**
     * Replaces the string field with a null flag, inline bytes or an 8-byte out-of-page id, and
     * resizes the record to the new encoding.
     */
    private void writeString4(final String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        // 0 means the old value was not stored out of the page.
        long wasBigString = 0L;
        int offset = 0;
        int oldlen = 0;
        // A null string has no bytes, so clearing the flag is enough. offset stays 0, and the
        // string position is computed below once the value is known to be non-null.
        if ((data[start + 2] & 0x8) != 0x0) {
            data[start + 2] &= ~8;
        }
        else {
            // skip the fields stored before the string
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x8) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x20) == 0x0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x10) == 0x0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x4) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x2) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 2] & 0x4) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            offset = fs;
            final int stringlength = end - offset;
            final int stringstart = offset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // Mirrors the read side: a leading zero byte with a non-empty remainder is an 8-byte
            // out-of-page id. It is kept so it can be reused or freed below.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        // Setting null drops every stored string byte. If the flag was already set, oldlen is 0
        // and nothing is removed.
        if (value == null) {
            data[start + 2] |= 8;
            if (oldlen != 0) {
                removeBytes(data, slot, offset, oldlen);
            }
        }
        else {
            // offset 0 means the record held a null string. Fields begin at least 3 bytes past the
            // record start, so 0 never names a real position.
            if (offset == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x8) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x20) == 0x0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x10) == 0x0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x4) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x2) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 2] & 0x4) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x80) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                offset = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // long strings are stored outside the page and referenced by an 8-byte id
            if (len > this.getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) {
                removeBytes(data, slot, offset, oldlen - len);
            }
            else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
                final int relative = offset - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                if (end <= start) {
                    throw new MinetraException(104, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getRelocatedPosition();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    entry = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, entry);
                    end = Page.readUnsignedShort(data, entry - 2);
                    assert end > start;
                }
                offset = start + relative;
            }
            if (bigString) {
                // An existing out-of-page string is passed to appendString with its id. len and
                // oldlen are both 8 here, so the id bytes in the record are left untouched.
                if (wasBigString != 0L) {
                    appendString(this.getSession2(), this.getOwnerId(), wasBigString, value);
                }
                else {
                    // The new id is written into the 8 bytes just made room for.
                    final long stringId = createString(this.getSession2(), this.getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), offset, stringId);
                }
            }
            else {
                // The old out-of-page string is freed before the inline value is written. The
                // buffer is then taken from the page again, so the write goes to the data the page
                // returns after the free.
                if (wasBigString != 0L) {
                    freeString(this.getSession2(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, offset, value);
            }
        }
    }
    
    public void setString2(final String string) {
        this.unpin();
        this.writeString4(string);
    }
}
