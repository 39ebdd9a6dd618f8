package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout: Type(1), Flags(2), Name, Description, primary index ref, node ref, Options, KeyName. <br>
 * Flag bits in byte 1: 0x40 no name, 0x80 no description, 0x20 no key name.
 */
public abstract class MetadataValueIndexRecord extends KeyedAttributeBase {

    /**
     * Builds a new record in a slot allocated near the owner's page. The description always starts
     * absent, and the index and node references start as 0, which readers treat as null.
     */
    public static MetadataValueIndex create(
        ContainerNode owner,
        int type,
        String name,
        int options,
        String keyName) {
        BaseSession session = owner.getBaseSession();
        int len;
        // Every record starts with three fixed bytes: the type byte followed by two flag bytes.
        len = 3; // type, flags
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        // Remembers where the name's length varint goes, because offsetName moves past it once the
        // length is known.
        int offsetlengthName = len;
        if (name != null) {
            lengthName = Page.getUtf8Length(name);
            // Strings longer than a quarter page are stored elsewhere, and the record keeps only
            // an 8-byte string id. For example, with 8192-byte pages a 3000-byte name is stored as
            // an 8-byte id, while a 2048-byte name stays inline.
            if (lengthName > session.getPageSize() / 4) { // Velikost max. 1/4 strani
                bigName = true;
                lengthName = 8;
            }
            // The varint written here holds 8 for a big name, so readers check the first value
            // byte to tell an id from inline text.
            len += varIntSize(lengthName);
            offsetName = len;
            len += lengthName;
        }
        int offsetDescription = len;
        // The description takes no bytes here, so the index reference starts where the description
        // would have been.
        int offsetIndexImpl = len;
        // One byte is enough for a reference of 0, which means no index.
        len++;
        int offsetDomContext = len;
        // One byte for the node reference, which is also 0 at first.
        len++;
        int offsetOptions = len;
        // The options take as many bytes as their varint needs, and writeOptions later resizes
        // this field when the width changes.
        len += varIntSize(options);
        int offsetKeyName = len;
        int lengthKeyName = 0;
        boolean bigKeyName = false;
        // The key name has no length prefix and runs to the end of the slot, so it must stay the
        // last field.
        if (keyName != null) {
            lengthKeyName = Page.getUtf8Length(keyName);
            if (lengthKeyName > session.getPageSize() / 4) {
                bigKeyName = true;
                lengthKeyName = 8;
            }
            // Only the key name's bytes are counted, with no varint, because its length is taken
            // from the slot end.
            len += lengthKeyName;
        }

        // The encoded size is computed above before any bytes are written, because it must be
        // known to allocate the slot.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();

        // copy format constant part
        int offset = slotOffset(data, slot);
        // The slot directory entry holds the record's start offset within the page, and every
        // field offset above is relative to it.
        int start = Page.readUnsignedShort(data, offset);
        // Only the low 7 bits of type are kept. A leading byte of -128 or -127 marks a forwarded
        // record, so a real type must never produce those values.
        data[start] = 0;
        data[start] |= (type & (0x7F)) << 0;
        // The flag bytes start from fixed base values, and the absent-field bits 0x40, 0x80 and
        // 0x20 are then set on top of them.
        data[start + 1] = (byte) 0x1F;
        data[start + 2] = (byte) 0xFF;

        if (name == null) {
            data[start + 1] |= 0x40;
        } else {
            // The length varint goes at the position saved before offsetName moved. For a big name
            // it holds 8, the size of the id.
            writeVarInt(data, start + offsetlengthName, lengthName);
            if (bigName) {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, name);
                // Get data again in any case, string manipulations may have changed.
                data = page.getDataForWrite();
                // The id is written into the 8 bytes reserved for the name, after the buffer has
                // been fetched again.
                writeStringId(data, start + offsetName, stringId);
            } else
                Page.writeString(data, start + offsetName, name);
        }
        // New records never carry a description; setDescription adds one later.
        data[start + 1] |= 0x80;
        // The options are written at the offset computed before allocation, after the two
        // reference bytes.
        writeVarInt(data, start + offsetOptions, options);
        if (keyName == null)
            data[start + 1] |= 0x20;
        else if (bigKeyName) {
            long ownerId = owner.getPageNumber();
            long stringId = createString(session, ownerId, keyName);
            // Get data again in any case, string manipulations may have changed.
            data = page.getDataForWrite();
            writeStringId(data, start + offsetKeyName, stringId);
        } else
            Page.writeString(data, start + offsetKeyName, keyName);

