/*
 * Reads and writes one version record stored in a slot of a byte-array page. Each accessor finds
 * the slot through the page's slot directory. If the first byte is -128 or -127 it follows that
 * forwarding marker to another slot, then walks the variable-length fields in a fixed order to
 * reach the one it wants. Flag bits change in place, while variable-length fields are first
 * resized with removeBytes or makeRoom. References to other records are stored as zigzag-encoded
 * differences between object ids, with 0 meaning none, and three optional fields are marked absent
 * by bits of the first byte. create, readInto, writeInto, beforeDelete and collectReferences all
 * rely on the same field order.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field order from start: a flags byte, a second header byte, the Id string, a date varlong and a
 * creator varint. Then three reference varlongs (versionRef, objectSpaceRef, blobRef), a count
 * varint, two more reference varlongs (xRef, version-label head), the optional Encoding string, a
 * checked-out date varlong, and the optional metadataRef and labelRef varlongs. In the flags byte,
 * bit 1 is visibility, bit 2 marks labelRef absent, bit 3 marks metadataRef absent, bit 4 is read
 * by isDeleted, bit 5 marks Encoding absent and bit 6 is read by isFlagSet.
 */
public abstract class VersionRecord extends PersistentObject {
    public VersionRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Wraps an existing slot without reading it, so a dead or forwarded slot is only noticed when
     * an accessor runs its locate sequence.
     */
    public static VersionImpl wrap(Page page, int slot) {
        return new VersionImpl(page, slot);
    }

    public static VersionImpl wrapTyped(Page page, int slot, int type) {
        return new VersionImpl(page, slot);
    }

