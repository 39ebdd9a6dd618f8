/*
 * Stores one string label in a page slot as a precomparison byte followed either by the UTF-8 text
 * or, when the text is longer than half a page, by the 8-byte id of a separately stored string.
 * create allocates and fills a new slot, getLabel and writeLabel read and rewrite it, beforeDelete
 * frees any separate string, and writeInto and readInto serialize it. Each accessor first reads
 * the slot's start and end and, when the first byte is -127 or -128, follows a reference to the
 * slot that really holds the record. A zero first payload byte with data after it marks the
 * big-string form.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent storage for string node labels.
 */
public abstract class NodeLabelRecord extends PersistentObject {
    public NodeLabelRecord(final Page page, final int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading or checking its contents.
     */
    public static NodeLabel wrap(final Page page, final int slot) {
        return new NodeLabel(page, slot);
    }

    public static NodeLabel wrapTyped(final Page page, final int slot, final int typeCode) {
        return new NodeLabel(page, slot);
    }

    public static NodeLabel create(final LibraryChildNode owner, final String Label) {
        final BaseSession session = owner.getSession();

        // Calculating length.
        int len = 1; // pre comparison byte.
        int lengthLabel = 0;
        boolean bigLabel = false;

        // The UTF-8 byte length decides whether the text fits inline.
        lengthLabel = Page.getUtf8Length(Label);
        // store a big string in a separate object
        if (lengthLabel > session.getPageSize() / 2) {
            bigLabel = true;
            lengthLabel = 8;
        }

        // len began at 1 for the precomparison byte; with a 4096-byte page a 100-byte label needs
        // 101 bytes, while a 3000-byte label exceeds 2048 and takes 1 + 8 = 9 bytes.
        len += lengthLabel;

        // The slot is allocated next to the owner's page, and the returned combined id is split
        // into page and slot.
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int fo;

        fo = start; // precomparison
        // Every newly created label gets 127 as its precomparison byte.
        data[fo] = (byte) 127;
        fo += 1;

        if (bigLabel) {
            final long ownerId = owner.getPageNumber();
            final long stringId = createString(session, ownerId, Label);
            // The writable buffer is fetched again after createString, before the 8-byte id is
            // written at fo.
            data = page.getDataForWrite();
            writeStringId(data, fo, stringId);
        } else {
            Page.writeString(data, fo, Label);
        }

        return new NodeLabel(page, slot);
    }

    private String readLabel() {
        // Pending session writes are flushed before the page bytes are read.
        flushSession();

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The record's end is read from the two bytes just before its start entry; an end at or
        // before the start means the slot holds no live record.
        int end = Page.readUnsignedShort(data, offset - 2);
        int fs;
        int stringend;

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the record is stored elsewhere: follow the reference
        if (data[start] <= -127) {
            long refps;
            // With -128, a variable-length zigzag-encoded delta follows, so the target is this
            // object's id plus the decoded value, e.g. an encoded 5 decodes to -3 and points three
            // ids lower; -127 uses the stored forwarded id instead.
            if (data[start] == -128) {
                // a zigzag encoded offset relative to this object follows
                final long refObject = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refps = refObject;
            } else {
                refps = getForwardedId();
            }

            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            // The slot must lie below the unsigned short stored at offset 27 of the target page.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        fs = start;
        fs += 1; // skip the precomparison byte
        stringend = end;

        assert fs <= end;
        assert stringend <= end;

        // A big label holds exactly 8 payload bytes with the string id, and its text comes from
        // that separate string; an empty label has no payload and decodes to the empty string in
        // the else branch.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    public String getLabel() {
        // Pins the object, then reads the label through any reference.
        pin();
        return readLabel();
    }

    private void writeLabel(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        int fo = 0;
        int fs;

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the record is stored elsewhere: follow the reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                // a zigzag encoded offset relative to this object follows
                final long refObject = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refps = refObject;
            } else {
                refps = getForwardedId();
            }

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
        long wasBigString = 0;
        fs = start;
        fs++;
        // first we get the existing length
        fo = fs;
        // The old payload is everything after the precomparison byte; an old big label is detected
        // as in readLabel and its string id kept for reuse or freeing.
        final int stringlength = end - fo;
        final int stringstart = fo;
        oldlen = stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
        }

        // now we compute the new length
        int len = Page.getUtf8Length(value);

        final boolean bigString;
        // The same half-page limit as in create applies, and a big value takes only 8 inline
        // bytes.
        if (len > getPageSize() / 2) {
            // store a big string in a separate object
            bigString = true;
            len = 8; // only the string id is stored
        } else {
            bigString = false;
        }

        // The payload is resized in place to the new length; replacing a 10-byte inline label with
        // a 4-byte one removes 6 bytes at fo.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true, the page, slot, start and end are read again, any
            // reference is followed anew, and fo is rebuilt from its distance to the old start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                // The data might have been relocated
                final int relative = fo - start;

                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }

