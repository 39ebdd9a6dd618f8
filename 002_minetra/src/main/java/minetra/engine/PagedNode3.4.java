package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Node stored in a slot of a page. These members read and write the string and
 * reference values kept in that slot.
 */
public abstract class PagedNode3 extends Document2 {

    private String readString4() {
        // The session is flushed before the page bytes are read.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        // Each slot directory entry holds the record's start at offset and its end two bytes below
        // it. Both are unsigned, so they are read as 0..65535.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        // A slot whose end is not past its start holds no record. That is reported as error 104
        // with the class, page number and slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        // A first byte of -128 or -127 marks a forwarding stub instead of the record. Only one hop
        // is followed, and the target record's first byte is not checked again.
        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                // The record here is only a forwarding stub. Marker -128 is followed by a zigzag
                // varlong holding the target id minus this object's id. For example, with object
                // id 100 and a stored value of 3, zigzag gives -2 and the target is 98.
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                // Marker -127 carries no id of its own; the target comes from getIndirectId().
                refPage = getIndirectId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            // The unsigned short at byte 27 of the target page bounds the slot index.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;

        }

        // Bit 2 of flag byte 2 set means the string value is null, and no bytes are stored for it.
        if ((data[start + 2] & (1 << 2)) != 0) return null;

        // skip the fields stored before the value
        int pos = start;

        // The record opens with three bytes: the marker and two flag bytes. The flag bits say
        // which later fields are present.
        pos += 3;

        pos += varLongSizeAt(data, pos);

        pos += varIntSizeAt(data, pos);
        // A clear flag bit means the field is present, stored as a varint length followed by that
        // many bytes. Both the prefix and the content are skipped.
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        if ((data[start + 1] & (1 << 3)) == 0) pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // An inline value that starts with a zero byte and is not empty is taken as the 8-byte id
        // of a string stored elsewhere, not as text.
        if (data[pos] == 0 && stringend > pos) { // big string: the 8 bytes hold the id of the separately stored string
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            // The text is loaded by its id through the session instead of being decoded from the
            // page.
            return readString(getSession2(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    @Override
    public String getStringValue() {
        // The node is pinned before the read.
        pin();
        return readString4();
    }

    private void setStringValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getIndirectId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getDataForWrite();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        // When the value was null it has no stored bytes. The flag is cleared, oldlen stays 0, and
        // valueOffset stays 0 so the offset is found further down.
        if ((data[start + 2] & (1 << 2)) != 0)
            data[start + 2] &= (~(1 << 2)) & 0xff; // clear the null flag
        else {
            // skip the fields stored before the value
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 4)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 3)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & (1 << 5)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 1)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 6)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