    /**
     * Sizes a new record with one placeholder byte for each field it does not fill, allocates it
     * near the owner's page, and writes the flags, Id, date, creator id and optional Encoding. The
     * placeholder bytes are not written here; the setters later resize them with makeRoom or
     * removeBytes when a value is stored.
     */
    public static VersionImpl create(LibraryChildNode owner, boolean Visible, String Id, long DateInternal, int CreatorUserId, String Encoding) {
        final BaseSession session = owner.getSession();
        // The first two bytes are the flags byte and the second header byte, both written after
        // allocation.
        int len = 2;
        int offsetId = len;
        int lengthId = 0;
        boolean bigId = false;
        // The Id's length prefix sits at offset 2; offsetId is moved past the prefix once the
        // prefix size is known.
        final int offsetlengthId = len;
        {
            lengthId = Page.getUtf8Length(Id);
            // For a page size of 4096 the limit is 4096 / 3 = 1365 by integer division, so an Id
            // of 1365 UTF-8 bytes stays inline while one of 1366 bytes goes to a separate string.
            if (lengthId > session.getPageSize() / 3) {
                // Strings over a third of the page size are stored as separate big strings.
                bigId = true;
                // The inline payload then holds only an 8-byte string id, and the prefix records
                // 8. Readers recognise this form by a zero first payload byte together with a
                // nonzero length.
                lengthId = 8;
            }
            // The prefix is sized from the length actually stored, 8 for a separate string, so the
            // prefix and payload sizes always agree.
            len += varIntSize(lengthId);
        }
        offsetId = len;
        len += lengthId;
        final int offsetDateInternal = len;
        len += varLongSize(DateInternal);
        final int offsetCreatorUserId = len;
        len += varIntSize(CreatorUserId);
        // Six one-byte placeholders follow the creator id. Readers take them, in this order, as
        // the fields behind getVersionRef, getObjectRef, getBlobVersion, getXCount, getXRef and
        // getLibrary, not by the offset names used here.
        final int offsetXUpdateQuery = len;
        len++;
        final int offsetVSpace = len;
        len++;
        final int offsetBranchInternal = len;
        len++;
        final int offsetCheckedOutByUserId = len;
        len++;
        final int offsetPrevVersion = len;
        len++;
        final int offsetVersionLabelListHead = len;
        len++;
        int offsetEncoding = len;
        int lengthEncoding = 0;
        boolean bigEncoding = false;
        final int offsetlengthEncoding = len;
        // A null Encoding takes no bytes at all; its absence is recorded by flag bit 5 further
        // down, and every reader of a later field checks that bit before skipping.
        if (Encoding != null) {
            lengthEncoding = Page.getUtf8Length(Encoding);
            if (lengthEncoding > session.getPageSize() / 3) {
                // Strings over a third of the page size are stored as separate big strings.
                bigEncoding = true;
                lengthEncoding = 8;
            }
            len += varIntSize(lengthEncoding);
            offsetEncoding = len;
            len += lengthEncoding;
        }
        // One placeholder byte for the checked-out date, which readers find right after the
        // Encoding when bit 5 is clear, or right after the version-label reference otherwise.
        final int offsetCheckedOutDate = len;
        len++;
        // Both offsets equal the final length and reserve nothing, because bits 3 and 2, set at
        // the end, declare metadataRef and labelRef absent.
        final int offsetMetadataEdits = len;
        final int offsetBlobVersion = len;
        // allocate returns one combined page-and-slot value for a slot of len bytes near the
        // owner's page; getPageOf and slotOf split it, and start comes from the slot directory
        // entry.
        long pageSlot = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, pageSlot);
        int slot = slotOf(pageSlot);
        byte[] data = page.getDataForWrite();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // Bit 0 is set on every created record and bit 1 carries Visible; since bit 7 is never set
        // here, the byte cannot equal the forwarding markers -128 or -127.
        data[start] = 1;
        data[start] |= ((Visible?1:0) << 1);
        // The second header byte is set to 0xff; writeInto and readInto copy it verbatim, and
        // every field reader skips it.
        data[start + 1] = (byte) 0xff;
        writeVarInt(data, start + offsetlengthId, lengthId);
        if (bigId) {
            final long ownerId = owner.getPageNumber();
            // A long Id goes into a separate string created under the owner's page number. The
            // write buffer is then fetched again before the 8-byte id is stored at the Id payload
            // position.
            final long stringId = createString(session, ownerId, Id);
            data = page.getDataForWrite();
            writeStringId(data, start + offsetId, stringId);
        }
        else {
            Page.writeString(data, start + offsetId, Id);
        }
        writeVarLong(data, start + offsetDateInternal, DateInternal);
        writeVarInt(data, start + offsetCreatorUserId, CreatorUserId);
        // With bit 5 set, no Encoding bytes exist, which is why no length prefix was reserved for
        // it above.
        if (Encoding == null) {
            data[start] |= (1 << 5);
        }
        else {
            writeVarInt(data, start + offsetlengthEncoding, lengthEncoding);
            if (bigEncoding) {
                final long ownerId = owner.getPageNumber();
                final long stringId = createString(session, ownerId, Encoding);
                data = page.getDataForWrite();
                writeStringId(data, start + offsetEncoding, stringId);
            }
            else {
                Page.writeString(data, start + offsetEncoding, Encoding);
            }
        }
        // Bits 3 and 2 declare metadataRef and labelRef absent, matching the fact that no bytes
        // were reserved for either.
        data[start] |= (1 << 3);
        data[start] |= (1 << 2);
        return new VersionImpl(page, slot);
    }

    /**
     * Reads the page whose number is getOwnerId() and treats slot 0 of that page as the owning
     * library child.
     */
    public LibraryChildNode loadOwnerLibraryChild() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return LibraryChildNode.forSlot(page, 0);
    }

    /**
     * Shows the locate sequence every accessor repeats: read start and end from the slot
     * directory, reject a dead slot, and if the first byte is a forwarding marker jump once to the
     * target slot and read its bounds there. Returns bit 6 of the flags byte of whichever slot
     * holds the data.
     */
    public boolean isFlagSet() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The end offset sits two bytes before the start entry in the directory; a slot whose end
        // is not past its start holds no record.
        int end = Page.readUnsignedShort(data, offset - 2);
        // A dead slot raises OBJECT_DEAD with the class name, page number and slot in the message
        // rather than returning a value.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // As a signed byte only -128 and -127 pass this test, and both mean the record's bytes
        // live in another slot.
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                // The relative marker is followed by a zigzag varlong delta; for an object id of
                // 1000 and a stored value of 9, zigzagDecode gives -5 and the target is 995.
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                // Marker -127 takes the target id from getForwardedId instead of from bytes after
                // the marker.
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            // The assertion checks the target slot against the unsigned short at page offset 27.
            // Only one hop is followed; the target's first byte is not tested for a further
            // marker.
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // Bits of the flags byte are read directly, so no field walking is needed.
        return (data[pos] & (1 << 6)) != 0;
    }

    /**
     * Sets or clears bit 6 in place. The flags byte never changes size, so no resizing is needed,
     * and the write buffer of the forwarded page is used when the record has moved.
     */
    public void setFlagBit(boolean v) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            // The write buffer is requested again for the target page, since the one fetched above
            // belongs to the slot that only holds the marker.
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        if (v) {
            data[pos] |= (1 << 6);
        }
        else {
            data[pos] &= ~(1 << 6);
        }
    }

    /**
     * Reports bit 4 of the flags byte, the same bit setFlagBit16 writes (1 << 4 is 16).
     */
    public boolean isDeleted() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        return (data[pos] & (1 << 4)) != 0;
    }

    /**
     * Writes bit 4, the bit isDeleted reads, in place in the resolved flags byte; no other field
     * moves.
     */
    public void setFlagBit16(boolean v) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        if (v) {
            data[pos] |= (1 << 4);
        }
        else {
            data[pos] &= ~(1 << 4);
        }
    }

    /**
     * Reports bit 1, which create initialises from its Visible argument and setVisible changes.
     */
    public boolean isVisibleFlag() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        return (data[pos] & (1 << 1)) != 0;
    }

    /**
     * Writes bit 1 in place on the resolved slot; the record's length is unchanged.
     */
    public void setVisible(boolean v) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        if (v) {
            data[pos] |= (1 << 1);
        }
        else {
            data[pos] &= ~(1 << 1);
        }
    }

    /**
     * Reads the Id, the first variable-length field, two bytes after start. A payload with a zero
     * first byte and a nonzero length is an 8-byte string id resolved through readString; any
     * other payload is decoded inline from pos to stringend.
     */
    private String readId() {
        // Every read method calls flushSession before touching page bytes; the public getters add
        // pin, while the peek helpers call the read method alone.
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        // The two header bytes come before the Id, so its prefix starts at start + 2.
        pos += 2;
        {
            assert(pos < end);
            // For an inline Id of 5 bytes the prefix holds 5, pos moves past the prefix, and
            // stringend is pos + 5.
            int stringlength = readVarInt(data, pos);
            pos += varIntSize(stringlength);
            final int stringend = pos + stringlength;
            assert(pos <= end);
            assert(stringend <= end);
            // An empty Id has stringend equal to pos, so it is decoded inline as an empty range
            // even though no payload byte exists to test.
            if (data[pos] == 0 && stringend > pos) {
                assert(stringend - pos == 8);
                final long stringId = readStringId(data, pos);
                return readString(getBaseSession(), stringId);
            }
            else {
                return Page.decodeString(data, pos, stringend);
            }
        }
    }

    /**
     * Public read path: pin the object, then parse the Id from the resolved slot.
     */
    public String getId() {
        pin();
        return readId();
    }


    /**
     * Rewrites the Id in place. It measures the old prefix and payload and remembers any
     * separate-string id, then sizes the new value and shrinks or grows the slot at valuePos by
     * the difference. Finally it writes the new prefix and payload.
     */
    private void writeId(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // oldlen, valuePos and wasBigString describe the stored value before any bytes move;
        // wasBigString stays 0 when the Id was inline.
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        {
            int pos = start;
            pos += 2;
            {
                valuePos = pos;
                assert(valuePos < end);
                final int stringlength = readVarInt(data, valuePos);
                final int stringlengthlength = varIntSize(stringlength);
                final int stringstart = valuePos + stringlengthlength;
                // oldlen counts prefix plus payload: a 1-byte prefix and a 5-byte payload give 6,
                // and a separate string counts as its prefix plus 8.
                oldlen = stringlengthlength + stringlength;
                assert(stringlength >= 0);
                assert(stringstart <= end);
                // A zero first payload byte with a positive length identifies a stored string id,
                // which must be reused, freed or replaced below.
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert(stringlength == 8) : stringlength;
                    wasBigString = readStringId(data, stringstart);
                }
            }
        }
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        // The same one-third-of-page rule as create applies, so an edit that crosses the limit
        // switches the Id between inline bytes and a separate string.
        if (len > getPageSize() / 3) {
            // Strings over a third of the page size are stored as separate big strings.
            bigString = true;
            len = 8;
        }
        final int stringlength = len;
        final int stringlengthlength = varIntSize(stringlength);
        len += stringlengthlength;
        // Shrinking removes only the difference, starting at valuePos; with oldlen 6 and a new len
        // of 4, two bytes are removed and the new 4 bytes are then written from valuePos.
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            // Growing asks makeRoom for the extra bytes at valuePos. When it returns true, the
            // cached page, buffer and start are dropped and the slot is resolved again from
            // getPage, including any forwarding.
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                // The offset of the field inside the record is kept so valuePos can be rebuilt
                // against the new start after the record has been resolved again.
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                // For example, a field 7 bytes into a record whose start moves to 300 continues at
                // 307.
                valuePos = start + relative;
            }
        }
        // The prefix is written first and valuePos moved past it, so the payload lands right after
        // the prefix whatever its size.
        writeVarInt(data, valuePos, stringlength); valuePos += stringlengthlength;
        if (bigString) {
            // An existing separate string is updated through appendString and keeps its id, so the
            // 8 id bytes already in the record are left as they are; only a fresh createString
            // result is written into the record.
            if (wasBigString != 0) {
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            }
            else {
                final long stringId = createString(getBaseSession(), getOwnerId(), value);
                writeStringId(slotPage.getDataForWrite(), valuePos, stringId);
            }
        }
        else {
            // When a separate string is replaced by inline bytes, the old string is freed first
            // and the write buffer is fetched again before the inline bytes are written.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotPage.getDataForWrite();
            }
            Page.writeString(data, valuePos, value);
        }
    }

    /**
     * readInto stores the deserialized Id through this method.
     */
    private void writeIdValue(String value) {
        writeId(value);
    }

    /**
     * Reads the date varlong that directly follows the Id.
     */
    private long readDateInternal() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            // Skipping the Id adds the prefix size to the stored length; a separate-string Id
            // stores length 8, so its id bytes are skipped by the same arithmetic as inline text.
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        assert(pos < end);
        return readVarLong(data, pos);
    }

    /**
     * Public read path for the date: pin, then parse.
     */
    public long getDateInternal() {
        pin();
        return readDateInternal();
    }

    /**
     * Rewrites the date varlong, resizing the slot only when varLongSize of the new value differs
     * from the size found at valuePos.
     */
    private void writeDateInternal(long value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            valuePos = pos;
            assert(valuePos < end);
            // oldlen is measured from the stored bytes themselves, not recomputed from the old
            // value.
            oldlen = varLongSizeAt(data, valuePos);
        }
        int len = varLongSize(value);
        // If the old value took 1 byte and the new one needs 3, makeRoom is asked for 2 bytes at
        // valuePos; equal sizes fall through and the new value overwrites the old bytes.
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, value);
    }

    /**
     * readInto stores the deserialized date through this method.
     */
    private void writeDateValue(long value) {
        writeDateInternal(value);
    }

    /**
     * Reads the creator varint, the third field, after skipping the Id and the date.
     */
    private int readCreatorUserId() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        // The date is a varlong, so its size is read from the stored bytes before moving on.
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        return readVarInt(data, pos);
    }

    public int getCreatorUserId() {
        pin();
        return readCreatorUserId();
    }

    /**
     * Rewrites the creator varint, resizing by the difference between varIntSize(value) and the
     * size stored at valuePos, then writing the value there.
     */
    private void writeCreatorUserId(int value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            // oldlen is measured as a varint here, matching how readCreatorUserId reads the field.
            oldlen = varIntSizeAt(data, valuePos);
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarInt(data, valuePos, value);
    }

    /**
     * readInto stores the deserialized creator id through this method.
     */
    private void writeCreatorUserIdValue(int value) {
        writeCreatorUserId(value);
    }

    /**
     * Reads the first reference field, after Id, date and creator id. A stored 0 returns null;
     * otherwise the decoded difference is added to this record's object id and the target slot is
     * wrapped as an XUpdateQuery without reading it.
     */
    private XUpdateQuery readVersionRef() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        // Zero is reserved for "no reference" because a real reference never has a difference of
        // 0.
        if (encoded == 0) {
            return null;
        }
        else {
            // A stored 10 decodes to +5, so for object id 1000 the target is 1005.
            final long diff = zigzagDecode(encoded);
            final long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return XUpdateQuery.wrap(idpage, idslot);
        }
    }

    /**
     * Public read path for the first reference: pin, then resolve.
     */
    public XUpdateQuery getVersionRef() {
        pin();
        return readVersionRef();
    }

    /**
     * Resolves without pin; collectReferences uses it while gathering reachable objects.
     */
    private XUpdateQuery peekVersionRef() {
        return readVersionRef();
    }

    /**
     * Stores value as zigzagEncode of the difference between the two object ids, or 0 for null,
     * and resizes the field to the new varlong size before writing it.
     */
    private void writeVersionRef(XUpdateQuery value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            // With this id at 1000, a target at 1005 gives a difference of 5 and an encoded 10,
            // and a target at 995 gives -5 and an encoded 9.
            final long diff = value.getObjectId() - getObjectId();
            // A difference of 0 would encode to 0 and read back as null, so the assertion rejects
            // a record referring to itself.
            assert(diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite the first reference.
     */
    public void setVersionRef(XUpdateQuery value) {
        unpin();
        writeVersionRef(value);
    }

    /**
     * The deserializer continuation stores the reference through this method once the referenced
     * object has been read.
     */
    private void replaceVersionRef(XUpdateQuery value) {
        writeVersionRef(value);
    }

    /**
     * Reads the second reference field, after the first reference varlong, and wraps its target as
     * a VersionSpace; 0 yields null.
     */
    private VersionSpace readObjectSpaceRef() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        // The first reference is skipped as a varlong because it is stored encoded even when null.
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        }
        else {
            final long diff = zigzagDecode(encoded);
            final long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return VersionSpace.wrap(idpage, idslot);
        }
    }

    /**
     * Public read path for the second reference: pin, then resolve.
     */
    public VersionSpace getObjectRef() {
        pin();
        return readObjectSpaceRef();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private VersionSpace peekObjectSpaceRef() {
        return readObjectSpaceRef();
    }

    /**
     * Applies the encoding and resize steps of writeVersionRef to the second reference field,
     * whose position is one varlong further along.
     */
    private void writeObjectRef(VersionSpace value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            final long diff = value.getObjectId() - getObjectId();
            assert(diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite the second reference.
     */
    public void setObjectRef(VersionSpace value) {
        unpin();
        writeObjectRef(value);
    }

    /**
     * Writes the second reference without the unpin call that setObjectRef makes.
     */
    public void updateObjectRef(VersionSpace value) {
        writeObjectRef(value);
    }

    /**
     * Reads the third reference field and wraps its target through BranchImpl.forSlot; 0 yields
     * null.
     */
    private BranchImpl readBlobRef() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        }
        else {
            final long diff = zigzagDecode(encoded);
            final long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return BranchImpl.forSlot(idpage, idslot);
        }
    }

    /**
     * Public read path for the third reference: pin, then resolve.
     */
    public BranchImpl getBlobVersion() {
        pin();
        return readBlobRef();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private BranchImpl peekBlobRef() {
        return readBlobRef();
    }

    /**
     * Rewrites the third reference field; the fields before it are skipped exactly as readBlobRef
     * skips them, so the two stay in step.
     */
    private void writeBlobRef(BranchImpl value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            final long diff = value.getObjectId() - getObjectId();
            assert(diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite the third reference.
     */
    public void replaceBlobRef(BranchImpl value) {
        unpin();
        writeBlobRef(value);
    }

    /**
     * Writes the third reference without unpinning.
     */
    public void updateBlobRef(BranchImpl value) {
        writeBlobRef(value);
    }

    /**
     * Returns the varint stored after the three reference varlongs; getXCount and setXCount expose
     * it as an int.
     */
    private int readXUpdateQuery() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        return readVarInt(data, pos);
    }

    /**
     * Public read path for the count: pin, then parse.
     */
    public int getXCount() {
        pin();
        return readXUpdateQuery();
    }

    /**
     * Rewrites the count varint, resizing by the difference between the new and stored varint
     * sizes.
     */
    private void writeXUpdateQuery(int value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varIntSizeAt(data, valuePos);
        }
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarInt(data, valuePos, value);
    }

    /**
     * Public setter: unpin, then rewrite the count.
     */
    public void setXCount(int value) {
        unpin();
        writeXUpdateQuery(value);
    }

    /**
     * The deserializer continuation stores the count read from the stream through this method.
     */
    private void writeXCountValue(int value) {
        writeXUpdateQuery(value);
    }

    /**
     * Reads the reference that follows the count varint and wraps its target as a VersionImpl; 0
     * yields null.
     */
    private VersionImpl readMetadataEdits() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        }
        else {
            final long diff = zigzagDecode(encoded);
            final long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return VersionImpl.wrap(idpage, idslot);
        }
    }

    /**
     * Public read path for this reference: pin, then resolve.
     */
    public VersionImpl getXRef() {
        pin();
        return readMetadataEdits();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private VersionImpl peekXRef() {
        return readMetadataEdits();
    }

    /**
     * Public setter: unpin, then rewrite this reference.
     */
    public void setXRef(VersionImpl value) {
        unpin();
        writeXRef(value);
    }

    /**
     * Writes this reference without unpinning.
     */
    public void updateXRef(VersionImpl value) {
        writeXRef(value);
    }

    /**
     * Rewrites the reference after the count. The count is skipped as a varint while the three
     * references before it are skipped as varlongs, mirroring readMetadataEdits.
     */
    private void writeXRef(VersionImpl value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            final long diff = value.getObjectId() - getObjectId();
            assert(diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Reads the last fixed reference, after the VersionImpl reference, and wraps its target
     * through ChainedNode.ofSlot; 0 yields null.
     */
    private ChainedNode readVersionLabelHead() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        if (encoded == 0) {
            return null;
        }
        else {
            final long diff = zigzagDecode(encoded);
            final long id = getObjectId() + diff;
            final Page idpage = findPage(id);
            final int idslot = slotOf(id);
            return ChainedNode.ofSlot(idpage, idslot);
        }
    }

    /**
     * Public read path for the version-label reference: pin, then resolve.
     */
    public ChainedNode getLibrary() {
        pin();
        return readVersionLabelHead();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private ChainedNode peekVersionLabelHead() {
        return readVersionLabelHead();
    }

    /**
     * Rewrites the last fixed reference with the same zigzag encoding and resize steps as the
     * other reference writers.
     */
    private void writeLibrary(ChainedNode value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        }
        else {
            final long diff = value.getObjectId() - getObjectId();
            assert(diff != 0) : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite the version-label reference.
     */
    public void setLibrary(ChainedNode value) {
        unpin();
        writeLibrary(value);
    }

    /**
     * The deserializer continuation stores the version-label reference through this method.
     */
    private void updateVersionLabel(ChainedNode value) {
        writeLibrary(value);
    }

    /**
     * Returns null as soon as bit 5 marks Encoding absent, before any field walking. Otherwise it
     * skips through the version-label reference and decodes the string as readId does, including
     * the separate-string case.
     */
    private String readEncoding() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // The flag test must come first, since an absent Encoding leaves the checked-out date at
        // the position where the string would be.
        if ((data[start] & (1 << 5)) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        {
            assert(pos < end);
            int stringlength = readVarInt(data, pos);
            pos += varIntSize(stringlength);
            final int stringend = pos + stringlength;
            assert(pos <= end);
            assert(stringend <= end);
            if (data[pos] == 0 && stringend > pos) {
                assert(stringend - pos == 8);
                final long stringId = readStringId(data, pos);
                return readString(getBaseSession(), stringId);
            }
            else {
                return Page.decodeString(data, pos, stringend);
            }
        }
    }

    /**
     * Public read path for Encoding: pin, then parse.
     */
    public String getEncoding() {
        pin();
        return readEncoding();
    }

    /**
     * Handles four cases: absent to absent, absent to present, present to absent and present to
     * present. Clearing bit 5 first lets the insertion path work as if the field existed. A null
     * value sets the bit again and removes whatever bytes the old value used.
     */
    private void writeEncoding(String value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        long wasBigString = 0;
        // When the field is absent, oldlen and valuePos stay 0, which later steps use to tell an
        // insertion from a replacement.
        if ((data[start] & (1 << 5)) != 0) {
            data[start] &= ~(1 << 5);
        }
        else {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            {
                valuePos = pos;
                assert(valuePos < end);
                final int stringlength = readVarInt(data, valuePos);
                final int stringlengthlength = varIntSize(stringlength);
                final int stringstart = valuePos + stringlengthlength;
                oldlen = stringlengthlength + stringlength;
                assert(stringlength >= 0);
                assert(stringstart <= end);
                if (data[stringstart] == 0 && stringlength > 0) {
                    assert(stringlength == 8) : stringlength;
                    wasBigString = readStringId(data, stringstart);
                }
            }
        }
        // For null, any separate old string is freed, bit 5 is set and all oldlen bytes are
        // removed; if the field was already absent, oldlen is 0 and nothing is removed.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotPage.getDataForWrite();
            }
            data[start] |= (1 << 5);
            // valuePos still points at the old prefix here, so the removal starts exactly where
            // the Encoding began.
            if (oldlen != 0) {
                removeBytes(data, slot, valuePos, oldlen);
            }
        }
        else {
            // valuePos is still 0 only when the field was absent, because a present field lies at
            // least two bytes past start. The position is then computed, and oldlen 0 makes the
            // whole encoding an insertion there.
            if (valuePos == 0) {
                int pos = start;
                pos += 2;
                {
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                }
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                valuePos = pos;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // For a page size of 4096, Encodings longer than 1365 UTF-8 bytes are stored as a
            // separate string with an 8-byte id in the record.
            if (len > getPageSize() / 3) {
                // Strings over a third of the page size are stored as separate big strings.
                bigString = true;
                len = 8;
            }
            final int stringlength = len;
            final int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(data, slot, valuePos, oldlen - len);
            }
            else if (len > oldlen) {
                if (makeRoom(data, slot, valuePos, len - oldlen)) {
                    final int relative = valuePos - start;
                    slotPage = getPage();
                    data = slotPage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        final long refPageSlot;
                        if (data[start] == -128) {
                            final long refPageDelta = readVarLong(data, start + 1);
                            refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                        }
                        else {
                            refPageSlot = getForwardedId();
                        }
                        slotPage = findPage(refPageSlot);
                        data = slotPage.getDataForWrite();
                        slot = slotOf(refPageSlot);
                        assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert(end > start);
                    }
                    valuePos = start + relative;
                }
            }
            // The prefix is written before the payload so a later reader can find the string's end
            // from the prefix alone.
            writeVarInt(data, valuePos, stringlength); valuePos += stringlengthlength;
            // A separate string is extended in place when one already existed; otherwise a new one
            // is created and its id written into the freshly sized payload.
            if (bigString) {
                if (wasBigString != 0) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                }
                else {
                    final long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotPage.getDataForWrite(), valuePos, stringId);
                }
            }
            else {
                // A previously separate string is freed before the shorter inline text is written,
                // so it is released exactly once.
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotPage.getDataForWrite();
                }
                Page.writeString(data, valuePos, value);
            }
        }
    }

    /**
     * Public setter: unpin, then rewrite Encoding, which may also flip bit 5.
     */
    public void setEncoding(String value) {
        unpin();
        writeEncoding(value);
    }

    /**
     * The deserializer continuation stores Encoding through this method only when the stream's
     * flags show it present.
     */
    private void writeEncodingValue(String value) {
        writeEncoding(value);
    }

    /**
     * Reads the checked-out date varlong. Its position depends on bit 5: when Encoding is present,
     * its prefix and payload are skipped first.
     */
    private long readCheckedOutDate() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // With bit 5 set nothing is skipped, since no Encoding bytes exist.
        if ((data[start] & (1 << 5)) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        assert(pos < end);
        return readVarLong(data, pos);
    }

    /**
     * Public read path for the checked-out date: pin, then parse.
     */
    public long getCheckedOutDate() {
        pin();
        return readCheckedOutDate();
    }

    /**
     * Rewrites the checked-out date varlong, applying the same bit 5 test as the reader to find
     * it.
     */
    private void writeCheckedOutDate(long value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            // Adding or removing the Encoding shifts this field's position, so the flag is read at
            // every call rather than cached.
            if ((data[start] & (1 << 5)) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, value);
    }

    /**
     * Public setter: unpin, then rewrite the checked-out date.
     */
    public void setCheckedOutDate(long value) {
        unpin();
        writeCheckedOutDate(value);
    }

    /**
     * The deserializer continuation stores the checked-out date through this method.
     */
    private void writeCheckedOutDateValue(long value) {
        writeCheckedOutDate(value);
    }

    /**
     * Reads the optional reference after the checked-out date and returns null when bit 3 is set.
     * A present field is decoded without a zero test, because absence is shown only by the flag.
     */
    private ChainedEntry readBranchRef() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // Bit 3 set means the field has no bytes, so reading further would run into whatever
        // follows.
        if ((data[start] & (1 << 3)) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // Encoding, when present, sits between the version-label reference and the checked-out
        // date and has to be skipped.
        if ((data[start] & (1 << 5)) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        assert(pos < end);
        // Unlike the fixed references, a present optional reference is never 0, since null is
        // stored by setting bit 3 instead.
        final long encoded = readVarLong(data, pos);
        final long diff = zigzagDecode(encoded);
        final long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        final int idslot = slotOf(id);
        return ChainedEntry.slotRef(idpage, idslot);
    }

    /**
     * Public read path for this optional reference: pin, then resolve.
     */
    public ChainedEntry getMetadataRef() {
        pin();
        return readBranchRef();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private ChainedEntry peekMetadataRef() {
        return readBranchRef();
    }

    /**
     * Applies the four-case handling of writeEncoding to bit 3. The bit is cleared when the field
     * is about to be inserted, and set again with the varlong removed when null is stored.
     */
    private void writeMetadataRef(ChainedEntry value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing bit 3 here leaves valuePos at 0, which triggers the position computation below
        // for a non-null value.
        if ((data[start] & (1 << 3)) != 0) {
            data[start] &= ~(1 << 3);
        }
        else {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start] & (1 << 5)) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        // Null sets bit 3 and removes the old varlong, if any, and returns before any encoding is
        // attempted.
        if (value == null) {
            data[start] |= (1 << 3);
            if (oldlen != 0) {
                removeBytes(data, slot, valuePos, oldlen);
            }
            return;
        }
        final long diff = value.getObjectId() - getObjectId();
        assert(diff != 0) : diff;
        final long encoded = zigzagEncode(diff);
        // A position of 0 means the field was absent; the insertion point is computed after the
        // checked-out date, and with oldlen 0 the whole varlong is inserted.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start] & (1 << 5)) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            valuePos = pos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite this optional reference.
     */
    public void setMetadataRef(ChainedEntry value) {
        unpin();
        writeMetadataRef(value);
    }

    /**
     * The deserializer continuation stores this reference through this method.
     */
    private void replaceMetadataRef(ChainedEntry value) {
        writeMetadataRef(value);
    }

    /**
     * Reads the last optional reference and returns null when bit 2 is set. Its position depends
     * on both earlier optional fields, so bits 5 and 3 decide whether Encoding and metadataRef are
     * skipped.
     */
    private Blob readLabelRef() {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        // The bit is tested before walking, since an absent field has no bytes to decode.
        if ((data[start] & (1 << 2)) != 0) {
            return null;
        }
        int pos = start;
        pos += 2;
        {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start] & (1 << 5)) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        // metadataRef is skipped only when bit 3 shows it present; otherwise this field directly
        // follows the checked-out date.
        if ((data[start] & (1 << 3)) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        assert(pos < end);
        final long encoded = readVarLong(data, pos);
        final long diff = zigzagDecode(encoded);
        final long id = getObjectId() + diff;
        final Page idpage = findPage(id);
        final int idslot = slotOf(id);
        return Blob.fromSlot(idpage, idslot);
    }

    /**
     * Public read path for the last optional reference: pin, then resolve.
     */
    public Blob getLabelRef() {
        pin();
        return readLabelRef();
    }

    /**
     * Resolves without pin for collectReferences.
     */
    private Blob peekLabelRef() {
        return readLabelRef();
    }

    /**
     * Applies to bit 2 the same handling writeMetadataRef applies to bit 3, with a position that
     * depends on both earlier optional fields.
     */
    private void writeLabelRef(Blob value) {
        Page slotPage = getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getDataForWrite();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int oldlen = 0;
        int valuePos = 0;
        // Clearing bit 2 marks the field as about to exist; valuePos stays 0 so the insertion
        // point is computed later.
        if ((data[start] & (1 << 2)) != 0) {
            data[start] &= ~(1 << 2);
        }
        else {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start] & (1 << 5)) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            // The earlier optional reference takes bytes only when bit 3 is clear, so it is
            // skipped conditionally.
            if ((data[start] & (1 << 3)) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            valuePos = pos;
            assert(valuePos < end);
            oldlen = varLongSizeAt(data, valuePos);
        }
        // Null sets bit 2 and removes the old varlong when one was present, then returns.
        if (value == null) {
            data[start] |= (1 << 2);
            if (oldlen != 0) {
                removeBytes(data, slot, valuePos, oldlen);
            }
            return;
        }
        final long diff = value.getObjectId() - getObjectId();
        assert(diff != 0) : diff;
        final long encoded = zigzagEncode(diff);
        // Zero here means the field was absent; its insertion point is the end of all earlier
        // fields.
        if (valuePos == 0) {
            int pos = start;
            pos += 2;
            {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start] & (1 << 5)) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            if ((data[start] & (1 << 3)) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            valuePos = pos;
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(data, slot, valuePos, oldlen - len);
        }
        else if (len > oldlen) {
            if (makeRoom(data, slot, valuePos, len - oldlen)) {
                final int relative = valuePos - start;
                slotPage = getPage();
                data = slotPage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refPageSlot;
                    if (data[start] == -128) {
                        final long refPageDelta = readVarLong(data, start + 1);
                        refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
                    }
                    else {
                        refPageSlot = getForwardedId();
                    }
                    slotPage = findPage(refPageSlot);
                    data = slotPage.getDataForWrite();
                    slot = slotOf(refPageSlot);
                    assert(slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert(end > start);
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(data, valuePos, encoded);
    }

    /**
     * Public setter: unpin, then rewrite the last optional reference.
     */
    public void setLabelRef(Blob value) {
        unpin();
        writeLabelRef(value);
    }

    /**
     * The deserializer continuation stores this reference through this method.
     */
    private void replaceLabelRef(Blob value) {
        writeLabelRef(value);
    }

    /**
     * Frees the separate strings owned by this record before it is deleted: the Id always, and the
     * Encoding only when bit 5 is clear. Inline strings are not touched, and references to other
     * records are left as they are.
     */
    @Override
    public void beforeDelete() {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        int pos = start;
        pos += 2;
        {
            final int stringstart = pos;
            assert (stringstart < end);
            final int stringlength = readVarInt(data, stringstart);
            final int datastart = stringstart + varIntSize(stringlength);
            assert (datastart <= end);
            // Only the zero-byte, nonzero-length form refers to a separate string; an inline Id
            // has nothing to free.
            if (data[datastart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                final long stringId = readStringId(data, datastart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
            // The Id is skipped with the same length arithmetic whether or not a string was freed,
            // so pos reaches the date either way.
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // An absent Encoding has no bytes, so the skip through the fixed fields already ends at
        // the checked-out date and nothing is freed.
        if ((data[start] & (1 << 5)) == 0) {
            final int stringstart = pos;
            assert (stringstart < end);
            final int stringlength = readVarInt(data, stringstart);
            final int datastart = stringstart + varIntSize(stringlength);
            assert (datastart <= end);
            if (data[datastart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                final long stringId = readStringId(data, datastart);
                freeString(getBaseSession(), getOwnerId(), stringId);
            }
        }
    }

    /**
     * Serializes the leading fields directly and defers the rest through a chain of continuations.
     * Each continuation writes fields up to the next handed-on reference, then pushes that
     * object's writer above a continuation that resumes at the saved position. versionRef, the
     * version-label reference, metadataRef and labelRef are handed on; the other three references
     * are skipped.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refPageSlot;
            if (data[start] == -128) {
                final long refPageDelta = readVarLong(data, start + 1);
                refPageSlot = getObjectId() + zigzagDecode(refPageDelta);
            }
            else {
                refPageSlot = getForwardedId();
            }
            slotPage = findPage(refPageSlot);
            data = slotPage.getData();
            slot = slotOf(refPageSlot);
            assert(slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert(end > start);
        }
        {
            int pos = start;
            // Both header bytes are copied as they are, so the reader learns from the flags which
            // optional fields follow.
            final int flag0 = data[pos];
            serializer.writeByte((byte) flag0);
            pos++;
            final int flag1 = data[pos];
            serializer.writeByte((byte) flag1);
            pos++;
            /* Write out ID. */
            {
                assert(pos < end);
                final int len = readVarInt(data, pos);
                pos += varIntSize(len);
                assert(pos <= end);
                // A separate Id is emitted from the string store by writeString; inline bytes go
                // out with a length prefix. Both advance pos by the stored length, which is 8 for
                // a string id.
                if (data[pos] == 0 && len > 0) {
                    assert(len == 8);
                    final long stringId = readStringId(data, pos);
                    writeString(serializer, getBaseSession(), stringId);
                }
                else {
                    serializer.writeLengthPrefixedBytes(data, pos, len);
                }
                pos += len;
            }
            /* Write out creation date. */
            {
                assert(pos < end);
                final int len = varLongSizeAt(data, pos);
                // Date and creator id are copied as their stored varint bytes rather than decoded
                // and encoded again.
                serializer.writeBytes(data, pos, len);
                pos += len;
            }
            /* Write out creator user id. */
            {
                assert(pos < end);
                final int len = varIntSizeAt(data, pos);
                serializer.writeBytes(data, pos, len);
                pos += len;
            }
            // pos is advanced by the size of the decoded value, which equals the size of the bytes
            // just read.
            long encoded = readVarLong(data, pos);
            pos += varLongSize(encoded);
            final XUpdateQuery xUpdateQuery;
            if (encoded == 0) {
                xUpdateQuery = null;
            }
            else {
                final long diff = zigzagDecode(encoded);
                final long id = getObjectId() + diff;
                final Page idpage = findPage(id);
                final int idslot = slotOf(id);
                xUpdateQuery = XUpdateQuery.wrap(idpage, idslot);
            }
            {
                // pos after the reference is saved in the continuation so writing can resume at
                // the next field; the writer for the referenced object, possibly null, is pushed
                // above it.
                stack = new SerializerContinuationXUpdateQuery(slotPage, start, end, pos, stack);
                stack = new ObjectTypeWriter(xUpdateQuery, stack);
            }
        }
        return stack;
    }

    /**
     * Resumes after versionRef. It skips the VersionSpace and BranchImpl references, copies the
     * count varint, skips the VersionImpl reference and hands on the version-label reference.
     * freeSpace carries the read position from one continuation to the next.
     */
    private class SerializerContinuationXUpdateQuery extends SerializerContinuation {
        public SerializerContinuationXUpdateQuery(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        /**
         * The page buffer is fetched again from slotPage instead of reusing the array read by
         * writeInto.
         */
        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            final byte[] data = slotPage.getData();
            {
                /* Skip the two references that are not serialized. */
                long encoded = readVarLong(data, freeSpace);
                // Skipped references are advanced by their encoded size, so their targets are
                // neither written nor visited here.
                freeSpace += varLongSize(encoded);
                encoded = readVarLong(data, freeSpace);
                freeSpace += varLongSize(encoded);
                /* Write out checked-out user id. */
                {
                    assert(freeSpace < end);
                    final int len = varIntSizeAt(data, freeSpace);
                    serializer.writeBytes(data, freeSpace, len);
                    freeSpace += len;
                }
                // The VersionImpl reference after the count is skipped the same way before the
                // version-label reference is read.
                encoded = readVarLong(data, freeSpace);
                freeSpace += varLongSize(encoded);
                encoded = readVarLong(data, freeSpace);
                freeSpace += varLongSize(encoded);
                final ChainedNode versionLabel;
                if (encoded == 0) {
                    versionLabel = null;
                }
                else {
                    final long diff = zigzagDecode(encoded);
                    final long id = getObjectId() + diff;
                    final Page idpage = findPage(id);
                    final int idslot = slotOf(id);
                    versionLabel = ChainedNode.ofSlot(idpage, idslot);
                }
                {
                    // Even a null version-label reference is pushed through ObjectTypeWriter, so
                    // the stream always holds an entry for it.
                    stack = new SerializerContinuationVersionLabelListHead(slotPage, start, end, freeSpace, stack);
                    stack = new ObjectTypeWriter(versionLabel, stack);
                }
            }
            return stack;
        }
    }

    /**
     * Writes the Encoding when bit 5 is clear and copies the checked-out date bytes. It then hands
     * on metadataRef when bit 3 is clear; when that field is absent, the next continuation is
     * pushed with no writer above it.
     */
    private class SerializerContinuationVersionLabelListHead extends SerializerContinuation {
        public SerializerContinuationVersionLabelListHead(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            final byte[] data = slotPage.getData();
            {
                /* Write out Encoding. */
            if ((data[start] & (1 << 5)) == 0) {
                // Encoding is written in the same two forms as the Id, string-store text or
                // length-prefixed inline bytes.
                assert(freeSpace < end);
                final int len = readVarInt(data, freeSpace);
                freeSpace += varIntSize(len);
                assert(freeSpace <= end);
                if (data[freeSpace] == 0 && len > 0) {
                    assert(len == 8);
                    final long stringId = readStringId(data, freeSpace);
                    writeString(serializer, getBaseSession(), stringId);
                }
                else {
                    serializer.writeLengthPrefixedBytes(data, freeSpace, len);
                }
                freeSpace += len;
            }
                /* Write out CheckedOutDate. */
                {
                    // The checked-out date is always present and is copied as its raw varlong
                    // bytes.
                    assert(freeSpace < end);
                    final int len = varLongSizeAt(data, freeSpace);
                    serializer.writeBytes(data, freeSpace, len);
                    freeSpace += len;
                }
                /* Write out metadataRef. */
            if ((data[start] & (1 << 3)) == 0) {
                // A present metadataRef is never 0, so it is decoded without a null test, matching
                // readBranchRef.
                long encoded = readVarLong(data, freeSpace);
                freeSpace += varLongSize(encoded);
                final long diff = zigzagDecode(encoded);
                final long id = getObjectId() + diff;
                final Page idpage = findPage(id);
                final int idslot = slotOf(id);
                final ChainedEntry metadataRef = ChainedEntry.slotRef(idpage, idslot);
                {
                    stack = new SerializerContinuationMetadataEdits(slotPage, start, end, freeSpace, stack);
                    stack = new ObjectTypeWriter(metadataRef, stack);
                }
            }
            else {
                // With metadataRef absent, no entry for it is written; the reader knows to expect
                // none from bit 3.
                stack = new SerializerContinuationMetadataEdits(slotPage, start, end, freeSpace, stack);
            }
            }
            return stack;
        }
    }

    /**
     * Hands on labelRef when bit 2 is clear, otherwise goes straight to the final continuation
     * without writing an entry.
     */
    private class SerializerContinuationMetadataEdits extends SerializerContinuation {
        public SerializerContinuationMetadataEdits(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            final byte[] data = slotPage.getData();
            {
                /* Write out labelRef. */
            if ((data[start] & (1 << 2)) == 0) {
                // The reference is decoded relative to this record's object id, as in
                // readLabelRef.
                long encoded = readVarLong(data, freeSpace);
                freeSpace += varLongSize(encoded);
                final long diff = zigzagDecode(encoded);
                final long id = getObjectId() + diff;
                final Page idpage = findPage(id);
                final int idslot = slotOf(id);
                final Blob blobRef = Blob.fromSlot(idpage, idslot);
                {
                    stack = new SerializerContinuationBlobVersion(slotPage, start, end, freeSpace, stack);
                    stack = new ObjectTypeWriter(blobRef, stack);
                }
            }
            else {
                stack = new SerializerContinuationBlobVersion(slotPage, start, end, freeSpace, stack);
            }
            }
            return stack;
        }
    }

    /**
     * Final step of the chain: no record fields remain, and writeExtra appends any further data
     * the object serializes.
     */
    private class SerializerContinuationBlobVersion extends SerializerContinuation {
        public SerializerContinuationBlobVersion(Page slotPage, int start, int end, int pos, SerializeStack next) {
            super(slotPage, start, end, pos, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Rebuilds a record from the stream in the order writeInto produced it. The slot is allocated
     * with one placeholder byte per field the flags say is present. Each field is then written
     * through its resizing writer, and references are filled in by continuations after the
     * referenced objects are read.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        byte[] flags = new byte[2];
        for (int i = 0; i < 2; i++) {
            flags[i] = deserializer.readByte();
        }
        final BaseSession session = deserializer.getTypeSystem();
        // Placeholder count: 2 header bytes and nine bytes for Id, date, creator and the six fixed
        // fields, then the optional and fixed bytes after them. With every optional field present
        // len is 15; with none it is 12.
        int len = 2;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        // The same flags drive the optional fields here as in the readers, so the slot matches the
        // layout those readers expect.
        if ((flags[0] & (1 << 5)) == 0) {
            len++;
        }
        len++;
        if ((flags[0] & (1 << 3)) == 0) {
            len++;
        }
        if ((flags[0] & (1 << 2)) == 0) {
            len++;
        }
        // The owner comes from the deserializer, so the new record is allocated near the owner's
        // page, as create does.
        final PersistentObject owner = deserializer.peekOwner();
        final long pageSlot = allocate(session, owner.getPageNumber(), len);
        final Page page = getPageOf(session, pageSlot);
        final int slot = slotOf(pageSlot);
        final byte[] data = page.getDataForWrite();
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        // Copying the flags first sets the absent bits, so the writers for later fields skip the
        // optional fields the stream lacks.
        for (int i = 0; i < 2; i++) {
            data[start + i] = flags[i];
        }
        // setLocation binds this object to the new slot before any writer runs, since every writer
        // finds the record through getPage and getSlot.
        setLocation(page, slot);
        final String id = deserializer.readString();
        // Each value is written over its one-byte placeholder, and the writer grows the slot
        // through makeRoom when the encoding needs more room.
        writeIdValue(id);
        final long dateInternal = deserializer.readLong();
        writeDateValue(dateInternal);
        final int creatorUserId = deserializer.readInt();
        writeCreatorUserIdValue(creatorUserId);
        // A type byte of -128 means no referenced object. Any other value builds an unlocated
        // placeholder of that type, pushed as a SerializedStackEntry above the continuation that
        // will store it.
        final int type = deserializer.readByte();
        if (type == -128) {
            stack = new DeserializerContinuationXUpdateQuery(null, flags, stack);
        }
        else {
            // The placeholder has no page and slot 0; the continuation stores it only after the
            // deserializer has processed the entry above it.
            final XUpdateQuery xUpdateQuery = XUpdateQuery.wrapTyped(null, 0, type);
            stack = new DeserializerContinuationXUpdateQuery(xUpdateQuery, flags, stack);
            stack = new SerializedStackEntry(xUpdateQuery, stack);
        }
        return stack;
    }

    /**
     * Continues after versionRef: stores it if one was read, reads and writes the count, then sets
     * up the version-label reference the same way.
     */
    private class DeserializerContinuationXUpdateQuery extends Continuation {
        public DeserializerContinuationXUpdateQuery(XUpdateQuery value, byte[] flags, Continuation stack) {
            super(stack);
            xUpdateQuery = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            // When the stream held -128 nothing is stored, and the field keeps the byte placed
            // there at allocation.
            if (xUpdateQuery != null) {
                replaceVersionRef(xUpdateQuery);
            }
            // The count comes next in the stream because writeInto copied it right after skipping
            // two references.
            final int xCount = deserializer.readInt();
            writeXCountValue(xCount);
            // The next type byte belongs to the version-label reference; the three skipped
            // references never appear in the stream.
            final int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationVersionLabelListHead(null, flags, stack);
            }
            else {
                final ChainedNode versionLabel = ChainedNode.ofSlotTyped(null, 0, type);
                stack = new DeserializerContinuationVersionLabelListHead(versionLabel, flags, stack);
                stack = new SerializedStackEntry(versionLabel, stack);
            }
            return stack;
        }

        private final XUpdateQuery xUpdateQuery;
        private final byte[] flags;
    }

    /**
     * Stores the version-label reference, then reads Encoding, the checked-out date and the
     * metadataRef type byte. Each optional item is read only when the saved flags show it present.
     */
    private class DeserializerContinuationVersionLabelListHead extends Continuation {
        public DeserializerContinuationVersionLabelListHead(ChainedNode value, byte[] flags, Continuation stack) {
            super(stack);
            versionLabel = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (versionLabel != null) {
                updateVersionLabel(versionLabel);
            }
            // The flags captured in readInto decide presence, and they match the slot's flags byte
            // because readInto copied them there before any writer ran.
            if ((flags[0] & (1 << 5)) == 0) {
                final String encoding = deserializer.readString();
                writeEncodingValue(encoding);
            }
            final long checkedOutDate = deserializer.readLong();
            writeCheckedOutDateValue(checkedOutDate);
            // With bit 3 set the stream has no type byte for metadataRef, so none is read and the
            // next continuation gets null.
            if ((flags[0] & (1 << 3)) == 0) {
                final int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationMetadataEdits(null, flags, stack);
                }
                else {
                    final ChainedEntry metadataRef = ChainedEntry.slotRefTyped(null, 0, type);
                    stack = new DeserializerContinuationMetadataEdits(metadataRef, flags, stack);
                    stack = new SerializedStackEntry(metadataRef, stack);
                }
            }
            else {
                stack = new DeserializerContinuationMetadataEdits(null, flags, stack);
            }
            return stack;
        }

        private final ChainedNode versionLabel;
        private final byte[] flags;
    }

    /**
     * Stores metadataRef if one was read, then reads the labelRef type byte when bit 2 shows the
     * field present.
     */
    private class DeserializerContinuationMetadataEdits extends Continuation {
        public DeserializerContinuationMetadataEdits(ChainedEntry value, byte[] flags, Continuation stack) {
            super(stack);
            metadataRef = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (metadataRef != null) {
                replaceMetadataRef(metadataRef);
            }
            // With bit 2 set, labelRef keeps no bytes and the stream carries no type byte for it.
            if ((flags[0] & (1 << 2)) == 0) {
                final int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationBlobVersion(null, flags, stack);
                }
                else {
                    final Blob labelRef = Blob.fromSlotTyped(null, 0, type);
                    stack = new DeserializerContinuationBlobVersion(labelRef, flags, stack);
                    stack = new SerializedStackEntry(labelRef, stack);
                }
            }
            else {
                stack = new DeserializerContinuationBlobVersion(null, flags, stack);
            }
            return stack;
        }

        private final ChainedEntry metadataRef;
        private final byte[] flags;
    }

    /**
     * Last continuation: stores labelRef if one was read, then lets readExtra consume the trailing
     * data written through writeExtra in writeInto.
     */
    private class DeserializerContinuationBlobVersion extends Continuation {
        public DeserializerContinuationBlobVersion(Blob value, byte[] flags, Continuation stack) {
            super(stack);
            blob = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (blob != null) {
                replaceLabelRef(blob);
            }
            readExtra(deserializer);
            return stack;
        }

        private final Blob blob;
        private final byte[] flags;
    }

    /**
     * Passes each of the seven reference targets to collectObject, with null for an empty field,
     * then calls collectChildren. The targets are read with the peek helpers, so no pin is taken.
     */
    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        final XUpdateQuery xUpdateQuery = peekVersionRef();
        collectObject(seen, todo, xUpdateQuery);
        final VersionSpace objectRef = peekObjectSpaceRef();
        collectObject(seen, todo, objectRef);
        final BranchImpl blobRef = peekBlobRef();
        collectObject(seen, todo, blobRef);
        final VersionImpl xRef = peekXRef();
        collectObject(seen, todo, xRef);
        final ChainedNode versionLabel = peekVersionLabelHead();
        collectObject(seen, todo, versionLabel);
        final ChainedEntry metadataRef = peekMetadataRef();
        collectObject(seen, todo, metadataRef);
        final Blob labelRef = peekLabelRef();
        collectObject(seen, todo, labelRef);
        collectChildren(seen, todo);
    }
}