                // the record is stored elsewhere: follow the reference
                if (data[start] <= -127) {
                    long refps;
                    if (data[start] == -128) {
                        // a zigzag encoded offset relative to this object follows
                        final long refObject = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                        refps = refObject;
                    } else {
                        refps = getForwardedId();
                    }

                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // That distance is always 1, so fo again points just past the precomparison byte
                // of the record.
                fo = relative + start;
            }

        }

        if (bigString) {
            // A big value replacing a big value passes the existing string id to appendString and
            // leaves the inline id bytes as they are; otherwise a new string is created and its id
            // written at fo.
            if (wasBigString != 0) {
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            } else {
                final long stringId = createString(getBaseSession(), getOwnerId(), value);
                data = slotpage.getDataForWrite();

                writeStringId(data, fo, stringId);
            }
        } else {
            // Going from big to inline frees the separate string before the text is written over
            // the old id bytes.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
        }

    }

    private void setLabel(final String value) {
        writeLabel(value);
    }

    /**
     * Only a big label owns storage outside its slot, so only its separate string is freed; inline
     * text goes away with the slot.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        int fs;

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the record is stored elsewhere: follow the reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                // a zigzag encoded offset relative to this object follows
                final long refObject = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refps = refObject;
            } else {
                refps = getForwardedId();
            }

            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        fs = start + 1; // skip the precomparison byte
        int stringstart = fs;
        int stringlength = end - stringstart;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            final long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    @Override
    public SerializeStack writeInto(final Serializer out, final SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset;
        int start;
        int end;
        int fs;
        int len;

        offset = slotOffset(data, slot);

        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the record is stored elsewhere: follow the reference
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                // a zigzag encoded offset relative to this object follows
                final long refObject = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refps = refObject;
            } else {
                refps = getForwardedId();
            }

            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        fs = start;
        // Write precomparison byte to the output stream.
        out.writeByte(data[fs]);
        fs++;
        len = end - fs;
        assert fs <= end;
        // A big label is written through writeString with its string id; an inline one as a
        // length-prefixed copy of its payload bytes, after the precomparison byte in both cases.
        if (data[fs] == 0 && len > 0) {
            assert len == 8;
            final long stringId = readStringId(data, fs);
            writeString(out, getBaseSession(), stringId);
        } else {
            out.writeLengthPrefixedBytes(data, fs, len);
        }
        fs += len;

        // Write extra bytes to the output stream
        writeExtra(out);
        return stack;
    }

    @Override
    public Continuation readInto(final BinaryDeserializer in, final Continuation stack) throws IOException {
        // numflags is 1, matching the single precomparison byte that writeInto emits before the
        // label.
        final int numflags = 1;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = in.readByte();
        }

        final BaseSession session = in.getTypeSystem();
        int len;

        // Only the flag byte is allocated here; setLabel then grows the payload from zero to fit
        // the read string through the makeRoom path of writeLabel.
        len = 1;
        final PersistentObject owner = in.peekOwner();

        // Allocate room for the flags; the label is written by setLabel
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int fo;

        fo = start;
        for (int i = 0; i < numflags; i++) {
            data[fo + i] = flags[i];
        }

        // Set up the state of this nodelabel
        setLocation(page, slot);

        // The label is read and stored only after setLocation, because writeLabel finds its slot
        // through getPage and getSlot.
        final String value = in.readString();
        setLabel(value);

        // Read extra bytes from the input stream
        readExtra(in);

        return stack;
    }

    @Override
    public void collectReferences(final Set<Long> seen, final Collection<PersistentObject> todo) {
        // References are gathered from the children alone.
        collectChildren(seen, todo);
    }
}
