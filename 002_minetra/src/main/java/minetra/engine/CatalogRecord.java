/*
 * Maps one catalog record onto a byte slot in a slotted page, reading and writing every field in
 * place rather than keeping copies in the object. Each accessor finds the slot, follows a
 * forwarding stub if the slot has moved, then walks the earlier fields, skipping optional ones
 * whose null flag in header byte 1 is set. Writers resize the slot by the change in encoded size
 * and find the slot again if growing moved it. References are stored as encoded object-id
 * differences with 0 for null, and long strings live off-page under an 8-byte id. writeInto and
 * readInto stream the record in stages through a continuation stack.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base whose accessors work directly on the slot this object is located at. Fields are
 * stored in this order: IdInternal, Options, NameInternal, Description, OwnerDomLibrary,
 * ParentLibraryRef, LibraryChildContext, MetadataInternal, PermissionsInternal, NameBaseInternal,
 * FirstChildRef, LastChildRef, IndexListHead, DatabaseRef, LastId, CatalogRef, ChildSegmentId,
 * VersionSpacesListHead, DefaultCatalogItem. Every reader, writer and serializer stage repeats the
 * skip sequence up to its own field, so reordering or inserting a field means changing all of
 * those walks together.
 */
public abstract class CatalogRecord extends StoredLibrary
{
    /**
     * Only passes the location on to StoredLibrary; this class declares no instance fields of its
     * own, so all state lives in the page bytes.
     */
    public CatalogRecord( Page page, int slot)
    {
        super( page, slot);
    }

    /**
     * Wraps an existing slot as a Catalog. This method does not look at the slot bytes; a freed or
     * forwarded slot is only noticed when one of the accessors below runs.
     */
    public static Catalog of( Page page, int slot)
    {
        return new Catalog( page, slot);
    }

    /**
     * Builds the same Catalog wrapper for the page and slot as of does.
     */
    public static Catalog ofTyped( Page page, int slot, int type)
    {
        return new Catalog( page, slot);
    }

    // Slot layout: 3 header bytes (type, null flags, marker), then the fields in declaration order.
    // Nullable fields take no space while their flag in the second header byte is set.
    public static Catalog create( AbstractSegment segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options)
    {
        // Allocates a fresh page in the segment through the segment's session, sizes its first
        // slot for a record whose nullable fields are all null, writes the header and the two
        // numeric fields, and returns a Catalog over slot 0. Every later accessor relies on the
        // byte layout set up here, so the sizes added to len must match the skip order used by the
        // readers.
        BaseSession session = segment.getSession();
        // len accumulates the slot size while the offset locals record where each field begins. A
        // nullable field shares its successor's offset because it starts out absent and takes no
        // bytes; for example NameInternal, Description and OwnerDomLibrary all begin at the same
        // position.
        int len = 3;
        int offsetIdInternal = len;
        len += varLongSize( IdInternal);
        int offsetOptions = len;
        len += varIntSize( Options);
        int offsetNameInternal = len;
        int offsetDescription = len;
        int offsetOwnerDomLibrary = len;
        // Each non-nullable reference field and LastId is given exactly one byte. There are eleven
        // of them, so with an IdInternal and Options that each encode in one byte the slot is 3 +
        // 1 + 1 + 11 = 16 bytes.
        len++;
        int offsetParentLibraryRef = len;
        len++;
        int offsetLibraryChildContext = len;
        len++;
        int offsetMetadataInternal = len;
        int offsetPermissionsInternal = len;
        int offsetNameBaseInternal = len;
        len++;
        int offsetFirstChildRef = len;
        len++;
        int offsetLastChildRef = len;
        len++;
        int offsetIndexListHead = len;
        len++;
        int offsetDatabaseRef = len;
        len++;
        int offsetLastId = len;
        len++;
        int offsetCatalogRef = len;
        len++;
        int offsetChildSegmentId = len;
        int offsetVersionSpacesListHead = len;
        len++;
        // DefaultCatalogItem is the last field and has no length prefix, so its offset is the slot
        // end and it adds nothing to len.
        int offsetDefaultCatalogItem = len;
        // The page type depends only on the temporary flag; readInto always allocates with the
        // non-temporary value.
        int pagetype = temporary ? 1 : 3;
        Page page = session.allocateSegment( segment, pagetype);
        // The record always occupies slot 0 of its newly allocated page; initOwnerPage creates
        // that slot with len bytes and returns the byte array it lives in.
        int slot = 0;
        byte[] data = initOwnerPage( page, len, 3);
        int offset = slotOffset( data, slot);
        // Slot-table entries are unsigned shorts: the entry at offset holds the slot's start and
        // the entry two bytes before it holds the end, so the record spans [start, end).
        int start = Page.readUnsignedShort( data, offset);
        // Byte 0 is cleared first because the two ORs that follow each fill only their own bits.
        data[start] = 0;
        // Header byte 0 packs the low two bits of Type into bits 6 and 7 and the low six bits of
        // NodeType into bits 0 to 5; for example Type 1 and NodeType 5 give 0x45. Any higher bits
        // of either argument are dropped by the masks.
        data[start] |= (Type & 3) << 6;
        data[start] |= (NodeType & 0x3f) << 0;
        // Header byte 1 holds the null flags and starts at 3; the six nullable-field bits are ORed
        // into it below. Header byte 2 is set to -1.
        data[start + 1] = 3;
        data[start + 2] = -1;
        // Only IdInternal and Options are written here, at 3 and at 3 plus the IdInternal size,
        // which is exactly where the readers' walk finds them.
        writeVarLong( data, start + offsetIdInternal, IdInternal);
        writeVarInt( data, start + offsetOptions, Options);
        // All nullable fields start out as null
        data[start + 1] |= 0x40;
        data[start + 1] |= 0x20;
        data[start + 1] |= 8;
        data[start + 1] |= 4;
        data[start + 1] |= 0x10;
        data[start + 1] |= 0x80;
        // The returned wrapper refers to slot 0 of the new page; accessors re-resolve that slot on
        // every call.
        return new Catalog( page, slot);
    }

    // IdInternal
    private long readIdInternal()
    {
        // Returns IdInternal, the variable-length long that directly follows the three header
        // bytes. As in every reader here, flushSession runs before the page bytes are taken, and
        // the read goes through getData rather than getDataForWrite.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        // slotOffset gives the position of this slot's entry in the slot table, from which start
        // and end are read.
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        // An empty or inverted range means the slot has been freed, so any access to a deleted
        // record throws OBJECT_DEAD naming the class, page number and slot.
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // The slot may have been moved to another page; follow the redirect
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // Skip the three header bytes; IdInternal needs no flag test because it is never absent.
        pos += 3;
        assert pos < end;
        return readVarLong( data, pos);
    }

    /**
     * Delegates straight to readIdInternal, with no ensureReadLock call in between.
     */
    @Override
    public long getIdInternal()
    {
        return readIdInternal();
    }

