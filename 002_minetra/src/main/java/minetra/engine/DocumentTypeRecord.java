/*
 * Keeps one node record in a slotted page and reads and writes its fields in place. The record
 * holds a three-byte header, relative references to a parent, two siblings and a schema document,
 * three strings, two counts, and two growable index trees for entities and notations. Every
 * accessor finds the record through the page's slot directory and follows a forwarding marker if
 * the record has moved. It then walks the fields in a fixed order, skipping optional ones whose
 * absence bits are set in the second header byte. Writers resize the record with removeBytes or
 * makeRoom and look up the location again when makeRoom returns true. writeInto, readInto and the
 * two inner continuations stream the record in two halves, with the schema document object handled
 * between them.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base that holds all field access for the record; createHandle and createDocumentType
 * return DocumentTypeImpl instances built on it. After the three header bytes the layout is:
 * parent varlong, optional next-sibling varlong, optional previous-sibling varlong, name, optional
 * system id, optional public id, schema-document varlong, entity count varint, notation count
 * varint, entity capacity and root, then notation capacity and root. Every reader below finds a
 * field by skipping all fields before it in this order, so inserting a field means updating every
 * such walk.
 */
public abstract class DocumentTypeRecord extends PersistentNode
{

    /**
     * Binds the handle to a page and slot. Nothing is read or checked here; a dead or forwarded
     * slot is only found when an accessor runs.
     */
    public DocumentTypeRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing page/slot pair without reading its bytes, so the record's state is only
     * checked on first field access.
     */
    public static DocumentTypeImpl createHandle(Page page, int slot) {
        return new DocumentTypeImpl(page, slot);
    }

