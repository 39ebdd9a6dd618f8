/*
 * Stores a notation node, made of a name plus an optional system id and public id, in a single
 * slot of a page-based store, and reads, rewrites, deletes and serializes it. The static create
 * builds a new slot from strings, and readInto rebuilds one from a deserializer by reserving a
 * small slot and then calling the private setters. Every accessor first finds the live slot,
 * following a forwarding marker to another page if one is present, and then walks the fields in
 * order: name, system id, public id. Strings whose UTF-8 length exceeds a quarter of the page size
 * are kept out of the slot, and only an 8-byte string id is stored in their place.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

// Stored layout: two flag bytes, the name, then the optional system id and public id
public abstract class NotationRecord extends PersistentNode
{
    public NotationRecord(Page Page, int Slot)
    {
        super(Page, Slot);
    }

    /**
     * Wraps an existing slot as a DocumentNotation without reading it; a slot that is no longer
     * live is only reported, as OBJECT_DEAD, when a field is accessed.
     */
    public static DocumentNotation create(Page Page, int Slot)
    {
        return new DocumentNotation(Page, Slot);
    }

    public static DocumentNotation createTyped(Page Page, int Slot, int Type)
    {
        return new DocumentNotation(Page, Slot);
    }

    /**
     * Computes the slot size and each field offset first, allocates the slot once, and then fills
     * it in. A null systemId or publicId takes no bytes and is recorded only as a flag bit. The
     * name must not be null, because its UTF-8 length is always taken.
     */
    static public DocumentNotation create(DocumentNode document, int Type, int NodeType,
                                          String name, String systemId, String publicId)
    {
        BaseSession session = document.getBaseSession();
        // Worked layout, assuming each length prefix takes one byte: name "abc" puts its prefix at
        // 2 and its text at 3..5; system id "x.dtd" puts its prefix at 6 and its text at 7..11;
        // with a null public id, len is 12.
        int len = 2; // flags: Type <2> and NodeType <6>, then null bits <8>
        int offsetName = len;
        int lengthName = 0;
        boolean bigName = false;
        // A name longer than a quarter of the page size is stored as an 8-byte string id, so its
        // recorded length becomes 8 and only 8 bytes are reserved in the slot.
        int offsetlengthName = len; lengthName = Page.getUtf8Length(name); if (lengthName > session.getPageSize() / 4) { bigName = true; lengthName = 8; } len += varIntSize(lengthName); offsetName = len; len += lengthName;
        int offsetSystemId = len;
        int lengthSystemId = 0;
        boolean bigSystemId = false;
        int offsetlengthSystemId = len;
        if (systemId != null) { lengthSystemId = Page.getUtf8Length(systemId); if (lengthSystemId > session.getPageSize() / 4) { bigSystemId = true; lengthSystemId = 8; } len += varIntSize(lengthSystemId); offsetSystemId = len; len += lengthSystemId; }
        int offsetPublicId = len;
        int lengthPublicId = 0;
        boolean bigPublicId = false;
        // Readers find the public id's length as the slot end minus its offset, so it must stay
        // the last field in the slot.
        if (publicId != null) { lengthPublicId = Page.getUtf8Length(publicId); if (lengthPublicId > session.getPageSize() / 4) { bigPublicId = true; lengthPublicId = 8; } len += lengthPublicId; } // the public id runs to the end of the slot, no length prefix
        // The document's page number is passed along with the size, and the returned value encodes
        // both the page and the slot, which are split apart below.
        long ps = allocate(session, document.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        // write the flags
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Type goes in the top 2 bits and NodeType in the low 6 bits, each masked to fit. For
        // example, Type 1 and NodeType 12 give (1<<6)|12 = 0x4C.
        data[start] = 0; data[start] |= (Type & ((1<<2)-1)) << 6; data[start] |= (NodeType & ((1<<6)-1)) << 0;
        // The null bits for the ids are ORed into this byte below: 0x80 means the system id is
        // absent and 0x40 means the public id is absent.
        data[start+1] = (byte)0x3F; // null values
        // write the length of the name and the name
        writeVarInt(data, start+offsetlengthName, lengthName);
        // createString may replace the page's write buffer, so data is fetched again before the
        // string id is written into the slot.
        if (bigName) { long ownerId = document.getPageNumber();
        long stringId = createString(session, ownerId, name);
        data = page.getDataForWrite(); // reload data after calling another method
        writeStringId(data, start+offsetName, stringId);
        }
        else
        { Page.writeString(data, start+offsetName, name); }
        // With the 0x80 bit set, no system id bytes were reserved, and every reader skips straight
        // from the name to the public id.
        if (systemId == null)
        {
            data[start+1] |= (byte)0x80;
        }
        else
        {
            // write the length of the system id and the id
            writeVarInt(data, start+offsetlengthSystemId, lengthSystemId);
            if (bigSystemId) { long ownerId = document.getPageNumber();
            long stringId = createString(session, ownerId, systemId);
            data = page.getDataForWrite(); // reload data after calling another method
            writeStringId(data, start+offsetSystemId, stringId);
            }
            else
            { Page.writeString(data, start+offsetSystemId, systemId); }
        }
        if (publicId == null)
        {
            data[start+1] |= (byte)0x40;
        }
        else
        { if (bigPublicId) { long ownerId = document.getPageNumber();
        long stringId = createString(session, ownerId, publicId);
        data = page.getDataForWrite(); // reload data after calling another method
        writeStringId(data, start+offsetPublicId, stringId);
        }
        else
        { Page.writeString(data, start+offsetPublicId, publicId); } }
        return new DocumentNotation(page, slot);
    }


    /**
     * The owner id is used as a page number, and the document node is taken from slot 0 of that
     * page.
     */
    public DocumentNode getDocument()
    {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return DocumentNode.get(page, 0);
    }




    // name
    private String readName()
    {
        // pin() is called before the page buffer is read; getName calls this after taking the read
        // lock.
        pin();
        Page $page = getPage();
        byte[] $data = $page.getData();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        // The slot directory holds the record's start at offset and its end at offset-2; if the
        // end is not past the start, the record is treated as deleted.
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        // A first byte of -128 means the record moved and is followed by a zigzag varlong that is
        // added to this object's id; -127 means the moved location comes from getForwardedId(). In
        // both cases start and end are then taken from the target slot.
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getData(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        int pos = $start;
        pos += 2;
        assert pos < $end;
        // The name's varint length prefix is read just past the two flag bytes, and the text ends
        // at pos plus that length.
        int stringlength = readVarInt($data, pos); pos += varIntSize(stringlength); int stringend = pos + stringlength;
        assert pos <= $end; assert stringend <= $end;
        // A zero first byte with a non-zero length marks the 8 bytes as a string id, which
        // readString resolves; otherwise the bytes are decoded inline.
        if ($data[pos] == 0 && stringend > pos)
        { // big string
            assert stringend - pos == 8; long stringId = readStringId($data, pos); return readString(getBaseSession(), stringId);
        }
        else
        { return Page.decodeString($data, pos, stringend); }
    }



    public String getName()
    {
        ensureReadLock();
        return readName();
    }

    /**
     * Replaces the name in place, resizing its field (prefix plus body) and moving any big string
     * into or out of string storage as needed.
     */
    private void writeName(String $value)
    {
        Page $page = getPage();
        byte[] $data = $page.getDataForWrite();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        int fs = $start;
        fs += 2;
        fo = fs; assert fo < $end;
        int stringlength = readVarInt($data, fo);
        int stringlengthlength = varIntSize(stringlength);
        int stringstart = fo + stringlengthlength;
        // The old field size counts the prefix and the body together, so it can be compared
        // directly with the new size computed below.
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0; assert stringstart <= $end;
        if ($data[stringstart] == 0 && stringlength > 0)
        { // big string
            assert stringlength == 8 : stringlength; wasBigString = readStringId($data, stringstart);
        }
        int len = Page.getUtf8Length($value);
        boolean bigString = false;
        // The same quarter-page threshold as in create decides whether the new value is kept
        // inline or as an 8-byte string id.
        if (len > getPageSize() / 4) { bigString = true; len = 8; }
        int stringlength1 = len; int stringlengthlength1 = varIntSize(stringlength1); len += stringlengthlength1;
        // A shrinking field drops its tail bytes at fo. A growing field asks makeRoom for space,
        // and a true result is treated as a possible move of the record, so the location is looked
        // up again.
        if (len < oldlen)
        { removeBytes($data, $slot, fo, oldlen - len); }
        else if (len > oldlen && makeRoom($data, $slot, fo, len - oldlen))
        { int relative = fo - $start; $page = getPage(); $data = $page.getDataForWrite(); $slot = this.getSlot(); $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        // After a move, the slot may again hold a forwarding marker, so it is resolved exactly as
        // at method entry.
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        // The field keeps the same distance from the record start, so that saved distance gives
        // its new absolute offset.
        fo = $start + relative; }
        // The new prefix is written first and fo then moves to the body. In the big case the
        // prefix is 8.
        writeVarInt($data, fo, stringlength1); fo += stringlengthlength1;
        if (bigString)
        {
            // When the value was already a big string, the existing id is reused through
            // appendString. The old and new field sizes are then equal (prefix for 8, plus 8), so
            // no bytes are moved and the stored id stays in place.
            if (wasBigString != 0) appendString(getBaseSession(), getOwnerId(), wasBigString, $value);
            else { long stringId = createString(getBaseSession(), getOwnerId(), $value);
            $data = $page.getDataForWrite(); // reload reference after call that might change it
            writeStringId($data, fo, stringId); }
        } else {
            // When a big string becomes an inline one, its storage is released with freeString and
            // the buffer is fetched again before the inline bytes are written.
            if (wasBigString != 0) { freeString(getBaseSession(), getOwnerId(), wasBigString); $data = $page.getDataForWrite(); } Page.writeString($data, fo, $value); 
        }
    }



    /**
     * Called by readInto to fill the reserved name field.
     */
    private void setName(String $value)
    {
        writeName($value);
    }



    // systemId
    private String readSystemId()
    {
        pin();
        Page $page = getPage();
        byte[] $data = $page.getData();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getData(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        // A set 0x80 bit means the system id is absent, and that is returned as null, not as an
        // empty string.
        if (($data[$start+1] & 0x80) != 0)
        {
            return null;
        }
        int pos = $start;
        pos += 2;
        // Skips the name field: the size of its prefix plus the body length it records.
        pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
        assert pos < $end;
        int stringlength = readVarInt($data, pos); pos += varIntSize(stringlength); int stringend = pos + stringlength;
        assert pos <= $end; assert stringend <= $end;
        if ($data[pos] == 0 && stringend > pos)
        { // big string
            assert stringend - pos == 8; long stringId = readStringId($data, pos); return readString(getBaseSession(), stringId);
        }
        else
        { return Page.decodeString($data, pos, stringend); }
    }



    public String getSystemId()
    {
        ensureReadLock();
        return readSystemId();
    }

    /**
     * Inserts, replaces or removes the system id field, which sits between the name and the public
     * id.
     */
    private void writeSystemId(String $value)
    {
        Page $page = getPage();
        byte[] $data = $page.getDataForWrite();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // An absent field starts with oldlen 0 and fo 0. Its flag is cleared here and set again
        // below if the new value is also null.
        if (($data[$start+1] & 0x80) != 0)
        { $data[$start+1] &= ~0x80; }
        else
        {
            int pos = $start;
            pos += 2;
            pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
            fo = pos; assert fo < $end;
            int stringlength = readVarInt($data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0; assert stringstart <= $end;
            if ($data[stringstart] == 0 && stringlength > 0)
            { // big string
                assert stringlength == 8 : stringlength; wasBigString = readStringId($data, stringstart);
            }
        }
        // Removing a field shifts the public id bytes, if any, down to fo. When the field was
        // already absent, oldlen is 0 and nothing is removed.
        if ($value == null)
        { $data[$start+1] |= (byte)0x80; if (oldlen != 0) removeBytes($data, $slot, fo, oldlen); }
        else
        {
            // fo is still 0 only when the field was absent, because any real field offset lies at
            // least two bytes past the record start. The insertion point is then right after the
            // name.
            if (fo == 0)
            {
                int pos = $start;
                pos += 2;
                pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
                fo = pos;
            }
            int len = Page.getUtf8Length($value);
            boolean bigString = false;
            if (len > getPageSize() / 4) { bigString = true; len = 8; }
            int stringlength = len; int stringlengthlength = varIntSize(stringlength); len += stringlengthlength;
            // When inserting a new field, oldlen is 0, so makeRoom opens the whole
            // prefix-plus-body length at fo, ahead of the public id.
            if (len < oldlen)
            { removeBytes($data, $slot, fo, oldlen - len); }
            else if (len > oldlen && makeRoom($data, $slot, fo, len - oldlen))
            { int relative = fo - $start; $page = getPage(); $data = $page.getDataForWrite(); $slot = this.getSlot(); $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
            if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
            fo = $start + relative; }
            writeVarInt($data, fo, stringlength); fo += stringlengthlength;
            if (bigString)
            {
                // Same big and inline transitions as in writeName: reuse the old id, create a new
                // id and reload the buffer, or free the old id and reload before writing inline.
                if (wasBigString != 0) appendString(getBaseSession(), getOwnerId(), wasBigString, $value);
                else { long stringId = createString(getBaseSession(), getOwnerId(), $value);
                $data = $page.getDataForWrite(); // reload reference after call that might change it
                writeStringId($data, fo, stringId); }
            } else {
                if (wasBigString != 0) { freeString(getBaseSession(), getOwnerId(), wasBigString); $data = $page.getDataForWrite(); } Page.writeString($data, fo, $value); 
            }
        }
    }



    private void setSystemId(String $value)
    {
        writeSystemId($value);
    }



    // publicId
    private String readPublicId()
    {
        pin();
        Page $page = getPage();
        byte[] $data = $page.getData();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getData(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        // The 0x40 bit marks a missing public id. A present but empty public id has zero bytes and
        // is distinguished from null only by this bit.
        if (($data[$start+1] & 0x40) != 0)
        {
            return null;
        }
        int pos = $start;
        pos += 2;
        pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
        // The system id field is skipped only when its 0x80 bit is clear, because an absent system
        // id occupies no bytes.
        if (($data[$start+1] & 0x80) == 0)
        { pos += varIntSizeAt($data, pos) + readVarInt($data, pos); }
        // The public id has no prefix, so it always runs to the record end.
        int stringend = $end;
        assert pos <= $end; assert stringend <= $end;
        if ($data[pos] == 0 && stringend > pos)
        { // big string
            assert stringend - pos == 8; long stringId = readStringId($data, pos); return readString(getBaseSession(), stringId);
        }
        else
        { return Page.decodeString($data, pos, stringend); }
    }



    public String getPublicId()
    {
        ensureReadLock();
        return readPublicId();
    }

    /**
     * Same flow as writeSystemId, except that the field has no length prefix and its old size is
     * whatever lies between its offset and the record end.
     */
    private void writePublicId(String $value)
    {
        Page $page = getPage();
        byte[] $data = $page.getDataForWrite();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if (($data[$start+1] & 0x40) != 0)
        { $data[$start+1] &= ~0x40; }
        else
        {
            int pos = $start;
            pos += 2;
            pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
            if (($data[$start+1] & 0x80) == 0)
            { pos += varIntSizeAt($data, pos) + readVarInt($data, pos); }
            fo = pos;
            // The old length is the slot remainder, so any bytes past the system id count as the
            // public id.
            int stringlength = $end - fo; int stringstart = fo;
            oldlen = stringlength;
            assert stringlength >= 0; assert stringstart <= $end;
            if ($data[stringstart] == 0 && stringlength > 0)
            { // big string
                assert stringlength == 8 : stringlength; wasBigString = readStringId($data, stringstart);
            }
        }
        // Removing the public id trims the slot to end right after the system id, or after the
        // name if there is no system id.
        if ($value == null)
        { $data[$start+1] |= (byte)0x40; if (oldlen != 0) removeBytes($data, $slot, fo, oldlen); }
        else
        {
            if (fo == 0)
            {
                int pos = $start;
                pos += 2;
                pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
                if (($data[$start+1] & 0x80) == 0)
                { pos += varIntSizeAt($data, pos) + readVarInt($data, pos); }
                fo = pos;
            }
            int len = Page.getUtf8Length($value);
            boolean bigString = false;
            // No prefix is added to len here, because readers take this field's length from the
            // slot end.
            if (len > getPageSize() / 4) { bigString = true; len = 8; }
            if (len < oldlen)
            { removeBytes($data, $slot, fo, oldlen - len); }
            else if (len > oldlen && makeRoom($data, $slot, fo, len - oldlen))
            { int relative = fo - $start; $page = getPage(); $data = $page.getDataForWrite(); $slot = this.getSlot(); $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
            if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getDataForWrite(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
            fo = $start + relative; }
            // Big and inline transitions work as in the other setters. A big public id fills
            // exactly 8 trailing bytes, which readers check with an assertion.
            if (bigString)
            {
                if (wasBigString != 0) appendString(getBaseSession(), getOwnerId(), wasBigString, $value);
                else { long stringId = createString(getBaseSession(), getOwnerId(), $value);
                $data = $page.getDataForWrite(); // reload reference after call that might change it
                writeStringId($data, fo, stringId); }
            } else {
                if (wasBigString != 0) { freeString(getBaseSession(), getOwnerId(), wasBigString); $data = $page.getDataForWrite(); } Page.writeString($data, fo, $value); 
            }
        }
    }



    private void setPublicId(String $value)
    {
        writePublicId($value);
    }




    /**
     * Walks the fields in the same order as the readers and calls freeString for each one stored
     * as a big string, so that string storage is released before the slot is deleted. Absent ids
     * are skipped using their flag bits.
     */
    @Override
    public void beforeDelete()
    {
        Page $page = getPage();
        byte[] $data = $page.getData();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getData(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        // The name always exists, so its field starts directly after the two flag bytes.
        int pos = $start + 2;
        //free name
        int stringstart = pos;
        assert pos < $end;
        int stringlength = readVarInt($data, pos); stringstart +=varIntSize(stringlength);
        assert stringstart <= $end;
        // The big-string test matches the readers: a zero first byte and a non-zero recorded
        // length.
        if ($data[stringstart] == 0 && stringlength > 0)
        { // it's a big string
            assert stringlength == 8 : stringlength;
            long stringId = readStringId($data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
        // Moves past the whole name field so that pos points at the system id, or at the public id
        // if there is no system id.
        pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
        // free systemId
        if (($data[$start+1] & 0x80) == 0)
        {
            stringstart = pos;
            assert pos < $end;
            stringlength = readVarInt($data, pos);
            stringstart += varIntSize(stringlength);
            assert stringstart <= $end;
            if ($data[stringstart] == 0 && stringlength > 0)
            { // it's a big string
                assert stringlength == 8 : stringlength;
                long stringId = readStringId($data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
        // The pointer moves past the system id in a separate check, so that pos is correct for the
        // public id whether or not that field held a big string.
        if (($data[$start+1] & 0x80) == 0)
        {
            pos += varIntSizeAt($data, pos) + readVarInt($data, pos);
        }
        // free publicId
        if (($data[$start+1] & 0x40) == 0)
        {
            stringstart = pos;
            // The public id length is derived from the record end, as in readPublicId.
            stringlength = $end - stringstart;
            assert stringstart <= $end;
            if ($data[stringstart] == 0 && stringlength > 0)
            { // it's a big string
                assert stringlength == 8 : stringlength;
                long stringId = readStringId($data, stringstart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }


    /**
     * Emits the two flag bytes unchanged, and then each present field in slot order. Big strings
     * are written from string storage through writeString, and inline fields are passed as raw
     * slot bytes. readInto depends on this order and on the flags to know which fields follow.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack serializeStack)
            throws IOException
    {
        Page $page = getPage();
        byte[] $data = $page.getData();
        int $slot = this.getSlot();
        int $offset = slotOffset($data, $slot);
        int $start = Page.readUnsignedShort($data, $offset);
        int $end = Page.readUnsignedShort($data, $offset-2); if ($end <= $start) { throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")"); }
        if ($data[$start] <= -127) { long refPos = ($data[$start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong($data, $start+1))) : (this.getForwardedId()); $page = findPage(refPos); $data = $page.getData(); $slot = slotOf(refPos); assert $slot < Page.readUnsignedShort($data, 27) : $slot; $offset = slotOffset($data, $slot); $start = Page.readUnsignedShort($data, $offset); $end = Page.readUnsignedShort($data, $offset-2); assert $end > $start; }
        int pos = $start;
        // flags
        int flag0 = $data[pos];
        // The null bits travel inside the second flag byte, so the reader learns which ids follow
        // before reading any of them.
        serializer.writeByte((byte) flag0);
        pos++;
        int flag1 = $data[pos];
        serializer.writeByte((byte) flag1);
        pos++;
        // name
        assert pos < $end;
        int len = readVarInt($data, pos); pos += varIntSize(len);
        assert pos <= $end;
        // Only the body is passed on, since pos has already been moved past the length prefix.
        if ($data[pos] == 0 && len > 0)
        { // it's a big string
            assert len == 8; long stringId = readStringId($data, pos); writeString(serializer, getBaseSession(), stringId);
        }
        else
        { serializer.writeBytes($data, pos, len); }
        pos += len;
        // systemId
        if (($data[$start+1] & 0x80) == 0)
        {
            assert pos < $end;
            int len1 = readVarInt($data, pos);
            pos += varIntSize(len1);
            assert pos <= $end;
            if ($data[pos] == 0 && len1 > 0)
            { // it's a big string
                assert len1 == 8; long stringId = readStringId($data, pos); writeString(serializer, getBaseSession(), stringId);
            }
            else
            { serializer.writeBytes($data, pos, len1); }
            pos += len1;
        }
        // publicId
        if (($data[$start+1] & 0x40) == 0)
        {
            // Public id bytes run to the record end, so their count is end minus pos.
            int len1 = $end - pos;
            assert pos <= $end;
            if ($data[pos] == 0 && len1 > 0)
            { // it's a big string
                assert len1 == 8; long stringId = readStringId($data, pos); writeString(serializer, getBaseSession(), stringId);
            }
            else
            { serializer.writeBytes($data, pos, len1); }
            pos += len1;
        }
        // writeExtra runs after all fields, and readInto calls readExtra at the matching point in
        // the stream.
        writeExtra(serializer);
        return serializeStack;
    }

    /**
     * Rebuilds a record from a stream written by writeInto. It allocates a slot that holds only
     * the flags and one reserved prefix byte per length-prefixed field, binds this object to that
     * slot, and then lets the setters grow it field by field.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation deserialStack)
            throws IOException
    {
        // flags
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++)
        {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // Layout: 2 flag bytes plus 1 for the name prefix, plus 1 more if the system id is present
        // (0x80 clear). This gives 3 or 4 bytes; the public id needs no reserved byte, since its
        // old length is read as end minus offset, which is 0.
        int len = 2; len++; if ((flags[1] & 0x80) == 0) len++;
        PersistentObject owner = deserializer.peekOwner();
        // The slot is allocated using the page number of the deserializer's current owner.
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        // write the flags
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        for (int i = 0; i < numflags; i++)
        {
            // The flags are copied unchanged, so the null bits decide which setters below treat
            // their field as present.
            data[start+i] = flags[i];
        }
        // The location must be set before any setter runs, because the setters find the slot
        // through getPage and getSlot.
        setLocation(page, slot);
        // name
        String value = deserializer.readString();
        // The setters must run in slot order, name first, because each one finds its field by
        // skipping the fields before it.
        this.setName(value);
        // system id
        if ((flags[1] & 0x80) == 0)
        {
            // With the 0x80 bit clear, writeSystemId reads the reserved byte as the old prefix and
            // grows the field from there.
            String value1 = deserializer.readString();
            this.setSystemId(value1);
        }
        // public id
        if ((flags[1] & 0x40) == 0)
        {
            // With the 0x40 bit clear, writePublicId sees an empty trailing field and inserts the
            // value at the slot end.
            String value1 = deserializer.readString();
            this.setPublicId(value1);
        }
        // Read at the same point where writeInto calls writeExtra.
        readExtra(deserializer);
        return deserialStack;
    }

    /**
     * The node's children are collected only through collectNodes; the string fields add none.
     */
    @Override
    public void collectChildren(Set<java.lang.Long> seen, Collection<PersistentObject> todo)
    {
        collectNodes(seen, todo);
    }

}
