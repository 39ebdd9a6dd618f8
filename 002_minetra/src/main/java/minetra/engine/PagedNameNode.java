/*
 * Stores a sibling-linked name entry in a slot of a paged store. The record is one flag byte, then
 * a varint holding the zigzag-encoded difference from this object's id to the next sibling's id
 * (absent when bit 0x40 is set), then the name running to the end of the record. Names whose UTF-8
 * length exceeds half the page size are kept in separate string storage, and the record holds an
 * 8-byte string id instead. Readers recognise that id by a leading zero byte. Every accessor first
 * resolves the slot, following a forwarding record when the flag byte is at most -127. writeInto
 * and readInto carry the flags, sibling and name through continuation stacks.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Persistent node that stores a next-sibling reference and a name in its page slot.
 */
public abstract class PagedNameNode extends PersistentObject {

    public PagedNameNode(Page page, int slot) {
        super(page, slot);
    }

    public static ElementNameEntry forSlot(Page page, int slot) {

        return new ElementNameEntry(page, slot);
    }

    /**
     * The type argument is ignored. readInto passes the type byte it read, and the entry is built
     * exactly as forSlot builds it.
     */
    public static ElementNameEntry forSlotTyped(Page page, int slot, @SuppressWarnings("unused") int type) {

        return forSlot(page, slot);
    }

    /**
     * Allocates a record for the flag byte plus the name only, passing the owner's page number to
     * allocate. No sibling varint is reserved, because a new entry starts with bit 0x40 set.
     */
    public static ElementNameEntry allocate(ContainerNode owner, String name) {
        BaseSession session = owner.getBaseSession();
        int len = 1; // flags
        int offsetNext = len;
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;

        // Compute string length. Names larger than half a page are stored
        // separately and referenced by a string id.
        lengthName = Page.getUtf8Length(name);
        // Example: with a 4096-byte page, a 3000-byte name exceeds 2048, so it reserves only 8
        // bytes for a string id and the record length becomes 9.
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len += lengthName;

        long ps = allocate(session, owner.getPageNumber(), len);

        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);

        // Store the flags
        data[start] = 63;
        // Bit 0x40 marks the new entry as having no next sibling, which matches the missing
        // varint. writeNextSibling clears the bit when it first stores a reference.
        data[start] |= 0x40;

