/*
 * Reads and writes a slotted-page entry holding an optional link to a ChainedNode and an optional
 * NodeLabel, each stored as a variable-length difference from this entry's own object id. The
 * entry is a flags byte, then a target varint present only while bit 0x40 is clear, then a label
 * varint in which 0 means no label. Every accessor first resolves the slot, following a forward
 * reference when the entry has moved, and the writers resize the slot in place. writeInto and
 * readInto stream the entry through chained continuation objects that handle the target, then the
 * label, then writeExtra or readExtra.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class ValueReference extends PageEntry<NodeLabel> {
    public ValueReference(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Only wraps the page and slot; nothing is read from the page here.
     */
    public static ChainedNode ofSlot(Page page, int slot) {
        return new ChainedNode(page, slot);
    }

    public static ChainedNode ofSlotTyped(Page page, int slot, int type) {
        return new ChainedNode(page, slot);
    }

    /**
     * Allocates a two-byte entry near the owner's page and sets the 0x40 bit in the flags, so a
     * new entry has no target bytes and only the label byte follows the flags.
     */
    public static ChainedNode createAt(LibraryChildNode owner) {
        BaseSession session = owner.getSession();
        int len = 1;              // flags
        // no next pointer is stored, so the version label follows the flags
        final int offsetNext = len;
        final int offsetVersionLabel = len;
        // version label
        len++;
        // The returned id yields both the page, through getPageOf, and the slot, through slotOf.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        // The slot directory gives the entry's start at offset and its end in the short two bytes
        // before it.
        int start = Page.readUnsignedShort(data, offset);
        data[start] = (byte) 63;
        // mark the next pointer as absent
        data[start] |= (byte) 0x40;
        return ofSlot(page, slot);
    }

    /**
     * Returns null when the 0x40 bit is set; otherwise the varint right after the flags byte is
     * decoded as a signed difference and added to this entry's id. For example, an entry with id
     * 5000 whose target has id 4990 stores the encoding of -10.
     */
    private ChainedNode readTarget() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end is not past its start has no bytes, so the entry is reported dead
        // instead of being read.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // entry was moved: follow the forward reference
        if ((data[start]) <= -127) {
            // A first byte of (byte) 128 means a varint delta to the new location follows; the
            // other marker takes the id from getForwardedId(). From here on data, slot, start and
            // end describe the moved copy.
            long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                    readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs++;
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        // The delta is always added to getObjectId(), the same base writeTarget subtracts, so
        // reading and writing agree wherever the bytes now live.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return ChainedNode.ofSlot(idpage, idslot);
    }

    /**
     * Takes the read lock; peekTarget, used by collectReferences, reads the same field without it.
     */
    public ChainedNode getTarget() {
        ensureReadLock();
        return readTarget();
    }

    private ChainedNode peekTarget() {
        return readTarget();
    }

    /**
     * Covers three cases: clearing (set 0x40 and drop the old varint), first set (clear 0x40 and
     * insert the varint at start+1) and replacing (resize the old varint to the new length). Only
     * the target field's bytes change size; the flags byte stays at start.
     */
    private void writeTarget(ChainedNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // entry was moved: follow the forward reference
        if ((data[start]) <= -127) {
            long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                    readVarLong(data, start + 1)) : getForwardedId();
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
        int fo = 0;
        // An absent target has no bytes to replace, so oldlen stays 0 and fo stays 0, which below
        // means insert at start+1.
        if ((data[start] & 0x40) != 0) {
            data[start] &= ~0x40;
        } else {
            int fs = start;
            fs++;
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        // The bit is set again here, so clearing an already absent target leaves the entry as it
        // was.
        if (value == null) {
            int fs = start;
            data[fs] |= 0x40;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        // A zero delta would point the entry at itself; the assert rules that out.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs++;
            fo = fs;
        }
        // For example, if the old delta took 1 byte and the new one needs 3, makeRoom is asked for
        // 2 more bytes at fo; if 1 byte replaces 2, one byte is removed.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true the earlier data array and offsets are dropped: the entry
            // is located again from getPage(), following any forward reference, and fo is rebuilt
            // from its distance to the entry start, so the varint goes into the entry's current
            // bytes.
            if (makeRoom(data, slot, fo, len - oldlen)) {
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
                // entry was moved: follow the forward reference
                if ((data[start]) <= -127) {
                    long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                            readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Takes the write lock; assignTarget calls writeTarget without it.
     */
    public void setTarget(ChainedNode value) {
        ensureWriteLock();
        writeTarget(value);
    }

    private void writeTargetRaw(ChainedNode value) {
        writeTarget(value);
    }

    /**
     * Skips the flags byte and, when 0x40 is clear, the target varint, then reads the label
     * varint. A stored 0 means no label and returns null; any other value is a delta from this
     * entry's id.
     */
    private NodeLabel readValue() {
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
        // entry was moved: follow the forward reference
        if ((data[start]) <= -127) {
            long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                    readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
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
        long d = readVarLong(data, fs);
        if (d == 0) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return NodeLabel.wrap(idpage, idslot);
    }

    /**
     * Takes the read lock before reading; readValueRaw skips it.
     */
    public NodeLabel readLabelUnderLock() {
        ensureReadLock();
        return readValue();
    }

    private NodeLabel readValueRaw() {
        return readValue();
    }

    /**
     * Unlike the target, the label field is always present, so oldlen is always the size of the
     * current varint, and a null label is written as 0 instead of having its bytes removed.
     */
    private void writeValue(NodeLabel value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // entry was moved: follow the forward reference
        if ((data[start]) <= -127) {
            long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                    readVarLong(data, start + 1)) : getForwardedId();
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
        int fo = 0;
        int fs = start;
        fs++;
        if ((data[start] & 0x40) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        // 0 is the marker readValue turns into null; the assert below keeps a real label's delta
        // nonzero.
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Same relocation handling as in writeTarget: after makeRoom returns true the slot is
            // resolved again and fo is rebuilt relative to the new start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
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
                // entry was moved: follow the forward reference
                if ((data[start]) <= -127) {
                    long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                            readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    /**
     * Takes the write lock; assignValue calls writeValue without it.
     */
    public void setValue(NodeLabel value) {
        ensureWriteLock();
        writeValue(value);
    }

    private void writeValueRaw(NodeLabel value) {
        writeValue(value);
    }

    /**
     * Writes the flags byte directly, then returns a continuation chain rather than recursing into
     * the linked objects. When a target exists, its ObjectTypeWriter sits over a
     * SerializerContinuationNext that resumes at the label varint; otherwise only the continuation
     * is added.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // entry was moved: follow the forward reference
        if ((data[start]) <= -127) {
            long refps = data[start] == (byte) 128 ? getObjectId() + zigzagDecode(
                    readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        if ((data[start] & 0x40) == 0) {
            // fs is moved past the target varint so that the continuation starts at the label.
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            ChainedNode next = ChainedNode.ofSlot(idpage, idslot);
            // The continuation is added first and the writer on top of it, so the head of the
            // returned chain is the target's writer.
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(next, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    /**
     * Rebuilds an entry in the order writeInto produced it: flags byte, then a type byte and
     * object for the target, then the label, then readExtra. The slot gets one byte per present
     * field; assignTarget and assignValue can grow it later to the real varint lengths.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // With 0x40 clear len ends at 3 (flags, target, label); with it set, len is 2.
        int len = 1;              // flags
        // next pointer
        if ((flags[0] & 0x40) == 0) {
            ++len;
        }
        // version label
        ++len;
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // This object is bound to the new slot here, before any continuation calls assignTarget or
        // assignValue on it.
        setLocation(page, slot);
        if ((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 yields a null target and no SerializedStackEntry.
            if (type == -128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // A placeholder with no page is built from the type; the SerializedStackEntry goes
                // on top of DeserializerContinuationNext, which later stores the placeholder as
                // the target.
                ChainedNode value = ChainedNode.ofSlotTyped((Page) null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    /**
     * Reads the target and the label through the unlocked readers; null results are passed on to
     * collectObject as they are.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        ChainedNode object = peekTarget();
        collectObject(seen, todo, object);
        NodeLabel label = readValueRaw();
        collectObject(seen, todo, label);
        collectChildren(seen, todo);
    }

    /**
     * Static forwarders to inherited helpers; the serializer and deserializer continuations below
     * call them.
     */
    public static long readLongAt(byte[] data, int offset) {
        return readVarLong(data, offset);
    }

    public static int encodedLength(long value) {
        return varLongSize(value);
    }

    public static long decodeOffset(long value) {
        return zigzagDecode(value);
    }

    public static Page pageOf(ValueReference ref, long pageId) {
        return ref.findPage(pageId);
    }

    public static int idSlotOf(long id) {
        return slotOf(id);
    }

    /**
     * Writes without taking the write lock, unlike setTarget.
     */
    public static void assignTarget(ValueReference ref, ChainedNode value) {
        ref.writeTargetRaw(value);
    }

    public static void assignValue(ValueReference ref, NodeLabel value) {
        ref.writeValueRaw(value);
    }

    /**
     * Deserialization step after the target: stores the target if one was read, then reads the
     * label's type byte and queues the label step the same way readInto queued this one.
     */
    private class DeserializerContinuationNext extends Continuation {
        private final ChainedNode value;
        private final byte[] flags;

        public DeserializerContinuationNext(ChainedNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                assignTarget(ValueReference.this, value);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationVersionLabel(null, flags, stack);
            } else {
                NodeLabel label = NodeLabel.wrapTyped(null, 0, type);
                stack = new DeserializerContinuationVersionLabel(label, flags, stack);
                stack = new SerializedStackEntry(label, stack);
            }
            return stack;
        }
    }

    /**
     * Final deserialization step: stores the label if one was read, then hands the stream to
     * readExtra.
     */
    private class DeserializerContinuationVersionLabel extends Continuation {
        private final NodeLabel value;
        private final byte[] flags;

        public DeserializerContinuationVersionLabel(NodeLabel value, byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                assignValue(ValueReference.this, value);
            }
            ValueReference.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Resumes at the label varint: decodes it, with 0 giving a null label, adds the final step and
     * puts the label's ObjectTypeWriter at the head of the chain.
     */
    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            long d = readLongAt(data, freeSpace);
            // freeSpace is moved past the label varint before the final step is built.
            freeSpace += encodedLength(d);
            NodeLabel value;
            if (d == 0) {
                value = null;
            } else {
                long diff = decodeOffset(d);
                long id = ValueReference.this.getObjectId() + diff;
                Page idpage = pageOf(ValueReference.this, id);
                int idslot = idSlotOf(id);
                value = NodeLabel.wrap(idpage, idslot);
            }
            stack = new SerializerContinuationVersionLabel(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

    /**
     * Final serialization step: after the label, the rest of the entry is left to writeExtra.
     */
    private class SerializerContinuationVersionLabel extends SerializerContinuation {
        public SerializerContinuationVersionLabel(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            ValueReference.this.writeExtra(serializer);
            return stack;
        }
    }
}
