/*
 * Stores three things in one page slot: a flag byte, an optional link to a next IndexListEntry and
 * a link to an IndexBase value. Both links are zigzag-encoded varlong differences from this
 * object's own id. Every reader and writer first resolves the slot, following a redirect when the
 * flag byte is -128 or -127, and then parses from the flag byte. Public accessors take a lock
 * before delegating to private read/write helpers; the read accessors also flush the session
 * first. Unlocked variants serve collectReferences and deserialization, and writeInto/readInto
 * stream the same layout through continuation stacks that handle the next link, the value, then
 * the subclass extra.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class SlotList extends PageEntry<IndexBase>
{
	public SlotList(Page page, int slot)
    {
		super(page, slot);
	}

    public static IndexListEntry of(Page page, int slot)
    {
        return new IndexListEntry(page, slot);
    }

	public static IndexListEntry ofTyped(Page page, int slot, int type)
    {
		return new IndexListEntry(page, slot);
	}


    /**
     * Create a new slot in the table, initialized to { null, null }
     */
    public static IndexListEntry create(ContainerNode owner)
    {
        // Start by allocating the slot
        BaseSession session = owner.getSession();
        // One flag byte plus one byte for the value link. No next-pointer bytes are reserved,
        // because bit 0x40 marks next as absent.
        int len = 1;
        int offsetNext = len;
        int offsetIndex = len;
        len = len+1;
        // Allocated near the owner's page; the returned packed id is split by getPageOf and
        // slotOf.
        long ps = allocate(session, owner.getPageNumber(), len);

        // Retrieve the page and slot number for this reference
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);

        // Write the flag byte
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // 0x3F | 0x40 gives 0x7F, a positive byte, so the redirect test data[start] <= -127 never
        // fires on a new slot.
        data[start] = (byte) 0x3F;
        data[start] |= 0x40; // next is null; index doesn't matter

        return new IndexListEntry(page, slot);
	}

    /**
     * Returns the next reference of this slot, or null if it is not set.
     */
    private IndexListEntry readNextRef()
    {
        // The read lock covers the whole lookup; nextRef adds a session flush, peekNextRef does
        // not.
        ensureReadLock();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();

        // The directory short at offset is the slot's start and the short two bytes below is its
        // end. end <= start means the slot holds no bytes, so the object is reported dead.
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // As a signed byte, <= -127 matches only -128 and -127. With -128 the target is a varlong
        // difference stored right after the flag; with -127 it comes from getForwardedId. Either
        // way, the rest of the method reads the target slot.
        if (data[start] <= -127)
        {
            long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Check if it is null or not
        if ((data[start] & 0x40) != 0)
            return null;

        // read next reference
        int fs = start;
        ++fs;
        assert fs < end;
        // The difference is taken from this object's id, not the redirect target's. Example: a
        // stored code 3 zigzag-decodes to -2, so the next entry is the object two ids below this
        // one.
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;

        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return IndexListEntry.of(idpage, idslot);
    }

    /**
     * Flushes the session before reading, so the page reflects the session's state.
     */
    public IndexListEntry nextRef()
    {
        flushSession();
        return readNextRef();
    }

    /**
     * Version of nextRef that is safe to call during iteration operations
     */
    private IndexListEntry peekNextRef()
    {
        return readNextRef();
    }

    /**
	 * Sets the next reference of this slot; null clears it.
	 */
	private void writeRef(IndexListEntry value)
    {
        // No lock is taken here: setRef takes the write lock first, setRefInternal does not.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();

        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // write pointer
        int oldlen = 0;
        int fo = 0;
        // With no link yet, the absent bit is cleared and oldlen and fo stay 0, so fresh bytes are
        // inserted below. Otherwise the existing link right after the flag byte is measured.
        if ((data[start] & 0x40) != 0)
        {
            data[start] &= ~0x40;
        }
        else
        {
            int fs = start;
            ++fs;
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        // Clearing sets bit 0x40 again and deletes the old pointer bytes, so the value link sits
        // directly after the flag byte, where readNextValue looks for it.
        if (value == null)
        {
            int fs = start;
            data[fs] |= 0x40;
            if (oldlen != 0)
                removeBytes(data, slot, fo, oldlen);
            return;
        }

        // Example: a diff of -1 encodes to 1 and a diff of 1 encodes to 2; a diff of 0 would point
        // at this object itself.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0 : diff;
        long d = zigzagEncode(diff);

        if (fo == 0)
        {
            int fs = start;
            ++fs;
            fo = fs;
        }
        int len = varLongSize(d);
        // The varlong is resized in place: shrinking removes the surplus bytes at fo, growing asks
        // makeRoom for the difference.
        if (len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            // A true result from makeRoom is treated as moving the slot's bytes. The slot is
            // resolved again, including redirects, and fo is rebuilt from its offset relative to
            // the flag byte.
            if (makeRoom(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
        // Exactly len bytes are now available at fo for the encoded link.
        writeVarLong(data, fo, d);
    }

    public void setRef(IndexListEntry value)
    {
        ensureWriteLock();
        writeRef(value);
    }

    /**
     * Version of setRef that is safe to call during iteration operations
     */
    private void setRefInternal(IndexListEntry value)
    {
        writeRef(value);
    }

    /**
     * Returns the value of this slot, or null if it is not set.
     */
    private IndexBase readNextValue()
    {
        ensureReadLock();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();

        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip flag byte
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0)
        {
            // skip pointer
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        long d = readVarLong(data, fs);
        // Code 0 marks an absent value. Zigzag maps every nonzero difference to a nonzero code, so
        // 0 cannot collide with a real link.
        if (d == 0)
        {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return IndexBase.open(idpage, idslot);
    }

    public IndexBase nextValue()
    {
        // Flushes the session first; peekNextValue reads without the flush.
        flushSession();
        return readNextValue();
    }

    /**
	 * Version of nextValue that is safe to call during iteration operations
	 */
    private IndexBase peekNextValue()
    {
    	return readNextValue();
    }

    /**
	 * Sets the value of this slot; null clears it.
	 */
	private void writeValue(IndexBase value)
    {
        // Resolves the slot the same way as writeRef, but here the value link is always rewritten
        // in place.
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();

        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // skip flag byte
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        ++fs;
        if ((data[start] & 0x40) == 0)
        {
            // skip pointer
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        // The value link is measured without checking for it, so the slot must already hold one;
        // create and readInto both reserve a byte for it.
        oldlen = varLongSizeAt(data, fo);

        // write id
        long d;
        if (value == null)
        {
            // Null is stored as code 0, the marker readNextValue and SerializerContinuationNext
            // treat as no value.
            d = 0;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            // Same relocation handling as writeRef: after a true result, the slot is re-resolved
            // and fo is recomputed from its distance to the flag byte.
            if (makeRoom(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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

    public void setValue(IndexBase value)
    {
    	ensureWriteLock();
        writeValue(value);
    }

    /**
     * Version of setValue that is safe to call during iteration operations
     */
    private void setValueInternal(IndexBase value)
    {
        writeValue(value);
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack)
        throws IOException
    {
        // Emits the flag byte directly and defers the links to continuations, so the referenced
        // objects can be serialized in between.
        Page slotpage = getPage();
        byte[] data = slotpage.getData();

        int slot = getSlot();

        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == (byte) -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // copy flag byte
        int fs = start;
        // Read after redirect resolution, so the target slot's own flags are written, never a
        // redirect marker.
        int flags = data[fs];
        serializer.writeByte((byte) flags);

        // skip pointer
        ++fs;
        // When a next link exists, fs is moved past it before the continuation captures it, so
        // SerializerContinuationNext starts at the value link. The ObjectTypeWriter for the
        // referenced entry is pushed on top of that continuation.
        if ((data[start] & 0x40) == 0)
        {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            IndexListEntry ref = IndexListEntry.of(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(ref, stack);
        }
        else
        {
            // Without a next link, fs already points at the value link.
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    private class SerializerContinuationNext
        extends SerializerContinuation
    {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack)
            throws IOException
        {
            // Re-reads the page data and decodes the value link at freeSpace, the offset captured
            // in writeInto; code 0 yields a null value.
            byte[] data = slotPage.getData();
            long d = readVarLong(data, freeSpace);
            freeSpace += varLongSize(d);
            IndexBase value;
            if (d == 0)
            {
                value = null;
            }
            else
            {
                long diff = zigzagDecode(d);
                long id = SlotList.this.getObjectId() + diff;
                Page idpage = SlotList.this.findPage(id);
                int idslot = slotOf(id);
                value = IndexBase.open(idpage, idslot);
            }
            // The index continuation is placed under the ObjectTypeWriter for the value, keeping
            // writeExtra for last.
            stack = new SerializerContinuationIndex(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

	private class SerializerContinuationIndex
        extends SerializerContinuation
    {
		public SerializerContinuationIndex(Page slotpage, int start, int end, int fs, SerializeStack next) {
	        super(slotpage, start, end, fs, next);
        }

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
        {
            slotPage.getData();
            // The subclass's extra data is the final part of the serialized form, matching
            // readExtra in DeserializerContinuationIndex.
            SlotList.this.writeExtra(serializer);
	        return stack;
        }
	}

	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		// read the flag bytes from the stream.
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; ++i)
        {
			flags[i] = deserializer.readByte();
        }

		BaseSession session = deserializer.getTypeSystem();
		// The slot holds a flag byte, one placeholder byte for the next link only when bit 0x40 is
		// clear, and one byte for the value. Example: flags 0x7F give len 2, and flags 0x3F give
		// len 3. The internal setters resize these placeholders later.
		int len = 1;
		if ((flags[0] & 0x40) == 0)
            ++len;
        ++len;
        PersistentObject owner = deserializer.peekOwner();
        // Placed near the page of the owner the deserializer is currently rebuilding.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);

        // Write the flag bytes
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; ++i)
        {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot, so the internal setters called by the continuations
        // write there.
        setLocation(page, slot);

        if ((flags[0] & 0x40) == 0)
        {
            // A type byte of -128 creates no next object. Any other type creates an IndexListEntry
            // shell and pushes it as a SerializedStackEntry on top of the continuation that will
            // store it.
            int type = deserializer.readByte();
            if (type == -128)
            {
                stack =  new DeserializerContinuationNext(null, flags, stack);
            }
            else
            {
                IndexListEntry ref = IndexListEntry.ofTyped(null, 0, type);
                stack =  new DeserializerContinuationNext(ref, flags, stack);
                stack =  new SerializedStackEntry(ref, stack);
            }
        }
        else
        {
            // The continuation is pushed even without a next link, so the value's type byte is
            // still read.
            stack =  new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
	}

	private class DeserializerContinuationIndex
        extends Continuation
    {
		private final IndexBase value;
		private final byte[] flags;

		public DeserializerContinuationIndex(IndexBase value, byte[] flags, Continuation stack)
        {
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
	        // A null value leaves the allocated value byte untouched.
	        if (value != null)
            {
		        SlotList.this.setValueInternal(value);
	        }
	        // Reads the subclass extra last, in the same order writeInto writes it.
	        SlotList.this.readExtra(deserializer);
	        return stack;
        }
	}
	private class DeserializerContinuationNext
        extends Continuation
    {
		private final IndexListEntry ref;
		private final byte[] flags;

		public DeserializerContinuationNext(IndexListEntry ref, byte[] flags, Continuation stack)
        {
			super(stack);
			this.ref = ref;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
	        // Stores the next link only after the referenced entry has been rebuilt above this
	        // continuation.
	        if (ref != null)
            {
		        SlotList.this.setRefInternal(ref);
            }
	        // The value's type byte follows the next entry's data; -128 again means no object.
	        int type = deserializer.readByte();
	        if (type == -128)
	        {
	        	stack = new DeserializerContinuationIndex(null, flags, stack);
	        }
	        else
	        {
	        	IndexBase value = IndexBase.create(null, 0, type);
				stack = new DeserializerContinuationIndex(value, flags, stack);
				stack = new SerializedStackEntry(value, stack);
	        }
	        return stack;
        }


	}
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
    {
		// Uses the peek variants, which skip flushSession, to hand the next entry and the value to
		// collectObject before the children are collected.
		IndexListEntry object = peekNextRef();
		collectObject(seen, todo, object);
    	IndexBase index = peekNextValue();
    	collectObject(seen, todo, index);
    	collectChildren(seen, todo);
	}
}