    private void writeIdInternal( long value)
    {
        // Rewrites IdInternal in place. The slot is located and forwarded exactly as in the
        // readers, but through getDataForWrite, and no flushSession is called first.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // Writers follow the stub as well and take the target page for writing, so the change
        // lands in the forwarded slot while getPage and getSlot still name the stub.
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        fieldPos = pos;
        assert fieldPos < end;
        // oldlen is the byte count of the encoding currently stored at fieldPos and len that of
        // the new value; their difference decides whether bytes are removed, inserted or neither.
        oldlen = varLongSizeAt( data, fieldPos);
        int len = varLongSize( value);
        // Shrinking removes the surplus bytes at the field position so the new encoding fits
        // exactly; for example a 3-byte old encoding replaced by a 1-byte one removes 2 bytes.
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            // The slot was moved while making room; locate it again
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            // Re-apply the saved distance; a field that was 3 bytes into the old slot is written 3
            // bytes past the new start.
            fieldPos = start + relative;
        }
        // When both lengths are equal neither branch runs and the old bytes are simply
        // overwritten.
        writeVarLong( data, fieldPos, value);
    }

    /**
     * Takes the write lock and then writes; setIdInternalRaw below is the same write without the
     * lock, and readInto calls it while rebuilding a record.
     */
    @Override
    public void setIdInternal( long value)
    {
        ensureWriteLock();
        writeIdInternal( value);
    }

    /**
     * Skips ensureWriteLock; readInto calls it right after pushing this record as the
     * deserializer's owner.
     */
    @Override
    public void setIdInternalRaw( long value)
    {
        writeIdInternal( value);
    }

    // Options
    private int readOptions()
    {
        // Returns Options, the varint after IdInternal. The walk measures the stored IdInternal
        // encoding in place rather than assuming a size, because that size depends on the value.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        return readVarInt( data, pos);
    }

    /**
     * Takes the read lock before reading; getOptionsRaw below is the unlocked form.
     */
    @Override
    public int getOptions()
    {
        ensureReadLock();
        return readOptions();
    }

    /**
     * Unlocked read of Options.
     */
    @Override
    public int getOptionsRaw()
    {
        return readOptions();
    }

    private void writeOptions( int value)
    {
        // Rewrites Options, located right after IdInternal, with the same shrink, grow and
        // relocate steps as writeIdInternal but using the varint size functions.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        // For example a value whose varint needs 2 bytes replacing one stored in 1 byte makes
        // makeRoom insert 1 byte at fieldPos.
        oldlen = varIntSizeAt( data, fieldPos);
        int len = varIntSize( value);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarInt( data, fieldPos, value);
    }

    /**
     * Locked setter; setOptionsRaw below omits the lock and is what readInto uses.
     */
    @Override
    public void setOptions( int value)
    {
        ensureWriteLock();
        writeOptions( value);
    }

    /**
     * Unlocked write of Options used during deserialization.
     */
    @Override
    public void setOptionsRaw( int value)
    {
        writeOptions( value);
    }

    // NameInternal
    private String readNameInternal()
    {
        // Returns NameInternal, or null when flag 0x40 is set. A present name is a varint byte
        // count followed either by the encoded characters, decoded in place, or by the 8-byte id
        // of a string kept outside the page.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        // The null test comes before the walk because an absent name occupies no bytes at all.
        if( (data[start + 1] & 0x40) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        assert pos < end;
        // The prefix counts payload bytes only; pos then moves past the prefix itself, so a 5-byte
        // name with a 1-byte prefix ends 5 bytes after pos.
        int stringlength = readVarInt( data, pos);
        pos += varIntSize( stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A leading zero byte marks the id of a string stored outside the page
        if( data[pos] == 0 && stringend > pos)
        {
            // The stringend > pos test keeps an empty inline string, whose data[pos] is already
            // the next field's first byte, from being mistaken for an id. Off-page ids are always
            // exactly 8 bytes because writers store length 8 for them.
            assert stringend - pos == 8;
            long stringId = readStringId( data, pos);
            return readString( getBaseSession(), stringId);
        }
        // Inline case: the bytes between pos and stringend are decoded directly from the page.
        return Page.decodeString( data, pos, stringend);
    }

    /**
     * Unlocked public read of NameInternal.
     */
    @Override
    public String getNameInternal()
    {
        return readNameInternal();
    }

    private void writeNameInternal( String value)
    {
        // Sets NameInternal to value, or clears it when value is null, keeping the slot bytes, the
        // null flag and any off-page string consistent with each other.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        // fieldPos and oldlen stay 0 when the name was absent; 0 can never be a real field
        // position because fields begin at least 3 bytes into the slot, so later steps use it to
        // tell the two cases apart. wasBigString likewise stays 0 unless an off-page id was found.
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        // Clearing the flag early does not disturb the position computed below, since no field
        // before the name depends on it; if value is null the flag is set again further down.
        if( (data[start + 1] & 0x40) != 0)
        {
            data[start + 1] &= ~0x40;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            fieldPos = pos;
            assert fieldPos < end;
            // oldlen covers the prefix plus payload; a 5-byte inline name with a 1-byte prefix
            // occupies 6 bytes, and an off-page name occupies the prefix plus 8.
            int stringlength = readVarInt( data, fieldPos);
            int stringlengthlength = varIntSize( stringlength);
            int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if( data[stringstart] == 0 && stringlength > 0)
            {
                // The old off-page id is remembered so that its storage can be reused, replaced or
                // freed once the new value is known.
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId( data, stringstart);
            }
        }
        // Clearing: the flag is set, the old prefix and payload are removed from the slot, and
        // only then is any old off-page string released with freeString.
        if( value == null)
        {
            data[start + 1] |= 0x40;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            if( wasBigString != 0)
            {
                freeString( getBaseSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // An absent name has no fieldPos yet, so its insertion point is computed as right
            // after Options.
            if( fieldPos == 0)
            {
                int pos = start;
                pos += 3;
                pos += varLongSizeAt( data, pos);
                pos += varIntSizeAt( data, pos);
                fieldPos = pos;
            }
            int len = Page.getUtf8Length( value);
            boolean bigString = false;
            // Long strings are stored outside the page and referenced by an 8 byte id
            if( len > getPageSize() / 5)
            {
                // With a 4096-byte page the limit is 819 bytes: an 819-byte name stays inline,
                // while a 1000-byte one is replaced in the slot by an 8-byte id.
                bigString = true;
                len = 8;
            }
            // stringlength is what the prefix records, the payload size or 8 for an off-page id,
            // and len adds the prefix size so it can be compared with oldlen.
            int stringlength = len;
            int stringlengthlength = varIntSize( stringlength);
            len += stringlengthlength;
            // For example replacing a 10-byte inline name (11 bytes with its prefix) by a 4-byte
            // one (5 bytes) removes 6 bytes at fieldPos; going the other way asks makeRoom for 6
            // bytes.
            if( len < oldlen)
            {
                removeBytes( data, slot, fieldPos, oldlen - len);
            }
            else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
            {
                // Relocation as in writeIdInternal; slotPage is updated as well because the
                // off-page branch below writes the id through slotPage.
                int relative = fieldPos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                if( end <= start)
                {
                    throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if( data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                    slotPage = findPage( refps);
                    data = slotPage.getDataForWrite();
                    slot = slotOf( refps);
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = slotOffset( data, slot);
                    start = Page.readUnsignedShort( data, offset);
                    end = Page.readUnsignedShort( data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            // The prefix is written first and fieldPos advanced past it, to where the payload or
            // the id belongs.
            writeVarInt( data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            // Off-page target: if the old value was already off-page, its id is passed to
            // appendString with the new value and the 8 id bytes in the slot stay as they are,
            // since the field size has not changed. Otherwise createString returns a new id that
            // is written through a freshly fetched write array of slotPage.
            if( bigString)
            {
                if( wasBigString != 0L)
                {
                    appendString( getBaseSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = createString( getBaseSession(), getOwnerId(), value);
                    writeStringId( slotPage.getDataForWrite(), fieldPos, stringId);
                }
            }
            else
            {
                // Inline target: an old off-page string is freed first, and the write array is
                // fetched again from slotPage before the inline bytes are written.
                if( wasBigString != 0L)
                {
                    freeString( getBaseSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataForWrite();
                }
                Page.writeString( data, fieldPos, value);
            }
        }
    }

    /**
     * Locked setter; the private setNameInternalRaw below is the unlocked form used by readInto.
     */
    @Override
    public void setNameInternal( String value)
    {
        ensureWriteLock();
        writeNameInternal( value);
    }

    /**
     * Unlocked write of NameInternal used while rebuilding a record in readInto.
     */
    private void setNameInternalRaw( String value)
    {
        writeNameInternal( value);
    }

    // Description
    private String readDescription()
    {
        // Returns Description, or null when flag 0x20 is set. Its position depends on
        // NameInternal: the name's prefix and payload are skipped only when flag 0x40 is clear.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        if( (data[start + 1] & 0x20) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            // Skipping a string field means reading its prefix value and adding the prefix size; a
            // 1-byte prefix with 12 payload bytes moves pos by 13. An off-page string has payload
            // 8, so the same sum holds.
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        assert pos < end;
        int stringlength = readVarInt( data, pos);
        pos += varIntSize( stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if( data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId( data, pos);
            return readString( getBaseSession(), stringId);
        }
        return Page.decodeString( data, pos, stringend);
    }

    /**
     * Takes the read lock before reading Description.
     */
    @Override
    public String getDescription()
    {
        ensureReadLock();
        return readDescription();
    }

    private void writeDescription( String value)
    {
        // Same scheme as writeNameInternal for Description, with flag 0x20 and a walk that steps
        // over the name when it is present.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        if( (data[start + 1] & 0x20) != 0)
        {
            data[start + 1] &= ~0x20;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            // The name's flag 0x40 is only read here and never changed by this writer, so the
            // position computed from it stays valid while Description's own flag is updated.
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            fieldPos = pos;
            assert fieldPos < end;
            int stringlength = readVarInt( data, fieldPos);
            int stringlengthlength = varIntSize( stringlength);
            int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if( data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId( data, stringstart);
            }
        }
        if( value == null)
        {
            data[start + 1] |= 0x20;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            if( wasBigString != 0)
            {
                freeString( getBaseSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // Absent description: the insertion point is after Options and, when present, after
            // the name.
            if( fieldPos == 0)
            {
                int pos = start;
                pos += 3;
                pos += varLongSizeAt( data, pos);
                pos += varIntSizeAt( data, pos);
                if( (data[start + 1] & 0x40) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                fieldPos = pos;
            }
            int len = Page.getUtf8Length( value);
            boolean bigString = false;
            // Same size rule as the name: a payload longer than a fifth of the page size is stored
            // off-page under an 8-byte id.
            if( len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize( stringlength);
            len += stringlengthlength;
            if( len < oldlen)
            {
                removeBytes( data, slot, fieldPos, oldlen - len);
            }
            else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                if( end <= start)
                {
                    throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if( data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                    slotPage = findPage( refps);
                    data = slotPage.getDataForWrite();
                    slot = slotOf( refps);
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = slotOffset( data, slot);
                    start = Page.readUnsignedShort( data, offset);
                    end = Page.readUnsignedShort( data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            writeVarInt( data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if( bigString)
            {
                if( wasBigString != 0L)
                {
                    appendString( getBaseSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = createString( getBaseSession(), getOwnerId(), value);
                    writeStringId( slotPage.getDataForWrite(), fieldPos, stringId);
                }
            }
            else
            {
                if( wasBigString != 0L)
                {
                    freeString( getBaseSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataForWrite();
                }
                Page.writeString( data, fieldPos, value);
            }
        }
    }

    /**
     * Locked setter; setDescriptionRaw below is the unlocked form used by readInto.
     */
    @Override
    public void setDescription( String value)
    {
        ensureWriteLock();
        writeDescription( value);
    }

    /**
     * Unlocked write of Description used during deserialization.
     */
    private void setDescriptionRaw( String value)
    {
        writeDescription( value);
    }

    // OwnerDomLibrary, stored as a difference to this object's id
    private StoredLibrary readOwnerDomLibrary()
    {
        // Resolves OwnerDomLibrary. The walk skips IdInternal, Options and whichever of the two
        // strings are present; the stored value is an encoded difference from this object's id,
        // and a raw 0 means there is no owner.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        // The target id is this object's id plus the decoded difference; for example self id 1000
        // and a difference of -4 give id 996, whose page and slot are then looked up and wrapped
        // by StoredLibrary.get.
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return StoredLibrary.get( idpage, idslot);
    }

    /**
     * Takes the read lock; getOwnerDomLibraryRaw below is the unlocked form and is what
     * collectReferences calls.
     */
    @Override
    public StoredLibrary getOwnerDomLibrary()
    {
        ensureReadLock();
        return readOwnerDomLibrary();
    }

    /**
     * Unlocked read of OwnerDomLibrary.
     */
    @Override
    public StoredLibrary getOwnerDomLibraryRaw()
    {
        return readOwnerDomLibrary();
    }

    private void writeOwnerDomLibrary( StoredLibrary value)
    {
        // Stores value as its object id minus this object's id in encoded form, or 0 for null. The
        // field is always present, so there is no flag to update.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            // A zero difference, meaning value is this very object, is ruled out by assertion.
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        // The encoded size depends on the value, so changing the target can grow or shrink the
        // slot just like any other resize.
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Locked setter for OwnerDomLibrary.
     */
    @Override
    public void setOwnerDomLibrary( StoredLibrary value)
    {
        ensureWriteLock();
        writeOwnerDomLibrary( value);
    }

    /**
     * Unlocked setter for OwnerDomLibrary.
     */
    @Override
    public void setOwnerDomLibraryRaw( StoredLibrary value)
    {
        writeOwnerDomLibrary( value);
    }

    // ParentLibraryRef
    private StoredLibrary readParentLibraryRef()
    {
        // Resolves ParentLibraryRef, the field after OwnerDomLibrary; the walk is the owner walk
        // plus one more varlong skip, and a raw 0 means null.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        // OwnerDomLibrary always has an encoding here, because a null owner is stored as 0 rather
        // than omitted, so it is skipped without a flag test.
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return StoredLibrary.get( idpage, idslot);
    }

    /**
     * Unlocked read of ParentLibraryRef; collectReferences also uses it.
     */
    @Override
    public StoredLibrary getParentLibraryRef()
    {
        return readParentLibraryRef();
    }

    private void writeParentLibraryRef( StoredLibrary value)
    {
        // Writes ParentLibraryRef after OwnerDomLibrary as an encoded id difference, or 0 for
        // null, resizing the slot if the encoding length changes.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes ParentLibraryRef.
     */
    @Override
    public void setParentLibraryRef( StoredLibrary value)
    {
        ensureWriteLock();
        writeParentLibraryRef( value);
    }

    // LibraryChildContext
    private PageTreeNode readLibraryChildContext()
    {
        // Resolves LibraryChildContext, which sits two varlongs past the strings, after the owner
        // and parent references; a raw 0 means null.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        // The target is wrapped as a PageTreeNode.
        return PageTreeNode.create( idpage, idslot);
    }

    /**
     * Unlocked read; collectReferences uses it as well.
     */
    @Override
    public PageTreeNode getLibraryChildContext()
    {
        return readLibraryChildContext();
    }

    private void writeLibraryChildContext( PageTreeNode value)
    {
        // Writes LibraryChildContext, the third fixed reference after the strings, as an encoded
        // id difference or 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes LibraryChildContext.
     */
    @Override
    public void setLibraryChildContext( PageTreeNode value)
    {
        ensureWriteLock();
        writeLibraryChildContext( value);
    }

    // MetadataInternal, present only while flag 8 is clear
    private PageHashMap readMetadataInternal()
    {
        // Returns MetadataInternal, or null when flag 8 is set. Unlike the always-present
        // references, a present metadata field is not tested for 0: whenever the flag is clear the
        // stored difference is decoded and wrapped by PageHashMap.forPage.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        if( (data[start + 1] & 8) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        // The three fixed skips cover OwnerDomLibrary, ParentLibraryRef and LibraryChildContext.
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return PageHashMap.forPage( idpage, idslot);
    }

    /**
     * Takes the read lock before reading MetadataInternal.
     */
    @Override
    public PageHashMap getMetadataInternal()
    {
        ensureReadLock();
        return readMetadataInternal();
    }

    /**
     * Unlocked read used by collectReferences.
     */
    private PageHashMap getMetadataInternalRaw()
    {
        return readMetadataInternal();
    }

    private void writeMetadataInternal( PageHashMap value)
    {
        // Sets MetadataInternal: null sets flag 8 and removes the field's bytes, and a value
        // inserts or resizes the field and leaves the flag clear.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        // If the field was absent, the flag is cleared and fieldPos and oldlen stay 0; a later
        // null value then only restores the flag, since there are no bytes to remove.
        if( (data[start + 1] & 8) != 0)
        {
            data[start + 1] &= ~8;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            fieldPos = pos;
            assert fieldPos < end;
            oldlen = varLongSizeAt( data, fieldPos);
        }
        // Null: flag 8 is set in header byte 1 and the old encoding, if any, is removed before
        // returning, so the absent field takes no bytes.
        if( value == null)
        {
            int pos = start;
            pos++;
            data[pos] |= 8;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long raw = zigzagEncode( diff);
        // Field was absent: the insertion point is after the three fixed references, and because
        // oldlen is 0 makeRoom inserts the whole encoding, for example 2 bytes for a 2-byte
        // encoding.
        if( fieldPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            fieldPos = pos;
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes MetadataInternal.
     */
    @Override
    public void setMetadataInternal( PageHashMap value)
    {
        ensureWriteLock();
        writeMetadataInternal( value);
    }

    /**
     * Unlocked write called from DeserializerContinuationMetadataInternal.
     */
    private void setMetadataInternalRaw( PageHashMap value)
    {
        writeMetadataInternal( value);
    }

    // PermissionsInternal, present only while flag 4 is clear
    private PageSlotEntry readPermissionsInternal()
    {
        // Returns PermissionsInternal, or null when flag 4 is set. The walk also skips
        // MetadataInternal only when flag 8 is clear; a present value is decoded without a 0 test
        // and wrapped by PageSlotEntry.create.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        if( (data[start + 1] & 4) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        // Because this skip depends on metadata's flag, the permissions field moves whenever
        // metadata is set or cleared, which is why its position is recomputed on every access.
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        assert pos < end;
        long raw = readVarLong( data, pos);
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return PageSlotEntry.create( idpage, idslot);
    }

    /**
     * Unlocked read of PermissionsInternal; collectReferences uses it.
     */
    @Override
    public PageSlotEntry getPermissionsInternal()
    {
        return readPermissionsInternal();
    }

    private void writePermissionsInternal( PageSlotEntry value)
    {
        // Same insert, resize and remove rules as writeMetadataInternal, for flag 4 and the
        // position just after MetadataInternal when that is present.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        if( (data[start + 1] & 4) != 0)
        {
            data[start + 1] &= ~4;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            if( (data[start + 1] & 8) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            fieldPos = pos;
            assert fieldPos < end;
            oldlen = varLongSizeAt( data, fieldPos);
        }
        // Null: flag 4 is set and any old encoding removed, so the field takes no bytes.
        if( value == null)
        {
            int pos = start;
            pos++;
            data[pos] |= 4;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long raw = zigzagEncode( diff);
        if( fieldPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            if( (data[start + 1] & 8) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            fieldPos = pos;
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Calls the writer directly with no lock call; DeserializerContinuationPermissionsInternal
     * uses this setter.
     */
    @Override
    public void setPermissionsInternal( PageSlotEntry value)
    {
        writePermissionsInternal( value);
    }

    // NameBaseInternal
    private NameBase readNameBaseInternal()
    {
        // Resolves NameBaseInternal, the first always-present field after the two optional
        // references; a raw 0 means null and any other value is wrapped by NameBase.wrapPage.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        // Each optional reference is skipped according to its own flag, so this field's position
        // is the sum of what is actually stored.
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return NameBase.wrapPage( idpage, idslot);
    }

    /**
     * Unlocked public getter for NameBaseInternal.
     */
    @Override
    public NameBase getNamebase()
    {
        return readNameBaseInternal();
    }

    private void writeNameBaseInternal( NameBase value)
    {
        // Writes NameBaseInternal as an encoded id difference, or 0 for null, after the optional
        // references.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes NameBaseInternal.
     */
    @Override
    public void setNamebase( NameBase value)
    {
        ensureWriteLock();
        writeNameBaseInternal( value);
    }

    // FirstChildRef
    private LibraryChildNode readFirstChildRef()
    {
        // Resolves FirstChildRef, one varlong past NameBaseInternal; a raw 0 means null and any
        // other value is wrapped by LibraryChildNode.forSlot.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return LibraryChildNode.forSlot( idpage, idslot);
    }

    /**
     * Takes the read lock; getFirstChildRefRaw below is the unlocked form used by
     * collectReferences.
     */
    @Override
    public LibraryChildNode getFirstChild()
    {
        ensureReadLock();
        return readFirstChildRef();
    }

    /**
     * Unlocked read of FirstChildRef.
     */
    private LibraryChildNode getFirstChildRefRaw()
    {
        return readFirstChildRef();
    }

    private void writeFirstChildRef( PersistentNode value)
    {
        // Accepts any PersistentNode; only its object id is stored, as an encoded difference from
        // this object's id, or 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes FirstChildRef.
     */
    @Override
    public void setFirstChild( PersistentNode value)
    {
        ensureWriteLock();
        writeFirstChildRef( value);
    }

    // LastChildRef
    private LibraryChildNode readLastChildRef()
    {
        // Resolves LastChildRef, two varlongs past NameBaseInternal, with the same null and
        // wrapping rules as FirstChildRef.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return LibraryChildNode.forSlot( idpage, idslot);
    }

    /**
     * Takes the read lock; getLastChildRefRaw below is the unlocked form used by
     * collectReferences.
     */
    @Override
    public LibraryChildNode getLastChild()
    {
        ensureReadLock();
        return readLastChildRef();
    }

    /**
     * Unlocked read of LastChildRef.
     */
    private LibraryChildNode getLastChildRefRaw()
    {
        return readLastChildRef();
    }

    private void writeLastChildRef( PersistentNode value)
    {
        // Writes LastChildRef after FirstChildRef; like the first-child writer it stores only the
        // node's id difference, 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes LastChildRef.
     */
    @Override
    public void setLastChild( PersistentNode value)
    {
        ensureWriteLock();
        writeLastChildRef( value);
    }

    // IndexListHead
    private IndexListEntry readIndexListHead()
    {
        // Resolves IndexListHead, three varlongs past NameBaseInternal; a raw 0 means null and any
        // other value is wrapped by IndexListEntry.of.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return IndexListEntry.of( idpage, idslot);
    }

    /**
     * Takes the read lock; this is the public name for IndexListHead.
     */
    @Override
    public IndexListEntry getIndexStore()
    {
        ensureReadLock();
        return readIndexListHead();
    }

    /**
     * Unlocked read used by collectReferences.
     */
    private IndexListEntry getIndexListHeadRaw()
    {
        return readIndexListHead();
    }

    private void writeIndexListHead( IndexListEntry value)
    {
        // Writes IndexListHead after LastChildRef as an encoded id difference, 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes IndexListHead.
     */
    @Override
    public void setIndexStore( IndexListEntry value)
    {
        ensureWriteLock();
        writeIndexListHead( value);
    }

    /**
     * Unlocked write called from DeserializerContinuationIndexListHead.
     */
    private void setIndexListHeadRaw( IndexListEntry value)
    {
        writeIndexListHead( value);
    }

    // DatabaseRef
    private StoredDatabase readDatabaseRef()
    {
        // Resolves DatabaseRef, four varlongs past NameBaseInternal; a raw 0 means null and any
        // other value is wrapped by StoredDatabase.getDatabase.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return StoredDatabase.getDatabase( idpage, idslot);
    }

    /**
     * Takes the read lock before resolving DatabaseRef.
     */
    @Override
    public StoredDatabase getDatabaseRef()
    {
        ensureReadLock();
        return readDatabaseRef();
    }

    /**
     * Unlocked read; collectReferences uses it.
     */
    @Override
    public StoredDatabase getDatabaseRefRaw()
    {
        return readDatabaseRef();
    }

    private void writeDatabaseRef( StoredDatabase value)
    {
        // Writes DatabaseRef after IndexListHead as an encoded id difference, 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes DatabaseRef.
     */
    @Override
    public void setDatabaseRef( StoredDatabase value)
    {
        ensureWriteLock();
        writeDatabaseRef( value);
    }

    /**
     * Unlocked setter for DatabaseRef.
     */
    @Override
    public void setDatabaseRefRaw( StoredDatabase value)
    {
        writeDatabaseRef( value);
    }

    // LastId
    private long readLastId()
    {
        // Returns LastId as the plain stored varlong, with no id-difference decoding, after
        // skipping NameBaseInternal, both child references, IndexListHead and DatabaseRef.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        return readVarLong( data, pos);
    }

    /**
     * Takes the read lock before reading LastId.
     */
    @Override
    public long getLastId()
    {
        ensureReadLock();
        return readLastId();
    }

    private void writeLastId( long value)
    {
        // Stores value as is, with the usual shrink, grow and relocate handling when its encoded
        // length changes.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        int len = varLongSize( value);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, value);
    }

    /**
     * Calls the writer directly with no lock call; DeserializerContinuationIndexListHead sets
     * LastId through it.
     */
    @Override
    public void setLastId( long value)
    {
        writeLastId( value);
    }

    // CatalogRef
    private Catalog readCatalogRef()
    {
        // Resolves CatalogRef, six varlongs past NameBaseInternal, that is just after LastId; a
        // raw 0 means null and any other value is wrapped by Catalog.of.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return Catalog.of( idpage, idslot);
    }

    /**
     * Takes the read lock before resolving CatalogRef.
     */
    @Override
    public Catalog getCatalogRef()
    {
        ensureReadLock();
        return readCatalogRef();
    }

    /**
     * Unlocked read used by collectReferences.
     */
    private Catalog getCatalogRefRaw()
    {
        return readCatalogRef();
    }

    private void writeCatalogRef( Catalog value)
    {
        // Writes CatalogRef after LastId as an encoded id difference, 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes CatalogRef.
     */
    @Override
    public void setCatalogRef( Catalog value)
    {
        ensureWriteLock();
        writeCatalogRef( value);
    }

    /**
     * Unlocked setter for CatalogRef.
     */
    @Override
    public void setCatalogRefRaw( Catalog value)
    {
        writeCatalogRef( value);
    }

    // ChildSegmentId
    private String readChildSegmentId()
    {
        // Returns ChildSegmentId, or null when flag 0x10 is set. It follows CatalogRef, so the
        // walk makes seven fixed skips after the optional references, then reads the prefix and
        // either an inline or an off-page string.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        if( (data[start + 1] & 0x10) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        assert pos < end;
        // The prefix, inline and off-page handling is the same as for NameInternal.
        int stringlength = readVarInt( data, pos);
        pos += varIntSize( stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if( data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId( data, pos);
            return readString( getBaseSession(), stringId);
        }
        return Page.decodeString( data, pos, stringend);
    }

    /**
     * Takes the read lock before reading ChildSegmentId.
     */
    @Override
    public String getChildSegmentId()
    {
        ensureReadLock();
        return readChildSegmentId();
    }

    private void writeChildSegmentId( String value)
    {
        // Third string field, handled like writeNameInternal with flag 0x10: absent values take no
        // bytes, long values go off-page, and an old off-page string is reused, replaced or freed.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        if( (data[start + 1] & 0x10) != 0)
        {
            data[start + 1] &= ~0x10;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            if( (data[start + 1] & 8) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            if( (data[start + 1] & 4) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            fieldPos = pos;
            assert fieldPos < end;
            int stringlength = readVarInt( data, fieldPos);
            int stringlengthlength = varIntSize( stringlength);
            int stringstart = fieldPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if( data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId( data, stringstart);
            }
        }
        if( value == null)
        {
            data[start + 1] |= 0x10;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            if( wasBigString != 0)
            {
                freeString( getBaseSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            // Absent before: the insertion point is right after CatalogRef, found by the full
            // fixed walk.
            if( fieldPos == 0)
            {
                int pos = start;
                pos += 3;
                pos += varLongSizeAt( data, pos);
                pos += varIntSizeAt( data, pos);
                if( (data[start + 1] & 0x40) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                if( (data[start + 1] & 0x20) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                if( (data[start + 1] & 8) == 0)
                {
                    pos += varLongSizeAt( data, pos);
                }
                if( (data[start + 1] & 4) == 0)
                {
                    pos += varLongSizeAt( data, pos);
                }
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                fieldPos = pos;
            }
            int len = Page.getUtf8Length( value);
            boolean bigString = false;
            // Same size rule as the other strings; for a 4096-byte page an 820-byte id would go
            // off-page.
            if( len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize( stringlength);
            len += stringlengthlength;
            if( len < oldlen)
            {
                removeBytes( data, slot, fieldPos, oldlen - len);
            }
            else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                if( end <= start)
                {
                    throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if( data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                    slotPage = findPage( refps);
                    data = slotPage.getDataForWrite();
                    slot = slotOf( refps);
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = slotOffset( data, slot);
                    start = Page.readUnsignedShort( data, offset);
                    end = Page.readUnsignedShort( data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            writeVarInt( data, fieldPos, stringlength);
            fieldPos += stringlengthlength;
            if( bigString)
            {
                if( wasBigString != 0L)
                {
                    appendString( getBaseSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = createString( getBaseSession(), getOwnerId(), value);
                    writeStringId( slotPage.getDataForWrite(), fieldPos, stringId);
                }
            }
            else
            {
                if( wasBigString != 0L)
                {
                    freeString( getBaseSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataForWrite();
                }
                Page.writeString( data, fieldPos, value);
            }
        }
    }

    /**
     * Takes the write lock, then writes ChildSegmentId.
     */
    @Override
    public void setChildSegmentId( String value)
    {
        ensureWriteLock();
        writeChildSegmentId( value);
    }

    /**
     * Unlocked write called from DeserializerContinuationIndexListHead.
     */
    private void setChildSegmentIdRaw( String value)
    {
        writeChildSegmentId( value);
    }

    // VersionSpacesListHead
    private PageNodeEntry readVersionSpacesListHead()
    {
        // Resolves VersionSpacesListHead, which follows ChildSegmentId; the string is skipped only
        // when flag 0x10 is clear. A raw 0 means null and any other value is wrapped by
        // PageNodeEntry.refAt.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 0x10) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        assert pos < end;
        long raw = readVarLong( data, pos);
        if( raw == 0L)
        {
            return null;
        }
        long diff = zigzagDecode( raw);
        long id = getObjectId() + diff;
        Page idpage = findPage( id);
        int idslot = slotOf( id);
        return PageNodeEntry.refAt( idpage, idslot);
    }

    /**
     * Takes the read lock before resolving VersionSpacesListHead.
     */
    @Override
    public PageNodeEntry getVersionSpacesListHead()
    {
        ensureReadLock();
        return readVersionSpacesListHead();
    }

    /**
     * Unlocked read used by collectReferences.
     */
    private PageNodeEntry getVersionSpacesListHeadRaw()
    {
        return readVersionSpacesListHead();
    }

    private void writeVersionSpacesListHead( PageNodeEntry value)
    {
        // Writes VersionSpacesListHead after the optional ChildSegmentId as an encoded id
        // difference, 0 for null.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 0x10) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongSizeAt( data, fieldPos);
        long raw;
        if( value == null)
        {
            raw = 0L;
        }
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            raw = zigzagEncode( diff);
        }
        int len = varLongSize( raw);
        if( len < oldlen)
        {
            removeBytes( data, slot, fieldPos, oldlen - len);
        }
        else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
        {
            int relative = fieldPos - start;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            if( end <= start)
            {
                throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if( data[start] <= -127)
            {
                long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                slotPage = findPage( refps);
                data = slotPage.getDataForWrite();
                slot = slotOf( refps);
                assert slot < Page.readUnsignedShort( data, 27) : slot;
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                assert end > start;
            }
            fieldPos = start + relative;
        }
        writeVarLong( data, fieldPos, raw);
    }

    /**
     * Takes the write lock, then writes VersionSpacesListHead.
     */
    @Override
    public void setVersionSpacesListHead( PageNodeEntry value)
    {
        ensureWriteLock();
        writeVersionSpacesListHead( value);
    }

    /**
     * Unlocked write called from DeserializerContinuationVersionSpacesListHead.
     */
    private void setVersionSpacesListHeadRaw( PageNodeEntry value)
    {
        writeVersionSpacesListHead( value);
    }

    // DefaultCatalogItem, stored without a length up to the end of the slot
    private String readDefaultCatalogItem()
    {
        // Returns null when flag 0x80 is set; otherwise the text runs from just past
        // VersionSpacesListHead to the slot end.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        if( (data[start + 1] & 0x80) != 0)
        {
            return null;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data, pos);
        pos += varIntSizeAt( data, pos);
        if( (data[start + 1] & 0x40) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 8) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        if( (data[start + 1] & 4) == 0)
        {
            pos += varLongSizeAt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        pos += varLongSizeAt( data, pos);
        if( (data[start + 1] & 0x10) == 0)
        {
            pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
        }
        pos += varLongSizeAt( data, pos);
        // The slot end doubles as the string end, so this field must stay last in the layout. A
        // remainder that starts with 0 and is non-empty is read as an 8-byte off-page id.
        int stringend = end;
        assert pos <= end;
        assert stringend <= end;
        if( data[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId( data, pos);
            return readString( getBaseSession(), stringId);
        }
        return Page.decodeString( data, pos, stringend);
    }

    /**
     * Takes the read lock before reading DefaultCatalogItem; unlike the other getters this one is
     * declared here rather than overriding.
     */
    public String getDefaultCatalogItem()
    {
        ensureReadLock();
        return readDefaultCatalogItem();
    }

    private void writeDefaultCatalogItem( String value)
    {
        // Like the other string writers but without a length prefix: oldlen is the distance from
        // the field to the slot end, and len is the payload size alone.
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getDataForWrite();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fieldPos = 0;
        long wasBigString = 0L;
        if( (data[start + 1] & 0x80) != 0)
        {
            data[start + 1] &= ~0x80;
        }
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt( data, pos);
            pos += varIntSizeAt( data, pos);
            if( (data[start + 1] & 0x40) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            if( (data[start + 1] & 0x20) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            if( (data[start + 1] & 8) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            if( (data[start + 1] & 4) == 0)
            {
                pos += varLongSizeAt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            pos += varLongSizeAt( data, pos);
            if( (data[start + 1] & 0x10) == 0)
            {
                pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
            }
            pos += varLongSizeAt( data, pos);
            fieldPos = pos;
            // The stored length is implied by the slot end; for example a slot ending 12 bytes
            // after fieldPos holds a 12-byte item.
            int stringlength = end - fieldPos;
            int stringstart = fieldPos;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if( data[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId( data, stringstart);
            }
        }
        if( value == null)
        {
            data[start + 1] |= 0x80;
            if( oldlen != 0)
            {
                removeBytes( data, slot, fieldPos, oldlen);
            }
            if( wasBigString != 0)
            {
                freeString( getBaseSession(), getOwnerId(), wasBigString);
            }
        }
        else
        {
            if( fieldPos == 0)
            {
                int pos = start;
                pos += 3;
                pos += varLongSizeAt( data, pos);
                pos += varIntSizeAt( data, pos);
                if( (data[start + 1] & 0x40) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                if( (data[start + 1] & 0x20) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                if( (data[start + 1] & 8) == 0)
                {
                    pos += varLongSizeAt( data, pos);
                }
                if( (data[start + 1] & 4) == 0)
                {
                    pos += varLongSizeAt( data, pos);
                }
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                pos += varLongSizeAt( data, pos);
                if( (data[start + 1] & 0x10) == 0)
                {
                    pos += varIntSizeAt( data, pos) + readVarInt( data, pos);
                }
                pos += varLongSizeAt( data, pos);
                // Absent before: the insertion point is the current slot end, just past
                // VersionSpacesListHead.
                fieldPos = pos;
            }
            int len = Page.getUtf8Length( value);
            boolean bigString = false;
            if( len > getPageSize() / 5)
            {
                bigString = true;
                len = 8;
            }
            // Without a prefix len compares directly with oldlen; replacing a 12-byte item by a
            // 20-byte one asks makeRoom for 8 bytes, and an off-page value always occupies 8.
            if( len < oldlen)
            {
                removeBytes( data, slot, fieldPos, oldlen - len);
            }
            else if( len > oldlen && makeRoom( data, slot, fieldPos, len - oldlen))
            {
                int relative = fieldPos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset( data, slot);
                start = Page.readUnsignedShort( data, offset);
                end = Page.readUnsignedShort( data, offset - 2);
                if( end <= start)
                {
                    throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if( data[start] <= -127)
                {
                    long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
                    slotPage = findPage( refps);
                    data = slotPage.getDataForWrite();
                    slot = slotOf( refps);
                    assert slot < Page.readUnsignedShort( data, 27) : slot;
                    offset = slotOffset( data, slot);
                    start = Page.readUnsignedShort( data, offset);
                    end = Page.readUnsignedShort( data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
            // The off-page and inline branches work as in writeNameInternal, except that there is
            // no prefix to write first.
            if( bigString)
            {
                if( wasBigString != 0L)
                {
                    appendString( getBaseSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    long stringId = createString( getBaseSession(), getOwnerId(), value);
                    writeStringId( slotPage.getDataForWrite(), fieldPos, stringId);
                }
            }
            else
            {
                if( wasBigString != 0L)
                {
                    freeString( getBaseSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataForWrite();
                }
                Page.writeString( data, fieldPos, value);
            }
        }
    }

    /**
     * Takes the write lock, then writes DefaultCatalogItem.
     */
    public void setDefaultCatalogItem( String value)
    {
        ensureWriteLock();
        writeDefaultCatalogItem( value);
    }

    /**
     * Unlocked write called from DeserializerContinuationVersionSpacesListHead.
     */
    private void setDefaultCatalogItemRaw( String value)
    {
        writeDefaultCatalogItem( value);
    }

    /**
     * Serialises the first part of the record and returns the new stack top: segment id, the three
     * header bytes, the IdInternal and Options encodings and the present strings, then a
     * continuation for the fields from PermissionsInternal on, with an ObjectTypeWriter for
     * metadata on top of it when metadata is present.
     */
    @Override
    public SerializeStack writeInto( Serializer serializer, SerializeStack stack) throws IOException
    {
        // The segment id goes first because readInto reads it first to pick the segment for the
        // new page.
        serializer.writeString( getSegmentOfPage().getId());
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        int end = Page.readUnsignedShort( data, offset - 2);
        if( end <= start)
        {
            throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if( data[start] <= -127)
        {
            long refps = data[start] == -128 ? getObjectId() + zigzagDecode( readVarLong( data, start + 1)) : getForwardedId();
            slotPage = findPage( refps);
            data = slotPage.getData();
            slot = slotOf( refps);
            assert slot < Page.readUnsignedShort( data, 27) : slot;
            offset = slotOffset( data, slot);
            start = Page.readUnsignedShort( data, offset);
            end = Page.readUnsignedShort( data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The header bytes, null flags included, are copied verbatim so that readInto knows which
        // optional fields follow in the stream.
        int byte0 = data[pos];
        serializer.writeByte( (byte) byte0);
        pos++;
        int byte1 = data[pos];
        serializer.writeByte( (byte) byte1);
        pos++;
        int byte2 = data[pos];
        serializer.writeByte( (byte) byte2);
        pos++;
        assert pos < end;
        // IdInternal and Options are copied as their stored encodings, not re-encoded.
        int len = varLongSizeAt( data, pos);
        serializer.writeBytes( data, pos, len);
        pos += len;
        assert pos < end;
        int len1 = varIntSizeAt( data, pos);
        serializer.writeBytes( data, pos, len1);
        pos += len1;
        if( (data[start + 1] & 0x40) == 0)
        {
            assert pos < end;
            int len2 = readVarInt( data, pos);
            pos += varIntSize( len2);
            assert pos <= end;
            if( data[pos] == 0 && len2 > 0)
            {
                // An off-page string is written through writeString using its id rather than as
                // the 8 slot bytes; an inline one goes out as length-prefixed bytes.
                assert len2 == 8;
                long stringId = readStringId( data, pos);
                writeString( serializer, getBaseSession(), stringId);
            }
            else
            {
                serializer.writeLengthPrefixedBytes( data, pos, len2);
            }
            // pos moves past the payload, which is 8 bytes for an off-page string.
            pos += len2;
        }
        if( (data[start + 1] & 0x20) == 0)
        {
            assert pos < end;
            int len2 = readVarInt( data, pos);
            pos += varIntSize( len2);
            assert pos <= end;
            if( data[pos] == 0 && len2 > 0)
            {
                assert len2 == 8;
                long stringId = readStringId( data, pos);
                writeString( serializer, getBaseSession(), stringId);
            }
            else
            {
                serializer.writeLengthPrefixedBytes( data, pos, len2);
            }
            pos += len2;
        }
        // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext are stepped over without being
        // written, and readInto reads nothing for them either.
        long raw = readVarLong( data, pos);
        pos += varLongSize( raw);
        long raw1 = readVarLong( data, pos);
        pos += varLongSize( raw1);
        long raw2 = readVarLong( data, pos);
        pos += varLongSize( raw2);
        if( (data[start + 1] & 8) == 0)
        {
            // With metadata present its encoding is consumed here, so the continuation resumes at
            // PermissionsInternal, and the ObjectTypeWriter for the metadata map is linked on top
            // of it.
            long raw3 = readVarLong( data, pos);
            pos += varLongSize( raw3);
            long diff = zigzagDecode( raw3);
            long id = getObjectId() + diff;
            Page idpage = findPage( id);
            int idslot = slotOf( id);
            PageHashMap metadata = PageHashMap.forPage( idpage, idslot);
            stack = new SerializerContinuationMetadataInternal( slotPage, start, end, pos, stack);
            stack = new ObjectTypeWriter( metadata, stack);
        }
        else
        {
            // No metadata: nothing is written for it and the continuation starts at the same
            // position.
            stack = new SerializerContinuationMetadataInternal( slotPage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Rebuilds the record into a new page in the segment named by the stream. It sizes the slot
     * from the header flags, fills IdInternal, Options and the strings through the unlocked
     * setters, and defers metadata and everything after it to a chain of continuations that each
     * read one part.
     */
    @Override
    public Continuation readInto( BinaryDeserializer deserializer, Continuation stack) throws IOException
    {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.getNodeById( segmentId);
        // The three header bytes follow the segment id in the stream, in the order writeInto wrote
        // them.
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for( int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // One byte per present field as the initial slot size
        int len = 3;
        // IdInternal and Options.
        len++;
        len++;
        if( (flags[1] & 0x40) == 0)
        {
            len++;
        }
        if( (flags[1] & 0x20) == 0)
        {
            len++;
        }
        // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext, which are reserved even
        // though the stream carries nothing for them.
        len++;
        len++;
        len++;
        if( (flags[1] & 8) == 0)
        {
            len++;
        }
        if( (flags[1] & 4) == 0)
        {
            len++;
        }
        // NameBaseInternal, FirstChildRef, LastChildRef, IndexListHead, DatabaseRef, LastId and
        // CatalogRef.
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if( (flags[1] & 0x10) == 0)
        {
            len++;
        }
        // VersionSpacesListHead; DefaultCatalogItem adds nothing because it extends to the slot
        // end.
        len++;
        // For a record with only NameInternal and Description present len is 3 + 2 + 2 + 3 + 7 + 1
        // = 18; with every optional field absent it is 16.
        int pagetype = 3;
        Page page = session.allocateSegment( segment, pagetype);
        int slot = 0;
        byte[] data = initOwnerPage( page, len, 3);
        int offset = slotOffset( data, slot);
        int start = Page.readUnsignedShort( data, offset);
        // The stream's header bytes overwrite the new slot's header, so the null flags agree with
        // the bytes reserved above.
        for( int i = 0; i < numflags; i++)
        {
            data[start + i] = flags[i];
        }
        // setLocation is called with the new page and slot before any setter runs, because every
        // setter finds its bytes through getPage and getSlot.
        setLocation( page, slot);
        // This record stays pushed as owner until DeserializerContinuationVersionSpacesListHead
        // pops it at the end of the chain.
        deserializer.pushOwner( this);
        // Each Raw setter resizes the bytes reserved for its field to fit the value it writes.
        long idInternal = deserializer.readLong();
        setIdInternalRaw( idInternal);
        int options = deserializer.readInt();
        setOptionsRaw( options);
        if( (flags[1] & 0x40) == 0)
        {
            String nameInternal = deserializer.readString();
            setNameInternalRaw( nameInternal);
        }
        if( (flags[1] & 0x20) == 0)
        {
            String description = deserializer.readString();
            setDescriptionRaw( description);
        }
        if( (flags[1] & 8) == 0)
        {
            // A type byte of -128 means no metadata object follows. Otherwise a PageHashMap
            // placeholder bound to that type is created, and a SerializedStackEntry for it is
            // linked on top of the continuation that will store it.
            int type = deserializer.readByte();
            if( type == -128)
            {
                stack = new DeserializerContinuationMetadataInternal( null, flags, stack);
            }
            else
            {
                PageHashMap metadata = PageHashMap.bindPage( null, 0, type);
                stack = new DeserializerContinuationMetadataInternal( metadata, flags, stack);
                stack = new SerializedStackEntry( metadata, stack);
            }
        }
        else
        {
            // Metadata absent: the continuation is still pushed, because it goes on to read
            // permissions and the stages after them.
            stack = new DeserializerContinuationMetadataInternal( null, flags, stack);
        }
        return stack;
    }

    /**
     * Adds this record's pages to seen, passes every stored object reference to collectObject,
     * then hands over to collectChildren. Strings are not references and are not visited. Every
     * getter used here is a form that makes no lock call.
     */
    @Override
    public void collectReferences( Set<Long> seen, Collection<PersistentObject> todo)
    {
        collectAllPages( seen);
        StoredLibrary ownerDomLibrary = getOwnerDomLibraryRaw();
        collectObject( seen, todo, ownerDomLibrary);
        StoredLibrary parentLibraryRef = getParentLibraryRef();
        collectObject( seen, todo, parentLibraryRef);
        PageTreeNode libraryChildContext = getLibraryChildContext();
        collectObject( seen, todo, libraryChildContext);
        PageHashMap metadataInternal = getMetadataInternalRaw();
        collectObject( seen, todo, metadataInternal);
        PageSlotEntry permissionsInternal = getPermissionsInternal();
        collectObject( seen, todo, permissionsInternal);
        NameBase nameBaseInternal = getNamebase();
        collectObject( seen, todo, nameBaseInternal);
        PersistentNode firstChildRef = getFirstChildRefRaw();
        collectObject( seen, todo, firstChildRef);
        PersistentNode lastChildRef = getLastChildRefRaw();
        collectObject( seen, todo, lastChildRef);
        IndexListEntry indexListHead = getIndexListHeadRaw();
        collectObject( seen, todo, indexListHead);
        StoredDatabase databaseRef = getDatabaseRefRaw();
        collectObject( seen, todo, databaseRef);
        Catalog catalogRef = getCatalogRefRaw();
        collectObject( seen, todo, catalogRef);
        PageNodeEntry versionSpacesListHead = getVersionSpacesListHeadRaw();
        collectObject( seen, todo, versionSpacesListHead);
        collectChildren( seen, todo);
    }

    /**
     * Last deserializer stage: stores the version-space object, reads DefaultCatalogItem when its
     * flag is clear, reads extra data and attributes, and pops the owner pushed by readInto.
     */
    private class DeserializerContinuationVersionSpacesListHead extends Continuation
    {
        private final PageNodeEntry versionSpaces;
        private final byte[] flags;

        public DeserializerContinuationVersionSpacesListHead( PageNodeEntry value, byte[] flags, Continuation stack)
        {
            super( stack);
            versionSpaces = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume( BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            // A null placeholder means the stream's type byte was -128, so no reference is stored.
            if( versionSpaces != null)
            {
                setVersionSpacesListHeadRaw( versionSpaces);
            }
            if( (flags[1] & 0x80) == 0)
            {
                String defaultCatalogItem = deserializer.readString();
                setDefaultCatalogItemRaw( defaultCatalogItem);
            }
            // readExtra and readAttributes run only after every field is in place, matching
            // writeExtra and writeAttributes at the end of the serializer chain.
            CatalogRecord.this.readExtra( deserializer);
            readAttributes( deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Third deserializer stage: stores the index list, then reads LastId, ChildSegmentId when
     * present and the version-space type byte, and pushes the final stage.
     */
    private class DeserializerContinuationIndexListHead extends Continuation
    {
        private final IndexListEntry indexList;
        private final byte[] flags;

        public DeserializerContinuationIndexListHead( IndexListEntry value, byte[] flags, Continuation stack)
        {
            super( stack);
            indexList = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume( BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            if( indexList != null)
            {
                setIndexListHeadRaw( indexList);
            }
            // LastId comes right after the index-list object in the stream, matching
            // SerializerContinuationIndexListHead, which writes it after skipping DatabaseRef.
            long lastId = deserializer.readLong();
            CatalogRecord.this.setLastId( lastId);
            if( (flags[1] & 0x10) == 0)
            {
                String childSegmentId = deserializer.readString();
                setChildSegmentIdRaw( childSegmentId);
            }
            // The version-space type byte is read whether or not an object exists; -128 stands for
            // none.
            int type = deserializer.readByte();
            if( type == -128)
            {
                stack = new DeserializerContinuationVersionSpacesListHead( null, flags, stack);
            }
            else
            {
                PageNodeEntry versionSpaces = PageNodeEntry.refAtTyped( null, 0, type);
                stack = new DeserializerContinuationVersionSpacesListHead( versionSpaces, flags, stack);
                stack = new SerializedStackEntry( versionSpaces, stack);
            }
            return stack;
        }
    }

    /**
     * Second deserializer stage: stores permissions, then reads the index-list type byte and
     * pushes the third stage.
     */
    private class DeserializerContinuationPermissionsInternal extends Continuation
    {
        private final PageSlotEntry permissions;
        private final byte[] flags;

        public DeserializerContinuationPermissionsInternal( PageSlotEntry value, byte[] flags, Continuation stack)
        {
            super( stack);
            permissions = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume( BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            if( permissions != null)
            {
                CatalogRecord.this.setPermissionsInternal( permissions);
            }
            // An index-list type byte is always read here; -128 means no entry, otherwise a typed
            // placeholder is linked on top of the next stage.
            int type = deserializer.readByte();
            if( type == -128)
            {
                stack = new DeserializerContinuationIndexListHead( null, flags, stack);
            }
            else
            {
                IndexListEntry indexList = IndexListEntry.ofTyped( null, 0, type);
                stack = new DeserializerContinuationIndexListHead( indexList, flags, stack);
                stack = new SerializedStackEntry( indexList, stack);
            }
            return stack;
        }
    }

    /**
     * First deserializer stage after readInto's inline fields: stores metadata, then reads a
     * permissions type byte only when flag 4 is clear.
     */
    private class DeserializerContinuationMetadataInternal extends Continuation
    {
        private final PageHashMap metadata;
        private final byte[] flags;

        public DeserializerContinuationMetadataInternal( PageHashMap value, byte[] flags, Continuation stack)
        {
            super( stack);
            metadata = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume( BinaryDeserializer deserializer, Continuation stack) throws IOException
        {
            if( metadata != null)
            {
                setMetadataInternalRaw( metadata);
            }
            // flags is the header array readInto read, shared by every stage, so each stage tests
            // the stream's null flags rather than the slot.
            if( (flags[1] & 4) == 0)
            {
                int type = deserializer.readByte();
                if( type == -128)
                {
                    stack = new DeserializerContinuationPermissionsInternal( null, flags, stack);
                }
                else
                {
                    // A PageSlotEntry placeholder is made from a null page, slot 0 and the type,
                    // then linked on top of the next stage through SerializedStackEntry.
                    PageSlotEntry permissions = PageSlotEntry.create( (Page) null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal( permissions, flags, stack);
                    stack = new SerializedStackEntry( permissions, stack);
                }
            }
            else
            {
                stack = new DeserializerContinuationPermissionsInternal( null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Last serializer stage: writes DefaultCatalogItem when flag 0x80 is clear, then extra data
     * and attributes.
     */
    private class SerializerContinuationVersionSpacesListHead extends SerializerContinuation
    {
        public SerializerContinuationVersionSpacesListHead( Page slotPage, int start, int end, int pos, SerializeStack next)
        {
            super( slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process( Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            if( (data[start + 1] & 0x80) == 0)
            {
                // The item has no stored prefix, so its length is the rest of the slot; 12 bytes
                // left means a 12-byte item. It goes into the stream with a length prefix so that
                // the reader can read it as an ordinary string.
                int len = end - freeSpace;
                assert freeSpace <= end;
                if( data[freeSpace] == 0 && len > 0)
                {
                    assert len == 8;
                    long stringId = CatalogRecord.readStringId( data, freeSpace);
                    CatalogRecord.writeString( serializer, CatalogRecord.this.getBaseSession(), stringId);
                }
                else
                {
                    serializer.writeLengthPrefixedBytes( data, freeSpace, len);
                }
                freeSpace += len;
            }
            CatalogRecord.this.writeExtra( serializer);
            writeAttributes( serializer);
            return stack;
        }
    }

    /**
     * Third serializer stage: skips DatabaseRef, copies LastId's encoding, skips CatalogRef,
     * writes ChildSegmentId when present, then resolves VersionSpacesListHead and links an
     * ObjectTypeWriter for it on top of the final stage.
     */
    private class SerializerContinuationIndexListHead extends SerializerContinuation
    {
        public SerializerContinuationIndexListHead( Page slotPage, int start, int end, int pos, SerializeStack next)
        {
            super( slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process( Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            // freeSpace serves as the read cursor into the slot, starting where the previous stage
            // stopped, and is advanced field by field.
            long raw = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw);
            assert freeSpace < end;
            int len = CatalogRecord.varLongSizeAt( data, freeSpace);
            serializer.writeBytes( data, freeSpace, len);
            freeSpace += len;
            long raw1 = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw1);
            if( (data[start + 1] & 0x10) == 0)
            {
                assert freeSpace < end;
                int len1 = CatalogRecord.readVarInt( data, freeSpace);
                freeSpace += CatalogRecord.varIntSize( len1);
                assert freeSpace <= end;
                if( data[freeSpace] == 0 && len1 > 0)
                {
                    assert len1 == 8;
                    long stringId = CatalogRecord.readStringId( data, freeSpace);
                    CatalogRecord.writeString( serializer, CatalogRecord.this.getBaseSession(), stringId);
                }
                else
                {
                    serializer.writeLengthPrefixedBytes( data, freeSpace, len1);
                }
                freeSpace += len1;
            }
            long raw2 = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw2);
            PageNodeEntry versionSpaces;
            // A raw 0 gives a null reference, which is still handed to ObjectTypeWriter.
            if( raw2 == 0L)
            {
                versionSpaces = null;
            }
            else
            {
                long diff = CatalogRecord.zigzagDecode( raw2);
                long id = CatalogRecord.this.getObjectId() + diff;
                Page idpage = CatalogRecord.this.findPage( id);
                int idslot = CatalogRecord.slotOf( id);
                versionSpaces = PageNodeEntry.refAt( idpage, idslot);
            }
            stack = new SerializerContinuationVersionSpacesListHead( slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter( versionSpaces, stack);
            return stack;
        }
    }

    /**
     * Second serializer stage: skips NameBaseInternal and the two child references, none of which
     * are written, then resolves IndexListHead and links an ObjectTypeWriter for it on top of the
     * next stage.
     */
    private class SerializerContinuationPermissionsInternal extends SerializerContinuation
    {
        public SerializerContinuationPermissionsInternal( Page slotPage, int start, int end, int pos, SerializeStack next)
        {
            super( slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process( Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            long raw = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw);
            long raw1 = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw1);
            long raw2 = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw2);
            long raw3 = CatalogRecord.readVarLong( data, freeSpace);
            freeSpace += CatalogRecord.varLongSize( raw3);
            IndexListEntry indexList;
            // A raw 0 gives a null index list, which is still handed to ObjectTypeWriter.
            if( raw3 == 0L)
            {
                indexList = null;
            }
            else
            {
                long diff = CatalogRecord.zigzagDecode( raw3);
                long id = CatalogRecord.this.getObjectId() + diff;
                Page idpage = CatalogRecord.this.findPage( id);
                int idslot = CatalogRecord.slotOf( id);
                indexList = IndexListEntry.of( idpage, idslot);
            }
            stack = new SerializerContinuationIndexListHead( slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter( indexList, stack);
            return stack;
        }
    }

    /**
     * First serializer stage after writeInto: handles PermissionsInternal, which is present only
     * when flag 4 is clear in the slot header.
     */
    private class SerializerContinuationMetadataInternal extends SerializerContinuation
    {
        public SerializerContinuationMetadataInternal( Page slotPage, int start, int end, int pos, SerializeStack next)
        {
            super( slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process( Serializer serializer, SerializeStack stack) throws IOException
        {
            byte[] data = slotPage.getData();
            // The header flag is read from the slot bytes each time a stage runs, at start + 1 of
            // the slot position captured by writeInto.
            if( (data[start + 1] & 4) == 0)
            {
                // A present permissions field is decoded without a 0 test, as in
                // readPermissionsInternal.
                long raw = CatalogRecord.readVarLong( data, freeSpace);
                freeSpace += CatalogRecord.varLongSize( raw);
                long diff = CatalogRecord.zigzagDecode( raw);
                long id = CatalogRecord.this.getObjectId() + diff;
                Page idpage = CatalogRecord.this.findPage( id);
                int idslot = CatalogRecord.slotOf( id);
                PageSlotEntry permissions = PageSlotEntry.create( idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal( slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter( permissions, stack);
            }
            else
            {
                // No permissions: nothing is written for them and the next stage starts at the
                // same cursor.
                stack = new SerializerContinuationPermissionsInternal( slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }
}
