/*
 * Stores and edits entity-style nodes as variable-length byte records in page slots, together with
 * the sibling links that chain them into a node list. create and readInto allocate a record next
 * to the owner's page and lay out its fields. The get and set methods find one field by stepping
 * over the earlier ones as the flag byte directs, and resize the record in place with removeBytes
 * or makeRoom. Strings whose UTF-8 form is longer than a fifth of the page size live outside the
 * record as an 8-byte id made by createString, later updated with appendString or released with
 * freeString and releaseStrings. Public accessors take the session's read or write lock before
 * calling private raw methods, while collectReferences uses the unlocked variants, and writeInto
 * and readInto move a record to and from a stream with its sibling links dropped.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for an entity-like node stored as one variable-length record in a page slot. Every accessor
 * first resolves the slot, follows a forwarding record if there is one, and then decodes fields in
 * a fixed order. So any change to field order must be made in create, all readers, all writers,
 * beforeDelete, serialize and deserialize together.
 */
public abstract class EntityRecord extends PersistentNode {

    public EntityRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps the given page and slot in an Entity without touching the record bytes, so a dead or
     * forwarded slot is only noticed by the first accessor that reads it.
     */
    public static Entity entityForSlot(Page page, int slot) {
        return new Entity(page, slot);
    }

    /**
     * Same construction as entityForSlot: a plain Entity over the page and slot, with nothing read
     * from the record.
     */
    public static Entity forSlotTyped(Page page, int slot, int type) {
        return new Entity(page, slot);
    }

