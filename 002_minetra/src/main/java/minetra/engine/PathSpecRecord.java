/*
 * Reads and rewrites one path-step node kept as a variable-length entry in a page slot. Two flag
 * bytes say which optional fields follow, and an absent field takes no bytes at all. Every
 * accessor first resolves the slot to its entry and follows a single forward hop when the first
 * byte is -128 or -127. It then skips the present fields in a fixed order to reach its own field.
 * Writers resize that field in place with removeBytes or makeRoom; when makeRoom reports a move,
 * they resolve the entry again and reapply the field's distance from the entry start.
 * Serialization walks the same layout through chained continuations, so the linked next-in-storage
 * step and full-text info are handled before the fields stored after them.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Storage layout for a node: two flag bytes followed by the optional fields
 * first child value, next sibling value, first child step, next sibling step,
 * the number of next nodes in storage, the next-in-storage link, type,
 * full-text info link, cardinality, URI and local name.
 */
public abstract class PathSpecRecord extends PersistentObject {
    /**
     * Wraps the entry at the given page and slot. Every accessor below resolves its bytes again
     * from this location through getPage and getSlot on each call.
     */
    public PathSpecRecord(Page page, int slot) {
        super(page, slot);
    }

    public static StoredPathStep createNodeRef(Page page, int slot) {
        return new StoredPathStep(page, slot);
    }

    /**
     * Returns the same kind of step as createNodeRef for the page and slot; the type argument
     * plays no part in the result. readInto passes a null page and slot 0, so the step it gets
     * there is not yet tied to stored bytes.
     */
    public static StoredPathStep createTypedNodeRef(Page page, int slot, int type) {
        return new StoredPathStep(page, slot);
    }

