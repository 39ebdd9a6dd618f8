/*
 * Stores a chain-link record inside a slotted page: a header byte of flags, an optional varint key
 * type, and an optional zigzag varlong offset to the next record's object id. Every accessor first
 * finds the slot's byte range and throws OBJECT_DEAD for an empty range, then follows a forwarding
 * header to where the record now lives. Reads call flushSession first, while writes take the page
 * data for write and resize a field in place with removeBytes or makeRoom. writeInto and readInto
 * mirror each other and use continuations, so the next record and the extra data are handled after
 * the header.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * Record header flags:
 *   0x40 - key type is zero and not stored
 *   0x20 - there is no next record
 *   0x10 - the next record has the adjacent object id
 * A header byte of -128 or -127 marks a record that was moved elsewhere.
 */
public abstract class ReferenceRecord extends IndexNode {
    public ReferenceRecord(Page page, int slot) {
        super(page, slot);
    }

    public static ConcurrentKeyTypeEntry handleAt(Page page, int slot)
    {
        return new ConcurrentKeyTypeEntry(page, slot);
    }

    /**
     * Builds the same handle as handleAt; the type argument does not change the result.
     */
    public static ConcurrentKeyTypeEntry handleAtTyped(Page page, int slot, int type)
    {
        return new ConcurrentKeyTypeEntry(page, slot);
    }
    /**
     * Allocates a new record near the owner's page, sized for the header plus the key type varint
     * when KeyType is non-zero, and writes it with no next link. Example: KeyType 0 gives len 1
     * and header 15|0x40|0x20 = 0x6F; KeyType 7 gives len 1 + varIntSize(7), header 0x2F and the
     * varint at start+1.
     */
    public static ConcurrentKeyTypeEntry create(ContainerNode owner, int KeyType)
    {
        BaseSession session = owner.getBaseSession();
        int len = 1;
        // When the key type is stored, it always sits right after the header byte.
        int offsetKeyType = len;
        if( KeyType != 0 )
            len += varIntSize( KeyType );
        int offsetNext = len;
        long ps = allocate( session, owner.getPageNumber(), len );
        Page page = getPageOf( session, ps );
        int slot = slotOf( ps );
        byte bytes[] = page.getDataForWrite();
        int offset = slotOffset( bytes, slot );
        // start is the first data byte of the slot, read from the slot table entry at offset.
        int start = Page.readUnsignedShort( bytes, offset );

        // The low bits start as 15 and the flag bits are ORed in below, so 0x10 is never set on a
        // new record.
        bytes[start] = 15;
        if( KeyType == 0 )
            bytes[start] |= 0x40;
        else
            writeVarInt( bytes, start + offsetKeyType, KeyType );
        // a new record has no next record
        bytes[start] |= 0x20;
        return new ConcurrentKeyTypeEntry( page, slot );
    }

    /**
     * Returns 0 when flag 0x40 says no key type is stored; otherwise it decodes the varint that
     * follows the header. Outside callers reach it through getKeyType, which pins first.
     */
    private int readKeyType()
    {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        // The slot table keeps the end of the data two bytes before the start entry, so end <=
        // start means the record holds no bytes.
        int end = Page.readUnsignedShort( bytes, offset - 2 );
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                       + getSlot() + ")");

        // Headers -128 and -127 mean the data lives in another slot. For -128 the target is this
        // object id plus a zigzag varlong stored after the header; for -127 it comes from
        // getForwardedId.
        if (bytes[start] <= -127)
        {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(
                    readVarLong(bytes, start + 1))
                    : getForwardedId();
            slotpage = findPage( refps );
            bytes = slotpage.getData();
            slot = slotOf( refps );
            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
            offset = slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            assert end > start;
        }

