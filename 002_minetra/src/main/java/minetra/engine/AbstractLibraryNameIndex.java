/*
 * Stores one index record in a page slot and reads and rewrites its fields in place. The record
 * holds three flag bytes, then two optional strings, a name and a description. Each string is a
 * varint length followed by UTF-8 bytes, or by the 8-byte id of a separately stored string when
 * the text is longer than a third of the page size. After the strings come two zigzag varlong
 * references (a KeyIndex, then a ContainerNode), stored as differences from this object's id, and
 * finally a varint options number. Every accessor first resolves the slot, following a forwarding
 * marker if present, and then walks the fields in this order, so each field's position depends on
 * the sizes of the fields before it. Writers resize their field with removeBytes or makeRoom and
 * resolve the location again when makeRoom reports that the record moved.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Adds to AbstractLibraryIndex the field accessors for one index record, bound to the page and
 * slot given to the constructor. Accessors never cache field offsets; they re-read the slot table
 * on every call, because resizing one field shifts every field after it.
 */
public abstract class AbstractLibraryNameIndex extends AbstractLibraryIndex {
    /**
     * Create a new instance of AbstractLibraryNameIndex.
     *
     */
    public AbstractLibraryNameIndex(Page page, int slot) {
        super(page,slot);
    }

    /**
     * Create a new instance of AbstractLibraryNameIndex.
     *
     */
    public static LibraryNameIndex create(ContainerNode owner, int type, String name, int options) {
        final BaseSession session = owner.getSession();

        // len counts record bytes while the layout is planned: three flag bytes first, then the
        // name field at relative offset 3 when a name is given.
        int len = 3;
        int name_pos = len;
        int nameLength = 0;
        boolean bigName = false;
        final int name_len_pos = len;
        if (name != null) {
            nameLength = Page.getUtf8Length(name);

            // A name whose UTF-8 length is above a third of the page size is stored as a separate
            // string, and only its 8-byte id goes into the record. With a 4096-byte page the limit
            // is 4096 / 3 = 1365, so a 1365-byte name stays inline and a 1366-byte one does not.
            if (nameLength > session.getPageSize() / 3) {
                bigName = true;
                nameLength = 8;
            }
            // The length prefix is sized for the content actually stored, which for a big name is
            // the 8 id bytes rather than the text.
            len += varIntSize(nameLength);

            name_pos = len;
            len += nameLength;
        }

        // No bytes are reserved for a description, because bit 7 of the second flag byte is set
        // below to mark it absent. That is why description_pos and key_index_pos are the same
        // offset.
        final int description_pos = len;
        // One byte each is reserved for the key-index and node references, the two varlong fields
        // that readers expect after the strings; create writes neither of them. For the name
        // "abc", if varIntSize gives 1 for 3 and for options, len = 3 + 1 + 3 + 1 + 1 + 1 = 10.
        final int key_index_pos = len++;

        final int key_index_options_pos = len++;

        final int options_pos = len;
        len += varIntSize(options);

        // allocate gets the owner's page number and the planned size and returns a location, from
        // which the page and slot are derived. The record's start offset is then read from the
        // slot table.
        long location = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, location);
        int slot = slotOf(location);
        byte data[] = page.getDataForWrite();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int pos = start;

        byte value;
        // The first flag byte is the low seven bits of type, so it lies in 0..127 and never equals
        // the -128 or -127 forwarding markers that readers test for.
        data[pos] = 0;

        value = (byte) (type&0x7f);
        data[pos] |= value << 0;
        ++pos;

        // The second flag byte starts at 63, which leaves bits 6 and 7 clear. Bit 6 marks a
        // missing name and bit 7 a missing description.
        data[pos] = 63;
        ++pos;

        // The third flag byte is set to -1; no accessor in this class interprets it, and writeInto
        // and readInto copy it unchanged.
        data[pos] = -1;
        ++pos;