    /**
     * Builds a new record in two passes. First it sums the field sizes into len while remembering
     * each field's offset, then it allocates exactly len bytes and writes the header, flags and
     * strings at those offsets. A null optional string takes no bytes and is marked by a flag bit
     * instead. Example, assuming one-byte varints for small lengths: name "abc", system id
     * "s.dtd", no public id and notation "gif" give len 2+1+3+1+5+3 = 15, with the name at 3, the
     * system id length at 6 and the notation at 12.
     */
    public static Entity create(DocumentNode owner, int Type, int NodeType, String Name, String SystemId, String PublicId, String Notation) {
        final BaseSession session = owner.getSession();
        int len = 0;

        // The type byte and the flag byte occupy offsets 0 and 1. No bytes are reserved for
        // sibling references, because the flags written below mark both siblings absent.
        int offsetTy_NT_RO_FF = len;
        len += 2;

        final int offsetFirstChildRef = len;

        final int offsetLastChildRef = len;

        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        final int offsetlengthName = len;
        lengthName = Page.getUtf8Length(Name);
        // A name longer than a fifth of the page size is not stored inline. The slot holds only an
        // 8-byte string id, so the recorded length becomes 8. With a 4096-byte page the limit is
        // 4096/5 = 819, so a 1000-byte name costs 8 bytes plus its length prefix.
        if (lengthName > session.getPageSize() / 5) {
            bigName = true;
            lengthName = 8;
        }
        len += varIntSize(lengthName);
        offsetName = len;
        len += lengthName;

        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        final int offsetlengthSystemId = len;
        // SystemId and PublicId follow the same size rule as the name, but they take space only
        // when non-null. Otherwise their offsets stay at the current len and are never used for
        // writing.
        if (SystemId != null) {
            lengthSystemId = Page.getUtf8Length(SystemId);
            if (lengthSystemId > session.getPageSize() / 5) {
                bigSystemId = true;
                lengthSystemId = 8;
            }
            len += varIntSize(lengthSystemId);
            offsetSystemId = len;
            len += lengthSystemId;
        }

        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        final int offsetlengthPublicId = len;
        if (PublicId != null) {
            lengthPublicId = Page.getUtf8Length(PublicId);
            if (lengthPublicId > session.getPageSize() / 5) {
                bigPublicId = true;
                lengthPublicId = 8;
            }
            len += varIntSize(lengthPublicId);
            offsetPublicId = len;
            len += lengthPublicId;
        }

        int offsetNotation = len;
        int lengthNotation = 0;
        boolean bigNotation = false;
        // The notation is the last field and, unlike the others, gets no length prefix. Readers
        // take everything from its start to the record end, so it must stay last and nothing may
        // follow it.
        if (Notation != null) {
            lengthNotation = Page.getUtf8Length(Notation);
            if (lengthNotation > session.getPageSize() / 5) {
                bigNotation = true;
                lengthNotation = 8;
            }
            len += lengthNotation;
        }

        // Allocation is asked for relative to the owner's page number. The returned value packs
        // page and slot, which getPageOf and slotOf split apart. The slot's start offset is read
        // from its slot-table entry, and the field offsets computed above are added to it.
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Type goes into the top two bits and NodeType into the low six. Each is masked first so
        // stray high bits cannot spill into the other part. For Type 2 and NodeType 5 the byte
        // becomes (2<<6)|5 = 0x85.
        data[start + offsetTy_NT_RO_FF] &= ~(0x3 << 6);
        data[start + offsetTy_NT_RO_FF] |= (Type & 0x3) << 6;
        data[start + offsetTy_NT_RO_FF] &= ~(0x3f << 0);
        data[start + offsetTy_NT_RO_FF] |= (NodeType & 0x3f) << 0;
        // The flag byte starts as 1 and then gains 0x40 and 0x10, so the record claims neither a
        // next nor a previous sibling. That matches the zero sibling bytes reserved above, and
        // readers therefore find the name length right at offset 2.
        data[start + offsetTy_NT_RO_FF + 1] = 1;
        data[start + offsetTy_NT_RO_FF + 1] |= 0x40;
        data[start + offsetTy_NT_RO_FF + 1] |= 0x10;

        writeVarInt(data, start + offsetlengthName, lengthName);
        // For a big name the external string is created first, and the writable buffer is fetched
        // again before the id is stored. That way the write lands in the page's current array
        // rather than one obtained before createString ran. The system id, public id and notation
        // branches repeat this sequence.
        if (bigName) {
            final long ownerId = owner.getPageNumber();
            final long stringId = createString(session, ownerId, Name);
            data = page.getDataForWrite();
            writeStringId(data, start + offsetName, stringId);
        } else {
            Page.writeString(data, start + offsetName, Name);
        }
        // A null string only sets its absent bit: 0x08 for the system id, 0x04 for the public id,
        // 0x02 for the notation. Readers and writers test these bits to decide whether the field
        // exists and must be skipped.
        if (SystemId == null) {
            data[start + offsetTy_NT_RO_FF + 1] |= 0x08;
        } else {
            writeVarInt(data, start + offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) {
                final long ownerId = owner.getPageNumber();
                final long stringId = createString(session, ownerId, SystemId);
                data = page.getDataForWrite();
                writeStringId(data, start + offsetSystemId, stringId);
            } else {
                Page.writeString(data, start + offsetSystemId, SystemId);
            }
        }
        if (PublicId == null) {
            data[start + offsetTy_NT_RO_FF + 1] |= 0x04;
        } else {
            writeVarInt(data, start + offsetlengthPublicId, lengthPublicId);
            if (bigPublicId) {
                final long ownerId = owner.getPageNumber();
                final long stringId = createString(session, ownerId, PublicId);
                data = page.getDataForWrite();
                writeStringId(data, start + offsetPublicId, stringId);
            } else {
                Page.writeString(data, start + offsetPublicId, PublicId);
            }
        }
        // No length is written for the notation, matching the size pass above, so an inline
        // notation's bytes end exactly at the record end.
        if (Notation == null) {
            data[start + offsetTy_NT_RO_FF + 1] |= 0x02;
        } else {
            if (bigNotation) {
                final long ownerId = owner.getPageNumber();
                final long stringId = createString(session, ownerId, Notation);
                data = page.getDataForWrite();
                writeStringId(data, start + offsetNotation, stringId);
            } else {
                Page.writeString(data, start + offsetNotation, Notation);
            }
        }
        return new Entity(page, slot);
    }

