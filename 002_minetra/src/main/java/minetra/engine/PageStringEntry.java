/*
 * Reads and rewrites one slotted-page record, and turns it to and from the serializer's stream.
 * The record holds a flag byte, an optional target reference, a key string and an optional value
 * string. In the flag byte, bit 0x40 means no target, 0x20 means a null value and 0x10 holds the
 * boolean. When a target is present, a zigzag varlong delta to its object id follows the flag
 * byte, then come a varint key length, the key bytes, and the value bytes running to the slot's
 * end. A string whose UTF-8 form exceeds a third of the page size is kept out of line as an 8-byte
 * string id, recognised by a first byte of 0 and a length above zero. Public getters call pin()
 * and setters call unpin() before using private read/write methods, which the deserializer and
 * collectReferences call directly.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A HashEntry string entry
 */
public abstract class PageStringEntry extends PersistentObject {
      
    /**
     * Wraps the record already stored at this page and slot.
     */
    public PageStringEntry(Page page, int slot) {
        super(page,slot);
    }

    /**
     * Wraps the page and slot in a HashEntry.
     */
    public static HashEntry forSlot(Page page, int slot) {
        return new HashEntry(page, slot);
    }
 
    /**
     * Builds the same HashEntry as forSlot; readInto calls it with a null page and slot 0 to get a
     * placeholder target that it then hands to a SerializedStackEntry.
     */
    public static HashEntry forSlotWithType(Page page, int slot, int type) {
        return new HashEntry(page, slot);
    }

    /**
     * Allocates and fills a new record next to the owner node, starting with no target (bit 0x40
     * set). The size is summed first: for key "abc" and value "hello" it is 1 + varIntSize(3) + 3
     * + 5. A null value adds nothing and is marked by bit 0x20 instead, and a big string takes 8
     * bytes for its id.
     */
    public static HashEntry create(LibraryChildNode owner, String KeyString, String ValueString) {
        final BaseSession session = owner.getSession();
        int len = 1;  // flag byte
        int offsetNext = len;
        int offsetKeyString = len;
        int lengthKeyString = 0;
        boolean bigKeyString = false;
        // Fixed at 1 because the new record has no target, so no delta field sits between the flag
        // byte and the key length.
        final int offsetlengthKeyString = len;
         lengthKeyString = Page.getUtf8Length(KeyString);
        // Strings over a third of the page go out of line. With a 4096-byte page, a key of 1366 or
        // more UTF-8 bytes is replaced by an 8-byte id, and the length field then stores 8.
        if (lengthKeyString > session.getPageSize() / 3) {
            // big string
            bigKeyString = true;
            lengthKeyString = 8;
        }
        len += varIntSize(lengthKeyString); // String length
        offsetKeyString = len;
        len += lengthKeyString; // KeyString characters
        int offsetValueString = len;
        int lengthValueString = 0;
        boolean bigValueString = false;
        // The value has no length prefix, since readers take it to run from the end of the key to
        // the end of the slot, so only its bytes are counted.
        if (ValueString != null) { 
            lengthValueString = Page.getUtf8Length(ValueString);
            if (lengthValueString > session.getPageSize() / 3) {
                // big string
                bigValueString = true;
                lengthValueString = 8;
            }
            len += lengthValueString; // ValueString characters
        }
        // Asks for a slot of exactly len bytes near the owner's page; getPageOf and slotOf pull
        // the page and the slot out of the returned reference.
        long pageRef = allocate(session, owner.getPageNumber(),len);
        Page page = getPageOf(session, pageRef);
        int slot = slotOf(pageRef);
        byte[] data = page.getDataForWrite();
        // The slot directory entry at this offset holds the record's start; the other methods read
        // its end two bytes earlier.
        int offset = slotOffset(data, slot);;
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 15;
        data[start] |= 0x40; // start with 'null' reference
        // For a big key this writes 8, and a length of 8 with a 0 first byte is what readers take
        // as an out-of-line id.
        writeVarInt(data,start+offsetlengthKeyString,lengthKeyString);
        if (bigKeyString) {
            long ownerId = owner.getPageNumber();
            // The page buffer is fetched again after createString, so the id is written into the
            // array the page hands out after that call.
            long stringId = createString(session, ownerId, KeyString);
            data =  page.getDataForWrite();
            writeStringId(data,start+offsetKeyString,stringId);
        } else {
            Page.writeString(data,start+offsetKeyString,KeyString);
        }
        // Bit 0x20 is the only marker of a null value, since no value bytes were counted for it.
        if (ValueString == null) {
            // indicate a null value for the value string
            data[start] |= 0x020;
        } else if (bigValueString) {
            long ownerId = owner.getPageNumber();
            // Same out-of-line path as the key, again fetching the buffer before the id is
            // written.
            long stringId = createString(session, ownerId, ValueString);
            data =  page.getDataForWrite();
            writeStringId(data,start+offsetValueString,stringId);
        } else {
            Page.writeString(data,start+offsetValueString,ValueString);
        }
        return new HashEntry(page, slot);
    }