        // With 0x40 set, no key type bytes exist, so 0 is returned without reading further.
        if( ( bytes[start] & 0x40 ) != 0 )
            return 0;
        int fs = start;
        fs++;
        assert fs < end;
        return readVarInt( bytes, fs );

    }

    @Override
    public int getKeyType()
    {
        pin();
        return readKeyType();
    }

    /**
     * Rewrites the key type field in place, growing or shrinking it to fit the new varint; value 0
     * removes the field and sets 0x40 instead. Example: changing 0 to 7 clears 0x40, leaves oldlen
     * at 0, and makeRoom inserts varIntSize(7) bytes at start+1.
     */
    private void writeKeyType(int value) 
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        int end = Page.readUnsignedShort( bytes, offset - 2 );
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                       + getSlot() + ")");
        if( bytes[start] <= -127 )
        {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardedId();
            slotpage = findPage( refps );
            bytes = slotpage.getDataForWrite();
            slot = slotOf( refps );
            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
            offset = slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            assert end > start;
        }
        // oldlen is the current byte size of the key type field and fo is its offset; both stay 0
        // when 0x40 says the field is absent.
        int oldlen = 0;
        int fo = 0;
        // 0x40 is cleared here and set again below when value is 0, so the flag ends right in both
        // cases.
        if( ( bytes[start] & 0x40 ) != 0 )
            bytes[start] &= ~0x40;
        else
        {
            int fs = start;
            fs++;
            fo = fs;
            assert fo < end;
            oldlen = varIntSizeAt( bytes, fo );
        }
        if( value == 0 )
        {
            bytes[start] |= 0x40;
            if( oldlen != 0 )
                removeBytes( bytes, slot, fo, oldlen );
        } else
        {
            // fo is 0 only when no field existed before; the field always goes directly after the
            // header.
            if( fo == 0 )
            {
                int fs = start;
                fs++;
                fo = fs;
            }
            int len = varIntSize( value );
            // Only the difference in size is removed or inserted at fo, so the bytes after the
            // field, such as the next link, shift but keep their content.
            if( len < oldlen )
                removeBytes( bytes, slot, fo, oldlen - len );
            else
            if( len > oldlen )
                    if( makeRoom( bytes, slot, fo, len - oldlen ) )
                    {
                        int relative = fo - start;
                        slotpage = getPage();
                        bytes = slotpage.getDataForWrite();
                        slot = getSlot();
                        offset = slotOffset( bytes, slot );
                        start = Page.readUnsignedShort( bytes, offset );
                        end = Page.readUnsignedShort( bytes, offset - 2 );
                        if (end <= start)
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                                       + getSlot() + ")");
                        if( bytes[start] <= -127 )
                        {
                            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardedId();
                            slotpage = findPage( refps );
                            bytes = slotpage.getDataForWrite();
                            slot = slotOf( refps );
                            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
                            offset = slotOffset( bytes, slot );
                            start = Page.readUnsignedShort( bytes, offset );
                            end = Page.readUnsignedShort( bytes, offset - 2 );
                            assert end > start;
                        }
                        fo = start + relative;
                    }
            // Written last, once the field has exactly len bytes.
            writeVarInt( bytes, fo, value );
        }
    }

    /**
     * Writes the key type without going through a pin or unpin step; readInto uses it while
     * building a record.
     */
    private void storeKeyType(int value)
    {
        writeKeyType(value);
    }

    /**
     * Resolves the next record. It is none when 0x20 is set and the adjacent object id when 0x10
     * is set; otherwise it is this id plus the zigzag-decoded varlong stored after the key type.
     * Example: a stored diff of -3 from object id 100 gives 97, whose page and slot come from
     * findPage and slotOf.
     */
    private ConcurrentKeyTypeEntry readNext()
    {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        int end = Page.readUnsignedShort( bytes, offset - 2 );
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                       + getSlot() + ")");

        if (bytes[start] <= -127)
        {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode(
                    readVarLong(bytes, start + 1)) : getForwardedId();
            slotpage = findPage( refps );
            bytes = slotpage.getData();
            slot = slotOf( refps );
            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
            offset = slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            assert end > start;
        }
        if( ( bytes[start] & 0x20 ) != 0 )
            return null;
        long diff;
        if( ( bytes[start] & 0x10 ) != 0 )
            diff = 1L;
        else
        {
            int fs = start;
            fs++;
            // The next field follows the key type varint, so the varint's size is skipped when
            // 0x40 is clear.
            if( ( bytes[start] & 0x40 ) == 0 )
                fs += varIntSizeAt( bytes, fs );
            assert fs < end;
            long d = readVarLong( bytes, fs );
            diff = zigzagDecode(d);
        }
        long id = getObjectId() + diff;
        Page idpage = findPage( id );
        int idslot = slotOf( id );
        return ConcurrentKeyTypeEntry.handleAt( idpage, idslot );
    }

    @Override
    public ConcurrentKeyTypeEntry getNext()
    {
        // getNext pins before reading, while peekNext reads without pinning and is what
        // collectReferences uses.
        pin();
        return readNext();
    }

    private ConcurrentKeyTypeEntry peekNext()
    {
        return readNext();
    }

    /**
     * Replaces the next link with one of three forms: 0x20 for null, 0x10 for an id one above this
     * one, or a zigzag varlong diff after the key type. The old form is cleared first, so only one
     * of the three is present afterwards.
     */
    private void writeNext(ConcurrentKeyTypeEntry value) 
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        int end = Page.readUnsignedShort( bytes, offset - 2 );
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                       + getSlot() + ")");
        if( bytes[start] <= -127 )
        {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardedId();
            slotpage = findPage( refps );
            bytes = slotpage.getDataForWrite();
            slot = slotOf( refps );
            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
            offset = slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            assert end > start;
        }
        // oldlen and fo describe an existing stored diff; both stay 0 when the old link was only a
        // flag.
        int oldlen = 0;
        int fo = 0;
        if( ( bytes[start] & 0x20 ) != 0 )
            bytes[start] &= ~0x20;
        else
        if( ( bytes[start] & 0x10) != 0 )
            bytes[start] &= ~0x10;
        else
        {
            int fs = start;
            fs++;
            if( ( bytes[start] & 0x40 ) ==0 )
                fs += varIntSizeAt( bytes, fs );
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt( bytes, fo );
        }
        if( value == null )
        {
            int fs = start;
            bytes[fs] |= 0x20;
            if( oldlen != 0 )
                removeBytes( bytes, slot, fo, oldlen );
            return;
        }
        // diff is relative to this record's object id; 0 would make the record point to itself,
        // which the assert rules out.
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        // An adjacent next record costs no bytes: the flag is set and any old diff bytes are
        // removed. Example: ids 41 and 42 give diff 1.
        if( diff == 1L )
        {
            int fs = start;
            bytes[fs] |= 0x10;
            if( oldlen != 0 )
                removeBytes( bytes, slot, fo, oldlen );
            return;
        } else
        {
            // Example: next id 45 from 41 gives diff 4, and a next id of 39 gives -2, which zigzag
            // encoding keeps short like a small positive value.
            long d = zigzagEncode( diff );
            if( fo == 0 )
            {
                int fs = start;
                fs++;
                if( ( bytes[start] & 0x40 ) == 0 )
                    fs += varIntSizeAt( bytes, fs );
                fo = fs;
            }
            int len = varLongSize( d );
            // Same resizing as in writeKeyType: only the difference in length is removed or
            // inserted at fo.
            if( len < oldlen )
                removeBytes( bytes, slot, fo, oldlen - len );
            else
            if( len > oldlen )
                    if( makeRoom( bytes, slot, fo, len - oldlen ) )
                    {
                        int relative = fo - start;
                        slotpage = getPage();
                        bytes = slotpage.getDataForWrite();
                        slot = getSlot();
                        offset = slotOffset( bytes, slot );
                        start = Page.readUnsignedShort( bytes, offset );
                        end = Page.readUnsignedShort( bytes, offset - 2 );
                        if (end <= start)
                            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                                       + getSlot() + ")");
                        if( bytes[start] <= -127 )
                        {
                            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardedId();
                            slotpage = findPage( refps );
                            bytes = slotpage.getDataForWrite();
                            slot = slotOf( refps );
                            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
                            offset = slotOffset( bytes, slot );
                            start = Page.readUnsignedShort( bytes, offset );
                            end = Page.readUnsignedShort( bytes, offset - 2 );
                            assert end > start;
                        }
                        fo = start + relative;
                    }
            writeVarLong( bytes, fo, d );
            return;
        }
    }

    /**
     * Calls unpin before writing, whereas the private storeNext writes without it.
     */
    public void setNext(ConcurrentKeyTypeEntry value)
    {
        unpin();
        writeNext( value );
    }
    private void storeNext(ConcurrentKeyTypeEntry value)
    {
        writeNext(value);
    }
    /**
     * Writes the header with 0x10 cleared and the key type bytes as stored; any next link is queued
     * as an object to write, and writeExtra runs afterwards through the continuation.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        int end = Page.readUnsignedShort( bytes, offset - 2 );
        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", "
                       + getSlot() + ")");
        if( bytes[start] <= -127 )
        {
            long refps = bytes[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) : getForwardedId();
            slotpage = findPage( refps );
            bytes = slotpage.getData();
            slot = slotOf( refps );
            assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
            offset = slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            assert end > start;
        }
        int fs = start;
        int value = bytes[fs];
        // Because 0x10 is cleared, the output carries the next link as a separate object whenever
        // 0x20 is clear. This matches readInto, which reads a type byte whenever 0x10 and 0x20 are
        // both clear.
        serializer.writeByte((byte) (value & ~0x10));
        fs++;
        if( ( bytes[start] & 0x40 ) == 0 )
        {
            assert fs < end;
            int len = varIntSizeAt( bytes, fs );
            // The key type bytes are copied as stored, still in varint form.
            serializer.writeBytes( bytes, fs, len );
            fs += len;
        }
        if( ( bytes[start] & 0x20 ) == 0 )
        {
            // diff starts at 1 for the adjacent case and is replaced by the decoded varlong
            // otherwise. fs moves past it, so the continuation gets the offset of whatever
            // follows.
            long diff = 1L;
            if( ( bytes[start] & 0x10 ) == 0 )
            {
                long d = readVarLong( bytes, fs );
                fs += varLongSize( d );
                diff = zigzagDecode( d );
            }
            long id = getObjectId() + diff;
            Page idpage = findPage( id );
            int idslot = slotOf( id );
            ConcurrentKeyTypeEntry value1 = ConcurrentKeyTypeEntry.handleAt( idpage, idslot );
            // The continuation is pushed first and the writer for the next record goes on top of
            // it, so the next record is written before writeExtra runs.
            stack = (new SerializerContinuationNext(slotpage, start, end, fs, stack));
            stack = (new ObjectTypeWriter(value1, stack));
        } else
        {
            // With no next link, only the continuation is pushed, and it still writes the extra
            // data.
            stack = (new SerializerContinuationNext(slotpage, start, end, fs, stack));
        }
        return stack;
    }

    /**
     * Rebuilds a record from the stream: it reads the header byte, allocates a slot near the owner
     * page, copies the flags in, then fills in the key type and queues the next link. len counts
     * the header plus one byte for each field the flags say will follow. Example: flags 0x6F give
     * len 1, and flags with 0x40 set but 0x20 and 0x10 clear give len 2.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) 
        throws IOException
    {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        BaseSession session = deserializer.getTypeSystem();
        int len = 1;
        if( ( flags[0] & 0x40 ) == 0 )
            len = len + 1;
        if( ( flags[0] & 0x20 ) == 0 && ( flags[0] & 0x10 ) == 0 )
            len = len + 1;
        PersistentObject owner = deserializer.peekOwner();
        long ps = allocate( session, owner.getPageNumber(), len );
        Page page = getPageOf( session, ps );
        int slot = slotOf( ps );
        byte bytes[] = page.getDataForWrite();
        int offset = slotOffset( bytes, slot );
        int start = Page.readUnsignedShort( bytes, offset );
        for(int i = 0; i < numflags; i++)
            bytes[start + i] = flags[i];
        // setLocation must come before storeKeyType, because the write finds the record through
        // getPage and getSlot.
        setLocation(page, slot);
        if( ( flags[0] & 0x40 ) == 0 )
        {
            int value = deserializer.readInt();
            storeKeyType( value );
        }
        if( ( flags[0] & 0x20 ) == 0 && ( flags[0] & 0x10 ) == 0 )
        {
            // A type byte of -128 queues no next record. Any other type creates an entry, and the
            // SerializedStackEntry pushed on top of the continuation reads that entry before
            // resume stores the link.
            int type = deserializer.readByte();
            if( type == -128 )
                stack = (new DeserializerContinuationNext(null, flags, stack));
            else
            {
                ConcurrentKeyTypeEntry value = ConcurrentKeyTypeEntry.handleAtTyped( null, 0, type );
                stack = (new DeserializerContinuationNext(value, flags, stack));
                stack = (new SerializedStackEntry(value, stack));
            }
        } else
        {
            // With 0x20 or 0x10 set the stream carries no next object, but the continuation still
            // runs readExtra.
            stack = (new DeserializerContinuationNext(null, flags, stack));
        }
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
    {
        ConcurrentKeyTypeEntry object = peekNext();
        collectObject(seen, todo, object);
        collectChildren(seen, todo);
    }

    /**
     * Static entry that writes x1 as x0's next link through storeNext, without the unpin done by
     * setNext; the deserializer continuation uses it.
     */
    public static void storeNextOf(ReferenceRecord x0, ConcurrentKeyTypeEntry x1)
    {
        x0.storeNext(x1);
    }

    /**
     * Waits on the continuation stack until the next record has been read, then links it to the
     * outer record and reads that record's extra data.
     */
    private class DeserializerContinuationNext extends Continuation {
        private final byte[] flags;
        private final ConcurrentKeyTypeEntry value;

        public DeserializerContinuationNext(ConcurrentKeyTypeEntry value, byte flags[],
                Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack)
                throws IOException {
            // value is null when the stream had no next record, so the header's link flags stay as
            // copied from the stream.
            if (value != null)
                ReferenceRecord.storeNextOf(ReferenceRecord.this, value);
            ReferenceRecord.this.readExtra(deserializer);
            return stack;
        }

    }

    /**
     * Runs after the next record, if there is one, has been queued and written, and emits the
     * outer record's extra data.
     */
    private class SerializerContinuationNext extends SerializerContinuation {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs,
                SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer,
                SerializeStack stack) throws IOException {
            slotPage.getData();
            ReferenceRecord.this.writeExtra(serializer);
            return stack;
        }

    }

}