    /**
     * Fetches the page numbered by getOwnerId through the session and returns the document node at
     * slot 0 of that page. It takes no lock and does not read this record's bytes.
     */
    public DocumentNode getDocument() {
        final long id = getOwnerId();
        final Page page = getSession().getPage(id);
        return (DocumentNode.get(page, 0));
    }

    @Override
    public boolean getReadOnly() {
        // The record's start and end offsets come from two adjacent slot-table entries, with end
        // stored two bytes below start. An end that is not past start means the slot has been
        // freed, reported as OBJECT_DEAD with the class, page and slot.
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding stub instead of a type byte. With -128
        // the target is stored right after it as a zigzag varlong offset from this object's id, so
        // a decoded -2 means object id getObjectId() - 2. With -127 the target comes from
        // getForwardedId. The code then switches to the target page and slot and reads that
        // record's bounds instead.
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            // The assertion checks the target slot against the unsigned short stored at offset 27
            // of the target page.
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        // Read-only is the high bit of the flag byte, tested on the resolved record rather than on
        // the forwarding stub.
        int fs = start;
        fs += 1;
        return ((data[fs] & 0x80) != 0);
    }

    @Override
    public void setReadOnly(final boolean v) {
        Page slotpage = getPage();
        // Writable buffers are taken for both the stub's page and the target page. Only bit 0x80
        // changes, so the record size and the other flags stay as they were.
        byte[] data = slotpage.getDataForWrite();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int fs = start;
        fs += 1;
        if (v) {
            data[fs] |= 0x80;
        } else {
            data[fs] &= ~0x80;
        }
    }

