/*
 * Keeps a persistent record in a page slot that stores an integer of full-text options and an
 * optional analyzer class name. allocateWithAnalyzer creates a filled record. The private readers
 * and writers find the record through the slot table and follow a forwarding stub to the real page
 * and slot; the writers resize bytes in place and locate the record again when makeRoom reports a
 * move. Long names live out of line under string ids, which beforeDelete frees and
 * writeAnalyzerClassName frees, reuses or creates. writeInto and readInto share one field order:
 * two flag bytes, the options, then the name only when the null flag is clear.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent record holding full-text options and an optional analyzer class name.
 */
public abstract class
FullTextInfoRecord extends PersistentObject
{
    /**
     * Binds the entry to a slot on the given page.
     */
    public
    FullTextInfoRecord (final Page page,
                    final int slot)
    {
        super(page, slot);
    }

    /**
    * Create a node for a page and slot.
    */
    public static StoredFullTextInfo fromPage(final Page page,
                                      final int slot)
    {
        return new StoredFullTextInfo(page, slot);
    }

    /**
    * Create a node for a page and slot; the type is not used.
    */
    public static StoredFullTextInfo fromPageTyped(final Page page,
                                           final int slot,
                                           final int type)
    {
        return new StoredFullTextInfo(page, slot);
    }

    /*-
     * Record layout: flag byte, marker byte, variable-length full-text options,
     * then the analyzer class name, stored inline or, when it is larger than
     * half a page, as an 8-byte string id. Flag 0x40 marks a null analyzer name.
     */

    public static StoredFullTextInfo allocateWithAnalyzer(final ContainerNode owner,
                                                  final int FullTextOptions,
                                                  final String AnalyzerClassName)
    {
        // Computes the record size first: 2 header bytes, the varint options, then the name bytes.
        // Example: on a 4096-byte page, a 3000-byte UTF-8 name exceeds 2048, so only 8 bytes are
        // reserved for its string id, while a 40-byte name takes 40 bytes. A null name adds
        // nothing, so the record ends right after the options.
        BaseSession session = owner.getBaseSession();
        int len = 2;
        int offsetFullTextOptions = len;
        len += varIntSize(FullTextOptions);
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName = false;
        if (AnalyzerClassName != null) {
            lengthAnalyzerClassName = Page.getUtf8Length(AnalyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 2) {
                bigAnalyzerClassName = true;
                lengthAnalyzerClassName = 8;
            }
            len += lengthAnalyzerClassName;
        }
        // Allocation takes the owner's page number. The slot table entry found by slotOffset gives
        // the record's start offset in the page data.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // 0x3f, and 0x7f once the null bit is added, are both non-negative. A fresh record
        // therefore never begins with the negative first byte that marks a forwarding stub.
        data[start] = 0x3f;
        data[start+1] = -1;
        writeVarInt(data, start+offsetFullTextOptions, FullTextOptions);
        if (AnalyzerClassName == null) {
            data[start] |= 0x40;
        } else if (bigAnalyzerClassName) {
            long ownerId = owner.getPageNumber();
            // Out-of-line names are created under the owner's page number. The write buffer is
            // fetched again before the 8-byte id goes into the reserved space.
            long stringId = createString(session, ownerId, AnalyzerClassName);
            data = page.getDataForWrite();
            writeStringId(data, start+offsetAnalyzerClassName, stringId);
        } else {
            Page.writeString(data, start+offsetAnalyzerClassName, AnalyzerClassName);
        }
        return new StoredFullTextInfo(page, slot);
    }

    /**
     * Reads the record's start from its slot table entry and its end from the entry two bytes
     * below. An end at or before the start means the slot no longer holds the object, which raises
     * OBJECT_DEAD. The options varint begins two bytes after the start of the located record.
     */
    private int readPayload() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        // A first byte of -128 or -127 marks a forwarding stub. -128 holds a zigzag varlong delta
        // from this object's id, and -127 uses getForwardedId(); the real bytes live at that page
        // and slot.
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            // From here on, the stub's target page and slot replace the original ones, and start
            // and end are reread from the target's slot table.
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fo;
        int fs =start;
        fs++;
        fs++;
        fo = fs;
        assert fo < end;
        return readVarInt(data, fo);
    }
  
    /**
     * Both public getters pin the object before delegating to their private reader.
     */
    public int getIntValue() {
        pin();
        return readPayload();
    }

    /**
     * Rewrites the options varint in place, resizing only by the difference between the old and
     * new encoded sizes. Example: if the old value took 1 byte and the new one takes 3, makeRoom
     * is asked for 2 bytes at the varint's offset. Going from 3 bytes to 1 removes 2 bytes.
     */
    private void writeInt(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fo;
        int oldlen = 0;
        int fs = start;
        fs++;
        fs++;
        fo = fs;
        assert fo < end;
        oldlen = varIntSizeAt(data,fo);

        {
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                // A true result means the record moved. Its page, slot and start are found again
                // through the object's own location and any stub, and fo is rebuilt from its
                // distance to the old start. The old data array and offsets must not be used after
                // this.
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    // the record moved; locate it again
                    int relative = fo-start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                 getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        // slotpage is reference
                        long refps = (data[start] == -128
                                      ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                                      : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data,27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    
                    fo = start + relative;
                }
            }
        }
        // Writes into whichever buffer and offset are current after the resize, so the encoding
        // fits the reserved space exactly.
        writeVarInt(data, fo, value);
    }

    /**
     * Used by readInto to fill in the options after the record has been allocated and bound.
     */
    private void setIntValue(int value) {
        writeInt(value);
    }
  
    /**
     * Returns null when flag bit 0x40 is set. Otherwise the name occupies everything from just
     * after the options varint to the record's end.
     */
    private String readAnalyzerClassName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fo;
        if ((data[start] & 0x40) != 0) {
            // analyzer is null
            return null;
        }
        int fs = start;
        fs++;
        fs++;
        fs += varIntSizeAt(data,fs);
        fo = fs;

        int stringend = end;
        assert fo <= end;
        assert stringend <= end;
        // A non-empty name whose first byte is 0 is an 8-byte string id, resolved with readString.
        // An empty inline name, where fo equals end, fails the length test and is decoded from
        // zero bytes.
        if (data[fo] == 0 && stringend > fo) {
            assert stringend - fo == 8;
            long AnalyzerClassName  = readStringId(data, fo);
            return readString(getBaseSession(), AnalyzerClassName);
        }
        return Page.decodeString(data, fo, stringend);
    }

    public String getAnalyzerClassName() {
        pin();
        return readAnalyzerClassName();
    }

    /**
     * Replaces the analyzer name and leaves the options varint untouched. fo set to 0 means no
     * name bytes are present; a real name offset is never 0, since it lies at least two bytes past
     * the record start. oldlen counts the bytes the name currently uses. wasBigString holds the
     * name's string id when it is stored out of line, else 0.
     */
    private void writeAnalyzerClassName(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // Clearing the null flag up front lets both branches below treat a formerly null name as
        // an empty one with oldlen 0.
        if ((data[start] & 0x40) != 0) {
            // analyzer is null
            data[start] &= ~0x40;
        } else {
            int fs = start;
            fs++;
            fs++;
            fs += varIntSizeAt(data,fs);
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        // Setting null frees any out-of-line string first, then sets the flag and removes the old
        // name bytes. A name that was already null leaves oldlen at 0, so nothing is removed.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start] |= 0x40;
            if (oldlen != 0)
                removeBytes(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs++;
                fs++;
                fs += varIntSizeAt(data,fs);
                fo = fs;
            }
            // The new size is the UTF-8 length, or 8 when the name exceeds half a page. Example:
            // going from a 20-byte inline name to a 3000-byte one on a 4096-byte page reserves 8
            // bytes, so 12 bytes are removed and a new string id is written.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 2) {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    // the record moved; locate it again
                    int relative = fo-start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                 getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if (data[start] <= -127) {
                        // slotpage is reference
                        long refps = (data[start] == -128
                                      ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                                      : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data,27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset-2);
                        assert end > start;
                    }
                    
                    fo = start + relative;
                }
            }
            // An existing out-of-line string is passed to appendString, and the stored id bytes
            // are not rewritten. Otherwise a new string is created and its id is written at fo.
            if (bigString) {
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getBaseSession(),
                                                 getOwnerId(),
                                                 value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                // Switching from an out-of-line name to an inline one frees the old string and
                // fetches the write buffer again before the text is written.
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Used by readInto only when the serialized flags show that a name follows.
     */
    private void setAnalyzerClassName(String value) {
        writeAnalyzerClassName(value);
    }

    /**
     * Frees the out-of-line analyzer string, if there is one, before the record goes. Inline names
     * and the options need no cleanup. The same 0x40 flag and zero-first-byte rules used by the
     * reader decide whether a string id is present.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start + 2;
        fs += varIntSizeAt(data,fs);
        if ((data[start] & 0x40) == 0 ) {
            // analyzer is set
            int stringstart = fs;
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long C2S_AnalyzerClassName = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), C2S_AnalyzerClassName);
            }
        }
    }

    /**
     * Writes the two header bytes as stored, then the options varint as its raw encoded bytes.
     * Unless the name is null, the name follows: an out-of-line name through writeString using its
     * id, an inline one as length-prefixed bytes. A null name writes nothing, and readInto learns
     * this from bit 0x40 of the first byte. writeExtra is called last in every case.
     */
    @Override
    public SerializeStack writeInto(final Serializer serializer,
                                        final SerializeStack stack)
        throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                                     getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            // slotpage is reference
            long refps = (data[start] == -128
                          ? getObjectId()+zigzagDecode(readVarLong(data, start+1))
                          : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data,27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        {
            int firstByte = data[fs];
            serializer.writeByte((byte)firstByte);
            fs++;
        }
        {
            int secondByte = data[fs];
            serializer.writeByte((byte)secondByte);
            fs++;
        }
        assert fs < end;
        {
            int len = varIntSizeAt(data,fs);
            serializer.writeBytes(data, fs, len);
            fs += len;
        }
        if ((data[start] & 0x40) == 0 ) {
            // analyzer is set
            int len = end - fs;
            assert fs <= end;
            if (data[fs] == 0 && len > 0) {
                assert len == 8;
                long C2S_AnalyzerClassName = readStringId(data, fs);
                writeString(serializer, getBaseSession(), C2S_AnalyzerClassName);
            } else
                serializer.writeLengthPrefixedBytes(data, fs, len);
            fs+=len;
        }
        writeExtra(serializer);
        return stack;
    }

    /**
     * Builds a new record from data in the order writeInto produced it. The record is first
     * allocated with 3 bytes, the two flag bytes plus one for the options, and bound with
     * setLocation. That binding must come before setIntValue and setAnalyzerClassName, which find
     * the record through getPage and getSlot and resize it to fit the values read.
     */
    @Override
    public Continuation readInto(final BinaryDeserializer deserializer,
                                     Continuation stack)
        throws IOException
    {
        byte[] flags;
        {
            int numflags = 2;
            flags = new byte[numflags];
            for (int i=0; i < numflags; i++)
                flags[i] = deserializer.readByte();
        }

        {
            // allocate the record and copy the flag bytes into it
            BaseSession session = deserializer.getTypeSystem();
            int len = 2;
            {
                len++;
            }
            // Uses the owner's page number from the deserializer as the location argument to
            // allocate, as allocateWithAnalyzer does with its owner.
            PersistentObject owner = deserializer.peekOwner();
            long ps = allocate(session, owner.getPageNumber(), len);
            Page page = getPageOf(session, ps);
            int slot = slotOf(ps);
            byte[] data = page.getDataForWrite();
            int offset = slotOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            for (int i=0; i < 2; i++)
                data[start+i] = flags[i];
            setLocation(page, slot);
        }
        int value = deserializer.readInt();
        setIntValue(value);

        // Bit 0x40 of the first flag byte, copied unchanged into the record, tells whether a name
        // was serialized. When the bit is set, no name is read and the record keeps the flag.
        if ((flags[0] & 0x40) == 0) {
            String analyzerName;
            analyzerName = deserializer.readString();
            setAnalyzerClassName(analyzerName);
        }

        readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(final Set<Long> seen, final Collection<PersistentObject> todo) {
        collectChildren(seen, todo);
    }
}
