/*
 * Keeps a node's name, description, index link, parent link and options value as one
 * variable-length record in a slotted page, and reads, rewrites, deletes, serializes and restores
 * those fields in place. Each field reader and writer first finds the record through the page's
 * slot entry, following a forwarding stub when the record's first byte is -128 or -127. It then
 * walks the fields in their fixed order: three header bytes, optional name, optional description,
 * index link, parent link and options, with header bits 64 and 128 telling whether the two strings
 * are present. Strings longer than a third of the page are stored out of line and replaced by an
 * 8-byte id, which readers recognise by a leading zero byte. Writers resize a field with
 * removeBytes or makeRoom and find the record again when makeRoom reports a move; public setters
 * take the write lock first, while the store helpers used by readInto write without it.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base for a record that lives in a page slot; create builds the concrete
 * AllElementNameIndex, and every field access goes through the page and slot given to the
 * constructor.
 */
public abstract class AllElementNameIndexRecord extends NodeIndexPage {

    /**
     * Binds this object to an existing record at the given slot of the page; nothing is read or
     * checked here, so a dead slot only shows up when a field accessor reads the slot range.
     */
    public AllElementNameIndexRecord(Page page, int slot) {
        super(page, slot);

    }

    /**
     * Allocates and fills a new record, then returns it wrapped as an AllElementNameIndex. The
     * size is worked out first: three header bytes, the optional name field, one byte each for the
     * index and parent links, and the varint of options. The header, name and options are then
     * written at offsets taken from that layout. A null name sets the no-name bit and reserves no
     * bytes for it, and the description is always marked absent.
     */
    public static AllElementNameIndex create(ContainerNode owner, int type, String name, int options) {
        BaseSession session = owner.getBaseSession();
        // Running byte count of the record; each off* variable captures where a field starts,
        // relative to the record start, before recordSize grows past it.
        int recordSize = 3;
        int offName = recordSize;
        int nameLength = 0;
        // is big string
        boolean bigName = false;
        int offNameLength = recordSize;
        if (name != null) {
            nameLength = Page.getUtf8Length(name);
            // Names over a third of the page go out of line: with a 4096-byte page the limit is
            // 1365, so a 2000-byte UTF-8 name reserves only a length field holding 8 plus an
            // 8-byte string id.
            if (nameLength > session.getPageSize() / 3) {
                bigName = true;
                nameLength = 8;
            }
            // The prefix is sized from nameLength after the big-name substitution, so an
            // out-of-line name stores 8 here rather than its real UTF-8 length.
            recordSize += varIntSize(nameLength);
            offName = recordSize;
            recordSize += nameLength;
        }
        // offDescription is worked out but no description bytes are reserved, which matches the
        // absent-description bit set further down.
        int offDescription = recordSize;
        int offIndex = recordSize;
        // One byte is reserved for the index link and one for the parent link; writeLink and
        // writeParent later grow these with makeRoom when an encoded delta needs more bytes.
        recordSize++;
        int offParent = recordSize;
        recordSize++;
        int offOptions = recordSize;
        recordSize += varIntSize(options);
        // -------- write fields --------
        long location = allocate(session, owner.getPageNumber(), recordSize);
        Page page = getPageOf(session, location);
        int slot = slotOf(location);
        // write type and flags
        byte[] data = page.getDataForWrite();
        // The slot entry at offset holds the record's start position within data, and every write
        // below is relative to that start.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 0;
        // Only the low seven bits of type are kept, so byte 0 is never negative and a fresh record
        // can't be mistaken for a forwarding stub, which readers detect by -128 or -127 in this
        // byte.
        data[start] |= (type & 0x7f) << 0;
        // Byte 1 starts with bits 64 and 128 clear, so both strings count as present until the
        // checks below set those bits.
        data[start + 1] = 63;
        data[start + 2] = -1;
        // 64 no name
        // 128 no descr
        if (name == null) {
            // Bit 64 of byte 1 marks the name as absent; readers then go straight from the header
            // to the next field.
            data[start + 1] |= 64;
        } else {
            // -------- write name --------
            // set length field
            writeVarInt(data, start + offNameLength, nameLength);
            if (bigName) {
                // this is a 64bit id of separately stored string
                long ownerId = owner.getPageNumber();
                // The string is created out of line first, and only its id goes into the record.
                long stringId = createString(session, ownerId, name);
                // createString could change block
                data = page.getDataForWrite();
                // The id fills the 8 bytes reserved at offName; readers take a zero first byte
                // with a non-zero length as this id rather than as text.
                writeStringId(data, start + offName, stringId);
            } else {
                // this is a UTF8 encoded string
                Page.writeString(data, start + offName, name);
            }
        }
        // no descr
        data[start + 1] |= 128;
        // -------- write options --------
        writeVarInt(data, start + offOptions, options);
        return new AllElementNameIndex(page, slot);
    }