    /**
     * Computes the entry length and each field's offset in storage order, allocates the entry near
     * the owner's page, then writes both flag bytes and every present field. Zero ints and null
     * strings are not stored: they only set an absent bit. The next-in-storage and full-text-info
     * links always start absent here, so no bytes are reserved for them.
     */
    public static StoredPathStep create(ContainerNode owner, boolean IsDescendant, boolean IsSelfAxis, boolean IsAttribute, boolean IsMetadata,
            int FirstChildValue, int NextSiblingValue, int FirstChildStep, int NextSiblingStep, int NumNextInStorage,
            int Type, int Cardinality, String URI, String Localname) {
        BaseSession session = owner.getSession();
        // len starts at 2 for the two flag bytes. Each offset is relative to the entry start and
        // equals the running length before its field, so an absent field shares its offset with
        // the next one. Example: with FirstChildValue 0 and NextSiblingValue 5, both offsets are
        // 2.
        int len = 2;
        int offsetFirstChildValue = len;
        if (FirstChildValue != 0) {
            len += varIntSize(FirstChildValue);
        }
        int offsetNextSiblingValue = len;
        if (NextSiblingValue != 0) {
            len += varIntSize(NextSiblingValue);
        }
        int offsetFirstChildStep = len;
        if (FirstChildStep != 0) {
            len += varIntSize(FirstChildStep);
        }
        int offsetNextSiblingStep = len;
        if (NextSiblingStep != 0) {
            len += varIntSize(NextSiblingStep);
        }
        int offsetNumNextInStorage = len;
        // NumNextInStorage has no absent bit and is always stored, even when it is 0, which is why
        // its size is added unconditionally.
        len += varIntSize(NumNextInStorage);
        // The next-in-storage link is created absent (bit 0x80 is set below), so it takes no bytes
        // and shares its offset with the type field; a later setNextInStorage grows the entry.
        int offsetNextInStorage = len;
        int offsetType = len;
        if (Type != 0) {
            len += varIntSize(Type);
        }
        // The full-text-info link is likewise created absent (bit 4 set below) and takes no bytes
        // until setFullTextInfo stores it.
        int offsetFullTextInfo = len;
        int offsetCardinality = len;
        if (Cardinality != 0) {
            len += varIntSize(Cardinality);
        }
        int offsetURI = len;
        int lengthURI = 0;
        boolean bigURI = false;
        // The URI is stored as a varint length followed by its bytes; offsetlengthURI marks the
        // length prefix and offsetURI the text after it, which is why offsetURI is reassigned once
        // the prefix size is known.
        int offsetlengthURI = len;
        if (URI != null) {
            lengthURI = Page.getUtf8Length(URI);
            // large strings are stored externally, only their id is kept here
            if (lengthURI > session.getPageSize() / 3) {
                bigURI = true;
                // An external URI keeps only an 8-byte string id in the entry, so the stored
                // length becomes 8. Example: with a 4096-byte page the limit is 4096 / 3 = 1365,
                // so a 1366-byte UTF-8 URI goes external.
                lengthURI = 8;
            }
            len += varIntSize(lengthURI);
            offsetURI = len;
            len += lengthURI;
        }
        int offsetLocalname = len;
        int lengthLocalname = 0;
        boolean bigLocalname = false;
        // The local name has no length prefix; it runs from its offset to the entry end, so it has
        // to be the last field and its size is implied by the entry length.
        if (Localname != null) {
            lengthLocalname = Page.getUtf8Length(Localname);
            // The same page-size-over-three limit applies to the local name, and an external one
            // again shrinks to the 8-byte id.
            if (lengthLocalname > session.getPageSize() / 3) {
                bigLocalname = true;
                lengthLocalname = 8;
            }
            len += lengthLocalname;
        }
        // allocate returns one value that getPageOf and slotOf split into the page and slot of the
        // new entry, placed with the owner's page number as the hint.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        // The slot table holds the entry start at the slot's offset; readers take the entry end
        // from the two bytes just below it.
        int start = Page.readUnsignedShort(data, offset);
        // Flag byte 0 holds 0x40 descendant, 0x20 self axis, 0x10 attribute, and 8, 4, 2, 1 as
        // absent bits for the four leading ints. Bit 0x80 is never set here, so a live first flag
        // byte is non-negative and cannot equal the -128 or -127 forward markers.
        data[start] = 0;
        data[start] |= (IsDescendant ? 1 : 0) << 6;
        data[start] |= (IsSelfAxis ? 1 : 0) << 5;
        data[start] |= (IsAttribute ? 1 : 0) << 4;
        // Flag byte 1 starts with bit 1 set. Bit 8 is metadata; 0x80, 0x40, 4, 2, 0x20 and 0x10
        // are absent bits for next-in-storage, type, full-text info, cardinality, URI and local
        // name.
        data[start + 1] = 1;
        data[start + 1] |= (IsMetadata ? 1 : 0) << 3;
        // Each zero value sets its absent bit instead of writing a varint. The offsets were
        // computed with the same rule, so later fields land exactly where the readers skip to.
        if (FirstChildValue == 0) {
            data[start] |= 8;
        } else {
            writeVarInt(data, start + offsetFirstChildValue, FirstChildValue);
        }
        if (NextSiblingValue == 0) {
            data[start] |= 4;
        } else {
            writeVarInt(data, start + offsetNextSiblingValue, NextSiblingValue);
        }
        if (FirstChildStep == 0) {
            data[start] |= 2;
        } else {
            writeVarInt(data, start + offsetFirstChildStep, FirstChildStep);
        }
        if (NextSiblingStep == 0) {
            data[start] |= 1;
        } else {
            writeVarInt(data, start + offsetNextSiblingStep, NextSiblingStep);
        }
        writeVarInt(data, start + offsetNumNextInStorage, NumNextInStorage);
        // The next-in-storage link is always created absent, matching the zero bytes reserved for
        // it.
        data[start + 1] |= 0x80;
        if (Type == 0) {
            data[start + 1] |= 0x40;
        } else {
            writeVarInt(data, start + offsetType, Type);
        }
        // The full-text-info link is always created absent as well.
        data[start + 1] |= 4;
        if (Cardinality == 0) {
            data[start + 1] |= 2;
        } else {
            writeVarInt(data, start + offsetCardinality, Cardinality);
        }
        if (URI == null) {
            data[start + 1] |= 0x20;
        } else {
            // The stored length is 8 for an external URI. Readers recognise an id by a leading
            // zero byte in a non-empty value and assert that length.
            writeVarInt(data, start + offsetlengthURI, lengthURI);
            if (bigURI) {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, URI);
                // The write buffer is fetched again after createString, so the id is written into
                // the page's current array at the precomputed offset.
                data = page.getDataForWrite();
                writeStringId(data, start + offsetURI, stringId);
            } else {
                Page.writeString(data, start + offsetURI, URI);
            }
        }
        if (Localname == null) {
            data[start + 1] |= 0x10;
        } else if (bigLocalname) {
            long ownerId = owner.getPageNumber();
            long stringId = createString(session, ownerId, Localname);
            data = page.getDataForWrite();
            writeStringId(data, start + offsetLocalname, stringId);
        } else {
            Page.writeString(data, start + offsetLocalname, Localname);
        }
        return new StoredPathStep(page, slot);
    }

    /**
     * Reads bit 0x40 of flag byte 0. Unlike the int and string getters, it neither pins the object
     * nor flushes the session first.
     */
    public boolean isDescendant() {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // An end at or before the start means the slot no longer holds a live entry, reported as
        // OBJECT_DEAD with class, page and slot.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // fragmented entry: continue at the referenced slot
        if (data[start] <= -127) {
            // With -128 the target is this object's id plus the zigzag difference stored after the
            // marker byte; with -127 getForwardedId supplies it. Example: id 1000 and a decoded
            // difference of -3 resolve to 997. Only one hop is followed, so the target must hold
            // the real entry, as the assert on end checks.
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            // The target slot must be below the unsigned short kept at page offset 27.
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        return (data[pos] & 0x40) != 0;
    }

    /**
     * Reads bit 0x20 of flag byte 0 after the same slot and forward resolution as isDescendant.
     */
    public boolean isSelfAxis() {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        return (data[pos] & 0x20) != 0;
    }

    /**
     * Reads bit 0x10 of flag byte 0; attribute, self-axis and descendant are plain bits and take
     * no field bytes.
     */
    public boolean isAttribute() {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        return (data[pos] & 0x10) != 0;
    }

    /**
     * The metadata bit is bit 8 of flag byte 1, hence the step to pos + 1 before testing.
     */
    public boolean isMetadata() {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos++;
        return (data[pos] & 8) != 0;
    }

    /**
     * Flushes the session before reading the page. Returns 0 when absent bit 8 is set; otherwise
     * it decodes the varint right after the two flag bytes, since this is the first optional
     * field.
     */
    private int readFirstChildValue() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 8) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins the object, then reads. An absent field comes back as 0, and writing 0 makes the field
     * absent, so 0 and absent mean the same to callers.
     */
    public int getFirstChildValue() {
        pin();
        return readFirstChildValue();
    }

    /**
     * Rewrites the field in place. fo is the field offset and oldlen its current encoded size,
     * with fo 0 as the sign that the field was absent. Writing 0 sets the absent bit and drops the
     * old bytes; any other value shrinks or grows the space to the new varint size before writing.
     */
    private void writeFirstChildValue(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // Clearing the absent bit first means a nonzero value will occupy the spot right after the
        // flags; a zero value sets the bit again below.
        if ((data[start] & 8) != 0) {
            data[start] &= ~8;
        } else {
            int pos = start;
            pos += 2;
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start] |= 8;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                fo = pos;
            }
            int len = varIntSize(value);
            // Example: replacing a 3-byte encoding with a 1-byte one removes 2 bytes at fo; going
            // from absent (oldlen 0) to a 2-byte value asks makeRoom for 2 bytes at fo.
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                // the entry may have moved: locate it again
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                // The field offset is rebuilt from the relocated start. When makeRoom reports no
                // move, the original fo is used as is.
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Only readInto calls this, to fill in a leading field of the entry it has just allocated.
     */
    private void setFirstChildValue(int value) {
        writeFirstChildValue(value);
    }

    /**
     * Returns 0 when bit 4 is set. Otherwise it skips the first-child value if bit 8 is clear.
     * Example: with a 1-byte first-child value this field starts at start + 3; with that value
     * absent it starts at start + 2.
     */
    private int readNextSiblingValue() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 4) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads; 0 stands for an absent next-sibling value.
     */
    public int getNextSiblingValue() {
        pin();
        return readNextSiblingValue();
    }

    /**
     * Uses the same resize steps as writeFirstChildValue, with bit 4 of flag byte 0 as the absent
     * bit and the offset found by skipping a present first-child value.
     */
    private void writeNextSiblingValue(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 4) != 0) {
            data[start] &= ~4;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start] |= 4;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            // The offset depends only on bit 8, so clearing bit 4 just above does not shift where
            // this field goes.
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Only readInto calls this.
     */
    private void setNextSiblingValue(int value) {
        writeNextSiblingValue(value);
    }

    /**
     * Returns 0 when bit 2 is set. Otherwise it skips both leading value fields that are present,
     * so its offset ranges from start + 2 to past two varints.
     */
    private int readFirstChildStep() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 2) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads; 0 stands for an absent first-child step.
     */
    public int getFirstChildStep() {
        pin();
        return readFirstChildStep();
    }

    /**
     * Bit 2 of flag byte 0 marks the field absent. The offset is found by skipping the first-child
     * and next-sibling values when their bits 8 and 4 are clear.
     */
    private void writeFirstChildStep(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // When the field was absent, oldlen stays 0, so a nonzero value makes room for its full
        // encoding at the computed offset.
        if ((data[start] & 2) != 0) {
            data[start] &= ~2;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start] |= 2;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Only readInto calls this.
     */
    private void setFirstChildStep(int value) {
        writeFirstChildStep(value);
    }

    /**
     * Reads the fourth optional int, which follows up to three present varints; bit 1 of flag byte
     * 0 marks it absent and makes the result 0.
     */
    private int readNextSiblingStep() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 1) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads; 0 stands for an absent next-sibling step.
     */
    public int getNextSiblingStep() {
        pin();
        return readNextSiblingStep();
    }

    /**
     * Bit 1 of flag byte 0 marks the field absent. Its position depends on bits 8, 4 and 2, none
     * of which this writer changes, so the offset is stable across the clear-then-write steps.
     */
    private void writeNextSiblingStep(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 1) != 0) {
            data[start] &= ~1;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start] |= 1;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Only readInto calls this.
     */
    private void setNextSiblingStep(int value) {
        writeNextSiblingStep(value);
    }

    /**
     * Has no absent bit, so it always decodes a varint after skipping whichever of the four
     * leading ints are present; a result of 0 is a stored value here.
     */
    private int readNumNextInStorage() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads the count, which every entry carries.
     */
    public int getNumNextInStorage() {
        pin();
        return readNumNextInStorage();
    }

    /**
     * Always rewrites in place. With no absent bit there is no fo-0 case, and 0 is encoded like
     * any other value, so the field never disappears.
     */
    private void writeNumNextInStorage(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        fo = pos;
        assert fo < end;
        oldlen = varIntSizeAt(data, fo);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(refps);
                data = page.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarInt(data, fo, value);
    }

    /**
     * Only readInto calls this, and it always does, because the count is never absent.
     */
    private void setNumNextInStorage(int value) {
        writeNumNextInStorage(value);
    }

    /**
     * Returns null when bit 0x80 of flag byte 1 is set. Otherwise it skips the four optional ints
     * and the count, then turns the stored difference into an id and returns a step bound to that
     * id's page and slot.
     */
    private StoredPathStep readNextInStorage() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x80) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        // The count is skipped without a flag test because it is always stored.
        pos += varIntSizeAt(data, pos);
        assert pos < end;
        // references are stored as a zigzag-encoded difference to this object's id
        long encoded = readVarLong(data, pos);
        long diff = zigzagDecode(encoded);
        // Example: this object at id 5000 with a decoded difference of 12 points at id 5012.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return StoredPathStep.createNodeRef(idpage, idslot);
    }

    /**
     * Pins this object, then resolves the link; the returned step may be null.
     */
    public StoredPathStep getNextInStorage() {
        pin();
        return readNextInStorage();
    }

    /**
     * Reads the link without pinning; collectReferences uses it.
     */
    private StoredPathStep readNextInStorageRef() {
        return readNextInStorage();
    }

    /**
     * Stores the link as a variable-length long holding the encoded id difference. null sets bit
     * 0x80 and removes the old bytes; otherwise the space is resized to the new encoding.
     */
    private void writeNextInStorage(StoredPathStep value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            fo = pos;
            assert fo < end;
            // oldlen uses the varlong size because the link is encoded as a long, unlike the int
            // fields around it.
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int pos = start;
            pos++;
            data[pos] |= 0x80;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // A step may not link to itself; a difference of 0 fails the assert.
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            fo = pos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(refps);
                data = page.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unpins this object before rewriting the link, the reverse of the getters, which pin before
     * reading.
     */
    public void setNextInStorage(StoredPathStep value) {
        unpin();
        writeNextInStorage(value);
    }

    /**
     * Reached through storeNextInStorageOf from the deserializer continuation; it writes without
     * the unpin step of setNextInStorage.
     */
    private void storeNextInStorage(StoredPathStep value) {
        writeNextInStorage(value);
    }

    /**
     * Returns 0 when bit 0x40 is set. The link is skipped only when bit 0x80 is clear, because an
     * absent link occupies no bytes.
     */
    private int readType() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x40) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads the type; 0 stands for absent.
     */
    public int getType() {
        pin();
        return readType();
    }

    /**
     * Bit 0x40 of flag byte 1 marks the type absent. Its offset comes after the count and a
     * present next-in-storage link, skipped with its varlong size.
     */
    private void writeType(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Reached through setTypeOf from DeserializerContinuationNextInStorage.
     */
    private void storeType(int value) {
        writeType(value);
    }

    /**
     * Decodes like readNextInStorage, but after the type field and guarded by bit 4 of flag byte
     * 1. It returns null when absent and otherwise an info object bound to the referenced id's
     * page and slot.
     */
    private StoredFullTextInfo readFullTextInfo() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 4) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        long encoded = readVarLong(data, pos);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return StoredFullTextInfo.fromPage(idpage, idslot);
    }

    /**
     * Pins, then resolves the full-text link; the result is null when no link is stored.
     */
    public StoredFullTextInfo getFullTextInfo() {
        pin();
        return readFullTextInfo();
    }

    private StoredFullTextInfo readFullTextInfoRef() {
        return readFullTextInfo();
    }

    /**
     * Stores the full-text link as an encoded id difference sized as a varlong. null sets bit 4 of
     * flag byte 1 and drops the old bytes.
     */
    private void writeFullTextInfo(StoredFullTextInfo value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & 4) != 0) {
            data[start + 1] &= ~4;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int pos = start;
            pos++;
            data[pos] |= 4;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // The info object may not share this object's id; a difference of 0 fails the assert.
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if (fo == 0) {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                page = findPage(refps);
                data = page.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
    }

    /**
     * Unpins before writing, like setNextInStorage.
     */
    public void setFullTextInfo(StoredFullTextInfo value) {
        unpin();
        writeFullTextInfo(value);
    }

    /**
     * Reached through storeFullTextInfoOf from DeserializerContinuationFullTextInfo.
     */
    private void storeFullTextInfo(StoredFullTextInfo value) {
        writeFullTextInfo(value);
    }

    /**
     * Reads the last optional int, which follows the full-text link; bit 2 of flag byte 1 marks it
     * absent, giving 0.
     */
    private int readCardinality() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 2) != 0) {
            return 0;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        assert pos < end;
        return readVarInt(data, pos);
    }

    /**
     * Pins, then reads the cardinality; 0 stands for absent.
     */
    public int getCardinality() {
        pin();
        return readCardinality();
    }

    /**
     * Bit 2 of flag byte 1 marks the cardinality absent. Its offset skips a present full-text link
     * by its varlong size, so both links must be measured as longs.
     */
    private void writeCardinality(int value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & 2) != 0) {
            data[start + 1] &= ~2;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start + 1] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            oldlen = varIntSizeAt(data, fo);
        }
        if (value == 0) {
            data[start + 1] |= 2;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start + 1] & 4) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(data, fo, value);
        }
    }

    /**
     * Reached through setCardinalityOf from DeserializerContinuationFullTextInfo.
     */
    private void storeCardinality(int value) {
        writeCardinality(value);
    }

    /**
     * Returns null when bit 0x20 is set. Otherwise it reads the length prefix and returns either
     * the inline UTF-8 text or, when the first byte is 0, the string loaded from the session by
     * its 8-byte id.
     */
    private String readURI() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        // stringend bounds the decode, so the local name that follows is not read as part of the
        // URI.
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // a leading zero byte marks an external string id instead of the text
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Pins, then reads the URI, loading an external string when one is stored.
     */
    public String getURI() {
        pin();
        return readURI();
    }

    /**
     * Replaces the URI and manages its external storage. An old external string is freed when the
     * new value is null or short, passed to appendString when both are long, and a new external
     * string is created when only the new one is long. oldlen covers prefix plus text, so a change
     * in prefix size is part of the resize.
     */
    private void writeURI(String value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // wasBigString holds the old external id; 0 means the old URI was inline or absent.
        long wasBigString = 0L;
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start + 1] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            fo = pos;
            assert fo < end;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // A leading zero byte in a non-empty value marks the old URI as an external id of
            // exactly 8 bytes.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                // The write buffer is fetched again after freeString before the absent bit is set
                // and the bytes are removed.
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = page.getDataForWrite();
            }
            data[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start + 1] & 4) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                if ((data[start + 1] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                fo = pos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Example: with a 3000-byte page the limit is 1000 UTF-8 bytes. A 1001-byte URI is
            // stored as an 8-byte id with a prefix holding 8.
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now counts the prefix plus the text or the 8-byte id, so it compares directly
            // with oldlen.
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // The prefix is written first and fo moves past it, so the text or id that follows
            // starts right after the prefix.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // When both old and new values are external, the id already in the entry stays,
                // and appendString receives that id with the new value; no id bytes are rewritten.
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    // The id is written into a freshly fetched buffer after createString.
                    writeStringId(page.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = page.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Reached through setURIOf from DeserializerContinuationFullTextInfo.
     */
    private void storeURI(String value) {
        writeURI(value);
    }

    /**
     * Skips every earlier field, including the URI as prefix plus the length it holds, and takes
     * the rest of the entry as the local name, so its length is end minus pos.
     */
    private String readLocalname() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x20) == 0) {
            // The URI is skipped by its prefix size plus the text length stored in that prefix.
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // the local name runs to the end of the entry
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) {
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Pins, then reads the local name, loading an external string when one is stored.
     */
    public String getLocalname() {
        pin();
        return readLocalname();
    }

    /**
     * Uses the same external-string handling as writeURI, but with no length prefix: oldlen is
     * everything from fo to the entry end, and the new len is just the UTF-8 length or 8.
     */
    private void writeLocalname(String value) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int pos = start;
            pos += 2;
            if ((data[start] & 8) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 4) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start] & 1) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x40) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start + 1] & 4) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 1] & 2) == 0) {
                pos += varIntSizeAt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            fo = pos;
            // Since the local name fills the entry to its end, its old length is the distance from
            // fo to end.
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
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = page.getDataForWrite();
            }
            data[start + 1] |= 0x10;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int pos = start;
                pos += 2;
                if ((data[start] & 8) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 4) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start] & 1) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & 0x80) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start + 1] & 4) == 0) {
                    pos += varLongSizeAt(data, pos);
                }
                if ((data[start + 1] & 2) == 0) {
                    pos += varIntSizeAt(data, pos);
                }
                if ((data[start + 1] & 0x20) == 0) {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                fo = pos;
            }
            // Example: a 50-byte name replacing a 30-byte one makes room for 20 more bytes, and
            // the entry end grows with it, which keeps the implied length correct.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 3) {
                bigString = true;
                len = 8;
            }
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                page = getPage();
                data = page.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    page = findPage(refps);
                    data = page.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(page.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = page.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Reached through setLocalnameOf from DeserializerContinuationFullTextInfo.
     */
    private void storeLocalname(String value) {
        writeLocalname(value);
    }

    /**
     * Frees any external strings held by the URI and local name before the entry is deleted. It
     * walks the layout once with read access and does not follow or release the two link fields.
     */
    @Override
    public void beforeDelete() {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 2;
        if ((data[start] & 8) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 4) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start] & 1) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 0x80) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 0x40) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        if ((data[start + 1] & 4) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 1] & 2) == 0) {
            pos += varIntSizeAt(data, pos);
        }
        // For the URI the id sits after the length prefix, so the prefix size is added before
        // testing for the zero marker byte.
        if ((data[start + 1] & 0x20) == 0) {
            int stringstart = pos;
            assert pos < end;
            int stringlength = readVarInt(data, pos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
        // pos moves past the URI only after the free, because the free reads from pos at the
        // prefix.
        if ((data[start + 1] & 0x20) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The local name has no prefix, so its length is whatever remains before end.
        if ((data[start + 1] & 0x10) == 0) {
            int stringstart = pos;
            int stringlength = end - stringstart;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                long stringId = readStringId(data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Writes both flag bytes and the raw encodings of the present leading ints and the count, then
     * hands the rest to SerializerContinuationNextInStorage. When the link is present, an
     * ObjectTypeWriter for the linked step is pushed after the continuation. The continuation
     * keeps the position just past the link, so the remaining fields resume there.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            page = findPage(refps);
            data = page.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The flag bytes go first, so the reader knows which fields follow before reading any of
        // them.
        int typ0 = data[pos];
        serializer.writeByte((byte) typ0);
        pos++;
        int typ1 = data[pos];
        serializer.writeByte((byte) typ1);
        pos++;
        if ((data[start] & 8) == 0) {
            assert pos < end;
            int len = varIntSizeAt(data, pos);
            serializer.writeBytes(data, pos, len);
            pos += len;
        }
        if ((data[start] & 4) == 0) {
            assert pos < end;
            int len = varIntSizeAt(data, pos);
            serializer.writeBytes(data, pos, len);
            pos += len;
        }
        if ((data[start] & 2) == 0) {
            assert pos < end;
            int len = varIntSizeAt(data, pos);
            serializer.writeBytes(data, pos, len);
            pos += len;
        }
        if ((data[start] & 1) == 0) {
            assert pos < end;
            int len = varIntSizeAt(data, pos);
            serializer.writeBytes(data, pos, len);
            pos += len;
        }
        assert pos < end;
        // The count is copied without a flag test because it is always stored.
        int len = varIntSizeAt(data, pos);
        serializer.writeBytes(data, pos, len);
        pos += len;
        if ((data[start + 1] & 0x80) == 0) {
            long encoded = readVarLong(data, pos);
            pos += varLongSize(encoded);
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            StoredPathStep next = StoredPathStep.createNodeRef(idpage, idslot);
            // The saved pos already lies past the link's varlong, so the continuation starts at
            // the type field.
            stack = new SerializerContinuationNextInStorage(page, start, end, pos, stack);
            stack = new ObjectTypeWriter(next, stack);
        } else {
            stack = new SerializerContinuationNextInStorage(page, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Rebuilds an entry from its serialized form. It reads both flag bytes, allocates a small
     * entry near the owner from peekOwner, copies the flags in, binds this object to the new slot,
     * and sets each present leading field through the normal writers. The link and all later
     * fields are left to continuations.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // Two flag bytes plus one byte for each present field except the local name. Example: flag
        // byte 0 with 8 and 2 set and flag byte 1 with 0x80, 4 and 0x10 set gives 2 + 1 + 1 + 1
        // (count) + 1 (type) + 1 (cardinality) + 1 (URI) = 8.
        int len = 2;
        if ((flags[0] & 8) == 0) {
            len++;
        }
        if ((flags[0] & 4) == 0) {
            len++;
        }
        if ((flags[0] & 2) == 0) {
            len++;
        }
        if ((flags[0] & 1) == 0) {
            len++;
        }
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        if ((flags[1] & 4) == 0) {
            len++;
        }
        if ((flags[1] & 2) == 0) {
            len++;
        }
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation has to come before the setters, because every writer resolves the entry
        // through getPage and getSlot.
        setLocation(page, slot);
        if ((flags[0] & 8) == 0) {
            int value = deserializer.readInt();
            setFirstChildValue(value);
        }
        if ((flags[0] & 4) == 0) {
            int value = deserializer.readInt();
            setNextSiblingValue(value);
        }
        if ((flags[0] & 2) == 0) {
            int value = deserializer.readInt();
            setFirstChildStep(value);
        }
        if ((flags[0] & 1) == 0) {
            int value = deserializer.readInt();
            setNextSiblingStep(value);
        }
        int value = deserializer.readInt();
        setNumNextInStorage(value);
        if ((flags[1] & 0x80) == 0) {
            // readByte yields a byte widened to int, so a stream byte 0x80 arrives as -128,
            // meaning no linked object follows. Otherwise a placeholder step is pushed as a
            // SerializedStackEntry after the continuation, and the continuation stores the link
            // when it resumes.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationNextInStorage(null, flags, stack);
            } else {
                StoredPathStep next = StoredPathStep.createTypedNodeRef(null, 0, type);
                stack = new DeserializerContinuationNextInStorage(next, flags, stack);
                stack = new SerializedStackEntry(next, stack);
            }
        } else {
            stack = new DeserializerContinuationNextInStorage(null, flags, stack);
        }
        return stack;
    }

    /**
     * Hands the next-in-storage step and the full-text info to collectObject, then collects the
     * children; either link is null when its absent bit is set.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        StoredPathStep object = readNextInStorageRef();
        collectObject(seen, todo, object);
        StoredFullTextInfo object1 = readFullTextInfoRef();
        collectObject(seen, todo, object1);
        collectChildren(seen, todo);
    }

    /**
     * These static helpers each forward directly to one varint, reference or string routine; the
     * serializer and deserializer continuations below reach those routines through them.
     */
    public static int readFieldSize(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static long readRefAt(byte[] data, int pos) {
        return readVarLong(data, pos);
    }

    public static int refEncodedLength(long encoded) {
        return varLongSize(encoded);
    }

    public static long refOffsetDelta(long encoded) {
        return zigzagDecode(encoded);
    }

    public static Page pageOf(PathSpecRecord node, long id) {
        return node.findPage(id);
    }

    public static int slotOfRef(long id) {
        return slotOf(id);
    }

    public static int readFieldSizeAt(byte[] data, int pos) {
        return varIntSizeAt(data, pos);
    }

    public static int readIntAt(byte[] data, int pos) {
        return readVarInt(data, pos);
    }

    public static int encodedLengthOf(int len) {
        return varIntSize(len);
    }

    public static long readStringIdAt(byte[] data, int pos) {
        return readStringId(data, pos);
    }

    public static void writeStringIdRef(Serializer serializer, BaseSession session, long stringId) throws IOException {
        writeString(serializer, session, stringId);
    }

    public static long readLongIdAt(byte[] data, int pos) {
        return readStringId(data, pos);
    }

    public static void writeLongIdRef(Serializer serializer, BaseSession session, long stringId) throws IOException {
        writeString(serializer, session, stringId);
    }

    /**
     * Setter bridges used by the deserializer continuations; they write through the store methods
     * and do not unpin.
     */
    public static void storeNextInStorageOf(PathSpecRecord node, StoredPathStep next) {
        node.storeNextInStorage(next);
    }

    public static void setTypeOf(PathSpecRecord node, int type) {
        node.storeType(type);
    }

    public static void storeFullTextInfoOf(PathSpecRecord node, StoredFullTextInfo info) {
        node.storeFullTextInfo(info);
    }

    public static void setCardinalityOf(PathSpecRecord node, int cardinality) {
        node.storeCardinality(cardinality);
    }

    public static void setURIOf(PathSpecRecord node, String uri) {
        node.storeURI(uri);
    }

    public static void setLocalnameOf(PathSpecRecord node, String localname) {
        node.storeLocalname(localname);
    }

    /**
     * Runs as the last deserialization step. It stores the resolved full-text link, then reads the
     * cardinality, URI and local name in storage order, each only when its absent bit is clear in
     * the saved flags, and finally calls readExtra.
     */
    private class DeserializerContinuationFullTextInfo extends Continuation {
        private final StoredFullTextInfo linkRef;
        private final byte[] flags;

        public DeserializerContinuationFullTextInfo(StoredFullTextInfo value, byte[] flags, Continuation stack) {
            super(stack);
            linkRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (linkRef != null) {
                PathSpecRecord.storeFullTextInfoOf(PathSpecRecord.this, linkRef);
            }
            // The saved flags, not the entry, decide what to read, so the stream order must match
            // the order writeInto and the serializer continuations used.
            if ((flags[1] & 2) == 0) {
                int value = deserializer.readInt();
                PathSpecRecord.setCardinalityOf(PathSpecRecord.this, value);
            }
            if ((flags[1] & 0x20) == 0) {
                String value = deserializer.readString();
                PathSpecRecord.setURIOf(PathSpecRecord.this, value);
            }
            if ((flags[1] & 0x10) == 0) {
                String value = deserializer.readString();
                PathSpecRecord.setLocalnameOf(PathSpecRecord.this, value);
            }
            PathSpecRecord.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Resumes once the linked step has been handled. It stores the link, reads the type if
     * present, then handles the full-text link the way readInto handles next-in-storage, with -128
     * meaning no object follows.
     */
    private class DeserializerContinuationNextInStorage extends Continuation {
        private final StoredPathStep nextRef;
        private final byte[] flags;

        public DeserializerContinuationNextInStorage(StoredPathStep value, byte[] flags, Continuation stack) {
            super(stack);
            nextRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (nextRef != null) {
                PathSpecRecord.storeNextInStorageOf(PathSpecRecord.this, nextRef);
            }
            if ((flags[1] & 0x40) == 0) {
                int value = deserializer.readInt();
                PathSpecRecord.setTypeOf(PathSpecRecord.this, value);
            }
            if ((flags[1] & 4) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationFullTextInfo(null, flags, stack);
                } else {
                    // The info placeholder gets a null page and slot 0, and SerializedStackEntry
                    // sits above the continuation that later stores it.
                    StoredFullTextInfo value = StoredFullTextInfo.fromPageTyped(null, 0, type);
                    stack = new DeserializerContinuationFullTextInfo(value, flags, stack);
                    stack = new SerializedStackEntry(value, stack);
                }
            } else {
                stack = new DeserializerContinuationFullTextInfo(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Writes the fields after the full-text link from the saved cursor. Cardinality goes out as
     * raw varint bytes; the URI and local name go out as length-prefixed bytes or, when external,
     * through writeString with their id. writeExtra follows.
     */
    private class SerializerContinuationFullTextInfo extends SerializerContinuation {
        public SerializerContinuationFullTextInfo(Page page, int start, int end, int pos, SerializeStack next) {
            super(page, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            // The page bytes are read again when this runs, and freeSpace serves as the read
            // cursor, starting at the position saved by the previous step.
            byte[] data = slotPage.getData();
            if ((data[start + 1] & 2) == 0) {
                assert freeSpace < end;
                int len = PathSpecRecord.readFieldSizeAt(data, freeSpace);
                serializer.writeBytes(data, freeSpace, len);
                freeSpace += len;
            }
            if ((data[start + 1] & 0x20) == 0) {
                assert freeSpace < end;
                int len = PathSpecRecord.readIntAt(data, freeSpace);
                freeSpace += PathSpecRecord.encodedLengthOf(len);
                assert freeSpace <= end;
                // A leading zero byte in a non-empty URI marks an external id, which is expanded
                // into the string itself rather than copied as 8 raw bytes.
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = PathSpecRecord.readStringIdAt(data, freeSpace);
                    PathSpecRecord.writeStringIdRef(serializer, PathSpecRecord.this.getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            if ((data[start + 1] & 0x10) == 0) {
                // The local name has no prefix, so its length is end minus the cursor.
                int len = end - freeSpace;
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = PathSpecRecord.readLongIdAt(data, freeSpace);
                    PathSpecRecord.writeLongIdRef(serializer, PathSpecRecord.this.getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
            PathSpecRecord.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Writes the type bytes, then handles the full-text link. When the link is present, the
     * referenced info is pushed as an ObjectTypeWriter after the continuation for the remaining
     * fields, mirroring how writeInto handles next-in-storage.
     */
    private class SerializerContinuationNextInStorage extends SerializerContinuation {
        public SerializerContinuationNextInStorage(Page page, int start, int end, int pos, SerializeStack next) {
            super(page, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            if ((data[start + 1] & 0x40) == 0) {
                assert freeSpace < end;
                int len = PathSpecRecord.readFieldSize(data, freeSpace);
                serializer.writeBytes(data, freeSpace, len);
                freeSpace += len;
            }
            if ((data[start + 1] & 4) == 0) {
                long encoded = PathSpecRecord.readRefAt(data, freeSpace);
                // The cursor moves past the link's varlong before it is saved into the next
                // continuation, so cardinality is read from the right place.
                freeSpace += PathSpecRecord.refEncodedLength(encoded);
                long diff = PathSpecRecord.refOffsetDelta(encoded);
                long id = PathSpecRecord.this.getObjectId() + diff;
                Page idpage = PathSpecRecord.pageOf(PathSpecRecord.this, id);
                int idslot = PathSpecRecord.slotOfRef(id);
                StoredFullTextInfo value = StoredFullTextInfo.fromPage(idpage, idslot);
                stack = new SerializerContinuationFullTextInfo(slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(value, stack);
            } else {
                stack = new SerializerContinuationFullTextInfo(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }
}