        return new MetadataValueIndex(page, slot);
    }

    public MetadataValueIndexRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The owner is taken to be the node in slot 0 of the page named by the owner id.
     */
    @Override
    public ContainerNode getStoredLibraryNode() {
        // The owner id is used as a page number, and slot 0 of that page is loaded as the node.
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return ContainerNode.loadNode(page, 0);
    }

    /**
     * Resolves the slot and, if the record has moved, follows the forwarding reference before
     * reading the flags. Returns null when the no-name bit is set.
     */
    private String readName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The record's end is stored two bytes before the slot's start entry. Both are unsigned
        // shorts.
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end is not past its start is empty or damaged, so this throws an error
        // naming the record's class and its page and slot.
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        // A leading byte of -128 means the record moved and stores its new id as a zigzag varint
        // delta from this object's id. A leading byte of -127 means getDirectObjectId gives the
        // new location. All reads and writes below then use the forwarded slot.
        if (data[start] <= -127) {
            // For a leading byte of -128, the new id is this object's id plus a zigzag-decoded
            // delta read right after the marker byte.
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            // The forwarded slot must be below the unsigned short at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if ((data[start + 1] & 0x40) != 0) return null;
        // The name, when present, always starts right after the three header bytes.
        int fieldPos = start + 3;

        assert fieldPos < end;
        int stringlength = readVarInt(data, fieldPos);
        fieldPos += varIntSize(stringlength);
        int stringend = fieldPos + stringlength;
        assert fieldPos <= end;
        assert stringend <= end;
        // A value whose first byte is 0 and whose length is non-zero is an external string id, not
        // text. An empty inline string has length 0 and is never mistaken for an id.
        if ((data[fieldPos] == 0) && (stringend > fieldPos)) {
            assert stringend - fieldPos == 8;
            long stringId = readStringId(data, fieldPos);
            return readString(getBaseSession(), stringId);
        }
        // Inline text is decoded from the bytes between the length varint and stringend.
        return Page.decodeString(data, fieldPos, stringend);
    }

    @Override
    public String getStoredName() {
        ensureReadLock();
        return readName();
    }

    /**
     * Rewrites the name in place. The record grows or shrinks to fit, and an external string is
     * reused, replaced or freed as needed. Passing null removes the field and sets the no-name
     * bit.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // oldlen stays 0 when the name is absent, and the null branch below then has no bytes to
        // remove.
        int oldlen = 0;
        int valuePos = 0;
        // An id of 0 is taken to mean there is no external string. Any other value is freed,
        // reused or kept below, depending on the new value.
        long wasBigString = 0;
        // An absent name has no bytes, so clearing the bit here leaves oldlen and valuePos at 0,
        // and the bytes are inserted below.
        if ((data[start + 1] & 0x40) != 0)
            data[start + 1] &= 0xFF - 0x40;
        else {
            int fieldPos = start + 3;
            valuePos = fieldPos;
            assert valuePos < end;
            int stringlength = readVarInt(data, valuePos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valuePos + stringlengthlength;
            // oldlen counts the length varint together with the value, because both are replaced
            // as one unit.
            oldlen = stringlengthlength + (stringlength);
            assert stringlength >= 0;
            assert stringstart <= end;
            // A first value byte of 0 with a non-zero length marks an external id, so the existing
            // string is remembered for reuse or freeing.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);

            }

        }
        if (value == null) {
            // The external string is freed before the inline bytes are removed, and the buffer is
            // fetched again afterwards, because freeString may change the page's data.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                // Removing oldlen bytes drops the length varint and the value together, which
                // leaves the description's bytes right after the header.
                removeBytes(data, slot, valuePos, oldlen);
            }
        } else {
            // valuePos is 0 only when no field existed; a real field position is always at least
            // start + 3.
            if (valuePos == 0) {
                int fieldPos = start + 3;
                valuePos = fieldPos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // The same quarter-page limit as create decides whether the new name is stored as an
            // 8-byte id.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // From here len is the whole field, the length varint plus the value, so it can be
            // compared directly with oldlen.
            len += stringlengthlength;
            // Only the size difference is removed or inserted, so the bytes that stay can be
            // overwritten in place.
            if (len < oldlen) {
                removeBytes(data, slot, valuePos, oldlen - len);
            } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
                // The field's offset inside the record is kept, not its absolute position, so
                // valuePos can be rebuilt from the new start once the record has been located
                // again.
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }

            // The length varint is written first and valuePos then moves past it, so the value's
            // bytes start right after their length.
            writeVarInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {

                // An existing external string is reused, so its id in the record stays valid and
                // the length varint of 8 is unchanged.
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    // A new external string is created only when there was none. Its 8-byte id
                    // takes the place of inline text.
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // The buffer is fetched again because createString may have changed the page's
                    // data.
                    writeStringId(slotpage.getDataForWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    // The external string is freed when the new value fits inline, and the buffer
                    // is then fetched again before writing.
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    // be carefull for read after free
                    data = slotpage.getDataForWrite();
                }
                // Inline text is written as UTF-8 at valuePos, and the slot has already been
                // resized to exactly the varint plus those bytes.
                Page.writeString(data, valuePos, value);
            }
        }
    }

    @Override
    public void setStoredName(String value) {
        ensureWriteLock();
        writeName(value);
    }

    /**
     * Writes without taking the write lock. It is used by readInto while the new record is being
     * filled.
     */
    private void storeName(String value) {
        writeName(value);
    }

    private String readDescription() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // flag coding of: exists ? 0 : x80
        if ((data[start + 1] & 0x80) != 0) return null;

        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            // Skipping the name adds the width of its varint to its stored length. This also works
            // for an external name, whose stored length is 8.
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        assert fieldPos < end;
        int stringlength = readVarInt(data, fieldPos);
        fieldPos += varIntSize(stringlength);
        int stringend = fieldPos + stringlength;
        assert fieldPos <= end;
        assert stringend <= end;
        if ((data[fieldPos] == 0) && (stringend > fieldPos)) {
            assert stringend - fieldPos == 8;
            long stringId = readStringId(data, fieldPos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fieldPos, stringend);
    }

    public String getDescription() {
        ensureReadLock();
        return readDescription();
    }

    /**
     * Same scheme as writeName, but for the field that comes after the name. The no-description
     * bit is 0x80.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // An absent description takes no bytes, so its insertion point is computed below, after
        // any name.
        if ((data[start + 1] & 0x80) != 0)
            data[start + 1] &= 0xFF - 0x80;
        else {
            int fieldPos = start + 3;
            // The name is skipped the same way as in readDescription, because the description
            // always comes right after it.
            if ((data[start + 1] & 0x40) == 0) {
                fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
            }
            valuePos = fieldPos;
            assert valuePos < end;
            int stringlength = readVarInt(data, valuePos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valuePos + stringlengthlength;
            oldlen = stringlengthlength + (stringlength);
            assert stringlength >= 0;
            assert stringstart <= end;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);

            }

        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeBytes(data, slot, valuePos, oldlen);
            }
        } else {
            // valuePos is 0 only when the description was absent. The insertion point is then
            // worked out from the name, which may itself be absent.
            if (valuePos == 0) {
                int fieldPos = start + 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
                }
                valuePos = fieldPos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, valuePos, oldlen - len);
            } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }

            writeVarInt(data, valuePos, stringlength);
            valuePos += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    //be carefull for read after free
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    public void setDescription(String value) {
        ensureWriteLock();
        writeDescription(value);
    }

    private void storeDescription(String value) {
        writeDescription(value);
    }

    private KeyIndex readPrimaryIndex() {
        return readIndex(0);
    }

    /**
     * Reads the zigzag delta that locates the index object. A value of 0 means no index. lockType
     * is passed to getDataWithLock on the index page before the index is built.
     */
    private KeyIndex readIndex(int lockType) {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // Both optional strings are skipped, using their length varints, to reach the fixed
        // reference fields.
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        assert fieldPos < end;
        // The index reference is read as a varint that may be a long, so a delta wider than an int
        // can be stored.
        long ref = readVarLong(data, fieldPos);
        if (ref == 0) return null;
        long diff;
        diff = zigzagDecode(ref);
        // References are stored relative to this object's id. For example, a stored value of 3
        // decodes to -2, which points two ids below this object.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // getDataWithLock is called only to take the lock on the index page. Its returned buffer
        // is not used.
        idpage.getDataWithLock(lockType);
        return KeyIndex.forPage(idpage, idslot);
    }

    @Override
    public KeyIndex primaryIndex() {
        ensureReadLock();
        return readPrimaryIndex();
    }

    /**
     * Used by collectReferences, which reads the index without calling ensureReadLock.
     */
    private KeyIndex primaryIndexUnlocked() {
        return readPrimaryIndex();
    }

    @Override
    public KeyIndex secondaryIndex() {
        // Reads with lock type 2 and does not call ensureReadLock first, unlike primaryIndex.
        return readIndex(2);
    }

    /**
     * Stores the index as a zigzag varint delta from this object's id, with null stored as 0. The
     * delta must not be 0, since 0 is the null marker.
     */
    private void writeIndex(KeyIndex value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        valuePos = fieldPos;
        assert valuePos < end;
        // oldlen is the width of the varint that is there now. It is compared with the new width
        // so that only the difference is inserted or removed.
        oldlen = varLongSizeAt(data, valuePos);
        long ref;
        if (value == null) {
            ref = 0;
        } else {
            // The delta is taken from this record's id, not from the forwarded slot's id. Readers
            // add it back to getObjectId, so both sides use the same base.
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            // Zigzag encoding maps deltas 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4. A delta of 1 is stored
            // as 2 and a delta of -1 as 1. Only a delta of 0 encodes to 0, so the assert above
            // keeps a real reference from being read back as null.
            ref = zigzagEncode(diff);
        }
        int len = varLongSize(ref);
        // The varint width changes with the size of the delta, so the record is resized before
        // writing.
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }

        // The varint is written over the bytes that were just resized, so the node reference after
        // it keeps its own bytes.
        writeVarLong(data, valuePos, ref);
    }

    @Override
    public void setIndex(KeyIndex value) {
        ensureWriteLock();
        writeIndex(value);
    }

    /**
     * The node reference comes straight after the index reference.
     */
    private ContainerNode readNode() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // The index reference is skipped by the width of its varint alone, since a reference has
        // no separate length.
        fieldPos += varLongSizeAt(data, fieldPos);
        assert fieldPos < end;
        long ref = readVarLong(data, fieldPos);
        if (ref == 0) return null;
        long diff;
        diff = zigzagDecode(ref);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return ContainerNode.loadNode(idpage, idslot);
    }

    @Override
    public ContainerNode getOwnerDocument() {
        ensureReadLock();
        return readNode();
    }

    private ContainerNode readNodeUnlocked() {
        return readNode();
    }

    /**
     * Same encoding as writeIndex, but for the node reference. null is stored as 0, and a node
     * with this object's own id cannot be stored.
     */
    private void writeNode(ContainerNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // valuePos is placed after the index reference, so a change in the node reference's width
        // never moves the index bytes.
        fieldPos += varLongSizeAt(data, fieldPos);
        valuePos = fieldPos;
        assert valuePos < end;
        oldlen = varLongSizeAt(data, valuePos);
        long ref;
        if (value == null) {
            ref = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            ref = zigzagEncode(diff);
        }
        int len = varLongSize(ref);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }

        writeVarLong(data, valuePos, ref);
    }

    @Override
    public void setOwnerDocument(ContainerNode value) {
        ensureWriteLock();
        writeNode(value);
    }

    /**
     * Options come after the two references and are stored as a varint.
     */
    private int readOptionsValue() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // The index reference and the node reference are both varints of any width, so each one is
        // skipped by its own size.
        fieldPos += varLongSizeAt(data, fieldPos);
        fieldPos += varLongSizeAt(data, fieldPos);
        assert fieldPos < end;
        return readVarInt(data, fieldPos);
    }

    @Override
    public int readOptions() {
        ensureReadLock();
        return readOptionsValue();
    }

    /**
     * Only the options varint is resized. The key name after it keeps its bytes and shifts along
     * with the resize.
     */
    private void writeOptions(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        fieldPos += varLongSizeAt(data, fieldPos);
        fieldPos += varLongSizeAt(data, fieldPos);
        valuePos = fieldPos;
        assert valuePos < end;
        // Only the width of the options varint matters here. The key name after it has no stored
        // length and follows whatever bytes remain.
        oldlen = varIntSizeAt(data, valuePos);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
            int relative = valuePos - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
            if (data[start] <= -127) {
                long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            valuePos = start + relative;
        }

        writeVarInt(data, valuePos, value);
    }

    private void storeOptions(int value) {
        writeOptions(value);
    }

    /**
     * The key name has no length prefix, so its value runs from after the options to the slot end.
     */
    private String readKeyName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if ((data[start + 1] & 0x20) != 0) return null;
        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        fieldPos += varLongSizeAt(data, fieldPos);
        fieldPos += varLongSizeAt(data, fieldPos);
        // After the options varint, everything up to end belongs to the key name.
        fieldPos += varIntSizeAt(data, fieldPos);
        // The key name's end is the slot end itself, which is why no length is read.
        int stringend = end;
        assert fieldPos <= end;
        assert stringend <= end;
        // An external key name fills the rest of the slot with exactly its 8-byte id.
        if ((data[fieldPos] == 0) && (stringend > fieldPos)) {
            assert stringend - fieldPos == 8;
            long stringId = readStringId(data, fieldPos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fieldPos, stringend);
    }

    @Override
    public String getKeyName() {
        ensureReadLock();
        return readKeyName();
    }

    /**
     * Because the key name runs to the slot end, its old length is end minus its start, and the
     * new length has no varint.
     */
    private void writeKeyName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= 0xFF - 0x20;
        } else {
            int fieldPos = start + 3;
            if ((data[start + 1] & 0x40) == 0) {
                fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
            }
            if ((data[start + 1] & 0x80) == 0) {
                fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
            }
            fieldPos += varLongSizeAt(data, fieldPos);
            fieldPos += varLongSizeAt(data, fieldPos);
            fieldPos += varIntSizeAt(data, fieldPos);
            // valuePos is set only when a key name exists. It stays 0 otherwise, and the insertion
            // point is then computed after the options.
            valuePos = fieldPos;
            // The key name's old length is taken from the slot end rather than from a stored
            // length.
            int stringlength = end - valuePos;
            int stringstart = valuePos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // For an external key name, the remaining bytes must be exactly one 8-byte id.
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);

            }
        }
        // For null, any external key name is freed first. The flag bit is then set and the old
        // bytes are removed up to the slot end.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x20;

            if (oldlen != 0) {
                removeBytes(data, slot, valuePos, oldlen);
            }
        } else {
            // Unlike the name and description, len here counts only the value bytes, because the
            // key name has no length varint.
            int len;
            if (valuePos == 0) {
                int fieldPos = start + 3;
                if ((data[start + 1] & 0x40) == 0) {
                    fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
                }
                if ((data[start + 1] & 0x80) == 0) {
                    fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
                }
                fieldPos += varLongSizeAt(data, fieldPos);
                fieldPos += varLongSizeAt(data, fieldPos);
                fieldPos += varIntSizeAt(data, fieldPos);
                valuePos = fieldPos;
            }

            len = Page.getUtf8Length(value);

            boolean bigString = false;
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            // Growing or shrinking the key name changes the slot end, which is what later reads
            // use as the key name's length.
            if (len < oldlen) {
                removeBytes(data, slot, valuePos, oldlen - len);
            } else if ((len > oldlen) && makeRoom(data, slot, valuePos, len - oldlen)) {
                int relative = valuePos - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
                if (data[start] <= -127) {
                    long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }

            if (bigString) {
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // The buffer is fetched again through slotpage because createString may have
                    // changed the page's data.
                    writeStringId(slotpage.getDataForWrite(), valuePos, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    // be carefull for read after free
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    private void storeKeyName(String value) {
        writeKeyName(value);
    }

    /**
     * Frees every external string this record owns: name, description and key name. The inline
     * bytes are not changed.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        // The buffer is only read here. Freeing the external strings does not touch the record's
        // inline bytes.
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The name and description are each checked for an external id before being skipped,
        // because both lengths are read from the same position.
        int fieldPos = start + 3;
        if ((data[start + 1] & 0x40) == 0) {

            int stringstart = fieldPos;

            assert fieldPos < end;
            int stringlength = readVarInt(data, fieldPos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);

            }

        }
        // The name is skipped only after its external string has been handled, because fieldPos
        // still points at the name's length varint.
        if ((data[start + 1] & 0x40) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // fieldPos now points at the description's length varint, or at the index reference when
        // no description exists.
        if ((data[start + 1] & 0x80) == 0) {
            int stringstart = fieldPos;

            assert fieldPos < end;
            int stringlength = readVarInt(data, fieldPos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }

        }
        if ((data[start + 1] & 0x80) == 0) {
            fieldPos += varIntSizeAt(data, fieldPos) + readVarInt(data, fieldPos);
        }
        // These lines step past the index reference, the node reference and the options to reach
        // the key name, which runs to the slot end.
        fieldPos += varLongSizeAt(data, fieldPos);
        fieldPos += varLongSizeAt(data, fieldPos);
        fieldPos += varIntSizeAt(data, fieldPos);

        // The key name's length is end minus its start. An external key name is exactly its 8-byte
        // id.
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = fieldPos;
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if ((data[stringstart] == 0) && (stringlength > 0)) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes the three header bytes, each present string, the options and the key name, with
     * external strings written as their text. The index and node references are skipped and never
     * written.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack)
        throws IOException {

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
        if (data[start] <= -127) {
            long refps = (data[start] == -128 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // The type byte and both flag bytes are written exactly as stored, so the reader can tell
        // from the flags which strings follow.
        int fieldPos = start;
        int flag0 = data[fieldPos];
        serializer.writeByte((byte) flag0);
        fieldPos++;
        int flag1 = data[fieldPos];
        serializer.writeByte((byte) flag1);
        fieldPos++;
        int flag2 = data[fieldPos];
        serializer.writeByte((byte) flag2);
        fieldPos++;
        if ((data[start + 1] & 0x40) == 0) {

            assert fieldPos < end;
            // Only the value bytes are written, not the stored length varint. An external name is
            // written as its text in place of its id.
            int len = readVarInt(data, fieldPos);
            fieldPos += varIntSize(len);
            assert fieldPos <= end;
            if ((data[fieldPos] == 0) && (len > 0)) {
                assert len == 8;
                long stringId = readStringId(data, fieldPos);
                // An external string is written out as its text, so the stream carries no external
                // string id.
                writeString(serializer, getBaseSession(), stringId);
            } else
                serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }
        if ((data[start + 1] & 0x80) == 0) {

            assert fieldPos < end;
            int len = readVarInt(data, fieldPos);
            fieldPos += varIntSize(len);
            assert fieldPos <= end;
            if ((data[fieldPos] == 0) && (len > 0)) {
                assert len == 8;
                long stringId = readStringId(data, fieldPos);
                writeString(serializer, getBaseSession(), stringId);
            } else
                serializer.writeBytes(data, fieldPos, len);
            fieldPos += len;
        }

        // The two reference fields are read only to step past them.
        long ref = readVarLong(data, fieldPos);
        fieldPos += varLongSize(ref);
        long ref1 = readVarLong(data, fieldPos);
        fieldPos += varLongSize(ref1);
        assert fieldPos < end;
        // The options varint width is read from the bytes themselves, and exactly that many bytes
        // are copied.
        int len = varIntSizeAt(data, fieldPos);
        // Options are copied as their raw varint bytes.
        serializer.writeBytes(data, fieldPos, len);
        fieldPos += len;
        // The key name is copied up to the slot end, matching how readKeyName finds its length.
        if ((data[start + 1] & 0x20) == 0) {
            int len1 = end - fieldPos;
            assert fieldPos <= end;
            if ((data[fieldPos] == 0) && (len1 > 0)) {
                assert len1 == 8;
                long stringId = readStringId(data, fieldPos);
                writeString(serializer, getBaseSession(), stringId);
            } else
                serializer.writeBytes(data, fieldPos, len1);
            fieldPos += len1;
        }


        // Extra data is written after all record fields, and readInto reads it with readExtra in
        // the same position.
        writeExtra(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the format that serializeInto writes. It first allocates the minimum
     * size, then grows each field through the store methods, which resize the slot.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack)
        throws IOException {
        // The three header bytes come first in the stream, in the order writeInto wrote them.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        BaseSession session = deserializer.getTypeSystem();
        int len;
        len = numflags;
        // One byte is reserved for each present string's length varint. The store calls below then
        // insert the text.
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        // These three bytes are the index reference, the node reference and the options. The
        // references keep their initial bytes, because the stream carries no references.
        len++;
        len++;
        len++;
        // The slot is allocated near the page of the owner that the deserializer holds, as create
        // does with its owner.
        PersistentObject owner = deserializer.peekOwner();
        long objectId = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, objectId);
        int slot = slotOf(objectId);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The type byte is copied unchanged along with the two flag bytes, so the absent-field
        // bits decide which store calls run.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // The location must be set before the store calls, because they find the record through
        // getPage and getSlot.
        setLocation(page, slot);

        String value;
        if ((flags[1] & 0x40) == 0) {
            value = deserializer.readString();
            // The no-name bit was copied in with the flags and is still clear, so writeName
            // replaces the reserved length byte instead of inserting a new field.
            storeName(value);
        }
        if ((flags[1] & 0x80) == 0) {
            value = deserializer.readString();
            storeDescription(value);
        }
        // Options arrive as an int, and storeOptions resizes the one byte reserved for them to the
        // value's varint width.
        int value1 = deserializer.readInt();
        storeOptions(value1);
        // The key name is stored last because its length is taken from the slot end, so nothing
        // can follow it.
        if ((flags[1] & 0x20) == 0) {
            value = deserializer.readString();
            storeKeyName(value);
        }

        // readExtra runs after every field is stored, matching the point where writeInto called
        // writeExtra.
        readExtra(deserializer);
        return stack;
    }

    /////////////////////////////////////////////////
    // region GC methods
    /////////////////////////////////////////////////
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {

        // The index and the node are read without taking the read lock, unlike primaryIndex and
        // getOwnerDocument.
        KeyIndex index = primaryIndexUnlocked();
        collectObject(seen, todo, index);
        ContainerNode node = readNodeUnlocked();
        collectObject(seen, todo, node);

        // The index and the node are collected before the children.
        collectChildren(seen, todo);
    }
    // endregion
}
