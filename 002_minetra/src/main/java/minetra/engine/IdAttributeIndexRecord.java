/*
 * Stores a slotted-page record that holds an optional name, an optional description, two object
 * references and an options integer, and provides typed getters and setters for those fields. Each
 * accessor first resolves the record's slot, follows one forward reference if the record has
 * moved, and then walks the fields in fixed order, skipping absent strings according to the flag
 * bits in the second header byte. Setters resize a field in place with removeBytes or makeRoom;
 * when makeRoom returns true they locate the record again before writing. Strings longer than a
 * third of the page are kept outside the record under an 8-byte string id, which createNode, the
 * setters, beforeDelete and the serializers create, free or follow. Public setters call unpin
 * first, while the private store methods skip it and are used by readInto when a record is rebuilt
 * from a stream.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout from the slot start: a type byte with its top bit clear, a flag byte, and a spare
 * byte. Next comes the name (varint length, then bytes) unless flag bit 6 is set, and the
 * description in the same form unless bit 7 is set. The index link and the owner reference follow
 * as zigzag varlongs of the id difference from this record, with 0 meaning none. The options
 * varint comes last.
 */
abstract public class IdAttributeIndexRecord extends NodeIndexPage {

    public IdAttributeIndexRecord(Page p, int s) {
        super(p, s);
    }


    /**
     * Builds the smallest record that holds the given name, no description, two empty references
     * and the options, and allocates it relative to the owner's page number. The size is summed
     * field by field before allocation, so every offset is known in advance. For example, a 4-byte
     * name whose length prefix takes one byte starts at offset 4, the link byte sits at 8, the
     * owner reference at 9 and the options at 10.
     */
    public static IdAttributeIndex createNode(ContainerNode owner, int Type, String NameInternal, int OptionsInternal) {
        BaseSession session = owner.getSession();
        // len starts at 3 for the header bytes. The name's length prefix always sits directly
        // after the header, so offsetlengthNameInternal stays 3.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal = len;
        if (NameInternal != null) {
            lengthNameInternal = Page.getUtf8Length(NameInternal);
            // A name longer than a third of the page is not stored inline. The record reserves 8
            // bytes for a string id instead, and the length prefix records 8. For a 4096-byte page
            // the limit is 1365, so names of 1366 or more UTF-8 bytes go outside the record.
            if (lengthNameInternal > session.getPageSize() / 3) {
                bigNameInternal = true;
                lengthNameInternal = 8;
            }
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        int offsetDescription = len;
        int offsetIndexImpl = len;
        // no description; the empty index link takes one byte
        len++;
        // the empty context reference takes one byte
        int offsetDomContext = len;
        len++;
        int offsetOptionsInternal = len;
        len += varIntSize(OptionsInternal);

        // allocate returns a value that getPageOf and slotOf split into the page and the slot; the
        // slot table entry then yields the record's start offset.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // header: type byte, flag byte (bit 6 = no name, bit 7 = no description), spare byte
        data[start] = 0;
        // Only the low 7 bits of the type are kept, so the first byte of a live record is never
        // 0x80 or 0x81, which the accessors read as forward markers.
        data[start] |= ((Type & 0x7f) << 0);
        // The flag byte starts with its low six bits set and both presence bits clear. Bit 6 is
        // set below only when the name is null.
        data[start + 1] = 0x3f;
        data[start + 2] = (byte) 0xff;

        if (NameInternal == null) {
            data[start + 1] |= (1 << 6);
        } else {
            // The length prefix is written before the content; for an out-of-page name it holds 8,
            // the size of the id that follows.
            writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (bigNameInternal) {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, NameInternal);
                // The write buffer is fetched again after createString, so the id goes into the
                // page's current array rather than one obtained before that call.
                data = page.getDataForWrite();
                writeStringId(data, start + offsetNameInternal, stringId);
            } else {
                Page.writeString(data, start + offsetNameInternal, NameInternal);
            }
        }

        // The description flag is always set here because createNode never stores a description;
        // setDescription clears it when a value is given.
        data[start + 1] |= (1 << 7);


        // The options are written last; the two reference bytes between the flags and the options
        // are left as allocated.
        writeVarInt(data, start + offsetOptionsInternal, OptionsInternal);
        // The returned object wraps the new page and slot, and later accessors find the record
        // through that slot.
        return new IdAttributeIndex(page, slot);
    }