            // The old value's size is the varint prefix plus its content. For a big string that
            // content is the 8-byte id.
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = readVarInt(data, valueOffset);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) { // big string: the 8 bytes hold the id of the separately stored string
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }

        // Setting null only sets the flag and drops the old bytes. With oldlen 0 the record is
        // already free of them.
        if (value == null) {
            data[start + 2] |= (1 << 2);
            if (oldlen != 0) removeBytes(data, slot, valueOffset, oldlen);
        } else {
            // Zero means the offset was not computed, because the old value was null. A real
            // offset is always at least start + 3, so zero never clashes with one.
            if (valueOffset == 0) {
                // skip the fields stored before the value
                int pos = start;
                pos += 3;
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 4)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 3)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 1] & (1 << 5)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 1)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 6)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                valueOffset = pos;
            }

            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Strings longer than a tenth of the page are kept outside the record. With a page
            // size of 8192 the limit is 819, so a 900-byte UTF-8 string leaves only the length
            // prefix and an 8-byte id here.
            if (len > getPageSize() / 10) { // store a large string separately and keep only its id here
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now counts the prefix too, so it compares directly with oldlen.
            len += stringlengthlength;

            // The record is shrunk or grown by the difference only. New bytes are then written
            // over the same offset, and equal sizes are overwritten in place.
            if (len < oldlen) // Size reduces
                removeBytes(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen)
                if (makeRoom(data, slot, valueOffset, len - oldlen)) { // Size increase
                    // When makeRoom returns true the record may sit elsewhere, possibly on another
                    // page. The value's position is kept relative to the record start, then
                    // everything is resolved again from the slot. For example, start 200 and
                    // valueOffset 236 give 36; if start becomes 512, the value is at 548.
                    int relative = valueOffset - start; // As the slot may have moved
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    if (end <= start)
                        throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= -127) { // We need to indirect
                        long refPage;
                        if (data[start] == -128) {
                            long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                            refPage = rel;
                        } else {
                            refPage = getIndirectId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            // The length prefix goes first, then the content or the id right after it.
            writeVarInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                // The existing external string is reused, so its id already stored in the record
                // stays valid and nothing is written here.
                if (wasBigString != 0)
                    appendString(getSession2(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getSession2(), getOwnerId(), value);
                    // The writable buffer is fetched again after createString instead of reusing
                    // data.
                    writeStringId(slotpage.getDataForWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Going from a big string to an inline one frees the external string before
                    // the inline bytes are written. The buffer is then fetched again.
                    freeString(getSession2(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    @Override
    public void setStringChecked(String value) {
        // The node is unpinned and then written through the same path as writeString3.
        unpin();
        setStringValue(value);
    }

    private void writeString3(String value) {
        setStringValue(value);
    }

    private String readStringOrNull() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getIndirectId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The nullable string has its own null flag, bit 7 of flag byte 1, separate from the
        // string value's flag.
        if ((data[start + 1] & (1 << 7)) != 0) return null;

        // skip the fields stored before the value
        int pos = start;

        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 3)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        // The nullable string follows the string value. That value is skipped only when its null
        // flag is clear, since a null value stores no bytes.
        if ((data[start + 2] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) { // big string: the 8 bytes hold the id of the separately stored string
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getSession2(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    public String getStringOrNull() {
        pin();
        return readStringOrNull();
    }

    private void writeNullableString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getIndirectId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getDataForWrite();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        // Clearing the flag leaves oldlen at 0 and valueOffset at 0, so the insert point is
        // computed below, after the string value.
        if ((data[start + 1] & (1 << 7)) != 0)
            data[start + 1] &= (~(1 << 7)) & 0xff; // clear the null flag
        else {
            // skip the fields stored before the value
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 4)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 3)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & (1 << 5)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 1)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 6)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 2] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = readVarInt(data, valueOffset);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) { // big string: the 8 bytes hold the id of the separately stored string
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }

        if (value == null) {
            // Same rule as the string value: set the flag, then remove any stored bytes.
            data[start + 1] |= (1 << 7);
            if (oldlen != 0) removeBytes(data, slot, valueOffset, oldlen);
        } else {
            if (valueOffset == 0) {
                // skip the fields stored before the value
                int pos = start;
                pos += 3;
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 4)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 3)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 1] & (1 << 5)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 1)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 6)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 2] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue
                valueOffset = pos;
            }

            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 10) { // store a large string separately and keep only its id here
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;

            if (len < oldlen) // Size reduces
                removeBytes(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen)
                if (makeRoom(data, slot, valueOffset, len - oldlen)) { // Size increase
                    // Kept relative to the record start because makeRoom may have moved the
                    // record.
                    int relative = valueOffset - start; // As the slot may have moved
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");
                    }

                    if (data[start] <= -127) { // We need to indirect
                        long refPage;
                        if (data[start] == -128) {
                            long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                            refPage = rel;
                        } else {
                            refPage = getIndirectId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;

                    }

                    valueOffset = start + relative;
                }
            writeVarInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    appendString(getSession2(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getSession2(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getSession2(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    public void setNullableString(String value) {
        unpin();
        writeNullableString(value);
    }

    private void setNullableStringUnchecked(String value) {
        writeNullableString(value);
    }

    /**Gets the reference*/
    private DocumentTypeImpl readReference() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(104, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getIndirectId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;

        }
        // skip the fields stored before the reference
        int pos = start;
        pos += 3;

        pos += varLongSizeAt(data, pos);

        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        if ((data[start + 1] & (1 << 3)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 2] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

        // The reference comes after both strings. Each string is skipped only when its null flag
        // is clear.
        if ((data[start + 1] & (1 << 7)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setNullableString

        assert pos < end;

        long ref = readVarLong(data, pos);
        // A raw zero means no reference. A zero difference also encodes as zero, so a node cannot
        // reference itself through this field.
        if (ref == 0) return null;
        long diff = zigzagDecode(ref);
        // The reference is stored as a zigzag difference from this object's id. For example, with
        // own id 1000 and raw value 5, the difference is -3 and the target is 997.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // The target id gives both the page and the slot of the referenced node.
        return DocumentTypeImpl.fromSlot(idpage, idslot);
    }

    public DocumentTypeImpl getReference() {
        pin();
        return readReference();
    }

    private DocumentTypeImpl readReferenceUnchecked() {
        return readReference();
    }
}
