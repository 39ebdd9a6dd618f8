/*
 * Stores an insert/append operation as one record in a page slot and keeps that slot in step with
 * reads, writes, deletion and binary serialization. The slot holds a flag byte, a varint string
 * length, the string bytes or an 8-byte id of an out-of-line string, and a zigzag varlong
 * difference to a linked node, with 0 for none. Every accessor first resolves the slot, following
 * one redirect when the flag byte marks the record as moved, then walks the fields in that fixed
 * order. Writers resize the slot in place and resolve it again when growing moves it.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The continuations below call writeExtra and readExtra only after the linked node has been
 * handled, so any extra data comes after that node in the stream.
 */
public abstract class InsertAppendOperationRecord extends DocumentNodeRef {

    /**
     * Wraps an existing slot; createStringNode and readInto are the paths that allocate a new one.
     */
    public InsertAppendOperationRecord(Page page, int slot) {
        super(page, slot);
    }
    
    /**
     * Allocates a record using the owner's page number and writes the flag byte, the length varint
     * and the select string; the reference byte reserved at the end is not written here. Example:
     * a 3-byte select gives len = 1 + varIntSize(3) + 3 + 1.
     */
    public static InsertAppendOperation createStringNode(DocumentNode owner, int type, String select) {
        BaseSession session = owner.getSession();

        int len = 1;

        // Calculate offsetlength,offsetSelect,lengthSelect
        int offsetSelect = len;
        int lengthSelect = 0;
        boolean bigSelect = false;

        int offsetlengthSelect = len;
        lengthSelect = Page.getUtf8Length(select);

        // With a 4096-byte page, any select over 2048 UTF-8 bytes goes out of line; lengthSelect
        // becomes 8 so the varint records the size of the id kept in the slot.
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8;
        }

        // Each field offset is taken from len before that field's size is added, so offsets are
        // relative to the slot start.
        len += varIntSize(lengthSelect);

        offsetSelect = len;
        len += lengthSelect;