        if (name == null) {
            // pos is now start + 3 after the three increments, so pos - 2 addresses the second
            // flag byte.
            data[pos - 2] |= 1 << 6;
        } else {
            // The offsets planned above are relative to the record, so start is added to each
            // before writing.
            writeVarInt(data, start + name_len_pos, nameLength);
            if (bigName) {
                long ownerId = owner.getPageNumber();
                // createString runs after the length prefix is written, and the page's write
                // buffer is fetched again afterwards so that the id goes into the current buffer.
                long stringId = createString(session, ownerId, name);
                data=page.getDataForWrite();
                writeStringId(data,start + name_pos,stringId);
            } else {
                Page.writeString(data, start + name_pos, name);
            }
        }

        // The description is always created absent; setDescription adds it later.
        data[pos - 2] |= 1 << 7;

        // options is the last field, written at its planned offset with no resizing needed because
        // len already covered its varint width.
        writeVarInt(data, start+options_pos, options);

        return new LibraryNameIndex(page, slot);
    }

    /**
     * The root node
     */
    @Override
	public ContainerNode getStoredLibraryNode() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return ContainerNode.loadNode(page, 0);
    }

    /**
     * A name for this index.
     */
    private String readName() {
        // Pending session work is flushed before the raw page bytes are read, so the slot table
        // and record bytes seen here are current.
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        // A slot table entry holds the record's start at offset and its end in the two bytes
        // before it. end <= start means the slot holds no live record, which is reported as
        // OBJECT_DEAD.
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        // A first byte of -128 or -127 marks a record that lives elsewhere. -128 is followed by a
        // zigzag varlong offset from this object's id, and -127 defers to getForwardedId(). A
        // record written by create() starts with type & 0x7f, which is never negative, so it is
        // never mistaken for either marker.
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            // From here on page, slot, start and end belong to the forwarded record, and every
            // field offset is taken from it. The value at page offset 27 is asserted to bound the
            // slot index.
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        // Bit 6 of the second flag byte set means no name is stored, so null is returned without
        // reading any length.
        if ((data[start+1] & 1<<6)!=0) {
            return null;
        }
        int pos = start;
        pos += 3;
        assert pos < end;
        // The name field begins right after the three flag bytes: a varint length followed by that
        // many bytes.
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringEnd = pos + stringlength;
        assert pos <= end;
        assert stringEnd <= end;
        // A nonempty field whose first content byte is 0 is taken as the 8-byte id of a separately
        // stored string and resolved through readString. Otherwise the bytes between pos and
        // stringEnd are decoded in place.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readStringId(data,pos);
            return readString(getBaseSession(),stringId);
        } else {
            return Page.decodeString(data, pos, stringEnd);
        }
    }

    @Override
	public String getStoredName() {
        // The read lock is taken here; readName itself takes none.
        ensureReadLock();
        return readName();
    }

    /**
     * Rewrites the name field in place. It measures the current field, resizes the record so the
     * new field fits exactly, then writes the length prefix and either inline UTF-8 or a string
     * id, keeping the separately stored string in step. No lock or flush is taken here; callers
     * decide that.
     */
    private void writeName(String value) {
        Page slotpage = getPage();
        // The write buffer is fetched from the start, and also for a forwarded record, since every
        // branch below may change the bytes.
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        // oldlen and fieldPos stay 0 when no name was stored. A fieldPos of 0 later means the
        // position still has to be computed; a real field never sits at 0 because it is at least 3
        // bytes past start.
        int oldlen = 0;
        int fieldPos = 0;
        int stringlength;
        long wasBigString=0;
        // Clearing bit 6 marks the name present before it is written. If value is null, bit 6 is
        // set again below and there is nothing to remove.
        if ((data[start + 1] & 1 << 6) != 0) {
            data[start + 1] &= ~(1 << 6);
        } else {
            int pos;
            pos = start;
            pos += 3;
            fieldPos = pos;
            assert fieldPos < end;
            stringlength = readVarInt(data, fieldPos);
            int lengthSize = varIntSize(stringlength);
            int stringStart = fieldPos + lengthSize;
            // oldlen covers the prefix and the content. For example, a 3-byte inline name with a
            // one-byte prefix gives 4, and a big name gives the prefix plus 8.
            oldlen = lengthSize + stringlength;
            assert stringlength >= 0;
            assert stringStart <= end;
            // The same zero-first-byte rule as in readName detects a big string. Its id is kept so
            // the old string can be freed or reused further down.
            if (data[stringStart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringStart);
            }
        }
        if (value == null) {
            // The separate string is freed before the field is removed, and the buffer is fetched
            // again after freeString before the flag is touched.
            if(wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 1 << 6;

            // Removing the whole old field, prefix included, shifts the description, the
            // references and the options down by oldlen bytes.
            if (oldlen != 0) {
                removeBytes(data, slot, fieldPos, oldlen);
            }
        } else {
            // A name that was absent is inserted at start + 3, where readers look for it.
            if (fieldPos == 0) {
                int pos;
                pos = start;
                pos += 3;
                fieldPos = pos;
            }
            int len = Page.getUtf8Length(value);

            boolean bigString = false;
            // This is the same third-of-page threshold as in create, so a name stored here is read
            // back the same way as one stored by create.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            int lengthSize = varIntSize(stringlength);
            // len now includes the prefix, so it can be compared directly with oldlen.
            len += lengthSize;

            // Only the size difference is removed or inserted at fieldPos, and the new content
            // then overwrites the remaining bytes. For example, going from a 10-byte to a 4-byte
            // inline name, both with one-byte prefixes, removes 11 - 5 = 6 bytes.
            if (len < oldlen) {
                removeBytes(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fieldPos, len - oldlen)) {
                {
                    // A true result from makeRoom is treated as the record having moved. The
                    // field's offset from the record start is kept, the location is resolved again
                    // from this object (forwarding included), and fieldPos is rebuilt from the new
                    // start. A false result keeps the current buffer and offsets.
                    int relative = fieldPos - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataForWrite();
                    slot = this.getSlot();
                    offset = slotOffset(data,slot);
                    start = Page.readUnsignedShort(data,offset);
                    end = Page.readUnsignedShort(data,offset-2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                    }
                    if (data[start] > -127) {
                        // !this == !overflow
                    } else {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getForwardedId();
                        }
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data,27) : slot;
                        offset = slotOffset(data,slot);
                        start = Page.readUnsignedShort(data,offset);
                        end = Page.readUnsignedShort(data,offset-2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }

            // The prefix is written first, and fieldPos is advanced past it to the content.
            writeVarInt(data, fieldPos, stringlength);
            fieldPos += lengthSize;
            if(bigString) {
                // When both the old and new names are big, the existing id bytes stay in place and
                // appendString receives the old id and the new text; no id is rewritten.
                if(wasBigString != 0) {
                    appendString(getBaseSession(),getOwnerId(),wasBigString,value);
                } else {
                    // A new separate string is created only when the old name was inline, and its
                    // id fills the 8 content bytes.
                    long stringId = createString(getBaseSession(),getOwnerId(),value);
                    data = slotpage.getDataForWrite();
                    writeStringId(data,fieldPos,stringId);
                }
            } else {
                // When a big name becomes inline, the old separate string is freed before the text
                // is written over its id.
                if(wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

    @Override
	public void setStoredName(String value) {
        // unpin runs before the write; setNameInternal, which readInto uses, writes without
        // calling it.
        unpin();
        writeName(value);
    }

	private void setNameInternal(String value) {
        writeName(value);
    }


    /**
     * A description for this index.
     */
    private String readDescription() {
        // Same resolve-then-walk steps as readName, but the description lies behind the optional
        // name field.
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        // Bit 7 of the second flag byte marks a missing description.
        if ((data[start+1] & 1<<7)!=0) {
            return null;
        }
        int pos = start;
        pos += 3;
        if ((data[start+1] & 1<<6)==0) {
            // A present name is skipped by its prefix width plus its declared length, for example
            // 1 + 3 bytes for an inline "abc".
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringEnd = pos + stringlength;
        assert pos <= end;
        assert stringEnd <= end;
        // As for the name, a zero first byte in a nonempty field means an 8-byte string id.
        if (data[pos] == 0 && stringEnd > pos) {
            assert stringEnd - pos == 8;
            long stringId = readStringId(data,pos);
            return readString(getBaseSession(),stringId);
        } else {
            return Page.decodeString(data, pos, stringEnd);
        }
    }

	public String getDescription() {
        // The read lock is taken here; readDescription takes none.
        ensureReadLock();
        return readDescription();
    }

    /**
     * Uses the same steps as writeName, but with bit 7 as the absence flag and the field placed
     * after the optional name.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int stringlength;
        long wasBigString=0;
        // Clearing bit 7 marks the description present before it is written; a null value sets the
        // bit again below.
        if ((data[start + 1] & 1 << 7) != 0) {
            data[start + 1] &= ~(1 << 7);
        } else {
            int pos;
            pos = start;
            pos += 3;
            // The description's current position depends on whether a name precedes it, so the
            // name field is skipped first.
            if ((data[start+1] & 1<<6)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            fieldPos = pos;
            assert fieldPos < end;
            stringlength = readVarInt(data, fieldPos);
            int lengthSize = varIntSize(stringlength);
            int stringStart = fieldPos + lengthSize;
            oldlen = lengthSize + stringlength;
            assert stringlength >= 0;
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringStart);
            }
        }
        if (value == null) {
            if(wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 1 << 7;

            if (oldlen != 0) {
                removeBytes(data, slot, fieldPos, oldlen);
            }
        } else {
            // A description that was absent is inserted right after the name field, or at start +
            // 3 when there is no name.
            if (fieldPos == 0) {
                int pos;
                pos = start;
                pos += 3;
                if ((data[start+1] & 1<<6)==0) {
                    pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
                }
                fieldPos = pos;
            }
            int len = Page.getUtf8Length(value);

            boolean bigString = false;
            // Long descriptions follow the same third-of-page rule and are stored as an 8-byte
            // string id.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            stringlength = len;
            int lengthSize = varIntSize(stringlength);
            len += lengthSize;

            if (len < oldlen) {
                removeBytes(data, slot, fieldPos, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fieldPos, len - oldlen)) {
                {
                    // After a move the description's offset is carried over relative to the record
                    // start, as in writeName.
                    int relative = fieldPos - start;
                    slotpage = this.getPage();
                    data = slotpage.getDataForWrite();
                    slot = this.getSlot();
                    offset = slotOffset(data,slot);
                    start = Page.readUnsignedShort(data,offset);
                    end = Page.readUnsignedShort(data,offset-2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                    }
                    if (data[start] > -127) {
                        // !this == !overflow
                    } else {
                        long refps;
                        if (data[start] == -128) {
                            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        } else {
                            refps = getForwardedId();
                        }
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data,27) : slot;
                        offset = slotOffset(data,slot);
                        start = Page.readUnsignedShort(data,offset);
                        end = Page.readUnsignedShort(data,offset-2);
                        assert end > start;
                    }
                    fieldPos = start + relative;
                }
            }

            writeVarInt(data, fieldPos, stringlength);
            fieldPos += lengthSize;
            if(bigString) {
                // Old and new both big: appendString reuses the old id, and the id bytes already
                // in the record are left untouched.
                if(wasBigString != 0) {
                    appendString(getBaseSession(),getOwnerId(),wasBigString,value);
                } else {
                    long stringId = createString(getBaseSession(),getOwnerId(),value);
                    data = slotpage.getDataForWrite();
                    writeStringId(data,fieldPos,stringId);
                }
            } else {
                if(wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fieldPos, value);
            }
        }
    }

	public void setDescription(String value) {
        // unpin runs before the write; readInto uses setDescriptionInternal, which skips it.
        unpin();
        writeDescription(value);
    }

	private void setDescriptionInternal(String value) {
        writeDescription(value);
    }


    private KeyIndex findKeyIndex() {
        // Uses lock type 0.
        return findKeyIndex(0);
    }

    /**
     * Reads the key-index reference, which follows the optional name and description fields, and
     * returns null when it is unset.
     */
    private KeyIndex findKeyIndex(int lockType) {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start+1] & 1<<6)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        if ((data[start+1] & 1<<7)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        assert pos < end;
        // The reference is a zigzag varlong of the target's object id minus this object's id, and
        // 0 stands for null.
        long d = readVarLong(data, pos);
        if (d == 0) {
            return null;
        } else {
            // zigzagDecode maps 1 to -1, 2 to 1, 3 to -2 and so on. A stored 5 therefore decodes
            // to -3 and points to the object three ids below this one.
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            // getDataWithLock is called with lockType on the key-index page before the KeyIndex is
            // built; its return value is not used.
            idpage.getDataWithLock(lockType);
            return KeyIndex.forPage(idpage, idslot);
        }
    }

    @Override
	public KeyIndex primaryIndex() {
        // The read lock is taken first, then the key index is read with lock type 0.
        ensureReadLock();
        return findKeyIndex();
    }

    private KeyIndex peekKeyIndex() {
        return findKeyIndex();
    }
    @Override
	public KeyIndex secondaryIndex() {
        // Reads with lock type 2 and, unlike primaryIndex, calls no ensureReadLock first.
        return findKeyIndex(2);
    }

    /**
     * The key-index reference is always present, so there is no flag to update here; only its
     * varlong width can change.
     */
    private void writeKeyIndex(KeyIndex value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        {
            int pos;
            pos = start;
            pos += 3;
            if ((data[start+1] & 1<<6)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            if ((data[start+1] & 1<<7)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            fieldPos = pos;
            assert fieldPos < end;
            // oldlen is the encoded width of the stored varlong, whatever its value.
            oldlen = varLongSizeAt(data, fieldPos);
        }
        final long d;
        if (value == null) {
            d = 0;
        } else {
            // A difference of 0 is excluded because zigzag encoding maps 0 to 0, which is the null
            // marker. A target three ids below gives diff -3, which is stored as 5.
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        // The record is resized only when the varlong width changes, for example when a larger
        // difference needs another byte.
        int len=varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fieldPos, len - oldlen)) {
            {
                // After a move the field is found again relative to the relocated record's start.
                int relative = fieldPos - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data,slot);
                start = Page.readUnsignedShort(data,offset);
                end = Page.readUnsignedShort(data,offset-2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                }
                if (data[start] > -127) {
                    // !this == !overflow
                } else {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data,27) : slot;
                    offset = slotOffset(data,slot);
                    start = Page.readUnsignedShort(data,offset);
                    end = Page.readUnsignedShort(data,offset-2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }

        writeVarLong(data, fieldPos, d);
    }

    @Override
	public void setIndex(KeyIndex value) {
        unpin();
        writeKeyIndex(value);
    }

    /**
     * Reads the node reference, which follows the key-index varlong, and returns null when it is
     * unset.
     */
    private ContainerNode findNode() {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start+1] & 1<<6)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        if ((data[start+1] & 1<<7)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        // The key-index reference is skipped by the width of its encoded varlong.
        pos += varLongSizeAt(data,pos);
        assert pos < end;
        long d = readVarLong(data, pos);
        if (d == 0) {
            return null;
        } else {
            // The stored value decodes the same way as the key-index reference: a zigzag
            // difference added to this object's id.
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return ContainerNode.loadNode(idpage, idslot);
        }
    }

    @Override
	public ContainerNode getOwnerDocument() {
        // The read lock is taken first; peekNode reads the same field without it.
        ensureReadLock();
        return findNode();
    }

    private ContainerNode peekNode() {
        return findNode();
    }

    /**
     * Writes the node reference one varlong further on than writeKeyIndex, with the same
     * 0-for-null rule and the same resizing steps.
     */
    private void writeNode(ContainerNode value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        {
            int pos;
            pos = start;
            pos += 3;
            if ((data[start+1] & 1<<6)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            if ((data[start+1] & 1<<7)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            pos += varLongSizeAt(data,pos);
            fieldPos = pos;
            assert fieldPos < end;
            oldlen = varLongSizeAt(data, fieldPos);
        }
        final long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A node equal to this object's id would encode as 0 and read back as null, hence the
            // assertion.
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }

        int len=varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fieldPos, len - oldlen)) {
            {
                int relative = fieldPos - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data,slot);
                start = Page.readUnsignedShort(data,offset);
                end = Page.readUnsignedShort(data,offset-2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                }
                if (data[start] > -127) {
                    // !this == !overflow
                } else {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data,27) : slot;
                    offset = slotOffset(data,slot);
                    start = Page.readUnsignedShort(data,offset);
                    end = Page.readUnsignedShort(data,offset-2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }

        writeVarLong(data, fieldPos, d);
    }

    @Override
	public void setOwnerDocument(ContainerNode value) {
        unpin();
        writeNode(value);
    }


    /**
     * Reads the options varint, the last field, after skipping both strings and both reference
     * varlongs.
     */
    private int readNumber() {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        if ((data[start+1] & 1<<6)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        if ((data[start+1] & 1<<7)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        // The two varlong references are skipped by their encoded widths, key index first and then
        // node.
        pos += varLongSizeAt(data,pos);
        pos += varLongSizeAt(data,pos);
        assert pos < end;
        return readVarInt(data, pos);
    }

    @Override
	public int readOptions() {
        ensureReadLock();
        return readNumber();
    }

    /**
     * Stores the int as given, with no zigzag step, so only its varint width decides whether the
     * record is resized.
     */
    private void writeNumber(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        {
            int pos;
            pos = start;
            pos += 3;
            if ((data[start+1] & 1<<6)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            if ((data[start+1] & 1<<7)==0) {
                pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
            }
            pos += varLongSizeAt(data,pos);
            pos += varLongSizeAt(data,pos);
            fieldPos = pos;
            assert fieldPos < end;
            oldlen = varIntSizeAt(data, fieldPos);
        }
        final int d;
        {
            final int number = value;
            d = number;
        }

        int len=varIntSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fieldPos, len - oldlen)) {
            {
                int relative = fieldPos - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data,slot);
                start = Page.readUnsignedShort(data,offset);
                end = Page.readUnsignedShort(data,offset-2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD,
                            getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                }
                if (data[start] > -127) {
                    // !this == !overflow
                } else {
                    long refps;
                    if (data[start] == -128) {
                        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data,27) : slot;
                    offset = slotOffset(data,slot);
                    start = Page.readUnsignedShort(data,offset);
                    end = Page.readUnsignedShort(data,offset-2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }

        writeVarInt(data, fieldPos, d);
    }


	private void setNumberInternal(int value) {
        // Used by readInto; unlike the public setters, nothing calls unpin before this write.
        writeNumber(value);
    }

    @Override
	public void beforeDelete() {
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int pos;
        int stringlength;
        // Checking the name and skipping past it are two separate tests on bit 6, so pos still
        // points at the name prefix while the name is examined.
        pos = start + 3;
        if ((data[start+1] & 1<<6)==0) {
            int stringStart = pos;
            assert pos < end;
            stringlength = readVarInt(data, pos);
            stringStart += varIntSize(stringlength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data,stringStart);
                freeString(getBaseSession(),getOwnerId(),stringId);
            }
        }
        if ((data[start+1] & 1<<6)==0) {
            pos += varIntSizeAt(data,pos) + readVarInt(data,pos);
        }
        // pos now points at the description prefix, or at the key-index varlong when bit 7 is set
        // and this block is skipped.
        if ((data[start+1] & 1<<7)==0) {
            int stringStart = pos;
            assert pos < end;
            stringlength = readVarInt(data, pos);
            stringStart += varIntSize(stringlength);
            assert stringStart <= end;
            if (data[stringStart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data,stringStart);
                freeString(getBaseSession(),getOwnerId(),stringId);
            }
        }
    }
    @Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data,slot);
        int start = Page.readUnsignedShort(data,offset);
        int end = Page.readUnsignedShort(data,offset-2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start] > -127) {
            // !overflow && this
        } else {
            long refps;
            if (data[start] == -128) {
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data,slot);
            start = Page.readUnsignedShort(data,offset);
            end = Page.readUnsignedShort(data,offset-2);
            assert end > start;
        }
        int pos;
        {
            // The three flag bytes are copied verbatim, so the absence bits and the third byte
            // travel exactly as stored.
            pos=start;
            int flag = data[pos];
            serializer.writeByte((byte)flag);
        }
        {
            pos=start+1;
            int flag = data[pos];
            serializer.writeByte((byte)flag);
        }
        {
            pos=start+2;
            int flag = data[pos];
            serializer.writeByte((byte)flag);
        }
        {
            int len;
            pos = start + 3;
            if ((data[start + 1] & 1<<6) == 0) {
                assert pos < end;
                len = readVarInt(data, pos);
                pos += varIntSize(len);
                assert pos <= end;
                if (data[pos] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readStringId(data, pos);
                    // A big string is handed to writeString together with its id; inline text goes
                    // out as length-prefixed raw bytes.
                    writeString(serializer, getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, pos, len);
                }
                // pos advances by len, which for a big string is the 8 id bytes.
                pos += len;
            }
            if ((data[start + 1] & 1<<7) == 0) {
                assert pos < end;
                len = readVarInt(data, pos);
                pos += varIntSize(len);
                assert pos <= end;
                if (data[pos] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readStringId(data, pos);
                    writeString(serializer, getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, pos, len);
                }
                pos += len;
            }
        }
        {
            // Both reference varlongs are skipped by decoding each one and taking its encoded
            // width.
            long d = readVarLong(data, pos);
            pos += varLongSize(d);
        }
        {
            long d = readVarLong(data, pos);
            pos += varLongSize(d);
        }
        {
            assert pos < end;
            {
                // The options are copied as their raw varint bytes, sized with varIntSizeAt.
                int len = varIntSizeAt(data,pos);
                serializer.writeBytes(data, pos, len);
                pos += len;
            }
        }
        // writeExtra runs after the fixed fields, and readInto calls readExtra at the same point.
        writeExtra(serializer);
        return stack;
    }
    @Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        byte[] flags=new byte[3];
        for(int i=0;i<flags.length;++i){
            flags[i] = deserializer.readByte();
        }
        final BaseSession session = deserializer.getTypeSystem();
        // Allocation starts small: three flag bytes, one placeholder byte for each present string,
        // then one byte each for the two references and the options. With both strings present
        // that is 3 + 1 + 1 + 3 = 8 bytes; the string setters grow the record afterwards.
        int len=3;

        if ((flags[1] & 1<<6) == 0) {
            ++len;
        }
        if ((flags[1] & 1<<7) == 0) {
            ++len;
        }

        ++len;

        ++len;
        ++len;
        final PersistentObject owner = deserializer.peekOwner();
        // The new record is allocated against the page of the owner that the deserializer reports.
        long location = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, location);
        int slot = slotOf(location);
        {
            byte data[] = page.getDataForWrite();
            int offset = slotOffset(data,slot);
            int start = Page.readUnsignedShort(data,offset);
            // The flags are copied before setLocation and the setters run, so the absence bits are
            // already in place when the internal setters walk the record.
            for(int i = 0; i < flags.length; ++i){
                data[start+i] = flags[i];
            }
        }
        // setLocation binds this object to the new slot, and the internal setters below resolve
        // the record through it.
        setLocation(page,slot);
        {
            // Strings are read in the order writeInto emitted them, name before description, and
            // only for fields whose absence bit is clear.
            if ((flags[1] & 1<<6) == 0) {
                String value=deserializer.readString();
                setNameInternal(value);
            }
            if ((flags[1] & 1<<7) == 0) {
                String value=deserializer.readString();
                setDescriptionInternal(value);
            }
        }
        {
            // The options come after the strings and are stored through setNumberInternal into the
            // last field.
            int value=deserializer.readInt();
            setNumberInternal(value);
        }
        readExtra(deserializer);
        return stack;
    }
    @Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        KeyIndex keyIndex = peekKeyIndex();
        collectObject(seen, todo, keyIndex);

        ContainerNode node = peekNode();
        collectObject(seen, todo, node);
        collectChildren(seen, todo);
    }
}
