/*
 * Stores a record in a page slot made of a flags byte followed by up to two zigzag varlong deltas,
 * each relative to this object's own id. Ref0 points to a PageNodeEntry and is absent when flag
 * bit 0x40 is set. The link (PageRef#1) points to a VersionSpace and is always stored, with an
 * encoded 0 meaning null. Every reader and writer first locates the record's start and end through
 * the slot directory. When the flags byte is -128 or -127 it follows one forwarding hop, then
 * reads the deltas or resizes them in place. The public getters and setters take the read or write
 * lock first, while the peek, raw and direct variants do not. writeInto and readInto push
 * continuations onto a stack so that a referenced object is handled alongside the trailing link
 * and extra data.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class VersionRef
    extends PageEntry<VersionSpace>
{
    /**
     * Constructor.
     *
     * @param page the parent page
     * @param slot the slot in that page
     */
    public VersionRef(final Page page, final int slot)
    {
        super(page, slot);
    }


    /**
     * Wraps the page and slot in a new entry without reading or validating the slot.
     */
    public static PageNodeEntry refAt(final Page page, final int slot)
    {
        return new PageNodeEntry(page, slot);
    }

    public static PageNodeEntry refAtTyped(final Page page, final int slot, final int type)
    {
        return new PageNodeEntry(page, slot);
    }


    /**
     * Create a new empty reference node.
     *
     * @param owner the object in whose page the node is allocated
     * @return the newly created node.
     */
    public static PageNodeEntry createRef(final StoredLibrary owner)
    {
        // The owner supplies both the session used for allocation and the page number near which
        // space is sought.
        final BaseSession session = owner.getSession();

        int len;

        // allocate minimal space
        {
            int offsetNext = 1;

            int offsetVersionSpace = 1;

            // Comes out as 2: one flags byte plus one more byte, which matches a record whose Ref0
            // is absent and whose link starts right after the flags.
            len = offsetVersionSpace + 1;
        }

        // find room in a page
        final long ps = PageEntry.allocate(session, owner.getPageNumber(), len);
        final Page page = PageEntry.getPageOf(session, ps);
        final int slot = PageEntry.slotOf(ps);

        // set the initial flags
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        // The slot directory entry holds the record's start offset as an unsigned short, and the
        // end offset is read two bytes before it.
        final int start = Page.readUnsignedShort(data, offset);

        data[start] = 0x00 | 0x3f;
        // Setting 0x40 marks Ref0 as absent. readRefValue therefore returns null, and link readers
        // look for the link directly after the flags byte.
        data[start] |= 0x40;

        return new PageNodeEntry(page, slot);
    }

    /**
     * Resolves Ref0 without taking a lock. getRefValue adds ensureReadLock in front of it, while
     * peekRef calls it as is. Returns null when flag 0x40 says Ref0 is absent.
     */
    private PageNodeEntry readRefValue()
    {
        // read PageRef#0
        flushSession();

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = PageEntry.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A slot whose end does not lie past its start holds no record, so the object is reported
        // dead together with its class, page number and slot.
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // -128 or -127 means this slot only forwards to the real record. -128 stores a varlong
        // delta after the flags byte; -127 takes the target from getForwardedId(). Only one hop is
        // followed.
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getForwardedId();
            // From here on, data, slot, start and end describe the forwarded record, so the flag
            // test and delta read below use the target's bytes.
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PageEntry.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PageEntry.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start] & 0x40) != 0)
        {
            return null;
        }
        int fs = start + 1; // skip flags
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        // The delta is added to this object's own id even when the record was forwarded. For
        // example, with id 1000 an encoded value of 5 decodes to -3, which gives target id 997.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = PageEntry.slotOf(id);

        return PageNodeEntry.refAt(idpage, idslot);
    }

    /**
     * Get PageRef#0
     * @return the PageRef0
    */
    public PageNodeEntry getRefValue()
    {
        // Takes the read lock before reading; peekRef skips that step.
        ensureReadLock();
        return readRefValue();
    }

    private PageNodeEntry peekRef()
    {
        return readRefValue();
    }

    /**
     * Rewrites Ref0 in place, resizing it to fit. oldlen and fo stay 0 when no Ref0 bytes exist
     * yet. Otherwise they hold the old varlong's size and its offset just after the flags.
     */
    private void writeRef(final PageNodeEntry value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = PageEntry.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = PageEntry.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PageEntry.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        if ((data[start] & 0x40) != 0)
        {
            // The absent bit is cleared up front. A null value sets it again below, and any other
            // value is then written into the slot that is being opened here.
            data[start] = (byte)(data[start] & ~0x40);
        }
        else
        {
            int fs = start + 1; // skip the flags

            fo = fs;
            assert(fo < end);
            oldlen = varLongSizeAt(data, fo);
        }

        // now handle null
        if (value == null)
        {
            int fs = start; // flags
            data[fs] = (byte)(data[fs] | 0x40);
            // Only an existing Ref0 has bytes to remove. Nulling an already absent Ref0 merely
            // clears and resets the flag.
            if (oldlen != 0) // real change, shrinks
            {
                removeBytes(data, slot, fo, oldlen);
            }

            return;
        }

        long diff = value.getObjectId() - getObjectId();
        // A delta of 0 would make the object point to itself, and in the link field an encoded 0
        // means null.
        assert diff != 0 : diff; // don't point to self!!!!
        // Zigzag maps signed deltas to small unsigned values. For example, -3 becomes 5 and 2
        // becomes 4.
        long d = zigzagEncode(diff);
        // fo is still 0 only when Ref0 was absent. The new varlong then goes directly after the
        // flags byte and ahead of the link bytes.
        if (fo == 0)
        {
            int fs = start + 1; // skip flags

            fo = fs;
        }
        int len = varLongSize(d);
        // Brings the field to exactly len bytes. For example, an old 1-byte delta replaced by a
        // 3-byte one asks makeRoom for 2 more bytes.
        if (len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            // When makeRoom returns true the record's location is resolved again from scratch,
            // including the forwarding hop. fo is then rebuilt from its saved distance to the
            // flags byte.
            if (makeRoom(data, slot, fo, len - oldlen))
            {
                // must update the saved heap pointers!
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = PageEntry.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = PageEntry.slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = PageEntry.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The field now has exactly len bytes at fo, so the encoded delta fills it without
        // shifting the link behind it.
        writeVarLong(data, fo, d);
    }

    /**
     * Set PageRef#0
     * @param value the value to write
    */
    public void setRef(final PageNodeEntry value)
    {
        // Takes the write lock, unlike writeRefDirect, which writes straight away.
        ensureWriteLock();
        writeRef(value);
    }


    private void writeRefDirect(final PageNodeEntry value)
    {
        writeRef(value);
    }

    /**
     * The link follows the flags byte, after the Ref0 varlong when one is present. A stored 0
     * yields null.
     */
    private VersionSpace readLinkValue()
    {
        flushSession();

        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = PageEntry.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PageEntry.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PageEntry.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int fs = start + 1; // skip flags

        if ((data[start] & 0x40) == 0)
        {
            // Skips the Ref0 varlong so that fs lands on the link.
            fs += varLongSizeAt(data, fs);
        }

        assert(fs < end);

        long d = readVarLong(data, fs);
        // A zero can stand for null because the writers assert that a real delta is never 0.
        if (d == 0)
        {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;

        Page idpage = findPage(id);
        int idslot = PageEntry.slotOf(id);

        return VersionSpace.wrap(idpage, idslot);
    }

    /**
     * Get PageRef#1
     * @return the PageRef1
     */
    public VersionSpace getLinkValue()
    {
        ensureReadLock();
        return readLinkValue();
    }

    private VersionSpace peekLink()
    {
        return readLinkValue();
    }

    /**
     * Unlike Ref0, the link field always exists, so its old size is always measured. A null value
     * is stored as encoded 0 rather than being removed.
     */
    private void writeLink(final VersionSpace value)
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = PageEntry.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = PageEntry.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PageEntry.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start + 1; // skip the flags
        if ((data[start] & 0x40) == 0)
        {
            fs += varLongSizeAt(data, fs); // skip Ref0 if it is present
        }
        fo = fs;
        assert(fo < end);

        oldlen = varLongSizeAt(data, fo);

        // now handle null
        long d;
        if (value == null)
        {
            d = 0;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0 : diff; // don't point to self!!!!
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        // Uses the same resize and relocation steps as writeRef, applied at the link offset.
        if (len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen)
        {
            if (makeRoom(data, slot, fo, len - oldlen))
            {
                // must update the saved heap pointers!
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = PageEntry.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start)
                {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127)
                {
                    long refps = (data[start] == -128)
                            ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                            : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = PageEntry.slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    offset = PageEntry.slotOffset(data, slot);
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
     * Set PageRef#1
     * @param value the value to write
    */
    public void setLink(final VersionSpace value)
    {
        // Takes the write lock before rewriting the link; setLinkRaw performs the same write
        // without it.
        ensureWriteLock();
        writeLink(value);
    }


    /**
     * Set PageRef#1 without grabbing a write lock
     * @param value the value to write
     */
    public void setLinkRaw(final VersionSpace value)
    {
        writeLink(value);
    }


    /**
     * Writes the raw flags byte first. When Ref0 is present, it pushes a continuation for the rest
     * of the record and then an ObjectTypeWriter for the referenced node on top of it.
     */
    @Override
    public SerializeStack writeInto(final Serializer serializer, SerializeStack stack) throws IOException
    {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = PageEntry.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                    : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = PageEntry.slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = PageEntry.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte)value);
        fs++;

        if ((data[start] & 0x40) == 0)
        {
            long d = (readPackedLong(data, fs));

            // fs moves past the Ref0 varlong, so the continuation starts at the link.
            fs += sizeOf(d);

            // here start serialization of the objects this ref points to!
            long diff = zigzagDecode(d);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = PageEntry.slotOf(id);

            PageNodeEntry value1 = PageNodeEntry.refAt(idpage, idslot);
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(value1, stack);
        }
        else
        {
            // Without Ref0 the continuation starts right after the flags byte.
            stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
        }

        return stack;
    }

    /**
     * Steps freeSpace past the next varlong in the record, then lets writeExtra emit the
     * subclass's extra data. The stack is returned unchanged.
     */
    private class SerializerContinuationNext extends SerializerContinuation
    {
        public SerializerContinuationNext(final Page slotpage, final int start, final int end, final int fs, final SerializeStack next)
        {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(final Serializer serializer, final SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            long d = (readPackedLong(data, freeSpace));

            freeSpace += sizeOf(d);

            VersionRef.this.writeExtra(serializer);

            return stack;
        }
    }

    /**
     * Reads one flags byte and allocates a new slot near the owner's page. The slot is 2 bytes
     * long when 0x40 is set and 3 bytes otherwise, and the flags are copied into its start.
     */
    @Override
    public Continuation readInto(final BinaryDeserializer deserializer, Continuation stack) throws IOException
    {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        final BaseSession session = deserializer.getTypeSystem();
        int len = 1; // real flags

        if ((flags[0] & 0x40) == 0)
        {
            len += 1; // type
        }
        len += 1;

        final PersistentObject owner = deserializer.peekOwner();
        final long ps = PageEntry.allocate(session, owner.getPageNumber(), len);
        final Page page = PageEntry.getPageOf(session, ps);
        final int slot = PageEntry.slotOf(ps);

        // initialize the fixed part
        byte[] data = page.getDataForWrite();
        int offset = PageEntry.slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // Binds this object to the new slot before any continuation runs, so a later setRefOf
        // writes into it.
        setLocation(page, slot);
        if ((flags[0] & 0x40) == 0)
        {
            // deserialize Ref0
            int type = deserializer.readByte();
            // Type -128 marks a pointer to another object, so no value node is built and only the
            // trailing continuation is pushed.
            if (type == -128)
            {
                // a pointer to another object
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            else
            {
                // lookup the type of this object and construct + deserialize that object
                PageNodeEntry value = PageNodeEntry.refAtTyped(null, 0, type); // generic creation
                stack = new DeserializerContinuationNext(value, flags, stack);
                // The entry for the value is pushed on top of the continuation that will later
                // store it as Ref0.
                stack = new SerializedStackEntry(value, stack);
            }
        }
        else
        {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    /**
     * On resume it stores the deserialized node as Ref0 through setRefOf when one was built, then
     * lets readExtra consume the subclass's extra data.
     */
    private class DeserializerContinuationNext extends Continuation
    {
        private final PageNodeEntry valueNode;
        private final byte[] flagBytes;

        public DeserializerContinuationNext(final PageNodeEntry value, final byte[] flags, final Continuation stack)
        {
            super(stack);
            valueNode = value;
            flagBytes = flags;
        }

        @Override
        public Continuation resume(final BinaryDeserializer deserializer, final Continuation stack) throws IOException
        {
            if (valueNode != null)
            {
                VersionRef.setRefOf(VersionRef.this, valueNode);
            }

            VersionRef.this.readExtra(deserializer);
            return stack;
        }
    }

    /**
     * Reads both references through the lock-free peek methods and passes each one to
     * collectObject, null included. The children are collected after them.
     */
    @Override
    public void collectReferences(final Set<Long> seen, final Collection<PersistentObject> todo)
    {
        PageNodeEntry object = peekRef();
        collectObject(seen, todo, object);
        VersionSpace object1 = peekLink();
        collectObject(seen, todo, object1);
        collectChildren(seen, todo);
    }

    public static long readPackedLong(byte[] bytes, int offset)
    {
        return PageEntry.readVarLong(bytes, offset);
    }

    public static int sizeOf(long value)
    {
        return PageEntry.varLongSize(value);
    }

    /**
     * Lets the deserialization continuation write Ref0 through writeRefDirect without taking the
     * write lock.
     */
    public static void setRefOf(final VersionRef ref, final PageNodeEntry value)
    {
        ref.writeRefDirect(value);
    }
}