    @Override
    public ContainerNode getStoredLibraryNode() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        ContainerNode ref = ContainerNode.loadNode(page, 0);
        return ref;
    }


    /**
     * Returns null when bit 6 is set. Otherwise it reads the length prefix and decodes the inline
     * bytes, or, when the first content byte is zero and the length is positive, treats the 8
     * bytes as a string id and loads the text from the session.
     */
    private String readName() {
        // flushSession is called before any page byte is read, as in each private reader here.
        flushSession();
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot entry holds the record start, and the unsigned short two bytes before it holds
        // the end.
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end at or before the start means the slot no longer holds a record; this is reported
        // as OBJECT_DEAD with the class, page and slot.
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        // the slot holds a forward reference to where the record now lives
        if (data[start] <= (byte) 0x81) {
            // The byte comparison is signed, so only 0x80 and 0x81 pass the test above. Marker
            // 0x80 is followed by a zigzag varlong giving the target id relative to this object
            // id; for example, encoded 5 decodes to -3 and points three ids below. Marker 0x81
            // takes the id from getForwardedId instead. Only one hop is followed.
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            // Asserts that the target slot is below the unsigned short stored at byte 27 of the
            // target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // Bit 6 of the flag byte marks an absent name, and then no name bytes exist in the record.
        if ((data[start + 1] & (1 << 6)) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A name "abc" stores length 3 with 'a' first, which is nonzero, so it is decoded inline.
        // An empty name has stringend equal to pos and decodes to "" without any id lookup. Only a
        // zero first byte with a positive length (8) is read as a string id.
        if (data[pos] != 0 || !(stringend > pos)) {
            return Page.decodeString(data, pos, stringend);
        } else {
            assert (stringend - pos == 8);
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
    }

    @Override
    public String getStoredName() {
        // The read lock is taken here; the private reader does not lock.
        ensureReadLock();
        return readName();
    }

    /**
     * Replaces the name field in place. It measures the old field and notes any old out-of-page
     * id, then shrinks or grows the bytes to fit the new prefix and content, and finally writes
     * them.
     */
    private void writeName(String value) {
        Page p = getPage();
        byte[] data = p.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int oldPos = 0;
        long wasBigString = 0;
        // With no old name, the presence bit is cleared up front and oldlen stays 0. A null value
        // sets the bit again below, so writing null over null leaves the record unchanged.
        if ((data[start + 1] & (1 << 6)) != 0) {
            data[start + 1] &= ~(1 << 6);
        } else {
            int pos = start;
            pos += 3;
            oldPos = pos;
            assert oldPos < end;
            int stringlength = readVarInt(data, oldPos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = oldPos + stringlengthlength;
            // oldlen counts the prefix and the content; for example, a 5-byte inline name with a
            // one-byte prefix gives 6.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            // The out-of-page string is freed before the in-record bytes are dropped, and the
            // buffer is fetched again after freeString.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = p.getDataForWrite();
            }
            data[start + 1] |= (1 << 6);
            if (oldlen != 0) {
                // Removing oldlen bytes at oldPos drops both the prefix and the content, so the
                // description or link moves up to the end of the header.
                removeBytes(data, slot, oldPos, oldlen);
            }
        } else {
            // oldPos still 0 means there was no old name; the new one is inserted right after the
            // 3 header bytes, where the next field currently begins.
            if (oldPos == 0) {
                int pos = start;
                pos += 3;
                oldPos = pos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Example: replacing inline "abc" (oldlen 4 with a one-byte prefix) with "abcdef" (len
            // 7) asks makeRoom for 3 more bytes at oldPos. Going the other way removes 3 bytes
            // instead.
            if (len < oldlen) {
                removeBytes(data, slot, oldPos, oldlen - len);
            } else if (len > oldlen) {
                // A true result from makeRoom is handled as a move. The slot is resolved again,
                // following a forward marker if present, and oldPos is rebuilt from its offset
                // relative to the record start so that the write lands in the current copy.
                if (makeRoom(data, slot, oldPos, len - oldlen)) {
                    int relative = oldPos - start;
                    p = getPage();
                    data = p.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                        p = findPage(refps);
                        data = p.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    oldPos = start + relative;

                }
            }
            // The length prefix is written first, and oldPos then steps past it to where the
            // content or id belongs.
            writeVarInt(data, oldPos, stringlength);
            oldPos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    // When both the old and new values are out of page, the existing id stays in
                    // the record and appendString receives that id with the new value; the 8 id
                    // bytes are not rewritten.
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // The new id is written through a freshly fetched buffer, since createString
                    // runs between the resize and this write.
                    writeStringId(p.getDataForWrite(), oldPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // Switching from an out-of-page string to an inline one frees the old id
                    // before the inline bytes overwrite its 8 bytes.
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = p.getDataForWrite();
                }
                Page.writeString(data, oldPos, value);
            }
        }
    }

    @Override
    public void setStoredName(String value) {
        // unpin runs before the write; storeName below skips this step.
        unpin();
        writeName(value);
    }

    /**
     * Writes without unpin; readInto is its only caller here.
     */
    private void storeName(String value) {
        writeName(value);
    }

    /**
     * Works like readName, but returns null when bit 7 is set and first skips a present name.
     */
    private String readDescription() {
        flushSession();
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if ((data[start + 1] & (1 << 7)) != 0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            // Skipping a present name takes the prefix size plus the stored length. For an
            // out-of-page name the stored length is 8, which exactly covers the id.
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] != 0 || !(stringend > pos)) {
            return Page.decodeString(data, pos, stringend);
        } else {
            assert (stringend - pos == 8);
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
    }

    public String getDescription() {
        // Takes the read lock, then reads the description.
        ensureReadLock();
        return readDescription();
    }

    /**
     * Mirrors writeName for the second string field. The field's position is found by skipping the
     * name when bit 6 is clear, because a present name shifts everything after it.
     */
    private void writeDescription(String value) {
        Page p = getPage();
        byte[] data = p.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int oldPos = 0;
        long wasBigString = 0;
        // As in writeName, an absent description has its bit cleared before writing, and a null
        // value restores it below.
        if ((data[start + 1] & (1 << 7)) != 0) {
            data[start + 1] &= ~(1 << 7);
        } else {
            int pos = start;
            pos += 3;
            if ((data[start + 1] & (1 << 6)) == 0) {
                pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

            }
            oldPos = pos;
            assert oldPos < end;
            int stringlength = readVarInt(data, oldPos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = oldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = p.getDataForWrite();
            }
            data[start + 1] |= (1 << 7);
            if (oldlen != 0) {
                removeBytes(data, slot, oldPos, oldlen);
            }
        } else {
            // With no old description, the new one is inserted after the name, at the position
            // where the index link begins.
            if (oldPos == 0) {
                int pos = start;
                pos += 3;
                if ((data[start + 1] & (1 << 6)) == 0) {
                    pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

                }
                oldPos = pos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // The threshold is the same one-third-of-page limit used for names; a longer text is
            // stored as an 8-byte id with prefix 8.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, oldPos, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, oldPos, len - oldlen)) {
                    int relative = oldPos - start;
                    p = getPage();
                    data = p.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
                    if (data[start] <= (byte) 0x81) {
                        long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                        p = findPage(refps);
                        data = p.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    oldPos = start + relative;

                }
            }
            writeVarInt(data, oldPos, stringlength);
            oldPos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(p.getDataForWrite(), oldPos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = p.getDataForWrite();
                }
                Page.writeString(data, oldPos, value);
            }
        }
    }

    public void setDescription(String value) {
        unpin();
        writeDescription(value);
    }

    /**
     * Writes without unpin; readInto is its only caller here.
     */
    private void storeDescription(String value) {
        writeDescription(value);
    }

    /**
     * Reads the index link with lock type 0.
     */
    private KeyIndex readLink() {
        return lockLink(0);
    }

    /**
     * Skips both present strings and reads the link varlong; 0 means no link. Otherwise the zigzag
     * value decodes to a difference that is added to this object's id. The target page is fetched
     * with getDataWithLock(lockType) before KeyIndex.forPage builds the wrapper for that page and
     * slot.
     */
    private KeyIndex lockLink(int lockType) {
        flushSession();
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            // Example: encoded 4 decodes to +2, so an object at id N links to N+2.
            long id = getObjectId() + diff;
            Page idPage = findPage(id);
            int idSlot = slotOf(id);
            idPage.getDataWithLock(lockType);
            return KeyIndex.forPage(idPage, idSlot);
        }
    }

    @Override
    public KeyIndex primaryIndex() {
        // Takes the read lock on this record, then reads the link with lock type 0.
        ensureReadLock();
        return readLink();
    }

    /**
     * Reads without calling ensureReadLock; collectReferences uses it.
     */
    private KeyIndex peekLink() {
        return readLink();
    }

    @Override
    public KeyIndex secondaryIndex() {
        // Does not call ensureReadLock; it passes lock type 2 to getDataWithLock on the linked
        // page.
        return lockLink(2);
    }

    /**
     * Stores the target as a zigzag difference from this record's id and resizes the varlong in
     * place; null stores 0.
     */
    private void writeLink(KeyIndex value) {
        Page p = getPage();
        byte[] data = p.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int oldPos = 0;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        oldPos = pos;
        assert oldPos < end;
        // The old width is taken from the bytes actually present, so a one-byte empty link can
        // grow into a wider difference through makeRoom.
        oldlen = varLongSizeAt(data, oldPos);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A difference of 0 would encode as 0, the null marker, so the assertion forbids a
            // link to the record itself.
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, oldPos, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, oldPos, len - oldlen)) {
                int relative = oldPos - start;
                p = getPage();
                data = p.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    p = findPage(refps);
                    data = p.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                oldPos = start + relative;

            }
        }
        // The varlong is written only after any move, at the recomputed oldPos.
        writeVarLong(data, oldPos, encoded);
    }

    @Override
    public void setIndex(KeyIndex value) {
        // unpin runs before the link is rewritten.
        unpin();
        writeLink(value);
    }

    /**
     * Walks the record like lockLink, skips the link varlong as well, and decodes the owner
     * reference. It returns null for 0, or the container node loaded at the decoded page and slot;
     * no page lock is taken on the target.
     */
    private ContainerNode readOwnerRef() {
        flushSession();
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        pos += varLongSizeAt(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        } else {
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            Page idPage = findPage(id);
            int idSlot = slotOf(id);
            return ContainerNode.loadNode(idPage, idSlot);
        }
    }

    @Override
    public ContainerNode getOwnerDocument() {
        // Takes the read lock, then reads the owner reference.
        ensureReadLock();
        return readOwnerRef();
    }

    /**
     * Reads without calling ensureReadLock; collectReferences uses it.
     */
    private ContainerNode peekOwnerRef() {
        return readOwnerRef();
    }

    /**
     * Identical to writeLink except that the link varlong is skipped first, so the owner reference
     * field is the one resized and written.
     */
    private void writeOwnerRef(ContainerNode value) {
        Page p = getPage();
        byte[] data = p.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int oldPos = 0;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        pos += varLongSizeAt(data, pos);
        oldPos = pos;
        assert oldPos < end;
        oldlen = varLongSizeAt(data, oldPos);
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, oldPos, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, oldPos, len - oldlen)) {
                int relative = oldPos - start;
                p = getPage();
                data = p.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    p = findPage(refps);
                    data = p.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                oldPos = start + relative;

            }
        }
        writeVarLong(data, oldPos, encoded);
    }

    @Override
    public void setOwnerDocument(ContainerNode value) {
        // unpin runs before the owner reference is rewritten.
        unpin();
        writeOwnerRef(value);
    }

    /**
     * Skips both present strings and both reference varlongs; the options varint is the last field
     * read.
     */
    private int readIntValue() {
        flushSession();
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert pos < end;
        return readVarInt(data, pos);
    }

    @Override
    public int readOptions() {
        // Takes the read lock, then returns the options value.
        ensureReadLock();
        return readIntValue();
    }

    /**
     * Resizes the options varint to fit the new value. For example, a new value needing one more
     * varint byte than the stored one makes makeRoom add 1 byte at oldPos.
     */
    private void writeIntValue(int value) {
        Page p = getPage();
        byte[] data = p.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int oldPos = 0;
        int pos = start;
        pos += 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        oldPos = pos;
        assert oldPos < end;
        oldlen = varIntSizeAt(data, oldPos);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, oldPos, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, oldPos, len - oldlen)) {
                int relative = oldPos - start;
                p = getPage();
                data = p.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                    throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                    p = findPage(refps);
                    data = p.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                oldPos = start + relative;

            }
        }
        writeVarInt(data, oldPos, value);
    }

    /**
     * Writes without unpin; readInto is its only caller here.
     */
    private void storeIntValue(int value) {
        writeIntValue(value);
    }

    @Override
    public void beforeDelete() {
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        if ((data[start + 1] & (1 << 6)) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = readVarInt(data, pos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            // Only a zero first content byte with a positive length marks an id, matching the test
            // in the readers.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
        // The name is skipped only after its id check, so pos points at the description's prefix
        // for the second check.
        if ((data[start + 1] & (1 << 6)) == 0) {
            pos += (varIntSizeAt(data, pos)) + (readVarInt(data, pos));

        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = readVarInt(data, pos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page p = getPage();

        byte[] data = p.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (getClass().getName()) + "(" + (getPageNumber()) + ", " + (getSlot()) + ")");
        if (data[start] <= (byte) 0x81) {
            long refps = (data[start] == (byte) 0x80) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            p = findPage(refps);
            data = p.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        serializer.writeByte(data[pos]);
        pos++;
        serializer.writeByte(data[pos]);
        pos++;
        serializer.writeByte(data[pos]);
        pos++;
        if ((data[start + 1] & (1 << 6)) == 0) {
            assert pos < end;
            int len = readVarInt(data, pos);
            pos += varIntSize(len);
            assert pos <= end;
            if (data[pos] != 0 || !(len > 0)) {
                serializer.writeLengthPrefixedBytes(data, pos, len);
            } else {
                assert len == 8;
                long stringId = readStringId(data, pos);
                writeString(serializer, getBaseSession(), stringId);
            }
            // pos advances by the stored length, which is 8 for an out-of-page string, matching
            // the size inside the record rather than the length of the written text.
            pos += len;
        }
        if ((data[start + 1] & (1 << 7)) == 0) {
            assert pos < end;
            int len = readVarInt(data, pos);
            pos += varIntSize(len);
            assert pos <= end;
            if (data[pos] != 0 || !(len > 0)) {
                serializer.writeLengthPrefixedBytes(data, pos, len);
            } else {
                assert len == 8;
                long stringId = readStringId(data, pos);
                writeString(serializer, getBaseSession(), stringId);
            }
            pos += len;
        }
        // The link and the owner reference are skipped and not written to the stream.
        long encoded = readVarLong(data, pos);
        pos += varLongSize(encoded);
        encoded = readVarLong(data, pos);
        pos += varLongSize(encoded);
        assert pos < end;
        // The options varint is copied as stored, without decoding.
        int len = varIntSizeAt(data, pos);
        serializer.writeBytes(data, pos, len);
        pos += len;
        writeExtra(serializer);
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // Sizing example: with both strings present, the allocation is 3 + 1 + 1 + 3 = 8 bytes.
        // That is one byte per string prefix and one each for the link, the owner reference and
        // the options.
        int len = 3;
        if ((flags[1] & (1 << 6)) == 0) {
            len = len + 1;
        }
        if ((flags[1] & (1 << 7)) == 0) {
            len = len + 1;
        }
        len += 1;
        len += 1;
        len += 1;
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation must come first, because storeName, storeDescription and storeIntValue find
        // the record through getPage and getSlot.
        setLocation(page, slot);
        if ((flags[1] & (1 << 6)) == 0) {
            // The stream is consumed in record order: name, description, then options. Reading
            // them in another order would misalign both the stream and the record offsets.
            String value = deserializer.readString();
            storeName(value);
        }
        if ((flags[1] & (1 << 7)) == 0) {
            String value = deserializer.readString();
            storeDescription(value);
        }
        int value = deserializer.readInt();
        storeIntValue(value);
        readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        KeyIndex object = peekLink();
        collectObject(seen, todo, object);
        ContainerNode object1 = peekOwnerRef();
        collectObject(seen, todo, object1);
        collectChildren(seen, todo);
    }
}