    /**
     * Looks up the owner's page by getOwnerId and returns the node stored in slot 0 of that page.
     */
    public LibraryChildNode getOwnerNode() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return LibraryChildNode.forSlot(page, 0);
    }


    /**
     * Reads bit 0x10 of the live record's flag byte, following a forwarding stub first if there is
     * one.
     */
    public boolean getBoolValue() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            // end <= start in the slot directory marks a dead slot, reported as OBJECT_DEAD with
            // the class, page and slot.
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            // A first byte of -128 means the stub holds a zigzag varlong delta from this object's
            // id, for example a delta of 3 gives getObjectId() + 3; -127 means the target id comes
            // from getForwardedId().
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                // From here page, data, slot, start and end all describe the forwarded record, so
                // every later read uses its bytes rather than the stub's.
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            return (data[fs] & 0x10) != 0;
        }
    }

    /**
     * Sets or clears bit 0x10 in place on the live record; the record size does not change, so no
     * room needs to be made.
     */
    public void setBoolValue(boolean value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            // Same stub resolution as in getBoolValue, but with writable page data, since the flag
            // byte is changed.
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getDataForWrite();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            // write the value
            if (value) {
                data[fs] |= 0x10;
            } else {
                data[fs] &= ~0x10;
            }
        }
    }

    /**
     * Decodes the target as a zigzag delta added to this entry's own object id. For example, a
     * stored 6 decodes to 3, so an entry with id 97 points at id 100. flushSession runs before the
     * page bytes are read.
     */
    private HashEntry getReferencedRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            // no target reference stored
            if ((data[start] & 0x40) != 0) {
                return null;
            }
            int fs = start;
            // The delta begins right after the flag byte.
            fs++;
            assert fs < end;
            long encoded = readVarLong(data, fs);
            long diff = zigzagDecode(encoded);
            // The base is getObjectId() of this entry, even when the bytes were read from a
            // forwarded record.
            long id = getObjectId() + diff;
            Page idPage = findPage(id);
            int idSlot = slotOf(id);
            return HashEntry.forSlot(idPage, idSlot);
        }
    }

    /**
     * Pins this entry and then reads the target; the result is null when bit 0x40 is set.
     */
    public HashEntry getTarget() {
        pin();
        return getReferencedRef();
    }

    /**
     * Reads the target without pinning; collectReferences uses it.
     */
    private HashEntry peekTarget() {
        return getReferencedRef();
    }

    /**
     * Rewrites the target delta in place, resizing the record by the change in varlong size. A
     * null value sets bit 0x40 and removes the old delta bytes. A non-null value keeps that bit
     * clear and writes zigzag(target id minus this id) right after the flag byte.
     */
    private void writeTarget(HashEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getDataForWrite();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fieldPos = 0;
            // With no existing target, the bit is cleared now and oldlen stays 0. With one,
            // fieldPos and oldlen mark the old delta's bytes so they can be resized.
            if ((data[start] & 0x40) != 0) {
                data[start] &= ~0x40;
            } else {
                int fs = start;
                fieldPos = ++fs;
                assert fs < end;
                oldlen = varLongSizeAt(data, fs);
            }
            // If the bit was cleared just above, it is set again here, and there are no old bytes
            // to remove.
            if (value == null) {
                int fs = start;
                data[fs] |= 0x40;
                if (oldlen != 0) {
                    removeBytes(data,slot,fieldPos,oldlen);
                }
                return;
            }
            // The assert rejects a zero delta, so an entry does not refer to itself. For a target
            // id of 95 and this id of 97, diff is -2, which zigzag-encodes to 3.
            long diff =  value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            long encoded = zigzagEncode(diff);
            // With no old delta, the new field is placed directly after the flag byte.
            if (fieldPos == 0) {
                int fs = start;
                fieldPos = ++fs;
            }
            int len = varLongSize(encoded);
            // Only the size difference is removed or inserted at fieldPos, so the key and value
            // bytes after it shift but keep their content.
            if (len < oldlen) {
                removeBytes(data,slot,fieldPos,oldlen - len);
            } else if (len > oldlen) {
                // A true result from makeRoom is handled as the record having moved. The page,
                // slot and start are looked up again, with forwarding, and fieldPos is rebuilt
                // from its distance to the old start.
                if (makeRoom(data,slot,fieldPos,len - oldlen)) {
                    final int relative = fieldPos - start;
                    slotpage = getPage();
                    data =  slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);;
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refPage;
                        if (data[start] == -128) {
                            refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refPage = getForwardedId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);;
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
            writeVarLong(data,fieldPos, encoded);
        }
    }

    /**
     * Unpins this entry before storing the new target.
     */
    public void setTarget (HashEntry value) {
        unpin();
        writeTarget(value);
    }

    /**
     * Writes the target without unpinning; assignTarget calls it during deserialization.
     */
    private void applyTarget(HashEntry value) {
        writeTarget(value);
    }

    /**
     * Returns the key, skipping the flag byte and any target delta to reach the varint length. An
     * inline key is decoded from the record bytes. A field of length above zero whose first byte
     * is 0 holds an 8-byte id, and its text is read back through readString.
     */
    private String readKeyString() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            fs++;
            // The delta is skipped only when bit 0x40 is clear, since otherwise the record has no
            // delta field.
            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            assert fs < end;
            int stringlength = readVarInt(data,fs);
            // check if we need to get this string from the storage
            fs += varIntSize(stringlength);
            final int stringend = fs + stringlength;
            assert fs <= end;
            assert stringend <= end;
            // An empty key has stringend equal to fs, so it takes the inline branch and decodes
            // from zero bytes.
            if (data[fs] == 0 && stringend > fs) {
                assert (stringend - fs) == 8;
                long stringId = readStringId(data,fs);
                return readString(getBaseSession(), stringId);
            } else {
                return Page.decodeString(data, fs, stringend);
            }
        }
    }

    /**
     * Pins this entry, then reads the key.
     */
    public String getKeyString() {
        pin();
        return readKeyString();
    }

    /**
     * Replaces the key in place. oldlen covers the old length varint plus its bytes, and the new
     * size is counted the same way. For an old 5-byte key and a new 2-byte key with one-byte
     * varints, 3 bytes are removed at fieldPos. The value bytes after the key shift with it and
     * still end at the slot end.
     */
    private void writeKeyString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getDataForWrite();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fieldPos = 0;
            // Holds the old out-of-line id, or 0 for an inline key; below it decides whether
            // storage is reused, freed or created.
            long wasBigString = 0;
            {
                int fs = start;
                fs++;
                if ((data[start] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fieldPos = fs;
                assert fs < end;
                int stringlength = readVarInt(data,fs);
                int stringlengthlength = varIntSize(stringlength);
                final int stringstart = fs + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                assert stringlength >= 0;
                assert stringstart <= end;
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;
                    wasBigString = readStringId(data,stringstart);
                }
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Same threshold as in create: a key over a third of the page becomes an 8-byte id,
            // and its length field stores 8.
            if (len > getPageSize() / 3) {
                // big string
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // The difference between the old and new size is applied at fieldPos; when makeRoom
            // reports true, the record is located again as in writeTarget.
            if (len < oldlen) {
                removeBytes(data,slot,fieldPos,oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data,slot,fieldPos,len - oldlen)) {
                    final int relative = fieldPos - start;
                    slotpage = getPage();
                    data =  slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);;
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refPage;
                        if (data[start] == -128) {
                            refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refPage = getForwardedId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);;
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }
            // The new length goes first, so the key bytes or id start right after its varint.
            writeVarInt(data,fieldPos,stringlength);
            fieldPos += stringlengthlength;
            // write all utf8 characters
            if (bigString) {
                // A key that was big and stays big reuses its id through appendString, so the 8 id
                // bytes already in the record are not rewritten.
                if (wasBigString != 0) {
                    appendString(getBaseSession(),getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    data =  slotpage.getDataForWrite();
                    writeStringId(data,fieldPos,stringId);
                }
            } else {
                // A key that becomes inline has its old out-of-line text freed before the inline
                // bytes are written over the old id.
                if (wasBigString != 0) {
                    // delete the string from disk
                    freeString(getBaseSession(),getOwnerId(), wasBigString);
                    data =  slotpage.getDataForWrite();
                }
                Page.writeString(data,fieldPos,value);
            }
        }
    }

    /**
     * Writes the key without unpinning; assignKeyStringTo calls it during deserialization.
     */
    private void assignKeyString(String value) {
        writeKeyString(value);
    }

    /**
     * Returns null when bit 0x20 is set. Otherwise the value has no length prefix and spans from
     * just after the key bytes to the slot end. A big value is recognised the same way as a big
     * key and read with readString.
     */
    private String readValueString() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            if ((data[start] & 0x20) != 0) {
                return null;
            }
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            int stringlength = readVarInt(data,fs);
            // skip the key string
            fs += varIntSizeAt(data, fs);
            fs += stringlength;
            // The value ends where the slot ends, so its length is end minus fs; an empty value
            // decodes from zero bytes.
            final int stringend = end;
            assert fs <= end;
            assert stringend <= end;
            if (data[fs] == 0 && stringend > fs) {
                assert (stringend - fs) == 8;
                long stringId = readStringId(data,fs);
                return readString(getBaseSession(), stringId);
            } else {
                return Page.decodeString(data, fs, stringend);
            }
        }
    }

    /**
     * Pins this entry, then reads the value.
     */
    public String getValueString() {
        pin();
        return readValueString();
    }

    /**
     * Replaces the value, which sits last in the record, so resizing it at fieldPos leaves the
     * flag, target and key where they are. A null value sets bit 0x20, removes the old bytes and
     * frees any out-of-line text. A non-null value clears the bit and is stored inline or as an
     * id, like the key.
     */
    private void writeValueString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getDataForWrite();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int oldlen = 0;
            int fieldPos = 0;
            long wasBigString = 0;
            // An old null value has no bytes, so the bit is cleared, oldlen stays 0, and fieldPos
            // is worked out below.
            if ((data[start] & 0x20) != 0) {
                data[start] &= ~0x20;
            } else {
                int fs = start;
                fs++;
                if ((data[start] & 0x40) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                // Skips the key's length varint and the key bytes to reach the value.
                fs += varIntSizeAt(data, fs) + readVarInt(data,fs);
                fieldPos = fs;
                // The old value's size is its distance to the slot end, because it has no prefix.
                int stringlength = end - fieldPos;
                final int stringstart = fs;
                oldlen = stringlength;
                assert stringlength >= 0;
                assert stringstart <= end;
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;
                    wasBigString = readStringId(data,stringstart);
                }
            }
            if (value == null) {
                data[start] |= 0x20; // set null flag
                if (oldlen != 0) {
                    removeBytes(data,slot,fieldPos,oldlen);
                }
                // The out-of-line text is freed after its id bytes have been removed from the
                // record.
                if (wasBigString != 0) {
                    // delete the string from disk
                    freeString(getBaseSession(),getOwnerId(), wasBigString);
                }
            } else {
                // fieldPos stays 0 when the old value was null, so the end of the key is found
                // here.
                if (fieldPos==0) {
                    int fs = start;
                    fs++;
                    if ((data[start] & 0x40) == 0) {
                        fs += varLongSizeAt(data, fs);
                    }
                    fs += varIntSizeAt(data, fs) + readVarInt(data,fs);
                    fieldPos = fs;
                }
                int len = Page.getUtf8Length(value);
                boolean bigString = false;
                if (len > getPageSize() / 3) {
                    // big string
                    bigString = true;
                    len = 8;
                }
                // No length prefix is written, so len counts only the value bytes or the 8-byte
                // id.
                if (len < oldlen) {
                    removeBytes(data,slot,fieldPos,oldlen - len);
                } else if (len > oldlen) {
                    if (makeRoom(data,slot,fieldPos,len - oldlen)) {
                        final int relative = fieldPos - start;
                        slotpage = getPage();
                        data =  slotpage.getDataForWrite();
                        slot = getSlot();
                        offset = slotOffset(data, slot);;
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        if (end <= start) {
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                        }
                        if (data[start] <= -127) {
                            long refPage;
                            if (data[start] == -128) {
                                refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                            } else {
                                refPage = getForwardedId();
                            }
                            slotpage = findPage(refPage);
                            data = slotpage.getDataForWrite();
                            slot = slotOf(refPage);
                            assert slot < Page.readUnsignedShort(data, 27) : slot;
                            offset = slotOffset(data, slot);;
                            start = Page.readUnsignedShort(data, offset);
                            end = Page.readUnsignedShort(data, offset - 2);
                            assert end > start;
                        }
                        fieldPos = start + relative;
                    }
                }
                // write all utf8 characters
                if (bigString) {
                    // As for the key, a value that stays big reuses its id, and one that becomes
                    // inline frees its old text first.
                    if (wasBigString != 0) {
                        appendString(getBaseSession(),getOwnerId(), wasBigString, value);
                    } else {
                        long stringId = createString(getBaseSession(), getOwnerId(), value);
                        data =  slotpage.getDataForWrite();
                        writeStringId(data,fieldPos,stringId);
                    }
                } else {
                    if (wasBigString != 0) {
                        // delete the string from disk
                        freeString(getBaseSession(),getOwnerId(), wasBigString);
                        data =  slotpage.getDataForWrite();
                    }
                    Page.writeString(data,fieldPos,value);
                }
            }
        }
    }

    /**
     * Unpins this entry before storing the value; passing null stores a null value.
     */
    public void setValueString(String value) {
        unpin();
        writeValueString(value);
    }

    /**
     * Writes the value without unpinning; assignValueStringTo calls it during deserialization.
     */
    private void assignValueString(String value) {
        writeValueString(value);
    }

    /**
     * Frees the out-of-line text of the key, and of the value when bit 0x20 is clear, so the
     * record leaves no stored strings behind. Inline strings need no work, since they live inside
     * the slot.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            fs++;
            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            int stringstart = fs;
            assert fs < end;
            int stringlength = readVarInt(data,fs);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data,stringstart);
                freeString(getBaseSession(),getOwnerId(), stringId);
            }
            // Moves past the key's length varint and its bytes to the value's first byte.
            fs += varIntSizeAt(data, fs) + readVarInt(data,fs);
            if ((data[start] & 0x20) == 0) {
                stringstart = fs;
                stringlength = end - stringstart;
                assert stringstart <= end;
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert stringlength == 8 : stringlength;
                    long stringId = readStringId(data,stringstart);
                    freeString(getBaseSession(),getOwnerId(), stringId);
                }
            }
        }
    }

    /**
     * Writes the flag byte at once and defers the rest to the returned stack. With a target, a
     * writer for the target is pushed on top of the continuation that writes the key and value;
     * without one, only that continuation is pushed. The continuation keeps the page, start, end
     * and the position after the delta, and reads the strings from the record when it runs.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        {
            int slot = getSlot();
            int offset = slotOffset(data, slot);;
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refPage;
                if (data[start] == -128) {
                    refPage = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refPage = getForwardedId();
                }
                slotpage = findPage(refPage);
                data = slotpage.getData();
                slot = slotOf(refPage);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);;
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            int flag = data[fs];
            serializer.writeByte((byte) flag);
            fs++;
            if ((data[start] & 0x40) == 0) {
                long encoded = readVarLong(data, fs);
                // The cursor is moved past the delta, so the continuation begins at the key
                // length.
                fs += varLongSize(encoded);
                long diff = zigzagDecode(encoded);
                long id = getObjectId() + diff;
                Page idPage = findPage(id);
                int idSlot = slotOf(id);
                HashEntry value = HashEntry.forSlot(idPage, idSlot);
                stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
                stack = new ObjectTypeWriter(value, stack);
            } else {
                stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            }
        }
        return stack;
    }

    /**
     * Reads the varint key length; this and the static forwards below are what
     * SerializerContinuationNext calls.
     */
    public static int readLength(final byte[] buffer, final int offset) {
        return PersistentObject.readVarInt(buffer,offset);
    }

    /**
     * Size in bytes of the varint holding the given length.
     */
    public static int lengthSize(final int length) {
        return PersistentObject.varIntSize(length);
    }

    /**
     * Reads the 8-byte out-of-line string id at the offset.
     */
    public static long readStringIdAt(final byte[] buffer, final int offset) {
        return PersistentObject.readStringId(buffer,offset);
    }

    /**
     * Writes the out-of-line string with this id to the serializer as its stored text.
     */
    public static void writeBigString(final Serializer out, final BaseSession session, final long stringId) throws IOException {
        PersistentObject.writeString(out, session, stringId);
    }

    /**
     * Same read as readStringIdAt; the serializer uses it for the value's id.
     */
    public static long readStringIdRaw(final byte[] buffer, final int offset) {
        return PersistentObject.readStringId(buffer,offset);
    }

    /**
     * Same write as writeBigString; the serializer uses it for the value.
     */
    public static void writeBigStringRef(final Serializer out, final BaseSession session, final long stringId) throws IOException {
        PersistentObject.writeString(out, session, stringId);
    }

    /**
     * Sets a target without unpinning; the deserializer calls these assign methods on the entry it
     * is rebuilding.
     */
    public static void assignTarget(final PageStringEntry object,
                                             final HashEntry value) {
        object.applyTarget(value);
    }

    public static void assignKeyStringTo(final PageStringEntry object,final String value) {
        object.assignKeyString(value);
    }

    public static void assignValueStringTo(final PageStringEntry object,final String value) {
        object.assignValueString(value);
    }

    /**
     * Writes the key and then, unless bit 0x20 is set, the value, in the order
     * DeserializerContinuationNext reads them back. freeSpace serves as the read cursor, moved
     * from the key length through the key and the value.
     */
    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer out, SerializeStack next) throws IOException {
            // The page bytes are read when the continuation runs, not when it was created.
            final byte[] data =  slotPage.getData();
            assert freeSpace < end;
            int len = readLength(data,freeSpace);
            freeSpace += lengthSize(len);
            assert freeSpace <= end;
            // A big key is sent as the text held in storage, so the stream carries a string in
            // both branches.
            if (data[freeSpace] == 0 && len > 0) {
                assert len == 8;
                long stringId = readStringIdAt(data,freeSpace);
                writeBigString(out, getBaseSession(), stringId);
            } else {
                // An inline string is copied with its length prefix, as readString reads it.
                out.writeLengthPrefixedBytes(data, freeSpace, len);
            }
            freeSpace += len;
            if ((data[start] & 0x20) == 0) {
                // The value runs to the slot end, so its length comes from end rather than from a
                // prefix.
                len = end - freeSpace;
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readStringIdRaw(data,freeSpace);
                    writeBigStringRef(out, getBaseSession(), stringId);
                } else {
                    out.writeLengthPrefixedBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            // Any extra data is written after both strings.
            writeExtra(out);
            return next;
        }
    }
   
    /**
     * Applies the fields read from the stream to the record that readInto allocated: first the
     * target, then the key, then the value when bit 0x20 of the saved flag is clear. This order
     * matches what writeInto and SerializerContinuationNext emit.
     */
    private class DeserializerContinuationNext extends Continuation {
        private final HashEntry target;
        private final byte[] flags;

        public DeserializerContinuationNext(HashEntry value, byte[] flags, Continuation next) {
            super(next);
            this.target = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(final BinaryDeserializer in,  Continuation next) throws IOException {
            // With no target, the target field is not written here.
            if (target != null) {
                assignTarget(PageStringEntry.this,target);
            }
            final String value = in.readString();
            assignKeyStringTo(PageStringEntry.this,value);
            if ((flags[0] & 0x20) == 0) {
                final String value2 = in.readString();
                assignValueStringTo(PageStringEntry.this,value2);
            }
            readExtra(in);
            return next;
        }

    }

    /**
     * Reads the flag byte, allocates a small record seeded with it, and returns continuations that
     * fill in the target, key and value as the stream is read. The record is sized 1 for the
     * flags, 1 more when a target is expected, and 1 for the key length. The assign methods later
     * grow it through makeRoom.
     */
    @Override
    public Continuation readInto(BinaryDeserializer in, Continuation next) throws IOException {
        int numflags = 1;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = in.readByte();
        }
        BaseSession session = in.getTypeSystem();
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            len += 1;
        }
        len += 1;
        PersistentObject owner = in.peekOwner();
        long pageRef = allocate(session, owner.getPageNumber(),len);
        Page page = getPageOf(session, pageRef);
        int slot = slotOf(pageRef);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);;
        int start = Page.readUnsignedShort(data, offset);
        int dataIndex = start;
        for (int i = 0; i < numflags; i++) {
            data[dataIndex++] = flags[i];
        }
        // Binds this object to the new slot, so the continuations write into it.
        setLocation(page,slot);
        if ((flags[0] & 0x40) == 0) {
            // A type byte of -128 yields a continuation with no target. Any other value creates a
            // placeholder HashEntry and puts a SerializedStackEntry for it above the continuation
            // on the returned chain.
            int type = in.readByte();
            if (type == -128) {
                next = new DeserializerContinuationNext(null,flags, next);
            } else {
                HashEntry value = HashEntry.forSlotWithType(null,0,type);
                next = new DeserializerContinuationNext(value,flags, next);
                next = new SerializedStackEntry(value, next);
            }
        } else {
            next = new DeserializerContinuationNext(null,flags, next);
        }
        return next;
    }

    /**
     * Visits the target, read without pinning, and then the children.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        final HashEntry object = peekTarget();
        collectObject(seen, todo, object);
        collectChildren(seen, todo);
    }

}
