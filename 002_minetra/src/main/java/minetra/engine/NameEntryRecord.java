/*
 * A persistent record stored in a page slot that holds an optional object reference, an int and a
 * name string. The slot begins with a flag byte. When bit 0x40 is clear, a zigzag varlong follows
 * holding the referenced id minus this object's id. Then comes a varint for the int, and then the
 * name running to the slot end: inline UTF-8, or, for names over half a page, an 8-byte id of a
 * separately stored string that starts with a zero byte. Every accessor first resolves the slot,
 * following a forwarding entry when the flag byte is -128 or -127. Writers resize a field in place
 * and re-resolve the slot whenever makeRoom returns true.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class NameEntryRecord extends PersistentObject {
    public NameEntryRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Only wraps the page and slot; nothing is read from the page here.
     */
    public static StoredObject ofSlot(Page page, int slot) {
        return new StoredObject(page, slot);
    }

    public static StoredObject ofSlotTyped(Page page, int slot, int type) {
        return new StoredObject(page, slot);
    }

    /**
     * Allocates a new record under the owner's page and writes its flag byte, code and name, with
     * no reference stored. Size is 1 flag byte plus varIntSize(code) plus the name bytes, or 8 for
     * a big name; for example, a one-byte varint and a 4-byte name give len 6.
     */
    public static StoredObject create(ArrayHandle owner, int code, String name) {
        BaseSession session = owner.getBaseSession();
        int len = 1;
        int offsetNext = len;
        // With no reference written, the code varint sits directly after the flag byte at offset
        // 1.
        int offsetCode = len;
        len += PersistentObject.varIntSize(code);
        int offsetName;
        int lengthName = 0;
        boolean bigName = false;
        offsetName = len;
        lengthName = Page.getUtf8Length(name);
        // names longer than half a page are stored separately; the record keeps an 8-byte id
        if (lengthName > session.getPageSize() / 2) {
            bigName = true;
            lengthName = 8;
        }
        len += lengthName;
        // The returned id combines page and slot; getPageOf and slotOf split it apart again.
        long p = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, p);
        int slot = PersistentObject.slotOf(p);
        byte data[] = page.getDataForWrite();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        data[start] = 63;
        // Setting 0x40 marks the reference as absent, so readReference returns null and the int
        // and string readers skip no varlong.
        data[start] |= 0x40;
        PersistentObject.writeVarInt(data, start + offsetCode, code);
        if (bigName) {
            long ownerId = owner.getPageNumber();
            long stringId = createString(session, ownerId, name);
            // The writable buffer is fetched again after createString, before the 8-byte id is
            // written into the slot.
            data = page.getDataForWrite();
            PersistentObject.writeStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, name);
        }
        return new StoredObject(page, slot);
    }

    /**
     * Calls flushSession before reading the slot, then resolves any forwarding and decodes the
     * relative reference. Returns null when bit 0x40 is set.
     */
    private StoredObject readReference() {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot table gives the record start at offset and its end at offset-2. An empty or
        // inverted range means the object is dead, and OBJECT_DEAD is thrown.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        // For -128 the forward target is stored inline as a zigzag varlong relative to this
        // object's id; for -127 it comes from getForwardedId(). All later offsets are read from
        // the target slot.
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // bit 0x40 of the type byte marks an absent reference
        if ((data[start] & 0x40) != 0)
            return null;
        int fs = start;
        fs++;
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        // The decoded difference is added to this object's id; for example, a difference of -2 on
        // object 100 yields object 98.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = PersistentObject.slotOf(id);
        return StoredObject.ofSlot(idpage, idslot);
    }

    public StoredObject getReference() {
        return readReference();
    }

    /**
     * Rewrites the reference field in place. A null value removes the varlong and sets 0x40. A
     * non-null value stores the zigzag difference to this object's id, growing or shrinking the
     * field as its encoded size needs.
     */
    private void writeReference(StoredObject value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 0x40) != 0) {
            // The reference was absent, so 0x40 is cleared and oldlen stays 0; the new varlong is
            // then inserted after the flag byte.
            data[start] &= 0xffffffbf;
        } else {
            int fs = start;
            fs++;
            fo = fs;
            assert fo < end;
            // oldlen is the byte size of the stored varlong, which decides whether the field
            // shrinks or grows.
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            // Setting 0x40 and removing the old bytes keeps the layout consistent: readers then
            // expect the int varint right after the flag byte.
            data[fs] |= 0x40;
            if (oldlen != 0)
                removeBytes(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // The assert rules out a record referring to itself; the stored difference is never zero.
        assert diff != 0L : diff;
        long d = PersistentObject.zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs++;
            fo = fs;
        }
        int len = varLongSize(d);
        // Shrinking removes bytes at fo. Growing calls makeRoom, and when it returns true the slot
        // is resolved again, including forwarding, before writing.
        if (len < oldlen)
            removeBytes(data, slot, fo, oldlen - len);
        else
        if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            // The field's distance from start is kept so that fo can be rebuilt at the record's
            // current location; for example, the reference varlong always has relative 1.
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = PersistentObject.slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = PersistentObject.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, d);
    }

    public void setReference(StoredObject value) {
        writeReference(value);
    }

    /**
     * Calls flushSession, resolves forwarding, then skips the flag byte and, if 0x40 is clear, the
     * reference varlong. Example: a clear flag and a 2-byte varlong put the int at start+3.
     */
    private int readIntValue() {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        return readVarInt(data, fs);
    }

    public int getIntValue() {
        return readIntValue();
    }

    /**
     * Finds the int varint the same way readIntValue does and resizes it in place. The same
     * makeRoom and re-resolve steps as writeReference keep fo valid when the record moves.
     */
    private void writeIntValue(int value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        // Comparing the old and new varint sizes decides whether bytes are removed, inserted or
        // left alone before the value is written.
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen)
            removeBytes(data, slot, fo, oldlen - len);
        else
        if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = PersistentObject.slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = PersistentObject.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    private void setIntValue(int value) {
        writeIntValue(value);
    }

    /**
     * Skips the flag, the optional reference and the int varint; the string occupies the rest of
     * the slot up to end.
     */
    private String readStringValue() {
        flushSession();
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // A leading zero byte with a non-empty range marks an 8-byte id of a separately stored
        // string, which is loaded through the session; otherwise the bytes decode as inline UTF-8.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        } else {
            return Page.decodeString(data, fs, stringend);
        }
    }

    public String getStringValue() {
        return readStringValue();
    }

    /**
     * Replaces the name and keeps the slot and any separately stored string in step. A big old
     * value is reused by appendString when the new one is also big, or freed when the new one is
     * inline. A new big value gets a fresh id from createString.
     */
    private void writeStringValue(String value) {
        Page slotpage = getPage();
        byte data[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Holds the id of the old separately stored string, or 0 when the old name was inline.
        long wasBigString = 0L;
        int fs = start;
        fs++;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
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
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        // Values longer than half a page become an 8-byte id. Example: on a 4096-byte page a
        // 3000-byte value exceeds 2048, so an old 10-byte inline name shrinks by 2 through
        // removeBytes.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        if (len < oldlen)
            removeBytes(data, slot, fo, oldlen - len);
        else
        if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= -127) {
                long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                slotpage = findPage(refps);
                data = slotpage.getDataForWrite();
                slot = PersistentObject.slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = PersistentObject.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        if (bigString) {
            if (wasBigString != 0L) {
                // Old and new are both 8-byte ids, so the field size is unchanged and the existing
                // id stays in the slot.
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                // The writable buffer is fetched after createString rather than reusing data, and
                // the new id is written at fo.
                writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
        } else {
            if (wasBigString != 0L) {
                // The old external string is freed before the inline bytes are written. The buffer
                // is fetched again after freeString.
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    private void setStringValue(String value) {
        writeStringValue(value);
    }

    /**
     * Frees the separately stored string, if any, so it does not stay in storage once the record
     * is deleted. Inline names need no work.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start + 1;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        int stringstart = fs;
        int stringlength = end - stringstart;
        assert stringstart <= end;
        // The same leading-zero, non-empty test as readStringValue identifies an 8-byte string id.
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    /**
     * Writes the raw flag byte. When a reference is present it decodes the target and stacks an
     * ObjectTypeWriter for it above a continuation that later emits the int and string, starting
     * just after the varlong.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte data[] = slotpage.getData();
        int slot = getSlot();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= -127) {
            long refps = data[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PersistentObject.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PersistentObject.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte)value);
        fs++;
        if ((data[start] & 0x40) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = PersistentObject.slotOf(id);
            StoredObject value1 = StoredObject.ofSlot(idpage, idslot);
            // fs now points past the reference varlong, so the continuation begins at the int
            // varint.
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        // Reads the flag byte and allocates a minimal record: the flag byte, one byte reserved for
        // a reference when 0x40 is clear, and one for the int. The setters called from the
        // continuation later resize these fields.
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();

        BaseSession session = deserializer.getTypeSystem();
        int len = 1;
        if ((flags[0] & 0x40) == 0) len++;
        len++;
        PersistentObject owner = deserializer.peekOwner();
        long p = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, p);
        int slot = PersistentObject.slotOf(p);
        byte data[] = page.getDataForWrite();
        int offset = PersistentObject.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
            data[start + i] = flags[i];

        // Binds this object to the new slot so that the setters run by the continuation write into
        // it.
        setLocation(page, slot);
        if ((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            // -128 means no referenced object is read: refValue is null and setReference(null)
            // removes the reserved reference byte and sets 0x40.
            if (type == -128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // The type byte read from the stream is passed to ofSlotTyped. The resulting value
                // goes both to the continuation and to a SerializedStackEntry stacked above it.
                StoredObject value = StoredObject.ofSlotTyped(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        StoredObject object = getReference();
        collectObject(seen, todo, object);
        collectChildren(seen, todo);
    }

    private class DeserializerContinuationNext extends Continuation {
        public DeserializerContinuationNext(StoredObject value, byte flags[], Continuation stack) {
            super(stack);
            refValue = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            // setReference runs when a value was read or the reference bit is clear. A record
            // flagged as having no reference never touches the reference field.
            if (refValue != null || (flags[0] & 0x40) == 0)
                setReference(refValue);
            // The fields are read in the order they were written: int, then string, then subclass
            // extras. Changing this order breaks round trips.
            int value = deserializer.readInt();
            setIntValue(value);
            String value1 = deserializer.readString();
            setStringValue(value1);
            readExtra(deserializer);
            return stack;
        }

        private final StoredObject refValue;
        private final byte flags[];
    }

    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotpage, int start, int end, int freeSpace, SerializeStack next) {
            super(slotpage, start, end, freeSpace, next);
        }

        /**
         * Copies the raw int varint, then writes the string. A big name is streamed from its
         * separately stored id; an inline one is written with a length prefix. writeExtra follows.
         */
        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte data[] = slotPage.getData();
            assert freeSpace < end;
            int len = PersistentObject.varIntSizeAt(data, freeSpace);
            serializer.writeBytes(data, freeSpace, len);
            // freeSpace works as the read cursor through the rest of the record, advancing past
            // each field it emits.
            freeSpace += len;
            int len1 = end - freeSpace;
            assert freeSpace <= end;
            if (data[freeSpace] == 0 && len1 > 0) {
                assert len1 == 8;
                long stringId = PersistentObject.readStringId(data, freeSpace);
                PersistentObject.writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
            }
            freeSpace += len1;
            writeExtra(serializer);
            return stack;
        }
    }
}
