/*
 * Stores a database record in one page slot, and reads, rewrites and serializes its fields in
 * place by walking the same layout from the slot start each time. Every access resolves the slot
 * through the page's slot table, rejects a dead slot, and follows a forwarding marker when the
 * record has moved. Writers grow or shrink a field in place and re-resolve the location when
 * makeRoom returns true. A string longer than a third of the page size is kept outside the slot
 * behind an 8-byte string id, and each reference is stored as a zigzag-encoded distance from this
 * record's own object id, with 0 meaning null. Serialization writes the fields in layout order and
 * hands the root library and user document to continuation objects; deserialization rebuilds the
 * slot in the same order between pushOwner and popOwner.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A persistent record stored in one page slot with two flag bytes, then a name string, a reference
 * to a root StoredLibrary, an optional temporary data segment string and a reference to a user
 * DocumentNode. The temporary data segment field is present only while bit 0x40 of the first flag
 * byte is clear, so every reader must test that bit before skipping over it.
 */
public abstract class DatabaseRecord extends PersistentObject {

    public static StoredDatabase getDatabase(Page page, int slot) {
        return new StoredDatabase(page, slot);
    }

    /**
     * Builds a new record in slot 0 of a newly allocated page, with no temporary data segment. The
     * length counts two flag bytes plus one byte each for the name, root library and user document
     * fields. One varint byte is enough for an empty name length or a null (0) reference.
     */
    public static StoredDatabase allocateLibrary(AbstractSegment segment, boolean temporary) {
        BaseSession session = segment.getSession();
        // record layout: two flag bytes, name, root library, temporary data segment, user doc
        int len = 2;
        // offsetTemporaryDataSegment and offsetUserDoc are both 4 because the temporary data
        // segment starts out absent, so the user document reference follows the root library byte
        // directly; len ends at 5.
        int offsetNameInternal = len;
        len++;
        int offsetRootLibrary = len;
        len++;
        int offsetTemporaryDataSegment = len;
        int offsetUserDoc = len;
        len++;
        Page page = session.allocateSegment(segment, temporary ? 1 : 3);
        int slot = 0;
        byte[] data = initOwnerPage(page, len, 1);
        int slotOffset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotOffset);
        // 63 (0x3F) ORed with 64 below leaves the first flag byte at 127 (0x7F), which stays clear
        // of the -128 and -127 forwarding markers; the second flag byte is -1 (0xFF).
        data[start] = 63;
        data[start + 1] = -1;
        // flag 0x40 marks the temporary data segment as absent
        data[start] = (byte) (data[start] | 64);
        return new StoredDatabase(page, slot);
    }

    public DatabaseRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Rewrites the name field, which starts right after the two flag bytes, and resizes the slot
     * to fit the new encoded length. This is a private method, and its only caller is
     * putValueUnlocked, which readInto calls.
     */
    private void putValue(String val) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        // A slot whose end offset is not past its start offset holds no record, so the object is
        // reported dead instead of being parsed.
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // the record has been moved; follow its forwarding reference
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getDataForWrite();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int oldLen = 0;
        int valPos = 0;
        long wasBigString = 0L;
        int pos = start;
        pos += 2;
        valPos = pos;
        assert valPos < stop;
        int valLen = readVarInt(data, valPos);
        int valLenLen = varIntSize(valLen);
        int valStart = valPos + valLenLen;
        oldLen = valLenLen + valLen;
        assert valLen >= 0;
        assert valStart <= stop;
        // An 8-byte value whose first byte is 0 is read as an out-of-slot string id. The old id is
        // kept so that the stored string can be reused or freed further down.
        if (data[valStart] == 0 && valLen > 0) {
            assert valLen == 8 : valLen;
            wasBigString = readStringId(data, valStart);
        }
        int newLen = Page.getUtf8Length(val);
        boolean bigString = false;
        // Example: with a 4096-byte page, a string of more than 1365 UTF-8 bytes goes out of slot.
        // It then takes 9 bytes in the slot: a 1-byte varint 8 plus the 8-byte id.
        if (newLen > getPageSize() / 3) {
            bigString = true;
            newLen = 8;
        }
        int newValLen = newLen;
        int newValLenLen = varIntSize(newValLen);
        newLen += newValLenLen;
        // Shrinking removes bytes at the field start. Growing calls makeRoom, and only when it
        // returns true is the location looked up again, because the record's bytes may then lie
        // elsewhere. Example: old name "abc" uses 4 bytes and new name "abcdef" needs 7, so
        // makeRoom is asked for 3.
        if (newLen < oldLen) {
            removeBytes(data, slot, valPos, oldLen - newLen);
        } else if (newLen > oldLen && makeRoom(data, slot, valPos, newLen - oldLen)) {
            // The field's distance from the record start is kept so that valPos can be rebuilt
            // against the record's new start after it moves.
            int relative = valPos - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            if (stop <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long pageSlot2 = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(pageSlot2);
                data = page.getDataForWrite();
                slot = slotOf(pageSlot2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                slotIndex = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, slotIndex);
                stop = Page.readUnsignedShort(data, slotIndex - 2);
                assert stop > start;
            }
            valPos = start + relative;
        }
        writeVarInt(data, valPos, newValLen);
        valPos += newValLenLen;
        if (bigString) {
            // When the old value was already out of slot, the existing id goes to appendString and
            // the 8 id bytes in the slot stay unchanged. Otherwise a new string is created and its
            // id is written.
            if (wasBigString != 0L) {
                appendString(getBaseSession(), getOwnerId(), wasBigString, val);
            } else {
                long stringId = createString(getBaseSession(), getOwnerId(), val);
                writeStringId(page.getDataForWrite(), valPos, stringId);
            }
        } else {
            // Going from an out-of-slot string to an inline one frees the old string first and
            // fetches the page buffer again before writing the inline bytes.
            if (wasBigString != 0L) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = page.getDataForWrite();
            }
            Page.writeString(data, valPos, val);
        }
    }

    /**
     * Calls putValue without the pin or unpin step that the public accessors perform.
     */
    private void putValueUnlocked(String val) {
        putValue(val);
    }

    /**
     * Reads the root library reference, which follows the two flag bytes and the name field.
     */
    private StoredLibrary readRef() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getData();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int pos = start;
        pos += 2;
        // Skips the name: its varint length prefix plus that many bytes. For an out-of-slot name
        // the length is 8, which covers the string id.
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        assert pos < stop;
        long val = readVarLong(data, pos);
        // A stored 0 means null. Any other value is a zigzag-encoded distance from this object id:
        // with own id 1000, a stored 5 decodes to -3 and resolves to object 997.
        if (val == 0L) {
            return null;
        }
        long diff = zigzagDecode(val);
        long id = getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return StoredLibrary.get(idPage, idSlot);
    }

    /**
     * Pins the record, then reads. peekRef reads the same field without pinning, and
     * collectReferences uses it.
     */
    public StoredLibrary getRef() {
        pin();
        return readRef();
    }

    private StoredLibrary peekRef() {
        return readRef();
    }

    /**
     * Rewrites the root library reference in place and resizes the slot when the varint length of
     * the new reference differs from that of the old one.
     */
    private void writeRef(StoredLibrary val) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getDataForWrite();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int oldLen = 0;
        int valPos = 0;
        int pos = start;
        pos += 2;
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        valPos = pos;
        assert valPos < stop;
        oldLen = varLongSizeAt(data, valPos);
        long ref;
        if (val == null) {
            ref = 0L;
        } else {
            long diff = val.getObjectId() - getObjectId();
            // The assertion rules out a distance of 0, because zigzag(0) is 0 and would read back
            // as null.
            assert diff != 0L : diff;
            ref = zigzagEncode(diff);
        }
        // Example: a distance of -3 encodes to 5 and fits in one byte, so replacing a null (also 1
        // byte) needs no resize. A distance large enough to need a second varint byte goes through
        // makeRoom.
        int newLen = varLongSize(ref);
        if (newLen < oldLen) {
            removeBytes(data, slot, valPos, oldLen - newLen);
        } else if (newLen > oldLen && makeRoom(data, slot, valPos, newLen - oldLen)) {
            int relative = valPos - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            if (stop <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long pageSlot2 = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(pageSlot2);
                data = page.getDataForWrite();
                slot = slotOf(pageSlot2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                slotIndex = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, slotIndex);
                stop = Page.readUnsignedShort(data, slotIndex - 2);
                assert stop > start;
            }
            valPos = start + relative;
        }
        writeVarLong(data, valPos, ref);
    }

    /**
     * Calls unpin before writing. setRefUnlocked skips that step and is the path deserialization
     * uses.
     */
    public void setRef(StoredLibrary val) {
        unpin();
        writeRef(val);
    }

    private void setRefUnlocked(StoredLibrary val) {
        writeRef(val);
    }

    /**
     * Reads the temporary data segment. It returns null when flag bit 0x40 marks the field absent;
     * otherwise it skips the flags, the name and the root library varint to reach the field.
     */
    private String readString() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getData();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        if ((data[start] & 64) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert pos < stop;
        int valLen = readVarInt(data, pos);
        pos += varIntSize(valLen);
        int valEnd = pos + valLen;
        assert pos <= stop;
        assert valEnd <= stop;
        // An 8-byte value starting with 0 holds a string id, so the text is loaded through the
        // session rather than decoded from the slot.
        if (data[pos] == 0 && valEnd > pos) {
            assert valEnd - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, pos, valEnd);
    }

    public String getTemporaryDataSegment() {
        pin();
        return readString();
    }

    /**
     * Sets or removes the temporary data segment. Flag bit 0x40 and the field's presence must
     * change together, because readString, readDoc, writeDoc and the serializers use that bit to
     * decide whether to skip the field on the way to the user document reference.
     */
    private void writeStringValue(String val) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getDataForWrite();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int oldLen = 0;
        int valPos = 0;
        long wasBigString = 0L;
        // An absent field is marked present first and leaves oldLen and valPos at 0, so the code
        // below inserts a field instead of replacing one. If val is null, the bit is set again
        // straight away and the record ends up unchanged.
        if ((data[start] & 64) != 0) {
            data[start] = (byte) (data[start] & -65);
        } else {
            int pos = start;
            pos += 2;
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            valPos = pos;
            assert valPos < stop;
            int valLen = readVarInt(data, valPos);
            int valLenLen = varIntSize(valLen);
            int valStart = valPos + valLenLen;
            oldLen = valLenLen + valLen;
            assert valLen >= 0;
            assert valStart <= stop;
            if (data[valStart] == 0 && valLen > 0) {
                assert valLen == 8 : valLen;
                wasBigString = readStringId(data, valStart);
            }
        }
        // Removing the value frees any out-of-slot string, sets the absent bit and deletes the
        // field's bytes. An oldLen of 0 means no field existed to delete.
        if (val == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = page.getDataForWrite();
            }
            data[start] = (byte) (data[start] | 64);
            if (oldLen != 0) {
                removeBytes(data, slot, valPos, oldLen);
            }
        } else {
            // A valPos of 0 marks a field that did not exist, so the insertion point is found just
            // after the root library reference. A real field position is never 0, since it lies at
            // least four bytes past the record start.
            if (valPos == 0) {
                int pos = start;
                pos += 2;
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                valPos = pos;
            }
            // Uses the same size rule as putValue. For a newly inserted field oldLen is 0, so
            // makeRoom is asked for the whole encoded length; for "hello" that is 6 bytes (1
            // length byte plus 5).
            int newLen = Page.getUtf8Length(val);
            boolean bigString = false;
            if (newLen > getPageSize() / 3) {
                bigString = true;
                newLen = 8;
            }
            int newValLen = newLen;
            int newValLenLen = varIntSize(newValLen);
            newLen += newValLenLen;
            if (newLen < oldLen) {
                removeBytes(data, slot, valPos, oldLen - newLen);
            } else if (newLen > oldLen && makeRoom(data, slot, valPos, newLen - oldLen)) {
                int relative = valPos - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                slotIndex = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, slotIndex);
                stop = Page.readUnsignedShort(data, slotIndex - 2);
                if (stop <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long pageSlot2 = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(pageSlot2);
                    data = page.getDataForWrite();
                    slot = slotOf(pageSlot2);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    slotIndex = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, slotIndex);
                    stop = Page.readUnsignedShort(data, slotIndex - 2);
                    assert stop > start;
                }
                valPos = start + relative;
            }
            writeVarInt(data, valPos, newValLen);
            valPos += newValLenLen;
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, val);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), val);
                    writeStringId(page.getDataForWrite(), valPos, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = page.getDataForWrite();
                }
                Page.writeString(data, valPos, val);
            }
        }
    }

    /**
     * Unpins, then writes. Passing null removes the field and sets flag bit 0x40.
     */
    public void setTemporaryDataSegment(String val) {
        unpin();
        writeStringValue(val);
    }

    /**
     * Writes without unpinning. Deserialization reaches it through putStringFromContinuation.
     */
    private void putStringDirect(String val) {
        writeStringValue(val);
    }

    /**
     * Reads the user document reference, the last field. It sits after the name, the root library
     * reference and, only when flag bit 0x40 is clear, the temporary data segment.
     */
    private DocumentNode readDoc() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getData();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int pos = start;
        pos += 2;
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        assert pos < stop;
        long val = readVarLong(data, pos);
        if (val == 0L) {
            return null;
        }
        long diff = zigzagDecode(val);
        long id = getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return DocumentNode.get(idPage, idSlot);
    }

    /**
     * Pins, then reads. peekDoc returns the same value without pinning.
     */
    public DocumentNode getDoc() {
        pin();
        return readDoc();
    }

    public DocumentNode peekDoc() {
        return readDoc();
    }

    /**
     * Rewrites the user document reference. The field is located exactly as in readDoc, and the
     * distance encoding and resize rules match those of writeRef.
     */
    private void writeDoc(DocumentNode val) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getDataForWrite();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int oldLen = 0;
        int valPos = 0;
        int pos = start;
        pos += 2;
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start] & 64) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        valPos = pos;
        assert valPos < stop;
        oldLen = varLongSizeAt(data, valPos);
        long ref;
        if (val == null) {
            ref = 0L;
        } else {
            long diff = val.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            ref = zigzagEncode(diff);
        }
        int newLen = varLongSize(ref);
        if (newLen < oldLen) {
            removeBytes(data, slot, valPos, oldLen - newLen);
        } else if (newLen > oldLen && makeRoom(data, slot, valPos, newLen - oldLen)) {
            int relative = valPos - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            if (stop <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long pageSlot2 = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(pageSlot2);
                data = page.getDataForWrite();
                slot = slotOf(pageSlot2);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                slotIndex = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, slotIndex);
                stop = Page.readUnsignedShort(data, slotIndex - 2);
                assert stop > start;
            }
            valPos = start + relative;
        }
        writeVarLong(data, valPos, ref);
    }

    public void setDoc(DocumentNode val) {
        unpin();
        writeDoc(val);
    }

    /**
     * Public setter that skips unpin. DeserializerContinuationUserDoc uses it to restore the
     * document reference.
     */
    public void setDocUnlocked(DocumentNode val) {
        writeDoc(val);
    }

    /**
     * Writes the segment id, both flag bytes and the name, then decodes the root library
     * reference. It returns a stack with an ObjectTypeWriter for the root placed above a
     * continuation that holds the slot bounds and a cursor just past the root reference. That
     * continuation later writes the temporary data segment and the user document, so the stream
     * follows the slot layout.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        serializer.writeString(getSegmentOfPage().getId());
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        int stop = Page.readUnsignedShort(data, slotIndex - 2);
        if (stop <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long pageSlot = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(pageSlot);
            data = page.getData();
            slot = slotOf(pageSlot);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            slotIndex = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, slotIndex);
            stop = Page.readUnsignedShort(data, slotIndex - 2);
            assert stop > start;
        }
        int pos = start;
        serializer.writeByte(data[pos]);
        pos++;
        serializer.writeByte(data[pos]);
        pos++;
        assert pos < stop;
        int len = readVarInt(data, pos);
        pos += varIntSize(len);
        assert pos <= stop;
        // An out-of-slot name is passed to writeString by its id instead of copying the 8 id bytes
        // into the stream.
        if (data[pos] == 0 && len > 0) {
            assert len == 8;
            long stringId = readStringId(data, pos);
            writeString(serializer, getBaseSession(), stringId);
        } else {
            serializer.writeLengthPrefixedBytes(data, pos, len);
        }
        // len is 8 for an out-of-slot name, so this step skips either the inline bytes or the id.
        pos += len;
        long ref = readVarLong(data, pos);
        pos += varLongSize(ref);
        StoredLibrary root;
        if (ref == 0L) {
            root = null;
        } else {
            long diff = zigzagDecode(ref);
            long id = getObjectId() + diff;
            Page idPage = findPage(id);
            int idSlot = slotOf(id);
            root = StoredLibrary.get(idPage, idSlot);
        }
        stack = new SerializerContinuationRootLibrary(page, start, stop, pos, stack);
        stack = new ObjectTypeWriter(root, stack);
        return stack;
    }

    /**
     * Rebuilds a record from the stream in the order writeInto produced: segment id, flag bytes,
     * name, then a type byte for the root library, where -128 gives a null root. The slot is sized
     * from the flags: 5 bytes when bit 0x40 is set, and 6 when it is clear, so that the temporary
     * data segment has a field.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.getNodeById(segmentId);
        int numFlags = 2;
        byte[] flags = new byte[numFlags];
        for (int i = 0; i < numFlags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        int len = 2;
        len++;
        len++;
        if ((flags[0] & 64) == 0) {
            len++;
        }
        len++;
        Page page = session.allocateSegment(segment, 3);
        int slot = 0;
        byte[] data = initOwnerPage(page, len, 1);
        int slotIndex = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, slotIndex);
        // The flag bytes are copied into the new slot before any field is written, because the
        // later writers of the temporary data segment and user document test bit 0x40 to find
        // their positions.
        for (int i2 = 0; i2 < numFlags; i2++) {
            data[start + i2] = flags[i2];
        }
        // Binds this object to the new page and slot, so that getPage and getSlot in the setters
        // below resolve to it.
        setLocation(page, slot);
        // Paired with popOwner in DeserializerContinuationUserDoc, which runs after the last field
        // and the attributes have been read.
        deserializer.pushOwner(this);
        String value = deserializer.readString();
        putValueUnlocked(value);
        int type = deserializer.readByte();
        // A non-null root is created without a page, and a SerializedStackEntry for it is pushed
        // above the continuation that later stores the reference.
        if (type == -128) {
            stack = new DeserializerContinuationRootLibrary(null, flags, stack);
        } else {
            StoredLibrary root = StoredLibrary.create((Page) null, 0, type);
            stack = new DeserializerContinuationRootLibrary(root, flags, stack);
            stack = new SerializedStackEntry(root, stack);
        }
        return stack;
    }

    /**
     * Gathers this record's pages plus its root library and user document, using the peek readers
     * so that collection takes no pin.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        collectAllPages(seen);
        collectObject(seen, todo, peekRef());
        collectObject(seen, todo, peekDoc());
        collectChildren(seen, todo);
    }

    /**
     * Second serialization step. It writes the temporary data segment when present, then decodes
     * the user document reference and queues a writer for it above the final step.
     */
    private class SerializerContinuationRootLibrary extends SerializerContinuation {
        public SerializerContinuationRootLibrary(Page slotpage, int start, int end, int pos, SerializeStack next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = this.slotPage.getData();
            // this.freeSpace serves as the read cursor here, starting just past the root library
            // reference. This bit test has to agree with the one in
            // DeserializerContinuationRootLibrary, or reader and writer fall out of step on the
            // stream.
            if ((data[this.start] & 64) == 0) {
                assert this.freeSpace < this.end;
                int len = DatabaseRecord.readIntField(data, this.freeSpace);
                this.freeSpace += DatabaseRecord.encodedLength(len);
                assert this.freeSpace <= this.end;
                if (data[this.freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = DatabaseRecord.readLongField(data, this.freeSpace);
                    DatabaseRecord.writeStringRef(serializer, DatabaseRecord.this.getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, this.freeSpace, len);
                }
                this.freeSpace += len;
            }
            long ref = DatabaseRecord.readRefWord(data, this.freeSpace);
            this.freeSpace += DatabaseRecord.refLengthOf(ref);
            DocumentNode document2;
            if (ref == 0L) {
                document2 = null;
            } else {
                long diff = DatabaseRecord.decodeRefDiff(ref);
                long id = DatabaseRecord.this.getObjectId() + diff;
                Page idPage = DatabaseRecord.pageAt(DatabaseRecord.this, id);
                int idSlot = DatabaseRecord.slotOf(id);
                document2 = DocumentNode.get(idPage, idSlot);
            }
            stack = new SerializerContinuationUserDoc(this.slotPage, this.start, this.end, this.freeSpace, stack);
            stack = new ObjectTypeWriter(document2, stack);
            return stack;
        }
    }

    /**
     * Second deserialization step. It stores the root library reference, reads the temporary data
     * segment only when the flags mark it present, and then reads the type byte of the user
     * document.
     */
    private class DeserializerContinuationRootLibrary extends Continuation {
        private final byte[] flagBytes;
        private final StoredLibrary refValue;

        public DeserializerContinuationRootLibrary(StoredLibrary value, byte[] flags, Continuation stack) {
            super(stack);
            this.refValue = value;
            this.flagBytes = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (this.refValue != null) {
                DatabaseRecord.setRefUnlocked(DatabaseRecord.this, this.refValue);
            }
            if ((this.flagBytes[0] & 64) == 0) {
                String value = deserializer.readString();
                DatabaseRecord.putStringFromContinuation(DatabaseRecord.this, value);
            }
            // As with the root, -128 gives a null document. Any other type byte creates a document
            // without a page and pushes a stack entry for it above the final step.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationUserDoc(null, this.flagBytes, stack);
            } else {
                DocumentNode doc = DocumentNode.create(null, 0, type);
                stack = new DeserializerContinuationUserDoc(doc, this.flagBytes, stack);
                stack = new SerializedStackEntry(doc, stack);
            }
            return stack;
        }
    }

    /**
     * Final serialization step. After all fields are written, it writes the extra data and then
     * the attributes.
     */
    private class SerializerContinuationUserDoc extends SerializerContinuation {
        public SerializerContinuationUserDoc(Page slotpage, int start, int end, int pos, SerializeStack next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            this.slotPage.getData();
            DatabaseRecord.this.writeExtra(serializer);
            DatabaseRecord.writeAttributes(DatabaseRecord.this, serializer);
            return stack;
        }
    }

    /**
     * Final deserialization step, mirroring SerializerContinuationUserDoc. It sets the document
     * reference, reads the extra data and then the attributes in the order they were written, and
     * closes the owner scope opened in readInto.
     */
    private class DeserializerContinuationUserDoc extends Continuation {
        private final byte[] flagBytes;
        private final DocumentNode docValue;

        public DeserializerContinuationUserDoc(DocumentNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.docValue = value;
            this.flagBytes = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (this.docValue != null) {
                DatabaseRecord.this.setDocUnlocked(this.docValue);
            }
            DatabaseRecord.this.readExtra(deserializer);
            DatabaseRecord.readAttributes(DatabaseRecord.this, deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Static forwarders that the inner continuation classes call. Each one hands off to a single
     * inherited helper; for example, readIntField calls readVarInt and encodedLength calls
     * varIntSize.
     */
    public static int readIntField(byte[] data, int offset) {
        return readVarInt(data, offset);
    }

    public static int encodedLength(int value) {
        return varIntSize(value);
    }

    /**
     * Reads an 8-byte string id through readStringId, not a general long field.
     */
    public static long readLongField(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeStringRef(Serializer serializer, BaseSession session, long stringId) throws IOException {
        writeString(serializer, session, stringId);
    }

    public static long readRefWord(byte[] data, int offset) {
        return readVarLong(data, offset);
    }

    public static int refLengthOf(long ref) {
        return varLongSize(ref);
    }

    /**
     * Reverses the zigzag encoding of a reference, giving the signed distance from the referring
     * object's id.
     */
    public static long decodeRefDiff(long ref) {
        return zigzagDecode(ref);
    }

    public static Page pageAt(DatabaseRecord instance, long id) {
        return instance.findPage(id);
    }

    public static void writeAttributes(DatabaseRecord instance, Serializer serializer) throws IOException {
        instance.writeAttributes(serializer);
    }

    /**
     * Lets the inner deserializer steps reach the private instance writers, which skip the unpin
     * done by the public setters.
     */
    public static void setRefUnlocked(DatabaseRecord instance, StoredLibrary value) {
        instance.setRefUnlocked(value);
    }

    public static void putStringFromContinuation(DatabaseRecord instance, String value) {
        instance.putStringDirect(value);
    }

    public static void readAttributes(DatabaseRecord instance, BinaryDeserializer deserializer) throws IOException {
        instance.readAttributes(deserializer);
    }
}