    /**
     * Sizes, allocates and fills a new record on the owner's pages. The size is summed field by
     * field: 3 header bytes, 1 for the parent, none for the siblings, a varint length plus UTF-8
     * bytes for each present string, 1 byte each for the schema reference and the two counts, and
     * 2 for each tree header. NameInternal has its length taken unconditionally, so it must not be
     * null. SystemIdInternal and PublicIdInternal may be null and then take no bytes.
     */
    public static DocumentTypeImpl createDocumentType(DocumentNode owner, int Type, int NodeType, String NameInternal, String SystemIdInternal, String PublicIdInternal) {
        BaseSession session = owner.getBaseSession();
        // Three header bytes: the type/node-type byte, the flag byte holding the absence and
        // read-only bits, and a third byte that is set to -1 below.
        int len = 3;
        int offsetParentRef;
        offsetParentRef = len;
        // The parent reference gets one byte here. This method never writes to it.
        len++;
        int offsetNextSiblingRef;
        offsetNextSiblingRef = len;
        // Both sibling offsets equal the next field's offset because len is not advanced. Bits
        // 0x20 and 0x10, set below, mark both siblings absent, so they take no bytes until a
        // setter inserts them.
        int offsetPrevSiblingRef;
        offsetPrevSiblingRef = len;
        int offsetNameInternal;
        offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        int offsetlengthNameInternal;
        offsetlengthNameInternal = len;
        // Strings longer than a quarter page go out of line. With a page size of 4096 the limit is
        // 1024 bytes. A 2000-byte name then reserves its varint length plus 8 bytes for a string
        // id, and the stored length becomes 8 instead of 2000.
        lengthNameInternal = Page.getUtf8Length(NameInternal);
        if(lengthNameInternal > session.getPageSize() / 4)
        {
            bigNameInternal = true;
            lengthNameInternal = 8;
        }
        len += varIntSize(lengthNameInternal);
        // The string bytes start right after the varint length, so the data offset is moved past
        // that length here.
        offsetNameInternal = len;
        len += lengthNameInternal;
        int offsetSystemIdInternal;
        offsetSystemIdInternal = len;
        int lengthSystemIdInternal = 0;
        boolean bigSystemIdInternal = false;
        int offsetlengthSystemIdInternal;
        offsetlengthSystemIdInternal = len;
        // A null system id adds nothing to len. Its absence is recorded only by bit 0x80 of the
        // flag byte.
        if(SystemIdInternal != null)
        {
            lengthSystemIdInternal = Page.getUtf8Length(SystemIdInternal);
            if(lengthSystemIdInternal > session.getPageSize() / 4)
            {
                bigSystemIdInternal = true;
                lengthSystemIdInternal = 8;
            }
            len += varIntSize(lengthSystemIdInternal);
            offsetSystemIdInternal = len;
            len += lengthSystemIdInternal;
        }
        int offsetPublicIdInternal;
        offsetPublicIdInternal = len;
        int lengthPublicIdInternal = 0;
        boolean bigPublicIdInternal = false;
        int offsetlengthPublicIdInternal;
        offsetlengthPublicIdInternal = len;
        if(PublicIdInternal != null)
        {
            // Public id sizing follows the same page-size/4 rule; its absence bit is 0x40.
            lengthPublicIdInternal = Page.getUtf8Length(PublicIdInternal);
            if(lengthPublicIdInternal > session.getPageSize() / 4)
            {
                bigPublicIdInternal = true;
                lengthPublicIdInternal = 8;
            }
            len += varIntSize(lengthPublicIdInternal);
            offsetPublicIdInternal = len;
            len += lengthPublicIdInternal;
        }
        int offsetIntSubsetSchemaDoc;
        offsetIntSubsetSchemaDoc = len;
        // One byte each for the schema-document reference, the entity count and the notation
        // count. Their offsets are computed, but this method never writes their values.
        len++;
        int offsetNumEntities;
        offsetNumEntities = len;
        len++;
        int offsetNumNotations;
        offsetNumNotations = len;
        len++;
        // Two bytes for each tree header, one for its capacity and one for its root reference:
        // first the entity tree, then the notation tree.
        len += 2;
        len += 2;
        // allocate returns a packed page/slot value that getPageOf and slotOf split apart. The
        // slot directory entry then gives the record's start offset inside that page.
        long packed = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, packed);
        int slot = slotOf(packed);
        byte flags[] = page.getDataForWrite();
        int offset = slotOffset(flags, slot);
        int start = Page.readUnsignedShort(flags, offset);
        // first byte: type in the top two bits, node type in the low six bits
        flags[start] = 0;
        flags[start] |= (Type & 3) << 6;
        flags[start] |= (NodeType & 0x3f) << 0;
        // The flag byte starts at 7, and 0x20 and 0x10 are then added so both siblings read as
        // absent. The third header byte is set to -1.
        flags[start + 1] = 7;
        flags[start + 2] = -1;
        flags[start + 1] |= 0x20;
        flags[start + 1] |= 0x10;
        int ofs = offsetlengthNameInternal;
        // The length varint is written before the text so readers can skip the name using its size
        // plus the stored length.
        writeVarInt(flags, start + ofs, lengthNameInternal);
        if(bigNameInternal)
        {
            long ownerId = owner.getPageNumber();
            // createString may work on other pages. The data array is fetched again before the
            // 8-byte id is written where the text would have gone.
            long stringId = createString(session, ownerId, NameInternal);
            flags = page.getDataForWrite();
            writeStringId(flags, start + offsetNameInternal, stringId);
        } else
        {
            // Short names go inline; the reserved length already equals their UTF-8 size.
            Page.writeString(flags, start + offsetNameInternal, NameInternal);
        }
        // A null system id sets bit 0x80 and writes nothing, which matches the zero bytes reserved
        // for it above.
        if(SystemIdInternal == null)
        {
            flags[start + 1] |= 0x80;
        } else
        {
            ofs = offsetlengthSystemIdInternal;
            writeVarInt(flags, start + ofs, lengthSystemIdInternal);
            if(bigSystemIdInternal)
            {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, SystemIdInternal);
                flags = page.getDataForWrite();
                writeStringId(flags, start + offsetSystemIdInternal, stringId);
            } else
            {
                Page.writeString(flags, start + offsetSystemIdInternal, SystemIdInternal);
            }
        }
        // Same for the public id, using bit 0x40.
        if(PublicIdInternal == null)
        {
            flags[start + 1] |= 0x40;
        } else
        {
            ofs = offsetlengthPublicIdInternal;
            writeVarInt(flags, start + ofs, lengthPublicIdInternal);
            if(bigPublicIdInternal)
            {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, PublicIdInternal);
                flags = page.getDataForWrite();
                writeStringId(flags, start + offsetPublicIdInternal, stringId);
            } else
            {
                Page.writeString(flags, start + offsetPublicIdInternal, PublicIdInternal);
            }
        }
        return new DocumentTypeImpl(page, slot);
    }

    /**
     * Reads the owner id as a page number and takes the DocumentNode from slot 0 of that page. It
     * does not check whether this record is still live.
     */
    public DocumentNode getDocument() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return DocumentNode.get(page, 0);
    }

    /**
     * Returns bit 0x08 of the flag byte. Unlike the load* methods, it does not call flushSession
     * first.
     */
    public boolean getReadOnly() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        // The slot's start comes from its directory entry and its end from the two bytes just
        // before that entry. end <= start marks a deleted slot, which is reported as OBJECT_DEAD
        // with the class name, page and slot.
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        // the record was moved: follow the forward reference
        if(bytes[start] <= -127)
        {
            // A header byte of -128 means the new location is stored inline as a zigzag varlong
            // diff from this object's id, starting at start+1. A header byte of -127 means the
            // location comes from getForwardedId(). In both cases reading goes on in the target
            // page and slot.
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            // The target slot must be below the slot count kept at byte 27 of the target page.
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        // Moves from the type byte to the flag byte, where the read-only bit lives.
        pos++;
        return (bytes[pos] & 8) != 0;
    }

    /**
     * Looks the record up the same way as getReadOnly, but through getDataForWrite, and changes
     * only bit 0x08. The record size stays the same, so no resize or second lookup is needed.
     */
    public void setReadOnly(boolean v) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            // The forwarded target is also opened for writing, because the bit is set on the moved
            // record and not on the forwarding stub.
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos++;
        // true sets bit 0x08. false masks with -9, which is ~8, clearing only that bit and leaving
        // the absence bits as they are.
        if(v)
            bytes[pos] |= 8;
        else
            bytes[pos] &= -9;
    }

    /**
     * Calls flushSession before reading, then decodes the parent varlong that follows the three
     * header bytes. A stored 0 means no parent. Otherwise the zigzag-decoded diff is added to this
     * object's id: an id of 100 with a decoded diff of -4 resolves to object 96, whose page and
     * slot yield the node.
     */
    private PersistentNode loadParent() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        // The parent sits right after the header and has no absence bit; only its value can be
        // empty.
        pos += 3;
        assert pos < end;
        long encoded = readVarLong(bytes, pos);
        // An encoded 0 is reserved for null. storeParent asserts that a real reference never has a
        // zero diff.
        if(encoded == 0L)
            return null;
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    /**
     * Pins, then reads. peekParent performs the same read without pinning.
     */
    public PersistentNode getParent() {
        pin();
        return loadParent();
    }

    /**
     * Reads without pinning; collectChildren uses it to walk references.
     */
    private PersistentNode peekParent() {
        return loadParent();
    }

    /**
     * Rewrites the parent varlong in place. null stores 0, and any other node is stored as its id
     * minus this object's id, zigzag-encoded. The assert rules out a zero diff, which would read
     * back as null.
     */
    private void storeParent(PersistentNode value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        int pos = start;
        pos += 3;
        dataPos = pos;
        assert dataPos < end;
        // The old varlong length is measured so the record can shrink or grow by exactly the
        // difference from the new length.
        oldlen = varLongSizeAt(bytes, dataPos);
        long encoded;
        if(value == null)
            encoded = 0L;
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // If the new value is shorter, removeBytes drops the surplus at dataPos. If it is longer,
        // makeRoom inserts the missing bytes. When makeRoom returns true the code treats the old
        // location as stale, finds page, slot and start again, and rebuilds dataPos from its
        // offset relative to start. When makeRoom returns false, dataPos is used as is.
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            // The offset from start is kept, not the absolute position, because the record may now
            // start elsewhere.
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        // Written only after the resize, so the varlong fills exactly the bytes now reserved for
        // it.
        writeVarLong(bytes, dataPos, encoded);
    }

    /**
     * Unpins, then stores; the write does not flush the session.
     */
    public void setParent(PersistentNode value) {
        unpin();
        storeParent(value);
    }

    /**
     * Returns null directly from bit 0x20 without reading any bytes. Otherwise the sibling varlong
     * follows the parent. Unlike the parent, a present sibling has no zero check: its value is
     * always decoded as a relative id.
     */
    private PersistentNode loadNextSibling() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if((bytes[start + 1] & 0x20) != 0)
            return null;
        int pos = start;
        pos += 3;
        // Skips the parent varlong; the next sibling is the second field.
        pos += varLongSizeAt(bytes, pos);
        assert pos < end;
        long encoded = readVarLong(bytes, pos);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    /**
     * Pins, then reads the next sibling.
     */
    public PersistentNode getNextSibling() {
        pin();
        return loadNextSibling();
    }

    private PersistentNode peekNextSibling() {
        return loadNextSibling();
    }

    /**
     * The field's bytes exist only while bit 0x20 is clear. An absent field is made present by
     * clearing the bit and leaving oldlen at 0, so the later resize inserts the whole varlong.
     * Setting null sets the bit again and removes whatever bytes were there.
     */
    private void storeNextSibling(PersistentNode value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        // Absent case: clear 0x20 now and leave dataPos 0 so the insertion point is found below.
        // Present case: locate and measure the existing varlong.
        if((bytes[start + 1] & 0x20) != 0)
            bytes[start + 1] &= -33;
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            dataPos = pos;
            assert dataPos < end;
            oldlen = varLongSizeAt(bytes, dataPos);
        }
        // For null no bytes remain. If the field was already absent, oldlen is 0 and only the bit
        // is set back.
        if(value == null)
        {
            int pos = start;
            pos++;
            bytes[pos] |= 0x20;
            if(oldlen != 0)
                removeBytes(bytes, slot, dataPos, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        // dataPos 0 here means the field had no bytes yet. The insertion point is right after the
        // parent varlong.
        if(dataPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            dataPos = pos;
        }
        // For a fresh insert oldlen is 0, so a one-byte encoded diff makes makeRoom add exactly
        // one byte at dataPos.
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            // makeRoom reported true; the record is located again and dataPos rebuilt from the
            // saved offset before writing.
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarLong(bytes, dataPos, encoded);
    }

    /**
     * Unpins, then stores the next sibling.
     */
    public void setNextSibling(PersistentNode value) {
        unpin();
        storeNextSibling(value);
    }

    /**
     * Returns null when bit 0x10 is set. Otherwise the previous sibling follows the parent and,
     * only while bit 0x20 is clear, the next sibling as well. When the next sibling is absent,
     * this field sits directly after the parent.
     */
    private PersistentNode loadPreviousSibling() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if((bytes[start + 1] & 0x10) != 0)
            return null;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        // The next sibling occupies bytes only while its absence bit is clear.
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        assert pos < end;
        long encoded = readVarLong(bytes, pos);
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    /**
     * Pins, then reads the previous sibling.
     */
    public PersistentNode getPreviousSibling() {
        pin();
        return loadPreviousSibling();
    }

    private PersistentNode peekPreviousSibling() {
        return loadPreviousSibling();
    }

    /**
     * Mirrors storeNextSibling but uses bit 0x10. The insertion point lies after the parent and
     * after the next sibling when that one is present.
     */
    private void storePreviousSibling(PersistentNode value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        // Absent: clear 0x10 and compute the insertion point later. Present: measure the old
        // varlong after the preceding references.
        if((bytes[start + 1] & 0x10) != 0)
            bytes[start + 1] &= -17;
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            dataPos = pos;
            assert dataPos < end;
            oldlen = varLongSizeAt(bytes, dataPos);
        }
        // null sets 0x10 back and removes any old bytes, so later fields move down.
        if(value == null)
        {
            int pos = start;
            pos++;
            bytes[pos] |= 0x10;
            if(oldlen != 0)
                removeBytes(bytes, slot, dataPos, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        // Field was absent: it goes after the next-sibling varlong if that exists, otherwise
        // directly after the parent.
        if(dataPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            dataPos = pos;
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            // Record may have moved inside makeRoom; dataPos is rebuilt relative to the new start.
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarLong(bytes, dataPos, encoded);
    }

    /**
     * Unpins, then stores the previous sibling.
     */
    public void setPreviousSibling(PersistentNode value) {
        unpin();
        storePreviousSibling(value);
    }

    /**
     * Skips the parent and any present siblings, then reads the name's varint length. When the
     * length is above zero and the first data byte is 0, the 8 bytes hold an out-of-line string id
     * that readString resolves. Otherwise the bytes are decoded inline. The name has no absence
     * bit and is always read.
     */
    private String loadName() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        assert pos < end;
        // The stored length is the inline UTF-8 size, or 8 when the name is kept out of line.
        int stringlength = readVarInt(bytes, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // An empty name (length 0) has stringend equal to pos, so it takes the inline path and
        // decodes to an empty string.
        if(bytes[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId(bytes, pos);
            return readString(getBaseSession(), stringId);
        } else
        {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /**
     * Pins, then reads the name.
     */
    public String getName() {
        pin();
        return loadName();
    }

    /**
     * Replaces the name in place. It first notes whether the old value was out of line, then sizes
     * the new one with the same page-size/4 rule used at creation. For example, an inline 5-byte
     * name (oldlen 1+5=6) replaced by a 3-byte one (len 1+3=4) loses 2 bytes. Replacing it with a
     * long string gives length 8 plus id, len 9, so makeRoom adds 3.
     */
    private void storeName(String value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        long wasBigString = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        dataPos = pos;
        assert dataPos < end;
        int stringlength = readVarInt(bytes, dataPos);
        int stringlengthlength = varIntSize(stringlength);
        int stringstart = dataPos + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        // wasBigString keeps the old string id; 0 means the old value was inline.
        if(bytes[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(bytes, stringstart);
        }
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        // Same threshold as createDocumentType, so a value is placed the same way whether it is
        // written at creation or later.
        if(len > getPageSize() / 4)
        {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;
        int stringlengthlength1 = varIntSize(stringlength1);
        len += stringlengthlength1;
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            // Location found again after makeRoom returned true; dataPos keeps its offset from
            // start.
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        // The new length varint is written first, then the text or id right after it.
        writeVarInt(bytes, dataPos, stringlength1);
        dataPos += stringlengthlength1;
        // Long to long appends into the existing out-of-line string, and the 8 id bytes already in
        // the record stay in place. Inline to long creates a new string and writes its id. Long to
        // inline frees the old string before writing text. The data array is fetched again after
        // createString or freeString because those calls can touch pages.
        if(bigString)
        {
            if(wasBigString != 0L)
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            else
            {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                bytes = slotpage.getDataForWrite();
                writeStringId(bytes, dataPos, stringId);
            }
        } else
        {
            if(wasBigString != 0L)
            {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataForWrite();
            }
            Page.writeString(bytes, dataPos, value);
        }
    }

    /**
     * Unpinned write of the name, used by readInto while it fills a freshly allocated record.
     */
    private void writeName(String value) {
        storeName(value);
    }

    /**
     * Returns null when bit 0x80 is set. Otherwise it skips the parent, any present siblings and
     * the whole name, then reads the same inline-or-id format as loadName.
     */
    private String loadSystemId() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if((bytes[start + 1] & 0x80) != 0)
            return null;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        // Skips the whole name. A 5-byte inline name spans 1 + 5 = 6 bytes; an out-of-line one
        // spans 1 + 8 = 9.
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        assert pos < end;
        int stringlength = readVarInt(bytes, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if(bytes[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId(bytes, pos);
            return readString(getBaseSession(), stringId);
        } else
        {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /**
     * Pins, then reads the system id.
     */
    public String getSystemId() {
        pin();
        return loadSystemId();
    }

    /**
     * Like storeName, but the field may be absent. If bit 0x80 is set, it is cleared and dataPos
     * stays 0, so the insertion point after the name is computed later. If the field is present,
     * the old length and any out-of-line id are recorded for the resize and for freeing.
     */
    private void storeSystemId(String value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        long wasBigString = 0;
        if((bytes[start + 1] & 0x80) != 0)
            bytes[start + 1] &= -129;
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x10) == 0)
                pos += varLongSizeAt(bytes, pos);
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            dataPos = pos;
            assert dataPos < end;
            int stringlength = readVarInt(bytes, dataPos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = dataPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if(bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(bytes, stringstart);
            }
        }
        // Null sets flag 0x80, removes the old bytes and frees an old out-of-line string.
        if(value == null)
        {
            bytes[start + 1] |= 0x80;
            if(oldlen != 0)
                removeBytes(bytes, slot, dataPos, oldlen);
            if(wasBigString != 0)
                freeString(getBaseSession(), getOwnerId(), wasBigString);
            return;
        }
        // Field was absent, so its bytes go directly after the name; oldlen 0 makes the resize
        // insert the whole value.
        if(dataPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x10) == 0)
                pos += varLongSizeAt(bytes, pos);
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            dataPos = pos;
        }
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        // Same quarter-page threshold; a long system id becomes length 8 plus a string id.
        if(len > getPageSize() / 4)
        {
            bigString = true;
            len = 8;
        }
        int stringlength = len;
        int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        // The length varint goes first, then inline text or an 8-byte id, chosen as in storeName.
        writeVarInt(bytes, dataPos, stringlength);
        dataPos += stringlengthlength;
        if(bigString)
        {
            if(wasBigString != 0L)
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            else
            {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                bytes = slotpage.getDataForWrite();
                writeStringId(bytes, dataPos, stringId);
            }
        } else
        {
            if(wasBigString != 0L)
            {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataForWrite();
            }
            Page.writeString(bytes, dataPos, value);
        }
    }

    /**
     * Unpins, then stores the system id.
     */
    public void setSystemId(String value) {
        unpin();
        storeSystemId(value);
    }

    /**
     * Unpinned write used by readInto when a system id is present in the stream.
     */
    private void writeSystemId(String value) {
        storeSystemId(value);
    }

    /**
     * Returns null when bit 0x40 is set. The walk skips the system id only when bit 0x80 is clear,
     * then reads the inline-or-id format.
     */
    private String loadPublicId() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        if((bytes[start + 1] & 0x40) != 0)
            return null;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        // A present system id is skipped as varint length plus stored bytes.
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        assert pos < end;
        int stringlength = readVarInt(bytes, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if(bytes[pos] == 0 && stringend > pos)
        {
            assert stringend - pos == 8;
            long stringId = readStringId(bytes, pos);
            return readString(getBaseSession(), stringId);
        } else
        {
            return Page.decodeString(bytes, pos, stringend);
        }
    }

    /**
     * Pins, then reads the public id.
     */
    public String getPublicId() {
        pin();
        return loadPublicId();
    }

    /**
     * Same steps as storeSystemId, using bit 0x40. When the field was absent, its insertion point
     * comes after the system id if present, otherwise right after the name.
     */
    private void storePublicId(String value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        long wasBigString = 0;
        if((bytes[start + 1] & 0x40) != 0)
            bytes[start + 1] &= -65;
        else
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x10) == 0)
                pos += varLongSizeAt(bytes, pos);
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            if((bytes[start + 1] & 0x80) == 0)
                pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            dataPos = pos;
            assert dataPos < end;
            int stringlength = readVarInt(bytes, dataPos);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = dataPos + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if(bytes[stringstart] == 0 && stringlength > 0)
            {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(bytes, stringstart);
            }
        }
        // null sets bit 0x40, removes the old bytes and frees an old out-of-line string.
        if(value == null)
        {
            bytes[start + 1] |= 0x40;
            if(oldlen != 0)
                removeBytes(bytes, slot, dataPos, oldlen);
            if(wasBigString != 0)
                freeString(getBaseSession(), getOwnerId(), wasBigString);
            return;
        }
        if(dataPos == 0)
        {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x20) == 0)
                pos += varLongSizeAt(bytes, pos);
            if((bytes[start + 1] & 0x10) == 0)
                pos += varLongSizeAt(bytes, pos);
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            if((bytes[start + 1] & 0x80) == 0)
                pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
            dataPos = pos;
        }
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        if(len > getPageSize() / 4)
        {
            bigString = true;
            len = 8;
        }
        int stringlength = len;
        int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarInt(bytes, dataPos, stringlength);
        dataPos += stringlengthlength;
        if(bigString)
        {
            if(wasBigString != 0L)
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            else
            {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                bytes = slotpage.getDataForWrite();
                writeStringId(bytes, dataPos, stringId);
            }
        } else
        {
            if(wasBigString != 0L)
            {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                bytes = slotpage.getDataForWrite();
            }
            Page.writeString(bytes, dataPos, value);
        }
    }

    /**
     * Unpins, then stores the public id.
     */
    public void setPublicId(String value) {
        unpin();
        storePublicId(value);
    }

    /**
     * Unpinned write used by readInto.
     */
    private void writePublicId(String value) {
        storePublicId(value);
    }

    /**
     * The schema reference comes after all three strings. Like the parent, it is always present:
     * an encoded 0 gives null, and any other value is resolved as an id relative to this object
     * and wrapped by SchemaDocument.forSlot.
     */
    private SchemaDocument loadIntSubsetSchemaDoc() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        // System and public ids are skipped as varint length plus stored bytes, but only when
        // their absence bits are clear.
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        assert pos < end;
        long encoded = readVarLong(bytes, pos);
        if(encoded == 0L)
            return null;
        long diff = zigzagDecode(encoded);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return SchemaDocument.forSlot(idpage, idslot);
    }

    /**
     * Pins, then reads the schema document.
     */
    public SchemaDocument getIntSubsetSchemaDoc() {
        pin();
        return loadIntSubsetSchemaDoc();
    }

    /**
     * Public unpinned read of the same field; collectChildren uses it.
     */
    public SchemaDocument peekIntSubsetSchemaDoc() {
        return loadIntSubsetSchemaDoc();
    }

    /**
     * Rewrites the schema-document varlong the same way storeParent does: 0 for null, otherwise a
     * zigzag diff that the assert keeps from being 0.
     */
    private void storeIntSubsetSchemaDoc(SchemaDocument value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        dataPos = pos;
        assert dataPos < end;
        oldlen = varLongSizeAt(bytes, dataPos);
        long encoded;
        if(value == null)
            encoded = 0L;
        else
        {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            // makeRoom returned true, so the record is located again before the varlong is
            // written.
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarLong(bytes, dataPos, encoded);
    }

    /**
     * Unpins, then stores the schema document.
     */
    public void setIntSubsetSchemaDoc(SchemaDocument value) {
        unpin();
        storeIntSubsetSchemaDoc(value);
    }

    /**
     * Unpinned write, reached through writeIntSubsetDoc from the deserializer continuation.
     */
    private void writeIntSubsetSchemaDoc(SchemaDocument value) {
        storeIntSubsetSchemaDoc(value);
    }

    /**
     * Reads the entity count, the plain varint right after the schema-document varlong. It is a
     * stored number, not a relative id.
     */
    private int loadEntityCount() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        // Skips the schema-document varlong to reach the count.
        pos += varLongSizeAt(bytes, pos);
        assert pos < end;
        return readVarInt(bytes, pos);
    }

    /**
     * Pins, then reads the entity count.
     */
    public int getEntityCount() {
        pin();
        return loadEntityCount();
    }

    /**
     * Rewrites the entity count varint in place. The record grows or shrinks only when the new
     * value's varint size differs from the old one.
     */
    private void storeEntityCount(int value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        dataPos = pos;
        assert dataPos < end;
        // Old and new varint sizes decide between removeBytes, makeRoom or an overwrite of equal
        // length.
        oldlen = varIntSizeAt(bytes, dataPos);
        int len = varIntSize(value);
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarInt(bytes, dataPos, value);
    }

    /**
     * Unpins, then stores the entity count.
     */
    public void setEntityCount(int value) {
        unpin();
        storeEntityCount(value);
    }

    /**
     * Unpinned write, reached through writeEntityCountOf.
     */
    private void writeEntityCount(int value) {
        storeEntityCount(value);
    }

    /**
     * Reads the notation count, one varint past the entity count.
     */
    private int loadNotationCount() {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        // Skips the entity count varint.
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        return readVarInt(bytes, pos);
    }

    /**
     * Pins, then reads the notation count.
     */
    public int getNotationCount() {
        pin();
        return loadNotationCount();
    }

    /**
     * Rewrites the notation count varint in place with the same size-difference resize as
     * storeEntityCount.
     */
    private void storeNotationCount(int value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int dataPos = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        dataPos = pos;
        assert dataPos < end;
        oldlen = varIntSizeAt(bytes, dataPos);
        int len = varIntSize(value);
        if(len < oldlen)
            removeBytes(bytes, slot, dataPos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, dataPos, len - oldlen))
        {
            int relative = dataPos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            dataPos = start + relative;
        }
        writeVarInt(bytes, dataPos, value);
    }

    /**
     * Unpins, then stores the notation count.
     */
    public void setNotationCount(int value) {
        unpin();
        storeNotationCount(value);
    }

    /**
     * Unpinned write, reached through writeNotationCountOf.
     */
    private void writeNotationCount(int value) {
        storeNotationCount(value);
    }

    /**
     * Reads the capacity at the start of the entity tree header, which follows both counts. Unlike
     * the load* methods, it neither pins nor calls flushSession.
     */
    public int getEntityCapacity() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        return readVarInt(bytes, pos);
    }

    // Grows the entity tree by 32 entries and rewrites its capacity and root reference.
    private void growEntities() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        // Capacity and root diff are read together because both are rewritten as one unit below.
        int capacity = readVarInt(bytes, pos);
        int capacitylen = varIntSizeAt(bytes, pos);
        long rootdiff = readVarLong(bytes, pos + capacitylen);
        // A root diff of 0 means the tree has no storage yet and is passed as root 0.
        long root = rootdiff != 0L ? getObjectId() + zigzagDecode(rootdiff) : 0L;
        int newcapacity = capacity + 32;
        // rel keeps the header's offset from start, because extendRoot can move this record; the
        // location is looked up again after it.
        int rel = pos - start;
        // extendRoot receives the old capacity and root and returns the root to store for capacity
        // + 32; for example 32 entries become 64.
        long newroot = extendRoot(capacity, root);
        // Record located again after extendRoot, then the header is rewritten at start + rel.
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        pos = start + rel;
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        // The old header length is the capacity varint plus the root varlong. The new length is
        // computed the same way from the new values, and the difference decides the resize.
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if(len < oldlen)
            removeBytes(bytes, slot, pos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, pos, len - oldlen))
        {
            // makeRoom returned true, so the header position is rebuilt from its offset in the
            // relocated record.
            int relative = pos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            pos = start + relative;
        }
        // Capacity goes first, with the root diff right after it, the order every reader of the
        // header expects.
        writeVarInt(bytes, pos, newcapacity);
        writeVarLong(bytes, pos + newcapacitylen, newrootdiff);
    }

    /**
     * Grows the entity tree in steps of 32 until its capacity reaches the request. From capacity
     * 0, a request of 70 runs growEntities three times and ends at 96. A request at or below the
     * current capacity does nothing, and capacity is never reduced here.
     */
    public void ensureEntityCapacity(int capacity) {
        while(getEntityCapacity() < capacity) 
            growEntities();
    }

    /**
     * Reads the entity tree header, decodes the root, and lets getEntry map the index to a stored
     * object id. An id of 0 is an empty entry and returns null; otherwise the id's page and slot
     * become an Entity through entityForSlot. The index is passed to getEntry without a range
     * check here.
     */
    public Entity getEntity(int index) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        // A zero root stays 0; any other value is a zigzag diff from this object's id.
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        long id = getEntry(capacity, root, index);
        if(id == 0L)
            return null;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return Entity.entityForSlot(idpage, idslot);
    }

    /**
     * Locates the entity tree header the same way as getEntity, then stores the value's object id
     * at index through setEntry. The header is only read here, so the page is opened with getData.
     */
    public void setEntity(int index, Entity value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        // null becomes id 0, the same value getEntity reads back as an empty entry.
        long id = value != null ? value.getObjectId() : 0L;
        setEntry(capacity, root, index, id);
    }

    /**
     * Reads the entity tree header and passes capacity and root to freeTree; afterDelete calls it.
     */
    private void clearEntities() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        freeTree(capacity, root);
    }

    /**
     * Skips the entity capacity varint and root varlong, then reads the notation capacity. Like
     * getEntityCapacity, it neither pins nor flushes.
     */
    public int getNotationCapacity() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        return readVarInt(bytes, pos);
    }

    // Grows the notation tree by 32 entries and rewrites its capacity and root reference.
    private void growNotations() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        // The notation header sits right after the entity header, so the entity capacity and root
        // are skipped first.
        int capacity = readVarInt(bytes, pos);
        int capacitylen = varIntSizeAt(bytes, pos);
        long rootdiff = readVarLong(bytes, pos + capacitylen);
        long root = rootdiff != 0L ? getObjectId() + zigzagDecode(rootdiff) : 0L;
        int newcapacity = capacity + 32;
        int rel = pos - start;
        // Same growth step as for entities: extendRoot gets the old capacity and root and returns
        // the root for capacity + 32.
        long newroot = extendRoot(capacity, root);
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        pos = start + rel;
        // The new root is stored as a zigzag diff from this object's id, the form every reader
        // decodes.
        long newrootdiff = zigzagEncode(newroot - getObjectId());
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        if(len < oldlen)
            removeBytes(bytes, slot, pos, oldlen - len);
        else
        if(len > oldlen && makeRoom(bytes, slot, pos, len - oldlen))
        {
            int relative = pos - start;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            if(end <= start)
                throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
            if(bytes[start] <= -127)
            {
                long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
                slotpage = findPage(refps);
                bytes = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readUnsignedShort(bytes, offset);
                end = Page.readUnsignedShort(bytes, offset - 2);
                assert end > start;
            }
            pos = start + relative;
        }
        writeVarInt(bytes, pos, newcapacity);
        writeVarLong(bytes, pos + newcapacitylen, newrootdiff);
    }

    /**
     * Grows the notation tree in steps of 32 until its capacity reaches the request; from 0, a
     * request of 33 ends at 64 after two growths.
     */
    public void ensureNotationCapacity(int capacity) {
        while(getNotationCapacity() < capacity) 
            growNotations();
    }

    /**
     * Like getEntity, but reads the notation header and builds the result with the
     * DocumentNotation constructor instead of a typed factory. An entry id of 0 gives null.
     */
    public DocumentNotation getNotation(int index) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        long id = getEntry(capacity, root, index);
        if(id == 0L)
            return null;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return new DocumentNotation(idpage, idslot);
    }

    /**
     * Stores the notation's object id, or 0 for null, at index in the notation tree through
     * setEntry.
     */
    public void setNotation(int index, DocumentNotation value) {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        long id = value != null ? value.getObjectId() : 0L;
        setEntry(capacity, root, index, id);
    }

    /**
     * Passes the notation tree's capacity and root to freeTree; afterDelete calls it after
     * clearEntities.
     */
    private void clearNotations() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        freeTree(capacity, root);
    }

    /**
     * Before the record is removed, frees the out-of-line strings of the name, and of the system
     * id and public id when their absence bits are clear. Inline strings need no work. The tree
     * storage is released later, in afterDelete.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start + 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        int stringstart = pos;
        assert pos < end;
        int stringlength = readVarInt(bytes, pos);
        stringstart += varIntSize(stringlength);
        assert stringstart <= end;
        // The same first-byte-zero test as loadName picks out an 8-byte string id.
        if(bytes[stringstart] == 0 && stringlength > 0)
        {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(bytes, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
        }
        // Skips past the name, whether inline or out of line, to reach the system id.
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
        {
            int stringstart1 = pos;
            assert pos < end;
            int stringlength1 = readVarInt(bytes, pos);
            stringstart1 += varIntSize(stringlength1);
            assert stringstart1 <= end;
            if(bytes[stringstart1] == 0 && stringlength1 > 0)
            {
                assert stringlength1 == 8 : stringlength1;
                long stringId = readStringId(bytes, stringstart1);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
        // Skips the system id only when present, so pos lands on the public id.
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
        {
            int stringstart1 = pos;
            assert pos < end;
            int stringlength1 = readVarInt(bytes, pos);
            stringstart1 += varIntSize(stringlength1);
            assert stringstart1 <= end;
            if(bytes[stringstart1] == 0 && stringlength1 > 0)
            {
                assert stringlength1 == 8 : stringlength1;
                long stringId = readStringId(bytes, stringstart1);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Frees the entity tree storage, then the notation tree storage.
     */
    @Override
    public void afterDelete() {
        clearEntities();
        clearNotations();
    }

    /**
     * Streams the first half of the record. The three header bytes are written, with 0x20 and 0x10
     * forced on in the flag byte, and the parent and sibling references are skipped rather than
     * written. Each string goes out through writeString when out of line, or as length-prefixed
     * bytes when inline. The schema document is then resolved, and two stack entries are pushed so
     * the rest follows later.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack)
        throws IOException {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        int value = bytes[pos];
        serializer.writeByte((byte)value);
        pos++;
        value = bytes[pos];
        // Both siblings are marked absent in the stream, so readInto reserves no bytes for them.
        value |= 0x20;
        value |= 0x10;
        serializer.writeByte((byte)value);
        pos++;
        value = bytes[pos];
        serializer.writeByte((byte)value);
        pos++;
        // The parent varlong is skipped, not written; readInto reserves one byte for it.
        long encoded = readVarLong(bytes, pos);
        pos += varLongSize(encoded);
        if((bytes[start + 1] & 0x20) == 0)
        {
            encoded = readVarLong(bytes, pos);
            pos += varLongSize(encoded);
        }
        if((bytes[start + 1] & 0x10) == 0)
        {
            encoded = readVarLong(bytes, pos);
            pos += varLongSize(encoded);
        }
        assert pos < end;
        int len = readVarInt(bytes, pos);
        pos += varIntSize(len);
        assert pos <= end;
        // An out-of-line name is written as its full text through writeString, so the stream never
        // carries the page-local string id.
        if(bytes[pos] == 0 && len > 0)
        {
            assert len == 8;
            long stringId = readStringId(bytes, pos);
            writeString(serializer, getBaseSession(), stringId);
        } else
        {
            serializer.writeLengthPrefixedBytes(bytes, pos, len);
        }
        // Moves past the stored bytes: 8 for an out-of-line id, otherwise the inline length.
        pos += len;
        if((bytes[start + 1] & 0x80) == 0)
        {
            assert pos < end;
            len = readVarInt(bytes, pos);
            pos += varIntSize(len);
            assert pos <= end;
            if(bytes[pos] == 0 && len > 0)
            {
                assert len == 8;
                long stringId = readStringId(bytes, pos);
                writeString(serializer, getBaseSession(), stringId);
            } else
            {
                serializer.writeLengthPrefixedBytes(bytes, pos, len);
            }
            pos += len;
        }
        if((bytes[start + 1] & 0x40) == 0)
        {
            assert pos < end;
            len = readVarInt(bytes, pos);
            pos += varIntSize(len);
            assert pos <= end;
            if(bytes[pos] == 0 && len > 0)
            {
                assert len == 8;
                long stringId = readStringId(bytes, pos);
                writeString(serializer, getBaseSession(), stringId);
            } else
            {
                serializer.writeLengthPrefixedBytes(bytes, pos, len);
            }
            pos += len;
        }
        // The schema reference decodes like the parent: 0 is null, and any other value is relative
        // to this object's id.
        encoded = readVarLong(bytes, pos);
        pos += varLongSize(encoded);
        SchemaDocument value_ = null;
        if(encoded == 0L)
            value_ = null;
        else
        {
            long diff = zigzagDecode(encoded);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            value_ = SchemaDocument.forSlot(idpage, idslot);
        }
        // The continuation saves page, start, end and the position just past the schema reference,
        // where the counts and tree headers begin.
        stack = new SerializerContinuationIntSubsetSchemaDoc(slotpage, start, end, pos, stack);
        // Pushed after the continuation so it sits above it. This matches readInto, which reads
        // the schema document's type byte before its own continuation resumes.
        stack = new ObjectTypeWriter(value_, stack);
        return stack;
    }

    /**
     * Reads the three header bytes, then sizes a new record with one byte for each field the flags
     * say is present. For example, with all three strings present and siblings absent, the size is
     * 3+1+1+1+1+1+1+1+2+2 = 14. The record is allocated on the owner's pages, the flags are
     * copied, the handle is bound with setLocation, and the strings are written through the store
     * methods, which grow the record as needed.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack)
        throws IOException {
        int numflags = 3;
        byte flags[] = new byte[numflags];
        for(int i = 0; i < numflags; i++)
            flags[i] = deserializer.readByte();
        // The deserializer's type system serves as the session for allocation.
        BaseSession session = deserializer.getTypeSystem();
        int len = 3;
        // One byte for the parent; the stream carries no parent value.
        len++;
        // Siblings get a byte only if the stream's flags show them present; writeInto forces both
        // absent.
        if((flags[1] & 0x20) == 0)
            len++;
        if((flags[1] & 0x10) == 0)
            len++;
        // One byte for the name's length, which writeName later enlarges.
        len++;
        if((flags[1] & 0x80) == 0)
            len++;
        if((flags[1] & 0x40) == 0)
            len++;
        // One byte each for the schema reference and the two counts, then 2 + 2 for the two tree
        // headers.
        len++;
        len++;
        len++;
        len += 2;
        len += 2;
        PersistentObject owner = deserializer.peekOwner();
        long packed = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, packed);
        int slot = slotOf(packed);
        byte bytes[] = page.getDataForWrite();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        for(int i = 0; i < numflags; i++)
            bytes[start + i] = flags[i];
        // Must run before writeName, because the store methods locate the record through getPage
        // and getSlot.
        setLocation(page, slot);
        String value_ = deserializer.readString();
        // The name is always read. System and public ids are read only when their absence bits are
        // clear, in the same order writeInto wrote them.
        writeName(value_);
        if((flags[1] & 0x80) == 0)
        {
            value_ = deserializer.readString();
            writeSystemId(value_);
        }
        if((flags[1] & 0x40) == 0)
        {
            value_ = deserializer.readString();
            writePublicId(value_);
        }
        // A type byte of -128 means no schema document, and only the continuation is pushed.
        // Otherwise an unbound SchemaDocument of that type is created, and a SerializedStackEntry
        // placed above the continuation fills it before the continuation links it to this record.
        int type = deserializer.readByte();
        SchemaDocument value = null;
        if(type == -128)
        {
            stack = new DeserializerContinuationIntSubsetSchemaDoc(null, flags, stack);
        } else
        {
            value = SchemaDocument.forTypedSlot(null, 0, type);
            stack = new DeserializerContinuationIntSubsetSchemaDoc(value, flags, stack);
            stack = new SerializedStackEntry(value, stack);
        }
        return stack;
    }

    /**
     * Reports the parent, both siblings and the schema document to collectObject through the
     * unpinned peek reads. It then reports each tree's storage through collectTreeRoot and every
     * entry through collectObject, and finally calls the superclass.
     */
    @Override
    public void collectChildren(Set<Long> seen, Collection<PersistentObject> todo) {
        PersistentNode object = peekParent();
        collectObject(seen, todo, object);
        object = peekNextSibling();
        collectObject(seen, todo, object);
        object = peekPreviousSibling();
        collectObject(seen, todo, object);
        SchemaDocument object_ = peekIntSubsetSchemaDoc();
        collectObject(seen, todo, object_);
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readUnsignedShort(bytes, offset);
        int end = Page.readUnsignedShort(bytes, offset - 2);
        if(end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes[start] <= -127)
        {
            long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
            slotpage = findPage(refps);
            bytes = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x20) == 0)
            pos += varLongSizeAt(bytes, pos);
        if((bytes[start + 1] & 0x10) == 0)
            pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x80) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        if((bytes[start + 1] & 0x40) == 0)
            pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        pos += varLongSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        int capacity = readVarInt(bytes, pos);
        pos += varIntSizeAt(bytes, pos);
        assert pos < end;
        long root = readVarLong(bytes, pos);
        if(root != 0L)
            root = getObjectId() + zigzagDecode(root);
        // Tree storage is reported with capacity and root before the entries are visited.
        collectTreeRoot(seen, capacity, root);
        // Runs over the full capacity, not the count; empty entries come back as null and are
        // still passed to collectObject.
        for(int i = 0; i < capacity; i++)
        {
            Entity object_1 = getEntity(i);
            collectObject(seen, todo, object_1);
        }

        // The record is located again from scratch to read the notation tree header.
        Page slotpage1 = getPage();
        byte bytes1[] = slotpage1.getData();
        int slot1 = getSlot();
        int offset1 = slotOffset(bytes1, slot1);
        int start1 = Page.readUnsignedShort(bytes1, offset1);
        int end1 = Page.readUnsignedShort(bytes1, offset1 - 2);
        if(end1 <= start1)
            throw new MinetraException(MinetraException.OBJECT_DEAD, (new StringBuilder()).append(getClass().getName()).append("(").append(getPageNumber()).append(", ").append(getSlot()).append(")").toString());
        if(bytes1[start1] <= -127)
        {
            long refps = bytes1[start1] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes1, start1 + 1));
            slotpage1 = findPage(refps);
            bytes1 = slotpage1.getData();
            slot1 = slotOf(refps);
            assert slot1 < Page.readUnsignedShort(bytes1, 27) : slot1;
            offset1 = slotOffset(bytes1, slot1);
            start1 = Page.readUnsignedShort(bytes1, offset1);
            end1 = Page.readUnsignedShort(bytes1, offset1 - 2);
            assert end1 > start1;
        }
        int pos1 = start1;
        pos1 += 3;
        pos1 += varLongSizeAt(bytes1, pos1);
        if((bytes1[start1 + 1] & 0x20) == 0)
            pos1 += varLongSizeAt(bytes1, pos1);
        if((bytes1[start1 + 1] & 0x10) == 0)
            pos1 += varLongSizeAt(bytes1, pos1);
        pos1 += varIntSizeAt(bytes1, pos1) + readVarInt(bytes1, pos1);
        if((bytes1[start1 + 1] & 0x80) == 0)
            pos1 += varIntSizeAt(bytes1, pos1) + readVarInt(bytes1, pos1);
        if((bytes1[start1 + 1] & 0x40) == 0)
            pos1 += varIntSizeAt(bytes1, pos1) + readVarInt(bytes1, pos1);
        pos1 += varLongSizeAt(bytes1, pos1);
        pos1 += varIntSizeAt(bytes1, pos1);
        pos1 += varIntSizeAt(bytes1, pos1);
        pos1 += varIntSizeAt(bytes1, pos1);
        pos1 += varLongSizeAt(bytes1, pos1);
        int capacity1 = readVarInt(bytes1, pos1);
        pos1 += varIntSizeAt(bytes1, pos1);
        assert pos1 < end1;
        long root1 = readVarLong(bytes1, pos1);
        if(root1 != 0L)
            root1 = getObjectId() + zigzagDecode(root1);
        // Notation tree storage is reported, then each notation entry, as for the entity tree.
        collectTreeRoot(seen, capacity1, root1);
        for(int i = 0; i < capacity1; i++)
        {
            DocumentNotation object1 = getNotation(i);
            collectObject(seen, todo, object1);
        }

        // The superclass's own references are collected last.
        super.collectChildren(seen, todo);
    }

    /**
     * Each static helper from here on forwards one call. The serializer and deserializer
     * continuations below use them to read varints and varlongs and to look up tree entries.
     */
    public static int entityCountSizeAt(byte bytes[], int pos) {
        return varIntSizeAt(bytes, pos);
    }

    public static int notationCountSizeAt(byte bytes[], int pos) {
        return varIntSizeAt(bytes, pos);
    }

    /**
     * Reads the entity tree capacity varint at pos.
     */
    public static int readEntityCapacityAt(byte bytes[], int pos) {
        return readVarInt(bytes, pos);
    }

    public static int entityCapacitySize(int capacity) {
        return varIntSize(capacity);
    }

    /**
     * Reads the entity root as its stored zigzag varlong, before decoding.
     */
    public static long readEntityRootDiffAt(byte bytes[], int pos) {
        return readVarLong(bytes, pos);
    }

    public static int entityRootDiffSize(long rootdiff) {
        return varLongSize(rootdiff);
    }

    /**
     * Decodes a stored root diff; the caller adds this object's id when the diff is not 0.
     */
    public static long entityRootDiff(long rootdiff) {
        return zigzagDecode(rootdiff);
    }

    /**
     * Looks up the object id stored at index in the entity tree of node.
     */
    public static long entityIdAt(DocumentTypeRecord node, int capacity, long root, int index) {
        return node.getEntry(capacity, root, index);
    }

    public static Page entityPage(DocumentTypeRecord node, long id) {
        return node.findPage(id);
    }

    public static int entitySlot(long id) {
        return slotOf(id);
    }

    /**
     * Reads the notation tree capacity varint at pos.
     */
    public static int readNotationCapacityAt(byte bytes[], int pos) {
        return readVarInt(bytes, pos);
    }

    public static int notationCapacitySize(int capacity) {
        return varIntSize(capacity);
    }

    public static long readNotationRootDiffAt(byte bytes[], int pos) {
        return readVarLong(bytes, pos);
    }

    public static int notationRootDiffSize(long rootdiff) {
        return varLongSize(rootdiff);
    }

    public static long notationRootDiff(long rootdiff) {
        return zigzagDecode(rootdiff);
    }

    /**
     * Looks up the object id stored at index in the notation tree of node.
     */
    public static long notationIdAt(DocumentTypeRecord node, int capacity, long root, int index) {
        return node.getEntry(capacity, root, index);
    }

    public static Page notationPage(DocumentTypeRecord node, long id) {
        return node.findPage(id);
    }

    public static int notationSlot(long id) {
        return slotOf(id);
    }

    /**
     * Writes the schema-document reference through the unpinned store.
     */
    public static void writeIntSubsetDoc(DocumentTypeRecord node, SchemaDocument value) {
        node.writeIntSubsetSchemaDoc(value);
    }

    /**
     * Writes the entity count through the unpinned store.
     */
    public static void writeEntityCountOf(DocumentTypeRecord node, int value) {
        node.writeEntityCount(value);
    }

    /**
     * Writes the notation count through the unpinned store.
     */
    public static void writeNotationCountOf(DocumentTypeRecord node, int value) {
        node.writeNotationCount(value);
    }

    /**
     * Finishes readInto once the schema document, if any, has been read. It links the schema
     * document and reads the counts, the entity entries, the notation entries and any extra data,
     * in the order the serializer continuation wrote them.
     */
    private class DeserializerContinuationIntSubsetSchemaDoc extends Continuation
    {

        /**
         * null when the stream's type byte was -128.
         */
        private final SchemaDocument schemaDoc;
        private final byte flagBytes[];

        public DeserializerContinuationIntSubsetSchemaDoc(SchemaDocument value, byte flags[], Continuation stack) {

            super(stack);
            schemaDoc = value;
            flagBytes = flags;
        }

        /**
         * Links the schema document first, then reads the entity count and notation count as ints.
         * Next come the entity capacity and its entries, the notation capacity and its entries,
         * and finally readExtra.
         */
        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack)
            throws IOException {
            if(schemaDoc != null)
                writeIntSubsetDoc(DocumentTypeRecord.this, schemaDoc);
            int value = deserializer.readInt();
            writeEntityCountOf(DocumentTypeRecord.this, value);
            value = deserializer.readInt();
            writeNotationCountOf(DocumentTypeRecord.this, value);
            int capacity = deserializer.readInt();
            // Capacity grows in steps of 32, so the stored capacity can exceed the streamed one: a
            // streamed 40 on an empty tree becomes 64.
            ensureEntityCapacity(capacity);
            for(int i = 0; i < capacity; i++)
            {
                int type = deserializer.readByte();
                // -128 marks an empty index, which is skipped without calling setEntity.
                if(type == -128)
                    continue;
                // An unbound entity of the streamed type is filled by readObject, then its id is
                // stored at index i.
                Entity object = Entity.forSlotTyped(null, 0, type);
                deserializer.readObject(object);
                setEntity(i, object);
            }

            capacity = deserializer.readInt();
            ensureNotationCapacity(capacity);
            for(int i = 0; i < capacity; i++)
            {
                int type = deserializer.readByte();
                if(type == -128)
                    continue;
                // Notations use the constructor directly, and each is filled by readObject before
                // setNotation stores it.
                DocumentNotation object = new DocumentNotation(null, 0);
                deserializer.readObject(object);
                setNotation(i, object);
            }

            readExtra(deserializer);
            return stack;
        }
    }
    /**
     * Writes the second half of the record after the schema document has been written. It starts
     * at the position saved by writeInto (kept in the superclass field freeSpace) and reads the
     * page data again when it runs.
     */
    private class SerializerContinuationIntSubsetSchemaDoc extends SerializerContinuation
    {

                public SerializerContinuationIntSubsetSchemaDoc(Page page, int start, int end, int pos, SerializeStack next) {

                    super(page, start, end, pos, next);
                }

                @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack)
            throws IOException
    {
        // The data is fetched at processing time, not when writeInto ran.
        byte bytes[] = slotPage.getData();
        assert freeSpace < end;
        // Each count is copied as its raw stored varint bytes.
        int len = entityCountSizeAt(bytes, freeSpace);
        serializer.writeBytes(bytes, freeSpace, len);
        freeSpace += len;
        assert freeSpace < end;
        len = notationCountSizeAt(bytes, freeSpace);
        serializer.writeBytes(bytes, freeSpace, len);
        freeSpace += len;
        // The capacity and root diff are read but not copied; the capacity is written as an int
        // and the entries one by one.
        int capacity = readEntityCapacityAt(bytes, freeSpace);
        freeSpace += entityCapacitySize(capacity);
        long rootdiff = readEntityRootDiffAt(bytes, freeSpace);
        freeSpace += entityRootDiffSize(rootdiff);
        // A root diff of 0 stays 0, meaning the tree has no storage; otherwise it is decoded
        // relative to this object's id.
        long root = rootdiff != 0L ? DocumentTypeRecord.this.getObjectId() + entityRootDiff(rootdiff) : 0L;
        serializer.writeInt(capacity);
        // Every index up to capacity is written, empty ones as a null node, so the reader can
        // rebuild the same positions.
        for(int i = 0; i < capacity; i++)
        {
            long id = entityIdAt(DocumentTypeRecord.this, capacity, root, i);
            Entity object;
            if(id == 0L)
                object = null;
            else
            {
                Page idpage = entityPage(DocumentTypeRecord.this, id);
                int idslot = entitySlot(id);
                object = Entity.entityForSlot(idpage, idslot);
            }
            serializer.writeNode(object);
        }

        // The notation header follows the entity root varlong directly, so freeSpace already
        // points at it.
        capacity = readNotationCapacityAt(bytes, freeSpace);
        freeSpace += notationCapacitySize(capacity);
        rootdiff = readNotationRootDiffAt(bytes, freeSpace);
        freeSpace += notationRootDiffSize(rootdiff);
        root = rootdiff != 0L ? DocumentTypeRecord.this.getObjectId() + notationRootDiff(rootdiff) : 0L;
        serializer.writeInt(capacity);
        for(int i = 0; i < capacity; i++)
        {
            long id = notationIdAt(DocumentTypeRecord.this, capacity, root, i);
            DocumentNotation object;
            if(id == 0L)
                object = null;
            else
            {
                Page idpage = notationPage(DocumentTypeRecord.this, id);
                int idslot = notationSlot(id);
                object = new DocumentNotation(idpage, idslot);
            }
            serializer.writeNode(object);
        }

        // Extra data goes last, matching readExtra at the end of the deserializer continuation.
        DocumentTypeRecord.this.writeExtra(serializer);
        return stack;
    }
    }

}
