/*
 * Stores, in one page slot, a flag byte, an optional reference to a BranchListEntry and a
 * reference to a BranchImpl. Each reference is kept as a variable-length code for the target's
 * object id relative to this object's id. Every accessor first resolves the slot from the slot
 * directory, treats end <= start as a dead object, and follows one forward when the flag byte is
 * -128 or -127. Writes resize the record in place, and serialization runs as chained continuations
 * that handle the flag, the reference, the branch and the extra data, in that order.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageReferenceSlot extends PageEntry<BranchImpl>
{
    public PageReferenceSlot(Page page, int slot)
    {
        super(page, slot);
    }

    public static BranchListEntry ofSlot(Page page, int slot)
    {
        return new BranchListEntry(page, slot);
    }

    public static BranchListEntry ofTypedSlot(Page page, int slot, int type)
    {
        return new BranchListEntry(page, slot);
    }

    /**
     * Creates a two-byte record near the owner's page: the flag byte, then one byte for the branch
     * code. The reference takes no space because the flag marks it absent.
     */
    public static BranchListEntry allocate(LibraryChildNode owner)
    {
        BaseSession session = owner.getSession();
        int len = 1;
        int offsetNext = len;
        int offsetBranch = len;
        len++;
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // flag byte: no reference stored yet
        data[start] = (byte)0x3F;
        // Bit 0x40 is what every reader tests for an absent reference, so the flag byte ends as
        // 0x7F, which is positive and therefore never read as a forward marker.
        data[start] |= 0x40;
        return new BranchListEntry(page, slot);
    }
    
    /**
     * Returns null when the flag's 0x40 bit says no reference is stored. Otherwise it decodes the
     * first code after the flag byte as an offset from this object's id and builds a
     * BranchListEntry at the page and slot of the resulting id.
     */
    private BranchListEntry readReference()
    {
        ensureReadLock();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The directory entry two bytes before the start gives the record's end. An end that is
        // not past the start means the object is dead, and an exception is thrown.
        int end = Page.readUnsignedShort(data, offset-2);
        if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                  getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        // A flag of -128 carries the target id as a zigzag-decoded offset right after the flag,
        // while -127 takes the id from getForwardedId(). The record is then re-read at that page
        // and slot; only this one hop is followed.
        if(data[start] <= -127) {
            long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            // The unsigned short at offset 27 of the page bounds the slot number, as this
            // assertion checks.
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // flag set: no reference stored
        if((data[start] & 0x40) != 0) return null;
        int fs = start + 1; // first reference
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId()+diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return BranchListEntry.ofSlot(idpage, idslot);
    }
    
    public BranchListEntry getReference()
    {
        ensureReadLock();
        return readReference();
    }

    private BranchListEntry readReferenceRaw()
    {
        return readReference();
    }

    /**
     * Rewrites the reference code in place, resizing only its own bytes so that the branch code
     * after it keeps its contents. setReference takes the write lock first, while writeRef reaches
     * this method through writeReferenceRaw without taking a lock.
     */
    private void writeReference(BranchListEntry value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                  getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        if(data[start] <= -127) {
            long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        // When no reference was stored, oldlen and fo stay 0, which later makes the code insert
        // new bytes rather than replace old ones.
        int oldlen = 0;
        int fo = 0;
        if((data[start] & 0x40) != 0) {
            // Reference was empty: clear the flag
            data[start] &= ~0x40;
        } else {
            int fs = start + 1; // first reference
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        // A null value sets the flag again and removes the old code bytes. For example, dropping a
        // 2-byte code moves the branch code 2 bytes closer to the flag.
        if(value == null) {
            data[start] |= 0x40;
            if(oldlen != 0) removeBytes(data, slot, fo, oldlen);
            return;
        }
        // The target is stored as its id difference from this object, so nearby objects take short
        // codes. The assertion excludes a zero difference, which would be a self reference.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0: diff;
        long d = zigzagEncode(diff);
        // With no earlier reference, the new code goes directly after the flag byte, ahead of the
        // branch code.
        if(fo == 0) {
            int fs = start + 1; // first reference
            fo = fs;
        }
        // Only the size difference is moved. A 1-byte code replacing a 3-byte one removes 2 bytes;
        // a 2-byte code replacing no code makes room for 2.
        int len = varLongSize(d);
        if(len < oldlen) {
            removeBytes(data, slot, fo, oldlen-len);
        } else if(len > oldlen) {
            // A true result from makeRoom is treated as a moved record, so the cached page, data,
            // slot and start are not reused. The record is resolved again through the directory,
            // following a forward if present.
            if(makeRoom(data, slot, fo, len-oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                          getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                if(data[start] <= -127) {
                    long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                // relative is the code's distance from the record start, 1 for the reference, so
                // the code lands at the same place inside the moved record.
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    public void setReference(BranchListEntry value)
    {
        ensureWriteLock();
        writeReference(value);
    }

    private void writeReferenceRaw(BranchListEntry value)
    {
        writeReference(value);
    }

    /**
     * The branch code sits directly after the flag byte when no reference is stored, and after the
     * reference code otherwise. A code of 0 yields null; any other code is decoded as an id offset
     * and turned into a BranchImpl at that page and slot.
     */
    private BranchImpl readValue()
    {
        ensureReadLock();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                  getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        if(data[start] <= -127) {
            long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start + 1;
        if((data[start] & 0x40) == 0) {
            // value reference exists, skip over first reference
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        // read value
        long d = readVarLong(data, fs);
        if(d == 0) return null;
        long diff = zigzagDecode(d);
        long id = getObjectId()+diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return BranchImpl.forSlot(idpage, idslot);
    }
    
    public BranchImpl readBranchUnderLock()
    {
        ensureReadLock();
        return readValue();
    }

    private BranchImpl readValueRaw()
    {
        return readValue();
    }

    /**
     * Uses the same in-place resize scheme as writeReference, but the branch code always exists.
     * So oldlen is always read, and a null branch is stored as code 0 instead of being removed.
     */
    private void writeValue(BranchImpl value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                  getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        if(data[start] <= -127) {
            long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start + 1;
        if((data[start] & 0x40) == 0) {
            // value reference exists, skip over first reference
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if(value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0: diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        // Example: replacing a 1-byte code with a 2-byte one makes room for one byte at fo and
        // then writes over both bytes.
        if(len < oldlen) {
            removeBytes(data, slot, fo, oldlen-len);
        } else if(len > oldlen) {
            if(makeRoom(data, slot, fo, len-oldlen)) {
                // relative is taken before the record can move. With a reference present, it
                // equals 1 plus the reference code's length.
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset-2);
                if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                          getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
                if(data[start] <= -127) {
                    long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27): slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    public void setValue(BranchImpl value)
    {
        ensureWriteLock();
        writeValue(value);
    }

    private void writeValueRaw(BranchImpl value)
    {
        writeValue(value);
    }

    /**
     * Writes the flag byte immediately, then returns a stack whose entries emit the reference
     * object if present, the branch and the extra data. The read position fs is handed on so the
     * next step resumes after the reference code.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset-2);
        if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,
                                                  getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        if(data[start] <= -127) {
            long refps = (data[start] == -128? getObjectId()+zigzagDecode(readVarLong(data, start+1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27): slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        serializer.writeByte(data[fs]);
        ++fs;
        if((data[start] & 0x40) == 0) {
            // reference present
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
            long diff = zigzagDecode(d);
            long id = getObjectId()+diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            BranchListEntry value = BranchListEntry.ofSlot(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack); 
            // The ObjectTypeWriter for the reference is pushed after the continuation, so it is on
            // top of the returned stack and the reference object comes before the branch.
            stack = new ObjectTypeWriter(value, stack);
        } else {
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }
    
    /**
     * Reads the branch code at the saved position freeSpace, with 0 meaning null, exactly as
     * readValue does. It then stacks the extra-data step under an ObjectTypeWriter for the branch.
     */
    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next)
        {
            super(slotpage, start, end, fs, next);
        }

        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            long d = readLong(data, freeSpace);
            freeSpace += entryLength(d);
            BranchImpl value;
            if(d == 0) {
                value = null;
            } else {
                long diff = pageDelta(d);
                long id = PageReferenceSlot.this.getObjectId()+diff;
                Page idpage = pageOf(PageReferenceSlot.this, id);
                int idslot = slotOfBranchId(id);
                value = BranchImpl.forSlot(idpage, idslot);
            }

            stack = new SerializerContinuationBranch(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }
    
    /**
     * Final serialization step: writes this object's extra data, which readInto's last
     * continuation reads back with readExtra.
     */
    private class SerializerContinuationBranch extends SerializerContinuation {
        public SerializerContinuationBranch(Page slotpage, int start, int end, int fs, SerializeStack next)
        {
            super(slotpage, start, end, fs, next);
        }

        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            PageReferenceSlot.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds the record in the order writeInto emits it. The slot is allocated and the flag
     * copied before either object is read, and the continuations write the codes once the
     * referenced objects exist.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
    {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for(int i = 0; i < numflags; ++i) flags[i] = deserializer.readByte();
        BaseSession session = deserializer.getTypeSystem();
        int len = 1;
        // Space is one flag byte, plus one code byte for the reference when bit 0x40 is clear,
        // plus one for the branch. Flags with 0x40 clear give len 3, and flags with it set give
        // len 2; longer codes get room later from the writes.
        if((flags[0] & 0x40) == 0) len++;
        len++;
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for(int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot, which the later writes resolve through getPage and
        // getSlot.
        setLocation(page, slot);
        if((flags[0] & 0x40) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 stands for a missing object, so no placeholder is made and no
            // reference code is written.
            if(type == -128) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // Otherwise a placeholder is created, and the SerializedStackEntry above the
                // continuation fills it from the stream before resume writes its code.
                BranchListEntry value = BranchListEntry.ofTypedSlot(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }
    
    private class DeserializerContinuationNext extends Continuation {
        private final BranchListEntry value;
        private final byte[] flagBytes;
        
        public DeserializerContinuationNext(BranchListEntry value, byte[] flags, Continuation stack)
        {
            super(stack);
            this.value = value;
            flagBytes = flags;
        }

        /**
         * Runs after the reference object has been read, so its id exists and its code can be
         * written. It then reads the branch's type byte, using the same -128 convention.
         */
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            if(value != null) writeRef(PageReferenceSlot.this, value);
            int type = deserializer.readByte();
            if(type == -128) {
                stack = new DeserializerContinuationBranch(null, flagBytes, stack);
            } else {
                BranchImpl value = BranchImpl.forTypedSlot(null, 0, type);
                stack = new DeserializerContinuationBranch(value, flagBytes, stack);
                stack = new SerializedStackEntry(value, stack);
            }
            return stack;
        }
    }
    
    private class DeserializerContinuationBranch extends Continuation {
        private final BranchImpl value;
        private final byte[] flagBytes;
        
        public DeserializerContinuationBranch(BranchImpl value, byte[] flags, Continuation stack)
        {
            super(stack);
            this.value = value;
            flagBytes = flags;
        }

        /**
         * Writes the branch code once the branch has been read, then reads the extra data last,
         * mirroring the serialization order.
         */
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            if(value != null) writeValueStatic(PageReferenceSlot.this, value);
            PageReferenceSlot.this.readExtra(deserializer);
            return stack;
        }
    }

    @Override
    public void collectReferences(Set<Long> seen, final Collection<PersistentObject> todo)
    {
        BranchListEntry reference = readReferenceRaw();
        collectObject(seen, todo, reference);
        BranchImpl value = readValueRaw();
        collectObject(seen, todo, value);
        collectChildren(seen, todo);
    }

    /**
     * These static wrappers expose the encoding helpers and the private writers to the
     * continuation classes.
     */
    public static long readLong(byte[] bytes, int offset)
    {
        return readVarLong(bytes, offset);
    }

    public static int entryLength(long value)
    {
        return varLongSize(value);
    }

    public static long pageDelta(long value)
    {
        return zigzagDecode(value);
    }

    public static Page pageOf(PageReferenceSlot slot, long ps)
    {
        return slot.findPage(ps);
    }    

    public static int slotOfBranchId(long value)
    {
        return slotOf(value);
    }

    public static void writeRef(PageReferenceSlot slot, BranchListEntry value)
    {
        slot.writeReferenceRaw(value);
    }

    public static void writeValueStatic(PageReferenceSlot slot, BranchImpl value)
    {
        slot.writeValueRaw(value);
    }
}