        // Write out name
        if (bigName) {
            long ownerId = owner.getPageNumber();
            long stringId = createString(session, ownerId, name);
            // The writable buffer is fetched again after createString, so the string id is written
            // into the page's current array.
            data = page.getDataForWrite();
            writeStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, name);
        }
        return forSlot(page, slot);
    }

    /**
     * Used by both getNextSibling and peekNextSibling. It flushes the session, locates the record,
     * and returns null when bit 0x40 is set. Otherwise it decodes the varint after the flag byte
     * and adds it to this object's id. Example: with object id 1000 and a stored difference of 3,
     * it returns the entry at id 1003, whose page and slot come from findPage and slotOf.
     */
    private ElementNameEntry loadNextSibling() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table entry holds the record's start offset, and its end offset sits in the two
        // bytes just before it.
        int end = Page.readUnsignedShort(data, offset - 2);

        // A range whose end is not after its start means the slot holds no live record, so the
        // access throws OBJECT_DEAD.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Jump to reference slot if needed
        if (data[start] <= -127) {
            long refps;
            // For -128, the target is a varint difference from this object's id, stored after the
            // flag byte. For -127, getForwardedId supplies the target. All later offsets are then
            // taken from the target record.
            if (data[start] == -128) {
                int fs = start;
                ++fs;

                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        // No next sibling if is-last-in-page flag is set
        if ((data[start] & 0x40) != 0) {
            return null;
        }

        // Read reference to next sibling
        int fs = start;
        ++fs;

        assert (fs < end);


        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return ElementNameEntry.forSlot(idpage, idslot);
    }

    /**
     * Read the nextSibling reference.
     */
    public ElementNameEntry getNextSibling() {
        // Calls pin before reading. collectReferences instead uses peekNextSibling, which reads
        // the same reference without pinning.
        pin();
        return loadNextSibling();
    }

    private ElementNameEntry peekNextSibling() {

        return loadNextSibling();
    }

    /**
     * Rewrites the sibling varint in place. A null value removes it, an absent varint is inserted,
     * and an existing one is grown or shrunk when the new difference needs a different byte count.
     * readName finds the name by skipping this varint, so the stored size must match what the flag
     * says.
     */
    private void writeNextSibling(ElementNameEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // Writers resolve forwarding the same way as readers but through getDataForWrite, so edits
        // land in the target record.
        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                int fs = start;
                ++fs;
                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;

        int fo = 0;
        if ((data[start] & 0x40) != 0) {
            // No next sibling stored yet: clear the last-in-page flag
            data[start] &= ~0x40;
        } else {
            int fs = start;
            ++fs;
            fo = fs;
            assert (fo < end);

            // oldlen is the byte count of the stored varint, which the resize below compares with
            // the new size.
            oldlen = varLongSizeAt(data, fo);
        }

        // A null value sets bit 0x40 again and drops the old varint. If no varint was stored, the
        // bit cleared above is simply restored and the record is unchanged.
        if (value == null) {
            int fs = start;
            data[fs] |= 0x40;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }

        long diff = value.getObjectId() - getObjectId();
        // A zero difference would make the entry its own next sibling, so the assert rejects it.
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);


        // Position of the variable-length field when none was stored before
        if (fo == 0) {
            int fs = start;
            ++fs;
            fo = fs;
        }


        // Example: a difference that fit in one varint byte but now needs two calls makeRoom for
        // one extra byte. Going from two bytes back to one calls removeBytes for one byte.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                // Redo calculation of parameters post-makeRoom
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
                    long refps;
                    if (data[start] == -128) {
                        int fs = start;
                        ++fs;
                        refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                // Only fo's distance from start is carried over, because start is re-read after
                // makeRoom and may differ from the earlier value.
                fo = start + relative;
            }
        }
        // The encoded difference is written into a space now sized exactly for it.
        writeVarLong(data, fo, d);
    }

    /**
     * Write the nextSibling reference.
     */
    public void setNextSibling(ElementNameEntry value) {
        // Calls unpin before writing. Deserialization uses writeNextSiblingRaw, which skips this
        // call.
        unpin();
        writeNextSibling(value);
    }

    /**
     * Raw write. Used while constructing the tree while deserializing it.
     */
    private void writeNextSiblingRaw(ElementNameEntry value) {
        writeNextSibling(value);
    }

    /**
     * Skips the flag byte and, when bit 0x40 is clear, the sibling varint. The rest of the record
     * up to end is the name. A leading zero byte with bytes after it marks an 8-byte string id,
     * and the text is then fetched from separate string storage. Otherwise the bytes are decoded
     * in place.
     */
    private String readName() {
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
            long refps;
            if (data[start] == -128) {
                int fs = start;
                ++fs;

                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        int field = fs;
        int stringend = end;

        assert (field <= end);
        assert (stringend <= end);
        if (data[field] == 0 && stringend > field) { // long string(id)
            assert (stringend - field == 8);
            long stringId = readStringId(data, field);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, field, stringend);
    }

    public String getName() {
        pin();
        return readName();
    }

    /**
     * Replaces the name bytes that follow the sibling varint, resizing the record first. It then
     * chooses inline or separate storage based on both the old and the new form. Example:
     * replacing a 3-byte inline name with a 10-byte one calls makeRoom for 7 bytes. Replacing a
     * separately stored name with a short one frees the old string before writing the new name
     * inline.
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
            long refps;
            if (data[start] == -128) {
                int fs = start;
                ++fs;
                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int oldlen = 0;

        int fo = 0;
        {
            // Stays 0 unless the current name is stored separately. A nonzero value is the string
            // id that is later reused or freed.
            long wasBigString = 0;
            int fs = start;
            ++fs;

            if ((data[start] & 0x40) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;

            // The old name occupies everything from fo to end, so its length is end minus fo.
            int stringlength = end - fo;
            int stringstart = fo;

            oldlen = stringlength;

            assert (stringlength >= 0);
            assert (stringstart <= end);
            // A leading zero byte with bytes after it means the old name is an 8-byte id of a
            // string stored elsewhere.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;

                // This is a very large string
                wasBigString = readStringId(data, stringstart);
            }

            int len = Page.getUtf8Length(value);

            boolean bigString = false;
            // Strings larger than half a page are stored separately
            if (len > getPageSize() / 2) {
                bigString = true;
                len = 8;
            }
            // When a separately stored name replaces another, len and oldlen are both 8, so
            // neither branch resizes.
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                // Redo calculation of parameters post-makeRoom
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
                    long refps;
                    if (data[start] == -128) {
                        int fs2 = start;
                        ++fs2;
                        refps = zigzagDecode(readVarLong(data, fs2)) + getObjectId();
                    } else {
                        refps = getForwardedId();
                    }
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }

            // Now decide how to handle values that don't fit into one page.

            if (bigString) {
                if (wasBigString != 0) { // Keep the string id.
                    // appendString receives the existing id, and the id bytes already in the
                    // record are left as they are.
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else { // new string id
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // The writable buffer is requested again because createString ran after data
                    // was obtained.
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else { // It fits in a page, store normally
                if (wasBigString != 0) {
                    // Get rid of the separately stored string
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    // Refresh the data array
                    data = slotpage.getDataForWrite();
                }
                // The inline name fills the space sized above, directly after the sibling varint.
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Called by the deserializer continuation to store the name read from the stream.
     */
    private void setName(String value) {
        writeName(value);
    }


    /**
     * Locates the name field the same way readName does. When the field is an 8-byte string id, it
     * frees that string, so deleting the entry does not leave its separately stored name behind.
     * Inline names need no cleanup here.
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

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                int fs = start;
                ++fs;
                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start + 1;

        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }

        int stringstart = fs;
        int stringlength = end - stringstart;

        assert (stringstart <= end);
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;

            // This is a very large string
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Writes the name after any sibling has been handled. It starts at the offset past the flags
     * and varint that writeInto captured, then calls writeExtra.
     */
    private class SerializerContinuationNext extends SerializerContinuation {

        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            // Write Name
            byte[] data = slotPage.getData();
            // The name field runs from freeSpace to the record's end, the same layout that
            // readName decodes.
            int field = freeSpace;
            int stringend = end;
            int len = stringend - field;
            assert (field <= end);
            // An out-of-line name is streamed from the string store; an inline name is copied
            // after its character count, as readString expects.
            if (data[field] == 0 && len > 0) { // This is a very large string
                assert (len == 8);
                long stringId = readStringId(data, field);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, field, len);
            }

            // Write extras
            freeSpace += len;
            // freeSpace has just been advanced by the name length and now equals end, so the extra
            // data follows the name.
            writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Completes an entry that readInto created. It first stores the sibling reference, then reads
     * the name string, stores it with setName, and reads the extra data.
     */
    private class DeserializerContinuationNext extends Continuation {

        private final ElementNameEntry pendingValue;
        private final byte[] flags;

        public DeserializerContinuationNext(ElementNameEntry value, byte[] flags, Continuation stack) {
            super(stack);
            pendingValue = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            // With bit 0x40 set and no sibling, nothing was reserved, so the write is skipped. In
            // every other case the reserved byte is replaced by the real varint, or removed when
            // the sibling is null.
            if (pendingValue != null || (flags[0] & 0x40) == 0) {
                writeNextSiblingRaw(pendingValue);
            }
            String value = deserializer.readString();
            setName(value);
            readExtra(deserializer);
            return stack;
        }
    }

    // Serializable
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        // Write flags
        Page slotpage = getPage();
        // Writes the raw flag byte first. It then pushes a sibling writer above the name
        // continuation, or only the name continuation when bit 0x40 is set. Because the sibling
        // writer wraps the continuation, it is on top of the returned stack. This matches
        // readInto, which expects a type byte right after the flags and the name after that.
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -127) {
            long refps;
            if (data[start] == -128) {
                int fs = start;
                ++fs;

                refps = zigzagDecode(readVarLong(data, fs)) + getObjectId();
            } else {
                refps = getForwardedId();
            }
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }

        int fs = start;
        int value = data[fs];
        // The flag byte is written unchanged, so the reader learns from bit 0x40 whether a sibling
        // follows.
        serializer.writeByte((byte) value);
        ++fs;

        // Write next sibling.
        if ((data[start] & 0x40) == 0) {
            long d = readVarLong(data, fs);
            // fs moves past the varint so the name continuation starts at the name. The sibling is
            // resolved the same way loadNextSibling resolves it.
            fs += varLongSize(d);
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            ElementNameEntry value1 = ElementNameEntry.forSlot(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {

        // Reads the flag byte and allocates a record for it, plus one reserved byte when a sibling
        // follows. The flags are copied in and the object is bound to the new slot. The name is
        // not sized here; setName makes room for it later.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }

        BaseSession session = deserializer.getTypeSystem();
        int len = 1; // flags

        if ((flags[0] & 0x40) == 0) {
            len++; // expect to fit in one byte if possible
        }


        PersistentObject owner = deserializer.peekOwner();

        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Read whatever can be obtained from the bits
        for (int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }

        // setLocation must come before the continuations run, because writeNextSiblingRaw and
        // setName locate the record through getPage and getSlot.
        setLocation(page, slot);

        if ((flags[0] & 0x40) == 0) { // We have a next sibling
            int type = deserializer.readByte();
            // A type byte of -128 leaves the pending sibling null, so the continuation removes the
            // reserved sibling byte and sets the 0x40 bit.
            if (type == -128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // The sibling starts as an entry on a null page and slot 0. It is placed in a
                // SerializedStackEntry that sits above the continuation on the stack.
                ElementNameEntry value = ElementNameEntry.forSlotTyped(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            // Without a sibling, the continuation only reads and stores the name and extras, since
            // no byte was reserved.
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        ElementNameEntry object = peekNextSibling();
        collectObject(seen, todo, object);
        collectChildren(seen, todo);
    }
}