    /**
     * Decodes the next-sibling reference. Flag 0x40 means none, 0x20 means the sibling is the very
     * next object id, and otherwise a zigzag varlong at offset 2 holds the id difference. Example:
     * a stored varlong of 5 zigzag-decodes to -3, giving object id getObjectId() - 3, which
     * findPage and slotOf turn back into a page and slot.
     */
    private PersistentNode nextSiblingRaw() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x40) != 0) {
            return (null);
        }
        long diff;
        if ((data[start + 1] & 0x20) != 0) {
            diff = 1;
        } else {
            int fs = start;
            fs += 2;
            assert fs < end;
            final long d = readVarLong(data, fs);
            diff = zigzagDecode(d);
        }
        // The difference is always added to this node's own object id, even when the record has
        // been forwarded. Reader and writer use the same base, so moving a record does not change
        // where its links point.
        final long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        final int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    /**
     * Takes the read lock and then decodes. collectReferences reaches the same decoding through
     * nextSiblingNoCheck, which takes no lock.
     */
    public PersistentNode getNextSibling() {
        ensureReadLock();
        return nextSiblingRaw();
    }

    private PersistentNode nextSiblingNoCheck() {
        return nextSiblingRaw();
    }

    /**
     * Rewrites the next-sibling field in place with the smallest encoding: a flag for none, a flag
     * for an adjacent id, or a zigzag varlong at offset 2. It first clears whatever encoding is
     * present and notes the old varlong's size. It then removes or inserts only the difference, so
     * the previous-sibling field and the strings behind it keep their order.
     */
    private void writeNextSibling(final PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        // oldlen stays 0 when the old encoding was a flag alone. Only a stored varlong has bytes
        // to remove or reuse, and fo then points at it.
        int oldlen = 0;
        int fo = 0;
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            if ((data[start + 1] & 0x20) != 0) {
                data[start + 1] &= ~0x20;
            } else {
                int fs = start;
                fs += 2;
                fo = fs;
                assert fo < end;
                oldlen = varLongSizeAt(data, fo);
            }
        }
        // Null: set the none flag and drop the old varlong bytes, if any, which shrinks the
        // record.
        if (value == null) {
            int fs = start;
            fs += 1;
            data[fs] |= 0x40;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        // The difference to the new sibling must be non-zero, because a node cannot be its own
        // sibling.
        final long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        // A difference of exactly 1 needs no bytes at all, only flag 0x20.
        if (diff == 1) {
            int fs = start;
            fs += 1;
            data[fs] |= 0x20;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        // Zigzag maps small negative and positive differences to small unsigned values, so the
        // varlong stays short: -3 becomes 5 and 2 becomes 4. When no varlong was stored before,
        // the field is placed at offset 2, directly after the flag byte.
        final long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;
            fo = fs;
        }
        final int len = varLongSize(d);
        // Only the size difference is moved. With an old 1-byte varlong and a new 2-byte one,
        // makeRoom inserts one byte at fo; in the reverse case removeBytes takes one out.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // A true result from makeRoom is treated as meaning the buffer and slot may have
            // changed. The record is located again from this node, following any new forwarding
            // stub, and fo is rebuilt from its distance to the record start, so the value lands in
            // the same field.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset2);
                end = Page.readUnsignedShort(data, offset2 - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                            getName() + "(" + getPageNumber() + ", " +
                            getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps =
                        (data[start] == (-128) ? (getObjectId() +
                            zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset3);
                    end = Page.readUnsignedShort(data, offset3 - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // At this point fo has exactly len bytes free for the encoded difference.
        writeVarLong(data, fo, d);
    }

    /**
     * The write lock is taken here, because writeNextSibling takes none.
     */
    public void setNextSibling(final PersistentNode value) {
        ensureWriteLock();
        writeNextSibling(value);
    }

    /**
     * The previous sibling has no adjacent shortcut: it is either absent (0x10) or a zigzag
     * varlong stored right after the next-sibling varlong. The size of that varlong is skipped
     * first whenever it exists.
     */
    private PersistentNode previousSiblingRaw() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x10) != 0) {
            return (null);
        }
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        final long d = readVarLong(data, fs);
        final long diff = zigzagDecode(d);
        final long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        final int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    /**
     * Read-locked entry point. previousSiblingNoCheck gives the same result without taking the
     * lock.
     */
    public PersistentNode getPreviousSibling() {
        ensureReadLock();
        return previousSiblingRaw();
    }

    private PersistentNode previousSiblingNoCheck() {
        return previousSiblingRaw();
    }

    /**
     * Uses the same resize pattern as writeNextSibling, but this field sits after the next-sibling
     * varlong. Its offset therefore depends on the next-sibling flags at the time of the call.
     */
    private void writePreviousSibling(final PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // If the field was absent, its flag is cleared now and oldlen stays 0, so a non-null value
        // later inserts bytes. For a null value the flag is simply set again and nothing is
        // removed.
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs += 1;
            data[fs] |= 0x10;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        // Even a difference of 1 is stored as a varlong here, because the flag byte has no
        // adjacent bit for the previous sibling.
        final long diff = value.getObjectId() - getObjectId();
        assert (diff != 0) : diff;
        final long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        final int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset2);
                end = Page.readUnsignedShort(data, offset2 - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                            getName() + "(" + getPageNumber() + ", " +
                            getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps =
                        (data[start] == (-128) ? (getObjectId() +
                            zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset3);
                    end = Page.readUnsignedShort(data, offset3 - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    public void setPreviousSibling(final PersistentNode value) {
        ensureWriteLock();
        writePreviousSibling(value);
    }

    /**
     * Finds the name by skipping the two header bytes and whichever sibling varlongs the flags say
     * are present. The name is mandatory, so there is no absent check.
     */
    private String readName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // A non-empty field whose first byte is zero is read as an 8-byte external string id and
        // fetched with readString. Anything else is decoded inline from fs to stringend.
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return (readString(getSession(), stringId));
        }
        return (Page.decodeString(data, fs, stringend));
    }

    /**
     * Takes the read lock before decoding. getSystemId, getPublicId and getNotationName follow the
     * same pattern.
     */
    public String getName() {
        ensureReadLock();
        return readName();
    }

    /**
     * Replaces the name, resizing only the inline part and keeping the external storage in step
     * with it. The old field size includes its length prefix. Any old external id is saved in
     * wasBigString before the bytes are touched, because the resize may overwrite them.
     */
    private void writeNameString(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        final int stringlength = readVarInt(data, fo);
        final int stringlengthlength = varIntSize(stringlength);
        final int stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
        }
        // The size limit uses the current page size. A value above it is stored as an 8-byte id,
        // so the new field needs 8 bytes plus its prefix.
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
        }
        final int stringlength2 = len;
        final int stringlengthlength2 = varIntSize(stringlength2);
        len += stringlengthlength2;
        // removeBytes and makeRoom cut or insert only the difference at the field start, leaving
        // the fields that follow intact. Both the old and the new size include the length prefix.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                final int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                final int offset2 = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset2);
                end = Page.readUnsignedShort(data, offset2 - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                            getName() + "(" + getPageNumber() + ", " +
                            getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps =
                        (data[start] == (-128) ? (getObjectId() +
                            zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    final int offset3 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset3);
                    end = Page.readUnsignedShort(data, offset3 - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The new length prefix is always written, even when the size did not change.
        writeVarInt(data, fo, stringlength2);
        fo += stringlengthlength2;

        // Four cases follow. Big to big: the id bytes are already in place, so appendString is
        // called with the existing id. Small to big: a new string is created and its id written.
        // Big to small: the old external string is freed before the inline bytes are written.
        // Small to small: the bytes are simply overwritten. The buffer is fetched again after
        // calls that may touch other pages.
        if (bigString) {
            if (wasBigString != 0) {
                appendString(getSession(), getOwnerId(), wasBigString, value);
            } else {
                final long stringId = createString(getSession(), getOwnerId(), value);
                writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
        } else {
            if (wasBigString != 0) {
                freeString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    /**
     * readInto calls this private wrapper to fill in the name without taking a lock.
     */
    private void writeName(final String value) {
        writeNameString(value);
    }

    /**
     * The system id starts after the name, whose size is its varint prefix plus the stored length.
     * A set 0x08 flag returns null before the rest of the record is read.
     */
    private String readSystemId() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x08) != 0) {
            return (null);
        }
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        assert fs < end;
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return (readString(getSession(), stringId));
        }
        return (Page.decodeString(data, fs, stringend));
    }

    public String getSystemId() {
        ensureReadLock();
        return readSystemId();
    }

    /**
     * Handles both setting and clearing an optional field. If the field was absent, its flag is
     * cleared and nothing is measured. Otherwise the old field's offset, its size including the
     * prefix and any external id are captured first.
     */
    private void writeSystemIdString(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 0x08) != 0) {
            data[start + 1] &= ~0x08;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                    0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            fo = fs;
            assert fo < end;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        // Clearing frees the external string while its id is still known, then sets the absent bit
        // and removes the old field bytes.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x08;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            // When the field had been absent, fo is computed now, after the flag was cleared,
            // using the same skips the reader uses.
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                        0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    final int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    final int offset2 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset2);
                    end = Page.readUnsignedShort(data, offset2 - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                                getName() + "(" + getPageNumber() + ", " +
                                getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps =
                            (data[start] == (-128) ? (getObjectId() +
                                zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        final int offset3 = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset3);
                        end = Page.readUnsignedShort(data, offset3 - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;

            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getSession(), getOwnerId(), wasBigString,
                        value);
                } else {
                    final long stringId = createString(getSession(),
                            getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void writeSystemId(final String value) {
        writeSystemIdString(value);
    }

    /**
     * The public id comes after the system id, which is skipped only when its 0x08 flag is clear.
     */
    private String readPublicId() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x04) != 0) {
            return (null);
        }
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        final int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        final int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return (readString(getSession(), stringId));
        }
        return (Page.decodeString(data, fs, stringend));
    }

    public String getPublicId() {
        ensureReadLock();
        return readPublicId();
    }

    /**
     * Same logic as writeSystemIdString, one field further on: the offset also skips the system id
     * when it is present, and the absent bit is 0x04.
     */
    private void writePublicIdString(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 0x04) != 0) {
            data[start + 1] &= ~0x04;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                    0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            assert fo < end;
            final int stringlength = readVarInt(data, fo);
            final int stringlengthlength = varIntSize(stringlength);
            final int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x04;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                        0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    final int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    final int offset2 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset2);
                    end = Page.readUnsignedShort(data, offset2 - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                                getName() + "(" + getPageNumber() + ", " +
                                getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps =
                            (data[start] == (-128) ? (getObjectId() +
                                zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        final int offset3 = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset3);
                        end = Page.readUnsignedShort(data, offset3 - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;

            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getSession(), getOwnerId(), wasBigString,
                        value);
                } else {
                    final long stringId = createString(getSession(),
                            getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void writePublicId(final String value) {
        writePublicIdString(value);
    }

    /**
     * The notation runs from its start to the record end, so its length is not read but taken as
     * end minus start. Finding its start depends on every earlier absent bit being accurate.
     */
    private String readNotationName() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x02) != 0) {
            return (null);
        }
        int fs = start;
        fs += 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        final int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return (readString(getSession(), stringId));
        }
        return (Page.decodeString(data, fs, stringend));
    }

    public String getNotationName() {
        ensureReadLock();
        return readNotationName();
    }

    /**
     * Works like the other string writers, except that there is no length prefix. The old size is
     * simply the bytes up to the record end, and the new size is the string's UTF-8 length, or 8
     * for an external id. Because the field ends the record, a resize only moves the record end.
     */
    private void writeNotationString(final String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            final int offset2 = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 0x02) != 0) {
            data[start + 1] &= ~0x02;
        } else {
            int fs = start;
            fs += 2;
            if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                    0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            if ((data[start + 1] & 0x08) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x04) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            final int stringlength = end - fo;
            final int stringstart = fo;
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
                freeString(getSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x02;

            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 2;
                if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) ==
                        0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                if ((data[start + 1] & 0x08) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x04) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 5) {
                bigString = true;
                len = 8;
            }
            // len has no prefix added, so the comparison is between the raw string sizes.
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen) {
                if (makeRoom(data, slot, fo, len - oldlen)) {
                    final int relative = fo - start;
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    final int offset2 = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset2);
                    end = Page.readUnsignedShort(data, offset2 - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().
                                getName() + "(" + getPageNumber() + ", " +
                                getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps =
                            (data[start] == (-128) ? (getObjectId() +
                                zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
                        slotpage = findPage(refps);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refps);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        final int offset3 = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset3);
                        end = Page.readUnsignedShort(data, offset3 - 2);
                        assert end > start;
                    }
                    fo = start + relative;
                }
            }
            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getSession(), getOwnerId(), wasBigString,
                        value);
                } else {
                    final long stringId = createString(getSession(),
                            getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    private void writeNotation(final String value) {
        writeNotationString(value);
    }

    /**
     * Frees the external strings the record refers to: always the name, then the system id, public
     * id and notation when their absent bits are clear. It only reads the record, so the stored
     * ids and flags stay unchanged.
     */
    public void releaseStrings() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        int fs = start + 2;
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        int stringstart = fs;
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        stringstart += varIntSize(stringlength);
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            final long stringId = readStringId(data, stringstart);
            freeString(getSession(), getOwnerId(), stringId);
        }
        // fs is advanced past each present field after its id check, whether or not that field was
        // external, so the next field is found at the right offset.
        fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        if ((data[start + 1] & 0x08) == 0) {
            int stringstart1 = fs;
            assert fs < end;
            int stringlength1 = readVarInt(data, fs);
            stringstart1 += varIntSize(stringlength1);
            assert stringstart1 <= end;
            if (data[stringstart1] == 0 && stringlength1 > 0) {
                assert stringlength1 == 8 : stringlength1;
                final long stringId = readStringId(data, stringstart1);
                freeString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x08) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x04) == 0) {
            int stringstart2 = fs;
            assert fs < end;
            int stringlength2 = readVarInt(data, fs);
            stringstart2 += varIntSize(stringlength2);
            assert stringstart2 <= end;
            if (data[stringstart2] == 0 && stringlength2 > 0) {
                assert stringlength2 == 8 : stringlength2;
                final long stringId = readStringId(data, stringstart2);
                freeString(getSession(), getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 0x04) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The notation is bounded by the record end, as in readNotationName.
        if ((data[start + 1] & 0x02) == 0) {
            int stringstart3 = fs;
            int stringlength3 = end - stringstart3;
            assert stringstart3 <= end;
            if (data[stringstart3] == 0 && stringlength3 > 0) {
                assert stringlength3 == 8 : stringlength3;
                final long stringId = readStringId(data, stringstart3);
                freeString(getSession(), getOwnerId(), stringId);
            }
        }
    }

    // Record layout: a type byte (type:2, node type:6), a flag byte
    // (0x80 read-only, 0x40 no next sibling, 0x20 next sibling adjacent,
    // 0x10 no previous sibling, 0x08 no system id, 0x04 no public id,
    // 0x02 no notation), the optional sibling references, the name,
    // then the optional system id, public id and notation strings.
    @Override
    public SerializeStack writeInto(final Serializer serializer,
            final SerializeStack stack)
        throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        final int slot = getSlot();
        final int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" +
                    getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps =
                (data[start] == (-128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            final int slot2 = slotOf(refps);
            assert slot2 < Page.readUnsignedShort(data, 27) : slot2;
            final int offset2 = slotOffset(data, slot2);
            start = Page.readUnsignedShort(data, offset2);
            end = Page.readUnsignedShort(data, offset2 - 2);
            assert end > start;
        }
        // The type byte is copied to the stream unchanged.
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs += 1;
        // The flag byte is rewritten to say there are no siblings: 0x40 and 0x10 are set and 0x20
        // is cleared. Stored flags 0x21 become 0x51. Sibling links therefore never travel in the
        // stream, and readInto reserves no bytes for them.
        value = data[fs];
        value |= 0x40;
        value &= ~0x20;
        value |= 0x10;
        serializer.writeByte((byte) value);
        fs += 1;
        // Sibling varlongs present in the record are skipped, not written.
        if ((data[start + 1] & 0x40) == 0 && (data[start + 1] & 0x20) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
        }
        if ((data[start + 1] & 0x10) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
        }
        assert fs < end;
        int len = readVarInt(data, fs);
        fs += varIntSize(len);
        assert fs <= end;
        // External strings are expanded through writeString, while inline ones go out as their
        // stored bytes, so the stream carries string content rather than an id.
        if (data[fs] == 0 && len > 0) {
            assert len == 8;
            final long stringId = readStringId(data, fs);
            writeString(serializer, getSession(), stringId);
        } else {
            serializer.writeBytes(data, fs, len);
        }
        fs += len;
        if ((data[start + 1] & 0x08) == 0) {
            assert fs < end;
            int len1 = readVarInt(data, fs);
            fs += varIntSize(len1);
            assert fs <= end;
            if (data[fs] == 0 && len1 > 0) {
                assert len1 == 8;
                final long stringId = readStringId(data, fs);
                writeString(serializer, getSession(), stringId);
            } else {
                serializer.writeBytes(data, fs, len1);
            }
            fs += len1;
        }
        if ((data[start + 1] & 0x04) == 0) {
            assert fs < end;
            int len1 = readVarInt(data, fs);
            fs += varIntSize(len1);
            assert fs <= end;
            if (data[fs] == 0 && len1 > 0) {
                assert len1 == 8;
                final long stringId = readStringId(data, fs);
                writeString(serializer, getSession(), stringId);
            } else {
                serializer.writeBytes(data, fs, len1);
            }
            fs += len1;
        }
        // The notation length comes from the record end, as in the other notation readers.
        if ((data[start + 1] & 0x02) == 0) {
            int len1 = end - fs;
            assert fs <= end;
            if (data[fs] == 0 && len1 > 0) {
                assert len1 == 8;
                final long stringId = readStringId(data, fs);
                writeString(serializer, getSession(), stringId);
            } else {
                serializer.writeBytes(data, fs, len1);
            }
            fs += len1;
        }
        // Extra data follows all strings, and readInto reads it with readExtra at the same point.
        writeExtra(serializer);
        return (stack);
    }

    /**
     * Rebuilds a record from the two flag bytes and the strings produced by writeInto. It
     * allocates a minimal record first and then lets the normal field writers grow it, so the
     * strings end up in the same layout that create produces.
     */
    @Override
    public Continuation readInto(final BinaryDeserializer deserializer,
            final Continuation stack)
        throws IOException {
        final int numflags = 2;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        final BaseSession session = deserializer.getTypeSystem();
        // Two header bytes plus one reserved byte for each length-prefixed field that will be
        // written: always the name, and the system and public id when their absent bits are clear.
        // Each writer reads its reserved byte as the field's current length before resizing.
        // Example: system id present and public id absent give 2+1+1 = 4. The notation needs no
        // reserved byte, since its current size is end minus start.
        int len = 2;
        // These branches add a byte only if the incoming flags claim siblings, which writeInto
        // always clears.
        if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
            len++;
        }
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        len++;
        if ((flags[1] & 0x08) == 0) {
            len++;
        }
        if ((flags[1] & 0x04) == 0) {
            len++;
        }
        // The record is placed relative to the owner at the top of the deserializer's owner stack.
        final PersistentObject owner = deserializer.peekOwner();
        final long ps = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, ps);
        final int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Both bytes are copied as they are, including the read-only bit and the absent bits. The
        // writers below rely on those bits to find and size their fields.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation must come before the writers, because they find the record through getPage
        // and getSlot.
        setLocation(page, slot);
        // Strings are read and written in record order, because each writer finds its field by
        // skipping the ones before it. The notation runs to the record end and therefore has to be
        // written last.
        String value = deserializer.readString();
        writeName(value);
        if ((flags[1] & 0x08) == 0) {
            value = deserializer.readString();
            writeSystemId(value);
        }
        if ((flags[1] & 0x04) == 0) {
            value = deserializer.readString();
            writePublicId(value);
        }
        if ((flags[1] & 0x02) == 0) {
            value = deserializer.readString();
            writeNotation(value);
        }
        readExtra(deserializer);
        return (stack);
    }

    /**
     * Adds the next and previous siblings and then the children to the traversal. The NoCheck
     * variants are used so that collection takes no read lock, and a missing sibling is passed on
     * as null.
     */
    @Override
    public void collectReferences(final Set<Long> seen,
            final Collection<PersistentObject> todo) {
        // first check nextsibling
        final PersistentNode object = nextSiblingNoCheck();
        collectObject(seen, todo, object);
        // then check prevsibling
        final PersistentNode object1 = previousSiblingNoCheck();
        collectObject(seen, todo, object1);
        collectChildren(seen, todo);
    }
}