    @Override
    public ContainerNode getStoredLibraryNode() {
        // The owner id is used directly as a page number, and the node is always loaded from slot
        // 0 of that page.
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return ContainerNode.loadNode(page, 0);
    }

    /**
     * Reads the name by finding the record's current location, checking the no-name bit, then
     * decoding either inline UTF-8 or an out-of-line string named by an 8-byte id. Returns null
     * when bit 64 of byte 1 is set.
     */
    private String readName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        // The slot table stores the record's start at offset and its end two bytes earlier; an
        // empty or inverted range means the record was removed, which is reported as OBJECT_DEAD.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a stub that points elsewhere. For -128 a zigzag-coded
        // delta from this object's id follows the marker, while -127 takes the target from
        // getForwardedId. All fields are then read from the target page and slot.
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                // Example: with object id 1000 and a decoded delta of -3 the real record is at id
                // 997, which findPage and slotOf split into page and slot.
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 64) != 0) {
            // has no name
            return null;
        }
        // next field
        int fs = start;
        // The three header bytes are skipped; when a name is present, its field always starts
        // right after them.
        fs += 3;
        assert (fs < end);
        // read length
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        // its a normal string if it doesn't start with a zero byte if it starts
        // with a zero byte its a reference to a string
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    @Override
    public String getStoredName() {
        // The public getters call pin() before reading, unlike the plain helpers that
        // collectReferences uses.
        pin();
        return readName();
    }

    /**
     * Replaces the name field in place. It first measures the old field (prefix plus payload) and
     * notes any old out-of-line id. For null it removes the field and sets the no-name bit;
     * otherwise it resizes the field to the new prefix plus payload and writes it. An old
     * out-of-line string is reused for a new big value and freed when the value becomes inline or
     * null.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        // offset of field
        int fo = 0;
        // if it was a big string then wasBigString will contain its string id
        long wasBigString = 0;
        // With no name yet, the bit is cleared now and oldlen stays 0, so a new field is inserted
        // at start + 3 as pure growth; if value turns out to be null the bit is set again below.
        if ((data[start + 1] & 64) != 0) {
            data[start + 1] &= ~64;
        } else {
            int fs = start;
            fs += 3;
            // next offset
            fo = fs;
            assert (fo < end);
            // read length  (length is vint encoded length in byte)
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen counts the varint prefix and the payload, so a 5-byte inline name with a
            // one-byte prefix gives 6; this is the span that removeBytes or makeRoom adjusts.
            oldlen = stringlengthlength + stringlength;
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // The old 8-byte id is kept so the out-of-line string can be freed or reused once the
            // new value is known.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            // indicate no name
            data[start + 1] |= 64;
            // Removes the whole old field, prefix included, and frees an old out-of-line string.
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            if (wasBigString != 0)
                freeString(getBaseSession(), getOwnerId(), wasBigString);
        } else {
            // fo is still 0 only when there was no previous name; the field then goes right after
            // the header.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                // the field offset
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // if larger than 1/3 page, then we store it separately with another node
            if (len > getPageSize() / 3) {
                bigString = true;
                // represented by an 8 byte id
                len = 8;
            }
            // stringlength is what the prefix stores, either the UTF-8 byte count or 8 for an
            // out-of-line id; len then adds the prefix size to get the new field span.
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Only the difference moves: shrinking from 10 to 7 bytes removes 3 bytes at fo,
            // growing from 4 to 7 asks makeRoom for 3, and equal sizes are overwritten in place.
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // A true result from makeRoom means the record may have moved, so data, slot,
                // start and end are read again, following any new forwarding stub, and fo is
                // rebuilt from its distance to the record start.
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    // relative is taken before the reload because fo is an absolute index into the
                    // old buffer.
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        // its not a main-type node; follow link
                        long refps;
                        if (data[start] == -128) {
                            long offset1 = readVarLong(data, start + 1);
                            long id = getObjectId() + zigzagDecode(offset1);
                            refps = id;
                        } else {
                            refps = getForwardedId();
                        }
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        // get offset of node data
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fo = start + relative;
                }
            }
            // set the length
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // With an existing out-of-line string, the 8-byte id already in the field is kept
                // and appendString gets that id and the new value; only a new big value creates a
                // string and writes its id.
                if (wasBigString != 0) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // createString could change block
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                // Going from an out-of-line value to an inline one frees the old string before the
                // UTF-8 bytes are written over the old id.
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    // freeString could change block
                    data = slotpage.getDataForWrite();
                }
                // this is a UTF8 encoded string
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setStoredName(String value) {
        // Takes the write lock before changing anything; storeName does the same write without the
        // lock and is called only from readInto.
        ensureWriteLock();
        writeName(value);
    }

    private void storeName(String value) {
        writeName(value);
    }

    /**
     * Resolves the record like readName, but returns null when bit 128 is set and otherwise skips
     * the name field, if present, to reach the description.
     */
    private String readDescription() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 128) != 0) {
            // has no description
            return null;
        }
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            // The name field is skipped by adding its prefix size to its stored length, so an
            // out-of-line name always moves fs by its prefix plus 8.
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert (fs < end);
        // read length
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        // its a normal string if it doesn't start with a zero byte if it starts
        // with a zero byte its a reference to a string
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Pins, then reads; the result is null when the description bit is set.
     */
    public String getDescription() {
        pin();
        return readDescription();
    }

    /**
     * Works like writeName for the second string field, which starts after the name field if there
     * is one. Null removes the field and sets bit 128. A non-null value grows or shrinks the
     * field, and out-of-line strings are created, reused or freed as they are for names.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        // offset of field
        int fo = 0;
        // if it was a big string then wasBigString will contain its string id
        long wasBigString = 0;
        // No description yet: bit 128 is cleared and fo stays 0, so the insertion point is worked
        // out below.
        if ((data[start + 1] & 128) != 0) {
            data[start + 1] &= ~128;
        } else {
            int fs = start;
            fs += 3;
            // if it has name it must be skipped
            if ((data[start + 1] & 64) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            // next offset
            fo = fs;
            assert (fo < end);
            // read length  (length is vint encoded length in byte)
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            // indicate no description
            data[start + 1] |= 128;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            if (wasBigString != 0)
                freeString(getBaseSession(), getOwnerId(), wasBigString);
        } else {
            // The insertion point comes after the header and after any name field, because every
            // reader's skip logic expects the fields in this fixed order.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                // if it has name it must be skipped
                if ((data[start + 1] & 64) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                // the field offset
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // if larger than 1/3 page, then we store it separately with another node
            if (len > getPageSize() / 3) {
                bigString = true;
                // represented by an 8 byte id
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // After a makeRoom that moved the record, the name field is not skipped again; fo
                // is restored from its distance to the new record start.
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        // its not a main-type node; follow link
                        long refps;
                        if (data[start] == -128) {
                            long offset1 = readVarLong(data, start + 1);
                            long id = getObjectId() + zigzagDecode(offset1);
                            refps = id;
                        } else {
                            refps = getForwardedId();
                        }
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                        // get offset of node data
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert (end > start);
                    }
                    fo = start + relative;
                }
            }
            // set the length
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // Out-of-line handling matches writeName: reuse an old id through appendString, or
            // create a string and write its id.
            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // createString could change block
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    // freeString could change block
                    data = slotpage.getDataForWrite();
                }
                // this is a UTF8 encoded string
                Page.writeString(data, fo, value);
            }
        }
    }

    public void setDescription(String value) {
        // Locks before writing, like setStoredName; storeDescription is the unlocked path that
        // readInto uses.
        ensureWriteLock();
        writeDescription(value);
    }

    private void storeDescription(String value) {
        writeDescription(value);
    }

    /**
     * readLink passes lock type 0 and secondaryIndex passes 2; the value only goes to
     * getDataWithLock on the target page.
     */
    private KeyIndex readLink() {
        return readLinkLocked(0);
    }

    /**
     * Walks past the header and any name and description fields to the index link, a varlong
     * holding a zigzag-coded delta from this object's id. 0 means there is no index. Otherwise the
     * target id is this id plus the decoded delta, its page data is fetched with
     * getDataWithLock(lockType), and the KeyIndex is built with KeyIndex.forPage.
     */
    private KeyIndex readLinkLocked(int lockType) {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert (fs < end);
        // read value
        long encoded = readVarLong(data, fs);
        // Zero is reserved for a missing link, which is why writeLink asserts a non-zero delta.
        if (encoded == 0) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        // Example: object id 500 and a decoded delta of +20 give index id 520.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // The target page's data is requested with the given lock type before the KeyIndex is
        // built on that page; the returned array is not used here.
        idpage.getDataWithLock(lockType);
        return KeyIndex.forPage(idpage, idslot);
    }

    @Override
    public KeyIndex primaryIndex() {
        pin();
        return readLink();
    }

    /**
     * Unpinned read that collectReferences uses.
     */
    private KeyIndex readLinkPlain() {
        return readLink();
    }

    /**
     * Unlike primaryIndex, this neither pins nor uses lock type 0; it reads through readLinkLocked
     * with lock type 2.
     */
    @Override
    public KeyIndex secondaryIndex() {
        return readLinkLocked(2);
    }

    /**
     * Rewrites the index link varlong, found by skipping the header, name and description. Null is
     * encoded as 0 and a KeyIndex as the zigzag-coded difference between its object id and this
     * one. The field is resized by the difference in varlong sizes before the new value is
     * written.
     */
    private void writeLink(KeyIndex value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        // offset of field
        int fo = 0;
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // next offset
        fo = fs;
        assert (fo < end);
        // Measuring the existing encoding from the stored bytes lets the new value reuse, shrink
        // or grow exactly that span.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A zero delta would make the link point at this record and, under zigzag coding,
            // encode as 0, which readers take as null.
            assert (diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        // Example: a delta of 70 zigzag-encodes to 140; if that needs two bytes where the old
        // field used one, makeRoom inserts one byte at fo.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Same move handling as in writeName: find the record again, then rebuild fo from its
            // offset relative to start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // its not a main-type node; follow link
                    long refps;
                    if (data[start] == -128) {
                        long offset1 = readVarLong(data, start + 1);
                        long id = getObjectId() + zigzagDecode(offset1);
                        refps = id;
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    // get offset of node data
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        // set the entry
        writeVarLong(data, fo, encoded);
    }

    @Override
    public void setIndex(KeyIndex value) {
        // Takes the write lock before the link is rewritten.
        ensureWriteLock();
        writeLink(value);
    }

    /**
     * Reads the parent link that follows the index link, decoded the same way. 0 gives null; any
     * other value loads a ContainerNode from the page and slot of this id plus the delta.
     */
    private ContainerNode readParent() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // skip the index link
        fs += varLongSizeAt(data, fs);
        assert (fs < end);
        // get and decode pointer
        long encoded = readVarLong(data, fs);
        if (encoded == 0) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // Unlike readLinkLocked, no lock type is applied before the parent node is loaded.
        return ContainerNode.loadNode(idpage, idslot);
    }

    @Override
    public ContainerNode getOwnerDocument() {
        pin();
        return readParent();
    }

    private ContainerNode readParentPlain() {
        return readParent();
    }

    /**
     * Rewrites the parent link the same way writeLink rewrites the index link, except that the
     * index link is skipped first; a change in encoded size shifts only the options field after
     * it.
     */
    private void writeParent(ContainerNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        // offset of field
        int fo = 0;
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // skip the index link
        fs += varLongSizeAt(data, fs);
        // next offset
        fo = fs;
        assert (fo < end);
        // The old span is measured from the stored varlong so the resize covers exactly its bytes.
        oldlen = varLongSizeAt(data, fo);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // Asserted for the same reason as in writeLink: a zero delta would read back as a
            // missing parent.
            assert (diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // If makeRoom moved the record, it is found again and fo is rebuilt from its distance
            // to start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // its not a main-type node; follow link
                    long refps;
                    if (data[start] == -128) {
                        long offset1 = readVarLong(data, start + 1);
                        long id = getObjectId() + zigzagDecode(offset1);
                        refps = id;
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    // get offset of node data
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        // set the entry
        writeVarLong(data, fo, encoded);
    }

    @Override
    public void setOwnerDocument(ContainerNode value) {
        // Takes the write lock before the parent link is rewritten.
        ensureWriteLock();
        writeParent(value);
    }

    /**
     * Reads the last field, the options varint passed to create, by skipping the header, both
     * optional strings and both links; readOptions exposes it.
     */
    private int readCount() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // skip the index link
        fs += varLongSizeAt(data, fs);
        // skip the parent link
        fs += varLongSizeAt(data, fs);
        assert (fs < end);
        // There is no null marker here: the raw varint value is returned as is, including 0.
        return readVarInt(data, fs);
    }

    @Override
    public int readOptions() {
        pin();
        return readCount();
    }

    /**
     * Rewrites the trailing options varint, resizing it when the new value's encoding is longer or
     * shorter than the stored one; it is reached only through storeCount from readInto.
     */
    private void writeCount(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        // offset of field
        int fo = 0;
        // next field
        int fs = start;
        fs += 3;
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be skipped
        if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // skip the index link
        fs += varLongSizeAt(data, fs);
        // skip the parent link
        fs += varLongSizeAt(data, fs);
        // next offset
        fo = fs;
        assert (fo < end);
        // The old size is measured from the stored bytes rather than from a decoded value, so the
        // resize covers exactly the existing encoding.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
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
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // its not a main-type node; follow link
                    long refps;
                    if (data[start] == -128) {
                        long offset1 = readVarLong(data, start + 1);
                        long id = getObjectId() + zigzagDecode(offset1);
                        refps = id;
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    // get offset of node data
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        // set the entry
        writeVarInt(data, fo, value);
    }

    /**
     * Unlocked write that readInto uses.
     */
    private void storeCount(int value) {
        writeCount(value);
    }

    /**
     * Frees the out-of-line strings held by the record before it is removed; inline bytes, links
     * and options are left as they are. It reads the name field, frees its string if the payload
     * is an 8-byte id, skips the name, then does the same for the description.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Resolution here reads through getData without calling flushSession first, unlike the
        // field getters.
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // next field
        int fs = start + 3;
        // The name is checked first, while fs still points at its prefix; it is skipped afterwards
        // to reach the description.
        if ((data[start + 1] & 64) == 0) {
            // read length  (length is vInt encoded
            int stringstart = fs;
            assert (fs < end);
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            assert (stringstart <= end);
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = readStringId(data, stringstart);
                // Strings are freed under the owner id, the same id createString was given when
                // they were written.
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
        // if it has name it must be skipped
        if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // if it has description it must be freed as well
        if ((data[start + 1] & 128) == 0) {
            // read length  (length is vInt encoded
            int stringstart = fs;
            assert (fs < end);
            int stringlength = readVarInt(data, fs);
            stringstart += varIntSize(stringlength);
            assert (stringstart <= end);
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Serializes the three header bytes as they are, then each present string as its text
     * (expanding out-of-line ids through writeString) or as length-prefixed inline bytes. Next
     * come the raw varint bytes of the options field, followed by writeExtra. The index and parent
     * links are skipped here, not written.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Serialization also follows a forwarding stub, so the bytes written come from the real
        // record.
        if (data[start] <= -127) {
            // its not a main-type node; follow link
            long refps;
            if (data[start] == -128) {
                long offset1 = readVarLong(data, start + 1);
                long id = getObjectId() + zigzagDecode(offset1);
                refps = id;
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            // get offset of node data
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // next field
        int fs = start;
        // Copying the header bytes unchanged carries the presence bits, which readInto uses to
        // decide which strings to read back.
        int b0 = data[fs];
        serializer.writeByte((byte) b0);
        fs++;
        int b1 = data[fs];
        serializer.writeByte((byte) b1);
        fs++;
        int b2 = data[fs];
        serializer.writeByte((byte) b2);
        fs++;
        if ((data[start + 1] & 64) == 0) {
            assert (fs < end);
            int len = readVarInt(data, fs);
            fs += varIntSize(len);
            assert (fs <= end);
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            if (data[fs] == 0 && len > 0) {
                assert (len == 8);
                long stringId = readStringId(data, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len);
            }
            fs += len;
        }
        if ((data[start + 1] & 128) == 0) {
            assert (fs < end);
            int len = readVarInt(data, fs);
            fs += varIntSize(len);
            assert (fs <= end);
            // its a normal string if it doesn't start with a zero byte if it starts
            // with a zero byte its a reference to a string
            if (data[fs] == 0 && len > 0) {
                assert (len == 8);
                long stringId = readStringId(data, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len);
            }
            fs += len;
        }
        // Both link varlongs are read only to move fs past them.
        long encoded = readVarLong(data, fs);
        fs += varLongSize(encoded);
        long encoded1 = readVarLong(data, fs);
        fs += varLongSize(encoded1);
        assert (fs < end);
        // varIntSizeAt gives the byte length of the stored options varint, and those bytes are
        // copied unchanged.
        int len = varIntSizeAt(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        writeExtra(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream. It reads the three header bytes, allocates a minimal
     * record under the owner peeked from the deserializer, copies the header in, and binds this
     * object to it with setLocation. Name, description and options are then filled in through the
     * unlocked store helpers, which grow each field as needed, and readExtra handles what follows.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // initial size: flags, one byte per present string, index, parent and count
        int len = 3;
        // Example: with both presence bits clear the record starts at 3 + 1 + 1 + 3 = 8 bytes;
        // with both strings absent it starts at 6.
        if ((flags[1] & 64) == 0) {
            len++;
        }
        if ((flags[1] & 128) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        PersistentObject owner = deserializer.peekOwner();
        long location = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, location);
        int slot = slotOf(location);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation has to come before the store calls, because writeName, writeDescription and
        // writeCount find the record through getPage and getSlot.
        setLocation(page, slot);
        if ((flags[1] & 64) == 0) {
            String value = deserializer.readString();
            // With bit 64 clear in the copied header, writeName takes its replace path on the
            // field right after the header and resizes it to the decoded string.
            storeName(value);
        }
        if ((flags[1] & 128) == 0) {
            String value = deserializer.readString();
            storeDescription(value);
        }
        // The options value is read as an int and written by storeCount at the position after the
        // two reserved link bytes.
        int count = deserializer.readInt();
        storeCount(count);
        // read the links on this node
        readExtra(deserializer);
        return stack;
    }

    /**
     * Gathers reachable objects: the index link and the parent link are read without pinning and
     * passed to collectObject, which gets null when a link is absent; collectChildren then adds
     * the rest.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        KeyIndex link = readLinkPlain();
        collectObject(seen, todo, link);
        ContainerNode parent = readParentPlain();
        collectObject(seen, todo, parent);
        collectChildren(seen, todo);
    }
}
