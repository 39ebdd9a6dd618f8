/*
 * Keeps a reference to a version node and a link to a version in a compact slot record: a flag
 * byte, then the reference as a variable-length id delta when flag bit 0x40 is clear, then the
 * link, where an encoded 0 means null. Every accessor first resolves the slot, following a
 * forwarding flag to the slot that really holds the bytes, and writers resize fields in place,
 * relocating the record if growing moved it. Serialization walks the same layout through chained
 * continuations that emit or apply each field in turn.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PagedNodeReference extends PageEntry<VersionImpl> {
    public PagedNodeReference(final Page page, final int slot) {
        super(page, slot);
    }

    public static VersionNode ofSlot(final Page page, final int slot) {
        return new VersionNode(page, slot);
    }

    public static VersionNode ofSlotOfType(final Page page, final int slot, final int type) {
        return new VersionNode(page, slot);
    }

    /**
     * Creates a fresh record near the owner's page, two bytes long: one byte for the flag and one
     * for the node field. The flag is marked as holding no reference.
     */
    public static VersionNode forOwner(final LibraryChildNode owner) {
        BaseSession session = owner.getSession();
        int len = 1;
        final int offsetNext = len;
        final int offsetVersion = len;
        len += 1;

        // The page-slot value returned by allocate yields both the page and the slot below.
        final long pageSlot = allocate(session, owner.getPageNumber(), len);

        final Page page = getPageOf(session, pageSlot);
        final int slot = slotOf(pageSlot);
        final byte[] data = page.getDataForWrite();

        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);

        // Flag byte with bit 0x40 set: no reference stored yet
        data[start] = 0x3F;
        data[start] |= 0x40;

        return new VersionNode(page, slot);
    }

    /**
     * Decodes the reference field. It returns null when flag bit 0x40 says none is stored;
     * otherwise it adds the stored delta to this object's id and wraps the resulting page and
     * slot. For example, with this object at id 1000 and a stored delta of -3, the target is id
     * 997.
     */
    private VersionNode readReference() {
        flushSession();

        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        // The directory entry at offset gives the record's start, and the entry two bytes lower
        // gives its end. An empty or inverted range marks a dead object and throws OBJECT_DEAD
        // naming the class, page and slot.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // A flag byte of -128 or -127 means the record was forwarded to another slot
        if (data[start] <= -0x7f) {
            // For -128 the target is a zigzag delta stored right after the flag. For -127 the
            // target comes from getForwardedId(). All later reads use the target slot's bytes.
            long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        if ((data[start] & 0x40) != 0) {
            return null;
        }

        int pos = start;
        pos += 1;

        assert pos < end;

        long encoded = readVarLong(data, pos);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return VersionNode.ofSlot(idPage, idSlot);
    }

    /**
     * Pins before reading; peekReference reads the same field without pinning and is what
     * collectReferences uses.
     */
    public VersionNode getReference() {
        pin();
        return readReference();
    }

    private VersionNode peekReference() {
        return readReference();
    }

    /**
     * Rewrites the reference field in place. A null value sets flag bit 0x40 and drops the old
     * bytes. Any other value is stored as its id minus this object's id, and the field is resized
     * first when the encoded length changes.
     */
    private void writeReference(final VersionNode value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // Forwarding is resolved as in readReference, but on writable page data.
        if (data[start] <= -0x7f) {
            long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldLen;
        int fieldOffset;

        // With no field stored yet, the bit is cleared and fieldOffset is left at 0 to mark that
        // the field must start right after the flag. A null value then sets the bit again, so in
        // that case nothing changes.
        if ((data[start] & 0x40) != 0) {
            oldLen = 0;
            data[start] &= ~0x40;
            fieldOffset = oldLen;
        } else {
            fieldOffset = start + 1;
            assert fieldOffset < end;
            oldLen = varLongSizeAt(data, fieldOffset);
        }

        if (value == null) {
            data[start] |= 0x40;
            if (oldLen != 0) {
                removeBytes(data, slot, fieldOffset, oldLen);
            }
            return;
        }

        // The delta is relative to this object's id, so a target at 1003 from id 1000 stores delta
        // 3; a zero delta, meaning a self-reference, is asserted against.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);

        if (fieldOffset == 0) {
            fieldOffset = start + 1;
        }

        int len = varLongSize(encoded);

        // Shrinking removes the surplus bytes at the field. Growing asks makeRoom for the extra
        // bytes, and a true result means the record moved, so start, end and the forwarding check
        // are redone and the field offset is rebuilt from its distance to the old start.
        if (len < oldLen) {
            removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && makeRoom(data, slot, fieldOffset, len - oldLen)) {
            // The record moved while growing; locate it again
            int relative = fieldOffset - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }

            if (data[start] <= -0x7f) {
                long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                slotPage = findPage(refPageSlot);
                data = slotPage.getDataForWrite();
                slot = slotOf(refPageSlot);
                assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            fieldOffset = start + relative;
        }

        writeVarLong(data, fieldOffset, encoded);
    }

    /**
     * Unpins before writing, as the counterpart of getReference; applyReference writes without
     * touching the pin and is used when deserialization fills in the field.
     */
    public void setReference(final VersionNode value) {
        unpin();
        writeReference(value);
    }

    private void applyReference(final VersionNode value) {
        writeReference(value);
    }

    /**
     * Reads the node field, which follows the flag byte and, when bit 0x40 is clear, also follows
     * the reference field. An encoded 0 yields null; otherwise the id is this object's id plus the
     * delta, as for the reference.
     */
    private VersionImpl readNode() {
        flushSession();

        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -0x7f) {
            long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        pos += 1;

        if ((data[start] & 0x40) == 0) {
            pos += varLongSizeAt(data, pos);
        }

        assert pos < end;

        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }

        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;

        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return VersionImpl.wrap(idPage, idSlot);
    }

    public VersionImpl getNode() {
        pin();
        return readNode();
    }

    private VersionImpl peekNode() {
        return readNode();
    }

    /**
     * The node field always exists, so unlike writeReference there is no flag bit to toggle. Null
     * is written as encoded 0 and any other value as an id delta, and the field is resized by the
     * same shrink-or-grow steps.
     */
    private void writeNode(final VersionImpl value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -0x7f) {
            long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 1;

        if ((data[start] & 0x40) == 0) {
            pos += varLongSizeAt(data, pos);
        }

        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = varLongSizeAt(data, fieldOffset);

        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }

        int len = varLongSize(encoded);
        // Same resize rule as in writeReference: a move during makeRoom forces the record to be
        // located again before the value is written.
        if (len < oldLen) {
            removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);

            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }

            if (data[start] <= -0x7f) {
                long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
                slotPage = findPage(refPageSlot);
                data = slotPage.getDataForWrite();
                slot = slotOf(refPageSlot);
                assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }

            fieldOffset = start + relative;
        }

        writeVarLong(data, fieldOffset, encoded);
    }

    public void setNode(final VersionImpl value) {
        unpin();
        writeNode(value);
    }

    private void applyNode(final VersionImpl value) {
        writeNode(value);
    }

    /**
     * Serializes the record: the flag byte is written directly, then continuations are stacked to
     * emit the reference, when present, and the node link. When a reference exists, an
     * ObjectTypeWriter for it is pushed on top of the continuation that reads the node field
     * starting just past the reference bytes.
     */
    @Override
    public SerializeStack writeInto(final Serializer serializer, SerializeStack stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (data[start] <= -0x7f) {
            long refPageSlot = data[start] == -0x80 ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int pos = start;
        // The flag byte is copied as-is, bit 0x40 included, so readInto can tell whether a
        // reference follows.
        int value = data[pos];
        serializer.writeByte((byte)value);
        pos += 1;

        if ((data[start] & 0x40) == 0) {
            long encoded = readVarLong(data, pos);
            pos += varLongSize(encoded);
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            Page idPage = findPage(id);
            int idSlot = slotOf(id);
            VersionNode ref = VersionNode.ofSlot(idPage, idSlot);
            stack = new SerializerContinuationNext(slotPage, start, end, pos, stack);
            stack = new ObjectTypeWriter(ref, stack);
        } else {
            stack = new SerializerContinuationNext(slotPage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Rebuilds a record from the stream. It reads the flag byte, allocates a slot near the owner's
     * page sized at one byte per field present, copies the flags in and binds this object to the
     * new location. When the flag says a reference follows, a type byte of -0x80 stands for no
     * reference; otherwise a placeholder VersionNode is pushed for the deserializer to fill, and
     * DeserializerContinuationNext applies it afterwards.
     */
    @Override
    public Continuation readInto(final BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numFlags = 1;
        byte[] flags = new byte[numFlags];
        for (int i = 0; i < numFlags; i++) {
            flags[i] = deserializer.readByte();
        }

        BaseSession session = deserializer.getTypeSystem();

        // Example: flags with bit 0x40 clear give 1 + 1 + 1 = 3 bytes, and flags with it set give
        // 2 bytes; fields that need more bytes are grown later, when their values are written.
        int len = 1;
        if ((flags[0] & 0x40) == 0) {
            len += 1;
        }
        len += 1;

        PersistentObject owner = deserializer.peekOwner();
        long pageSlot = allocate(session, owner.getPageNumber(), len);

        Page page = getPageOf(session, pageSlot);
        int slot = slotOf(pageSlot);
        byte[] data = page.getDataForWrite();

        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);

        for (int i = 0; i < numFlags; i++) {
            data[start + i] = flags[i];
        }

        // Binding the location here lets the later field writes, which find the record through
        // getPage and getSlot, reach the newly allocated slot.
        setLocation(page, slot);

        if ((flags[0] & 0x40) == 0) {
            VersionNode value;
            int type = deserializer.readByte();
            if (type == -0x80) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                value = VersionNode.ofSlotOfType(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    /**
     * Adds the reference, then the node link, then the children to the traversal through
     * collectObject, reading both links with the non-pinning peek methods.
     */
    @Override
    public void collectReferences(final Set<Long> seen, final Collection<PersistentObject> todo) {
        VersionNode object = peekReference();
        collectObject(seen, todo, object);
        VersionImpl object1 = peekNode();
        collectObject(seen, todo, object1);
        collectChildren(seen, todo);
    }

    /**
     * Static forwards to helpers, used by the inner continuation classes.
     */
    public static long readPackedLong(final byte[] data, final int pos) {
        return readVarLong(data, pos);
    }

    public static int sizeOf(final long encoded) {
        return varLongSize(encoded);
    }

    public static long unpackDelta(final long encoded) {
        return zigzagDecode(encoded);
    }

    public static Page pageFor(final PagedNodeReference reference, final long id) {
        return reference.findPage(id);
    }

    public static int slotFor(final long id) {
        return slotOf(id);
    }

    public static void applyReferenceTo(final PagedNodeReference reference, final VersionNode value) {
        reference.applyReference(value);
    }

    public static void applyNodeTo(final PagedNodeReference reference, final VersionImpl value) {
        reference.applyNode(value);
    }

    /**
     * Final stacked step for the record, which hands over to writeExtra.
     */
    private class SerializerContinuationVersion extends SerializerContinuation {
        public SerializerContinuationVersion(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(final Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            PagedNodeReference.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Reads the node field at freeSpace, the read position kept by the base continuation, and
     * advances past it. It then stacks an ObjectTypeWriter for the linked version above a
     * SerializerContinuationVersion.
     */
    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(final Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            long encoded = PagedNodeReference.readPackedLong(data, freeSpace);
            freeSpace += PagedNodeReference.sizeOf(encoded);
            VersionImpl value;
            if (encoded == 0L) {
                value = null;
            } else {
                long diff = PagedNodeReference.unpackDelta(encoded);
                long id = PagedNodeReference.this.getObjectId() + diff;
                Page idPage = PagedNodeReference.pageFor(PagedNodeReference.this, id);
                int idSlot = PagedNodeReference.slotFor(id);
                value = VersionImpl.wrap(idPage, idSlot);
            }
            stack = new SerializerContinuationVersion(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

    /**
     * Applies the deserialized node link, if any, then hands over to readExtra.
     */
    private class DeserializerContinuationVersion extends Continuation {
        private final VersionImpl value;
        private final byte[] flags;

        public DeserializerContinuationVersion(final VersionImpl value, final byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(final BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                PagedNodeReference.applyNodeTo(PagedNodeReference.this, value);
            }
            PagedNodeReference.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Applies the deserialized reference, if any, then reads the node's type byte. A value of
     * -0x80 means no node; otherwise a typed placeholder is pushed for the deserializer to fill,
     * and the following version step applies it.
     */
    private class DeserializerContinuationNext extends Continuation {
        private final VersionNode value;
        private final byte[] flags;

        public DeserializerContinuationNext(final VersionNode value, final byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(final BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                PagedNodeReference.applyReferenceTo(PagedNodeReference.this, value);
            }
            int type = deserializer.readByte();
            if (type == -0x80) {
                stack = new DeserializerContinuationVersion(null, flags, stack);
            } else {
                final VersionImpl node = VersionImpl.wrapTyped((Page)null, 0, type);
                stack = new DeserializerContinuationVersion(node, flags, stack);
                stack = new SerializedStackEntry(node, stack);
            }
            return stack;
        }
    }
}