        // Calculate offsetInsertNode
        final int offsetInsertNode = len;
        // One byte for the reference varlong that follows the string.
        len++;

        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] a = page.getDataForWrite();

        int offset = slotOffset(a, slot);
        final int start = Page.readUnsignedShort(a, offset);
        // Masking type with 0x7F keeps the flag byte in 0..127, so it can never match the -128 and
        // -127 redirect markers that accessors detect with a[start] <= -127.
        a[start] = 0;
        a[start] |= (type & 0x7F) << 0;
        writeVarInt(a, start + offsetlengthSelect, lengthSelect);
        if (bigSelect) {
            long ownerId = owner.getObjectId();
            // createString may change the page buffer, so the array is fetched again before the
            // id is written.
            long stringId = createString(session, ownerId, select);
            a = page.getDataForWrite();
            writeStringId(a, start + offsetSelect, stringId);
        } else {
            Page.writeString(a, start + offsetSelect, select);
        }

        return new InsertAppendOperation(page, slot);
    }

    /**
     * Reads only, so it uses getData rather than getDataForWrite, including on a redirect target.
     */
    private String readStringValue() {
        flushSession();

        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();

        // Read slot
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        // Start and end come from two adjacent unsigned shorts in the slot table; an end not past
        // start marks a deleted slot and is reported as OBJECT_DEAD.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        // Follow a slot that was moved to another place
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(a, 27) : slot;

            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }

        // String len
        int fs = start;
        fs++;

        assert fs < end;

        // After the flag byte comes the varint length; stringend is one past the stored bytes.
        int stringlength = readVarInt(a, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;

        assert fs <= end;
        assert stringend <= end;

        String value;
        // A nonzero length whose first byte is 0 is read as the 8-byte id of an out-of-line
        // string; anything else is decoded in place.
        if (a[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(a, fs);
            value = readString(getBaseSession(), stringId);
        } else {
            value = Page.decodeString(a, fs, stringend);
        }

        return value;
    }

    /**
     * pin() precedes the read, just as in getNode.
     */
    public String getStringValue() {
        pin();
        return readStringValue();
    }

    /**
     * Replaces the string field in place. It measures the old field (varint plus bytes) and
     * computes the new size, then shrinks or grows the slot at the varint position before writing.
     * Example: replacing "hello" with "hi", where both varints take one byte, turns oldlen 6 into
     * len 3 and removes 3 bytes.
     */
    private void writeStringValue(String value) {
        Page slotpage = getPage();

        int offset;
        int start;
        int end = 0;
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();

        // Read slot
        offset = slotOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        // Writes go to the redirect target, so that page is also fetched for writing.
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(a, 27) : slot;

            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;

        int fs = start;
        fs++;

        fo = fs;

        assert fo < end;

        int stringlength = readVarInt(a, fo);
        int stringlengthlength = varIntSize(stringlength);
        int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;

        assert stringlength >= 0;
        assert stringstart <= end;

        // The old out-of-line id is kept so that appendString can reuse it or freeString can
        // release it below.
        if (a[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(a, stringstart);
        }


        int len = Page.getUtf8Length(value);
        boolean bigString = false;

        // Same half-page threshold as createStringNode; an out-of-line value again occupies 8
        // bytes in the slot.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        final int stringlength1 = len;
        final int stringlengthlength1 = varIntSize(stringlength1);
        len += stringlengthlength1;

        // Both sizes include the varint, so a change in the varint's width is covered by the same
        // resize.
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // makeRoom returning true means the slot moved, so page, slot and the redirect are
            // resolved again. The write position is kept as an offset relative to the slot start.
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();

                // Read slot
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                            start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);

                    assert slot < Page.readUnsignedShort(a, 27) : slot;

                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }

                // fo is rebuilt from the newly resolved start so the write lands on the same field
                // after the move.
                fo = start + relative;
            }
        }

        writeVarInt(a, fo, stringlength1);
        fo += stringlengthlength1;

        if (bigString) {
            // When old and new values are both out of line, the 8-byte id field keeps its size and
            // the existing id is passed to appendString instead of creating a new string.
            if (wasBigString != 0L) {
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                // The array is fetched again after createString, for the same reason as in
                // createStringNode.
                writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                // The old out-of-line string is released before the inline write, and the array is
                // fetched anew afterwards.
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                a = slotpage.getDataForWrite();
            }
            Page.writeString(a, fo, value);
        }
    }

    private void setStringValue(String value) {
        writeStringValue(value);
    }

    /**
     * Skips the flag byte and the string field, then decodes the varlong: 0 gives null, otherwise
     * the zigzag-decoded difference is added to this object's id. Example: with object id 1000 and
     * a stored difference of -3, the proxy is built for id 997.
     */
    private PersistentNode readReferenceValue() {
        flushSession();

        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();

        // Read slot
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(a, 27) : slot;

            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }

        int fs = start;
        fs++;

        // Skip the string length and the string
        fs += varIntSizeAt(a, fs) + readVarInt(a, fs);

        assert fs < end;

        long d = readVarLong(a, fs);
        if (d == 0L) {
            return null;
        } else {
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            PersistentNode proxy = PersistentNode.forSlot(idpage, idslot);
            return proxy;
        }
    }

    @Override
    public PersistentNode getNode() {
        pin();
        return readReferenceValue();
    }
    
    private PersistentNode readLinkedValue() {
        return readReferenceValue();
    }
    
    /**
     * Same resize-then-write scheme as writeStringValue, applied to the varlong after the string;
     * oldlen comes from the stored bytes and len from the newly encoded value.
     */
    private void writeReferenceValue(PersistentNode value) {
        Page slotpage = getPage();

        int offset;
        int start;
        int end = 0;
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();

        // Read slot
        offset = slotOffset(a, slot);
        start = Page.readUnsignedShort(a, offset);
        end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);

            assert slot < Page.readUnsignedShort(a, 27) : slot;

            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }

        int oldlen = 0;
        int fo = 0;

        int fs = start;
        fs++;

        // Skip the string length and the string
        fs += varIntSizeAt(a, fs) + readVarInt(a, fs);

        fo = fs;

        assert fo < end;

        oldlen = varLongSizeAt(a, fo);

        long d;
        // A zero d stands for null; the assertion rules out a zero difference, which would be a
        // node linking to itself.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);

        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(a, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();

                // Read slot
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                            start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);

                    assert slot < Page.readUnsignedShort(a, 27) : slot;

                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }

                fo = start + relative;
            }
        }

        writeVarLong(a, fo, d);
    }

    /**
     * Unpins before writing, whereas getNode pins before reading.
     */
    public void setReferenceValue(PersistentNode value) {
        unpin();
        writeReferenceValue(value);
    }
    
    private void writeLinkedValue(PersistentNode value) {
        writeReferenceValue(value);
    }

    /**
     * Frees the out-of-line string, if any, so deleting the slot does not leave it allocated;
     * inline strings need no work. It applies the same length-then-zero-byte test as the readers.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        final int slot = getSlot();

        // Read slot
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            int _slot = slotOf(refps);

            assert _slot < Page.readUnsignedShort(a, 27) : _slot;

            offset = slotOffset(a, _slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }

        // Jump to slot content
        int fs = start;

        // String len
        fs++;
        int stringstart = fs;

        assert fs < end;

        int stringlength = readVarInt(a, fs);
        stringstart += varIntSize(stringlength);

        assert stringstart <= end;

        // Check if long string
        if (a[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(a, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Resumed after the linked node has been written, and only then calls writeExtra.
     */
    private class SerializerContinuationInsertNode extends SerializerContinuation {

        public SerializerContinuationInsertNode(Page slotpage, int start,
                int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            InsertAppendOperationRecord.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Emits the flag byte, then the string (through its id when stored out of line, else as raw
     * bytes), then decodes the linked node and leaves the rest to the stack. The two branches do
     * the same work, one on the redirect target and one in place.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        final Page slotpage = getPage();
        byte[] a = slotpage.getData();
        final int slot = getSlot();

        // Read slot
        final int offset = slotOffset(a, slot);
        final int start = Page.readUnsignedShort(a, offset);
        final int end = Page.readUnsignedShort(a, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getObjectId() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a,
                    start + 1)) : getForwardedId();
            Page page = findPage(refps);
            a = page.getData();
            int _slot = slotOf(refps);

            assert _slot < Page.readUnsignedShort(a, 27) : _slot;

            final int _offset = slotOffset(a, _slot);
            final int _start = Page.readUnsignedShort(a, _offset);
            final int _end = Page.readUnsignedShort(a, _offset - 2);
            assert _end > _start;

            // Write flags
            int fs = _start;
            int value = a[fs];
            serializer.writeByte((byte) value);


            // String len
            fs++;

            assert fs < _end;

            int len = readVarInt(a, fs);
            fs += varIntSize(len);

            assert fs <= _end;
            if (a[fs] == 0 && len > 0) {
                assert len == 8;
                long stringId = readStringId(a, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeBytes(a, fs, len);
            }
            fs += len;

            // ref to child
            long d = readVarLong(a, fs);
            fs += varLongSize(d);

            final PersistentNode value1;
            if (d == 0L) {
                value1 = null;
            } else {
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                Page idpage = findPage(id);
                int idslot = slotOf(id);
                value1 = PersistentNode.forSlot(idpage, idslot);
            }

            // ObjectTypeWriter takes the continuation as its next entry, so the linked node,
            // possibly null, is handled before writeExtra runs.
            stack = new SerializerContinuationInsertNode(page, _start, _end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        } else {
            // Write flags
            int fs = start;
            int value = a[fs];
            serializer.writeByte((byte) value);


            // String len
            fs++;

            assert fs < end;

            int len = readVarInt(a, fs);
            fs += varIntSize(len);

            assert fs <= end;
            if (a[fs] == 0 && len > 0) {
                assert len == 8;
                long stringId = readStringId(a, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeBytes(a, fs, len);
            }
            fs += len;

            // ref to child
            long d = readVarLong(a, fs);
            fs += varLongSize(d);

            final PersistentNode value1;
            if (d == 0L) {
                value1 = null;
            } else {
                long diff = zigzagDecode(d);
                long id = getObjectId() + diff;
                Page idpage = findPage(id);
                int idslot = slotOf(id);
                value1 = PersistentNode.forSlot(idpage, idslot);
            }

            stack = new SerializerContinuationInsertNode(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        }
        return stack;
    }

    /**
     * Resumed once the linked node has been read: it stores that node as this record's link, then
     * reads the extra data. A null link is left unwritten.
     */
    private class DeserializerContinuationInsertNode extends Continuation {

        private final PersistentNode linkedValue;
        private final byte[] savedFlags;

        public DeserializerContinuationInsertNode(PersistentNode value, byte[] flags, Continuation stack) {
            super(stack);
            linkedValue = value;
            savedFlags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (linkedValue != null) {
                InsertAppendOperationRecord.this.writeLinkedValue(linkedValue);
            }
            InsertAppendOperationRecord.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Rebuilds the record from the stream in the order writeInto produced it: flag byte, string,
     * then a type byte for the linked node.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];

        for (int i = 0; i < numflags; i++) {
            int value = deserializer.readByte();
            flags[i] = (byte) value;
        }

        BaseSession session = deserializer.getTypeSystem();
        // Initial size of 3 bytes: the flag byte plus one byte each for the string-length varint
        // and the reference varlong; setStringValue widens the slot as needed.
        int len = 1;
        len++;
        len++;

        final PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);

        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        final byte[] a = page.getDataForWrite();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        for (int i = 0; i < numflags; i++) {
            a[start + i] = flags[i];
        }

        // Binds this record to the new slot before setStringValue, which finds the slot through
        // getPage and getSlot.
        setLocation(page, slot);

        // Insert String
        final String value = deserializer.readString();
        setStringValue(value);

        // Append node to result
        int _type = deserializer.readByte();
        // Type byte -128 means there is no linked node. Otherwise a proxy of that type is created,
        // and a SerializedStackEntry placed on top reads it before the continuation links it here.
        if (_type == -128) {
            stack = new DeserializerContinuationInsertNode(null, flags, stack);
        } else {
            PersistentNode proxy = PersistentNode.create(null, 0, _type);
            stack = new DeserializerContinuationInsertNode(proxy, flags, stack);
            stack = new SerializedStackEntry(proxy, stack);
        }
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen,
            Collection<PersistentObject> todo) {
        PersistentNode object = readLinkedValue();
        collectObject(seen, todo, object);
        collectChildren(seen, todo);
    }

}
