/*
 * Stores one library record as a packed byte slot inside a page, and reads and writes each field
 * of that slot in place. Every accessor first locates the slot through the page's slot directory
 * and follows a forwarding header to the slot's current position. It then walks the fields in
 * layout order, skipping optional ones whose absence bit is set in the second header byte, to
 * reach the target offset. Writers resize the field with removeBytes or makeRoom and locate the
 * slot again if it moved. writeInto and readInto stream the record through chains of continuations
 * that must visit fields in the same order on both sides, and collectReferences gathers every
 * object the slot refers to.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/*
 * Slot layout: 3 header bytes, idInternal (varlong), options (varint),
 * nameInternal (string, absent when flag 0x80 is set), description (string, flag 0x40),
 * ownerDomLibrary, parentLibraryRef, libraryChildContext (relative refs),
 * metadataInternal (ref, flag 0x10), permissionsInternal (ref, flag 0x08),
 * nameBaseInternal, firstChildRef, lastChildRef, indexListHead, databaseRef (relative refs),
 * lastId (varlong), catalogRef (relative ref), childSegmentId (string, flag 0x20),
 * versionSpacesListHead (relative ref).
 * A header byte of 0x80 or 0x81 means the slot has been forwarded to another position.
 */
public abstract class LibraryRecord extends ContainerNode {

    /**
     * Wraps an existing slot given by its page and slot index. The accessors below work out the
     * slot's offsets again on every call and keep no cached positions, so a wrapper stays usable
     * after fields shift or the slot moves.
     */
    public LibraryRecord(Page page, int slot) { super(page, slot); }

    /**
     * The type argument is not used here. Every slot built through this factory is wrapped as a
     * StoredLibrary whatever type it holds.
     */
    public static StoredLibrary createSlot(Page page, int slot, int type) {
        return new StoredLibrary(page, slot);
    }

    /**
     * Allocates a fresh page in the segment and lays out a minimal record in slot 0: the three
     * header bytes, idInternal, options, and one byte for each field that has no absence bit.
     * Every optional field (name, description, metadata, permissions, child segment id) starts out
     * absent. The returned wrapper points at slot 0 of the new page, so each record made here gets
     * a page of its own.
     */
    public static StoredLibrary create(AbstractSegment segment, boolean temporary, int type, int nodeType, long idInternal, int options) {
        BaseSession session = segment.getSession();
        Page page;
        int slot;
        byte[] data;
        int start;
        // The running length starts after the three header bytes, and each offset below records
        // where a field begins in this minimal layout. Absent optional fields take no bytes, so
        // they share the next field's offset. Example: if idInternal and options each encode in
        // one byte, the owner reference sits at 5, the name base at 8, the version-spaces head at
        // 15, and dataLength ends at 16.
        int dataLength = 3;

        final int offsetIdInternal = dataLength;
        dataLength += varLongSize(idInternal);
        final int offsetOptions = dataLength;
        dataLength += varIntSize(options);
        final int offsetNameInternal = dataLength;
        final int offsetDescription = dataLength;
        final int offsetOwnerDomLibrary = dataLength;
        dataLength++;
        final int offsetParentLibraryRef = dataLength;
        dataLength++;
        final int offsetLibraryChildContext = dataLength;
        dataLength++;
        final int offsetMetadataInternal = dataLength;
        final int offsetPermissionsInternal = dataLength;
        final int offsetNameBaseInternal = dataLength;
        dataLength++;
        final int offsetFirstChildRef = dataLength;
        dataLength++;
        final int offsetLastChildRef = dataLength;
        dataLength++;
        final int offsetIndexListHead = dataLength;
        dataLength++;
        final int offsetDatabaseRef = dataLength;
        dataLength++;
        final int offsetLastId = dataLength;
        dataLength++;
        final int offsetCatalogRef = dataLength;
        dataLength++;
        final int offsetChildSegmentId = dataLength;
        final int offsetVersionSpacesListHead = dataLength;
        dataLength++;

        // A temporary record gets page type 1 and any other gets page type 3; readInto always asks
        // for type 3.
        int pagetype = temporary ? 1 : 3;
        page = session.allocateSegment(segment, pagetype);

        // store data
        slot = 0;
        // Reserves dataLength bytes for the slot. The two-byte value at the slot's directory entry
        // then gives the position where slot 0 begins, and every header and field write below is
        // relative to that start.
        data = initOwnerPage(page, dataLength, 2);

        int offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        // header data
        data[start] = (byte) 0;
        // The first header byte packs the two low bits of type into bits 6 and 7 and the six low
        // bits of nodeType into bits 0 to 5. Example: type 1 and nodeType 5 give 0x40 | 0x05 =
        // 0x45. Higher bits of either argument are masked off and lost.
        data[start] |= ((type & 3) << 6);
        data[start] |= ((nodeType & 0x3f) << 0);
        // The second header byte carries the absence bits. It starts at 7, and the ORs below add
        // 0x80, 0x40, 0x10, 0x08 and 0x20, so a new record's flag byte ends up as 0xFF with every
        // optional field marked absent.
        data[start + 1] = 7;
        data[start + 2] = -1;

        // idInternal and options go to their precomputed positions relative to the slot start. No
        // resize is needed here because dataLength already counted their exact encoded widths.
        writeVarLong(data, start + offsetIdInternal, idInternal);
        writeVarInt(data, start + offsetOptions, options);
        // all nullable fields start out null
        data[start + 1] |= 0x80;
        data[start + 1] |= 0x40;
        data[start + 1] |= 0x10;
        data[start + 1] |= 8;
        data[start + 1] |= 0x20;
        return new StoredLibrary(page, slot);
    }

    /**
     * Reads idInternal, the first field after the three header bytes. Like every reader here, it
     * calls flushSession first, then finds the slot bounds in the directory and follows any
     * forwarding before it parses anything.
     */
    private long readIdInternal() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot's end is the two-byte directory entry just before its start entry. An end that
        // is not beyond start marks a slot with no bytes, and this is raised as OBJECT_DEAD with
        // the class name, page number and slot index.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        // The signed compare against (byte) 0x81 matches only the header bytes 0x80 and 0x81. For
        // 0x80 the new position is this object's id plus the zigzag-decoded varlong stored right
        // after the header byte. For 0x81 it comes from getForwardedId. The target's page, buffer,
        // slot and bounds then replace the local ones.
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        // header
        fs += 3;
        // The asserted bound holds because idInternal is never absent: a live slot always has
        // bytes after the header.
        assert fs < end;
        return readVarLong(data, fs);
    }

    @Override
    public long getIdInternal() {
        return readIdInternal();
    }

    /**
     * Rewrites idInternal in place. The width of the old varlong is measured at the field, and the
     * slot is shrunk with removeBytes or grown with makeRoom so that the new encoding fits
     * exactly. Every later field shifts with it, which is why each accessor works out its offset
     * again by walking the layout instead of keeping positions.
     */
    private void writeIdInternal(long value) {
        Page slotpage = getPage();
        // Writers fetch the page bytes through getDataForWrite instead of getData. Unlike the
        // readers, they do not call flushSession.
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        // resize field if needed
        int len = varLongSize(value);
        // Example: an old encoding of 3 bytes and a new one of 1 byte removes 2 bytes at fo, while
        // going from 1 byte to 3 asks makeRoom for 2 bytes. When the widths are equal, both calls
        // are skipped and the value is overwritten in place.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        // By this point the field holds exactly the width the new value needs, so the write cannot
        // spill into the options varint that follows.
        writeVarLong(data, fo, value);
    }

    @Override
    public void setIdInternal(long value) {
        unpin();
        writeIdInternal(value);
    }

    public void setIdInternalRaw(long value) {
        writeIdInternal(value);
    }

    /**
     * options is the varint right after idInternal, so the reader first steps over the idInternal
     * varlong by measuring its encoded width at that position.
     */
    private int readOptions() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        return readVarInt(data, fs);
    }

    /**
     * Calls pin() before reading. getOptionsRaw returns the same value without pinning.
     */
    public int getOptions() {
        pin();
        return readOptions();
    }

    public int getOptionsRaw() {
        return readOptions();
    }

    /**
     * Same resize pattern as writeIdInternal, applied to the options varint. Growing it shifts
     * every field that follows, including both optional strings.
     */
    private void writeOptions(int value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varIntSizeAt(data, fo);
        // resize field if needed
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarInt(data, fo, value);
    }

    @Override
    public void setOptions(int value) {
        // Calls unpin() and then writes. setOptionsRaw skips unpin() and is the form readInto
        // uses.
        unpin();
        writeOptions(value);
    }

    public void setOptionsRaw(int value) {
        writeOptions(value);
    }

    /**
     * Returns null when absence bit 0x80 is set. Otherwise the field is a varint byte length
     * followed either by the UTF-8 bytes or by an 8-byte id of a string kept outside the slot.
     */
    private String readNameInternal() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x80) != 0) return null;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        // The name starts right after options, so only the two leading numeric fields need to be
        // skipped here.
        fs += varIntSizeAt(data, fs);
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // a zero first byte marks a string stored outside the slot
        if (data[fs] == (byte) 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    @Override
    public String getNameInternal() {
        return readNameInternal();
    }

    /**
     * Sets or clears the name. It first either clears the absence bit or measures the current
     * field (prefix plus bytes) and records any out-of-slot string id. Then, for null, it frees
     * that string and removes the field. For a value, it resizes the field and writes the text
     * inline or as a string id. fo == 0 means the field was absent, which works because a present
     * field always lies at least three bytes past start.
     */
    private void writeNameInternal(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        long wasBigString = 0L;
        // Clearing the absence bit up front means that the later null branch sets it again with
        // oldlen still 0. Writing null over an absent name therefore leaves the slot as it was.
        if ((data[start + 1] & 0x80) != 0) {
            data[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            // oldlen covers both the length prefix and the string bytes, so the resize below
            // replaces the whole field and not just its content.
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The same zero-first-byte test as the reader decides whether the field holds an
            // out-of-slot string id that must be freed or reused.
            if (data[stringstart] == (byte) 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            // The out-of-slot string is released before the field bytes are dropped. The writable
            // buffer is then fetched again for the flag edit and removeBytes that follow.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x80;
            // remove field
            if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
        } else {
            // A name that was absent has no measured position yet, so its offset is worked out
            // now. This is the spot where description would otherwise begin.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                fo = fs;
            }
            // The size test uses the UTF-8 byte count, not the char count. Example: if getPageSize
            // returned 4096, the limit is 1024, so a 1500-byte name is stored outside the slot as
            // an 8-byte id behind a length prefix of 8, while a 1000-byte name stays inline.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // strings longer than a quarter page are stored outside the slot
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            // len now includes the prefix width, matching how oldlen was measured, so the
            // comparison below weighs the whole old field against the whole new one.
            len += stringlengthlength;
            // resize field if needed
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;    // offset relative to start of slot
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                        + "(" + getPageNumber() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    else refps = getForwardedId();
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
            // The prefix holds the inline byte count, or 8 for an out-of-slot string. Readers rely
            // on this to skip the field without decoding it.
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // Replacing one large string with another passes the old id to appendString and leaves
            // the 8 id bytes already in the slot as they are. A first large value gets a new id
            // from createString, and the id is written into a freshly fetched buffer.
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                // Going from a large string to an inline one frees the old out-of-slot string
                // before the inline bytes are written over the former id position.
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    @Override
    public void setNameInternal(String value) {
        // Calls unpin() and then writes. setNameInternalUnchecked writes without unpin() and is
        // used by readInto.
        unpin();
        writeNameInternal(value);
    }

    private void setNameInternalUnchecked(String value) {
        writeNameInternal(value);
    }

    /**
     * Description follows the name, so the name's prefix and bytes are skipped only when the name
     * is present (bit 0x80 clear). Absence bit 0x40 yields null.
     */
    private String readDescription() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            // Skipping a string field adds the width of its prefix plus the stored length. For an
            // out-of-slot string the stored length is 8, so the same step skips either form
            // without looking at the content.
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == (byte) 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    public String getDescription() {
        // Calls pin() before reading, unlike getNameInternal.
        pin();
        return readDescription();
    }

    /**
     * Same algorithm as writeNameInternal, but working on absence bit 0x40 and with the name field
     * stepped over when it is present. Because the name's presence decides where description
     * starts, the name must be written before this field's offset is computed.
     */
    private void writeDescription(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        long wasBigString = 0L;
        // Clearing bit 0x40 here makes a later null write set it again with nothing to remove, so
        // nulling an absent description has no effect.
        if ((data[start + 1] & 0x40) != 0) {
            data[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == (byte) 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x40;
            // remove field
            if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Same quarter-page threshold as the name. With a 4096-byte page, descriptions over
            // 1024 UTF-8 bytes go outside the slot.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // resize field if needed
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;    // offset relative to start of slot
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                        + "(" + getPageNumber() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    else refps = getForwardedId();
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
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // Large-to-large reuses the old id through appendString, and a first large value gets
            // a new id. Large-to-inline frees the old string before writing the text.
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    public void setDescription(String value) {
        // Calls unpin() and then writes. setDescriptionUnchecked is the path readInto takes.
        unpin();
        writeDescription(value);
    }

    private void setDescriptionUnchecked(String value) {
        writeDescription(value);
    }

    /**
     * Reads the owner reference, the first always-present varlong after the two optional strings.
     * A stored 0 means no owner. Any other value is zigzag-decoded into a signed offset from this
     * object's id, and the target's page and slot come from findPage and slotOf.
     */
    private StoredLibrary readOwnerRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // Both string fields are skipped only when present. Their combined width decides where
        // every reference field from here on begins.
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        // Example of the relative form: if this object's id is 500 and the decoded difference is
        // -3, the owner is the object with id 497.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return StoredLibrary.get(idpage, idslot);
    }

    public StoredLibrary getOwnerDomLibrary() {
        // Calls pin() before reading. getOwnerDomLibraryRaw skips it and is what collectReferences
        // uses.
        pin();
        return readOwnerRef();
    }

    public StoredLibrary getOwnerDomLibraryRaw() {
        return readOwnerRef();
    }

    /**
     * Stores the reference as the zigzag-encoded difference between the target's object id and
     * this object's id, so a small difference can encode in fewer bytes. Null is stored as 0. The
     * field is then resized to the new varlong width exactly as in writeIdInternal.
     */
    private void writeOwnerRef(StoredLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A zero difference would mean the object refers to itself. The assertion forbids
            // this, and a stored 0 is read back as null.
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setOwnerDomLibrary(StoredLibrary value) {
        // Calls unpin() and then writes. setOwnerDomLibraryRaw performs the same write without it.
        unpin();
        writeOwnerRef(value);
    }

    public void setOwnerDomLibraryRaw(StoredLibrary value) {
        writeOwnerRef(value);
    }

    /**
     * The parent reference is the varlong after the owner reference, read with the same relative
     * encoding. A stored 0 again means null.
     */
    private StoredLibrary readParentRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Steps over the owner reference, which always occupies at least one byte even when it is
        // null.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return StoredLibrary.get(idpage, idslot);
    }

    @Override
    public StoredLibrary getParentLibraryRef() {
        return readParentRef();
    }

    /**
     * Same relative encoding and resize as writeOwnerRef, one varlong further into the slot.
     */
    private void writeParentRef(StoredLibrary value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setParentLibraryRef(StoredLibrary value) {
        // Calls unpin() and then writes.
        unpin();
        writeParentRef(value);
    }

    /**
     * Reads the third fixed reference, after owner and parent, and wraps the target with
     * PageTreeNode.create. A stored 0 yields null.
     */
    private PageTreeNode readLibraryChildRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PageTreeNode.create(idpage, idslot);
    }

    @Override
    public PageTreeNode getLibraryChildContext() {
        return readLibraryChildRef();
    }

    /**
     * Same relative encoding as the other fixed references, two varlongs past the owner reference.
     */
    private void writeLibraryChildRef(PageTreeNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setLibraryChildContext(PageTreeNode value) {
        // Calls unpin() and then writes.
        unpin();
        writeLibraryChildRef(value);
    }

    /**
     * Metadata is optional: when bit 0x10 is set the field is absent and null is returned. When it
     * is present, the varlong is always decoded as a reference. Unlike the fixed references there
     * is no 0-means-null test, because absence is carried by the flag.
     */
    private PageHashMap readMetadataInternal() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x10) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // Steps over the three fixed references: owner, parent and child context.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PageHashMap.forPage(idpage, idslot);
    }

    @Override
    public PageHashMap getMetadataInternal() {
        pin();
        return readMetadataInternal();
    }

    private PageHashMap getMetadataInternalUnchecked() {
        return readMetadataInternal();
    }

    /**
     * Null sets bit 0x10 and removes the varlong, so an absent map takes no slot bytes. A non-null
     * value clears the bit. If the field was absent, its position is computed afresh and makeRoom
     * inserts the whole width, since oldlen is 0.
     */
    private void writeMetadataInternal(PageHashMap value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        if ((data[start + 1] & 0x10) != 0) {
            data[start + 1] &= ~0x10;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            // fs++ reaches the flag byte at start + 1, the same byte the other branches address as
            // data[start + 1].
            fs++;
            data[fs] |= 0x10;
            // remove field
            if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long d = zigzagEncode(diff);
        // fo is still 0 only when the field was absent a moment ago, which is why its position has
        // to be computed now.
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setMetadataInternal(PageHashMap value) {
        // Calls unpin() and then writes. setMetadataInternalUnchecked is used by readInto's
        // metadata continuation.
        unpin();
        writeMetadataInternal(value);
    }

    private void setMetadataInternalUnchecked(PageHashMap value) {
        writeMetadataInternal(value);
    }

    /**
     * Reads the optional reference under bit 0x08, returning null when that bit is set. Its
     * position depends on whether metadata is present (bit 0x10), so both flags are consulted
     * before the offset is known. Reads without calling pin().
     */
    private PageSlotEntry readPermissionsInternal() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The metadata varlong is stepped over only when bit 0x10 is clear, because an absent map
        // has no bytes.
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        long d = readVarLong(data, fs);
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PageSlotEntry.create(idpage, idslot);
    }

    @Override
    public PageSlotEntry getPermissionsInternal() {
        return readPermissionsInternal();
    }

    /**
     * Same scheme as writeMetadataInternal under bit 0x08: null sets the bit and removes the
     * varlong, and a value clears the bit and inserts or resizes the field. The metadata presence
     * bit must already be correct, since it decides where this field lies.
     */
    private void writePermissionsInternal(PageSlotEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        if ((data[start + 1] & 8) != 0) {
            data[start + 1] &= ~8;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert fo < end;
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            fs++;
            // Sets bit 0x08 in the flag byte at start + 1. Any existing bytes are removed just
            // after.
            data[fs] |= 8;
            // remove field
            if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert diff != 0L : diff;
        long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setPermissionsInternal(PageSlotEntry value) {
        writePermissionsInternal(value);
    }

    /**
     * Reads the name base, which follows the two optional references. A stored 0 means null. The
     * walk skips owner, parent and child context, then metadata and permissions only when their
     * absence bits are clear.
     */
    private NameBase readNameBaseInternal() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return NameBase.wrapPage(idpage, idslot);
    }

    @Override
    public NameBase getNamebase() {
        return readNameBaseInternal();
    }

    /**
     * Same relative encoding as the other fixed references. Its offset shifts whenever metadata or
     * permissions are added or removed.
     */
    private void writeNameBaseInternal(NameBase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setNamebase(NameBase value) {
        // Calls unpin() and then writes.
        unpin();
        writeNameBaseInternal(value);
    }

    /**
     * Reads the first-child reference, one varlong past the name base, and wraps the target as a
     * LibraryChildNode. A stored 0 means null.
     */
    private LibraryChildNode readFirstChildRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return LibraryChildNode.forSlot(idpage, idslot);
    }

    public LibraryChildNode getFirstChild() {
        // Calls pin() before reading. getFirstChildUnchecked skips it and is used by
        // collectReferences.
        pin();
        return readFirstChildRef();
    }

    private LibraryChildNode getFirstChildUnchecked() {
        return readFirstChildRef();
    }

    /**
     * Accepts any PersistentNode, but only its object id is stored. Reads wrap whatever object
     * sits at that id as a LibraryChildNode.
     */
    private void writeFirstChildRef(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    public void setFirstChild(PersistentNode value) {
        // Calls unpin() and then writes.
        unpin();
        writeFirstChildRef(value);
    }

    /**
     * Reads the last-child reference, two varlongs past the name base, and wraps the target as a
     * LibraryChildNode. A stored 0 means null.
     */
    private LibraryChildNode readLastChildRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return LibraryChildNode.forSlot(idpage, idslot);
    }

    public LibraryChildNode getLastChild() {
        // Calls pin() before reading. getLastChildUnchecked skips it and is used by
        // collectReferences.
        pin();
        return readLastChildRef();
    }

    private LibraryChildNode getLastChildUnchecked() {
        return readLastChildRef();
    }

    /**
     * Same as writeFirstChildRef, one varlong further into the slot.
     */
    private void writeLastChildRef(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    public void setLastChild(PersistentNode value) {
        // Calls unpin() and then writes.
        unpin();
        writeLastChildRef(value);
    }

    /**
     * Reads the index-list head, three varlongs past the name base, through IndexListEntry.of. A
     * stored 0 means null.
     */
    private IndexListEntry readIndexListHead() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return IndexListEntry.of(idpage, idslot);
    }

    @Override
    public IndexListEntry getIndexStore() {
        pin();
        return readIndexListHead();
    }

    private IndexListEntry getIndexListHeadUnchecked() {
        return readIndexListHead();
    }

    /**
     * Same relative encoding as the other fixed references, three varlongs past the name base.
     */
    private void writeIndexListHead(IndexListEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    @Override
    public void setIndexStore(IndexListEntry value) {
        // Calls unpin() and then writes. setIndexListHeadUnchecked is used by readInto's
        // index-list continuation.
        unpin();
        writeIndexListHead(value);
    }

    private void setIndexListHeadUnchecked(IndexListEntry value) {
        writeIndexListHead(value);
    }

    /**
     * Reads the database reference, four varlongs past the name base, through
     * StoredDatabase.getDatabase. A stored 0 means null.
     */
    private StoredDatabase readDatabaseRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return StoredDatabase.getDatabase(idpage, idslot);
    }

    public StoredDatabase getDatabaseRef() {
        // Calls pin() before reading. getDatabaseRefRaw skips it and is used by collectReferences.
        pin();
        return readDatabaseRef();
    }

    public StoredDatabase getDatabaseRefRaw() {
        return readDatabaseRef();
    }

    /**
     * Same relative encoding as the other fixed references, four varlongs past the name base.
     */
    private void writeDatabaseRef(StoredDatabase value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    public void setDatabaseRef(StoredDatabase value) {
        // Calls unpin() and then writes. setDatabaseRefRaw performs the same write without it.
        unpin();
        writeDatabaseRef(value);
    }

    public void setDatabaseRefRaw(StoredDatabase value) {
        writeDatabaseRef(value);
    }

    /**
     * lastId is a plain varlong and not a reference. It is returned as stored, with no zigzag
     * decoding and no null case, five varlongs past the name base.
     */
    private long readLastId() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        return readVarLong(data, fs);
    }

    public long getLastId() {
        // Calls pin() before reading.
        pin();
        return readLastId();
    }

    /**
     * Resizes and rewrites the lastId varlong exactly as writeIdInternal does for idInternal. No
     * relative encoding is applied, so the stored width depends only on the value itself.
     */
    private void writeLastId(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        // resize field if needed
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, value);
    }

    public void setLastId(long value) {
        // Writes without calling unpin(). readInto's index-list continuation calls it while
        // restoring a record.
        writeLastId(value);
    }

    /**
     * Reads the catalog reference, six varlongs past the name base, through Catalog.of. A stored 0
     * means null.
     */
    private Catalog readCatalogRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return Catalog.of(idpage, idslot);
    }

    public Catalog getCatalogRef() {
        // Calls pin() before reading. getCatalogUnchecked skips it and is used by
        // collectReferences.
        pin();
        return readCatalogRef();
    }

    private Catalog getCatalogUnchecked() {
        return readCatalogRef();
    }

    /**
     * Same relative encoding as the other fixed references, six varlongs past the name base.
     */
    private void writeCatalogRef(Catalog value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    public void setCatalogRef(Catalog value) {
        // Calls unpin() and then writes. setCatalogRefRaw skips unpin().
        unpin();
        writeCatalogRef(value);
    }

    public void setCatalogRefRaw(Catalog value) {
        writeCatalogRef(value);
    }

    /**
     * Reads the optional string under bit 0x20, found after the seven varlongs from name base
     * through catalog. It uses the same inline or out-of-slot encoding as the name, and returns
     * null when the bit is set.
     */
    private String readChildSegmentId() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        if ((data[start + 1] & 0x20) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // These seven steps cover name base, first child, last child, index-list head, database,
        // lastId and catalog.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (data[fs] == (byte) 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(data, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    public String getChildSegmentId() {
        // Calls pin() before reading.
        pin();
        return readChildSegmentId();
    }

    /**
     * Same algorithm as writeNameInternal under bit 0x20, with the position found by walking past
     * every earlier field. Growing or shrinking this string moves only the version-spaces head
     * that follows it.
     */
    private void writeChildSegmentId(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        long wasBigString = 0L;
        if ((data[start + 1] & 0x20) != 0) {
            data[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x40) == 0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(data, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == (byte) 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 1] |= 0x20;
            // remove field
            if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x80) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x40) == 0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Same quarter-page threshold as the other strings. With a 4096-byte page, values over
            // 1024 UTF-8 bytes are stored outside the slot.
            if (len > getPageSize() / 4) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // resize field if needed
            if (len < oldlen) {
                removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;    // offset relative to start of slot
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                        + "(" + getPageNumber() + ", " + getSlot() + ")");
                if (data[start] <= (byte) 0x81) {
                    long refps;
                    if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                    else refps = getForwardedId();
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
            writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    public void setChildSegmentId(String value) {
        // Calls unpin() and then writes. setChildSegmentIdUnchecked is used by readInto.
        unpin();
        writeChildSegmentId(value);
    }

    private void setChildSegmentIdUnchecked(String value) {
        writeChildSegmentId(value);
    }

    /**
     * Reads the last field of the slot. Its offset depends on every optional field, because it is
     * reached only after skipping the child segment string when bit 0x20 is clear. A stored 0
     * means null.
     */
    private PageNodeEntry readVersionSpacesListHead() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The string skip adds the prefix width plus the stored length, or 8 for an out-of-slot
        // string.
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        long d = readVarLong(data, fs);
        if (d == 0L) {
            return null;
        }
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PageNodeEntry.refAt(idpage, idslot);
    }

    public PageNodeEntry getVersionSpacesListHead() {
        // Calls pin() before reading. getVersionSpacesListHeadUnchecked skips it and is used by
        // collectReferences.
        pin();
        return readVersionSpacesListHead();
    }

    private PageNodeEntry getVersionSpacesListHeadUnchecked() {
        return readVersionSpacesListHead();
    }

    /**
     * Same relative encoding as the other fixed references. As the final field, resizing it shifts
     * no other field of this record.
     */
    private void writeVersionSpacesListHead(PageNodeEntry value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x80) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x40) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        // resize field if needed
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;    // offset relative to start of slot
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                    + "(" + getPageNumber() + ", " + getSlot() + ")");
            if (data[start] <= (byte) 0x81) {
                long refps;
                if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                else refps = getForwardedId();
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
        writeVarLong(data, fo, d);
    }

    public void setVersionSpacesListHead(PageNodeEntry value) {
        // Calls unpin() and then writes.
        unpin();
        writeVersionSpacesListHead(value);
    }

    private void setVersionSpacesListHeadUnchecked(PageNodeEntry value) {
        writeVersionSpacesListHead(value);
    }

    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        serializer.writeString(getSegment().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()
                + "(" + getPageNumber() + ", " + getSlot() + ")");
        if (data[start] <= (byte) 0x81) {
            long refps;
            if (data[start] == (byte) 0x80) refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else refps = getForwardedId();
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
        // header
        int value = data[fs];
        serializer.writeByte((byte) value);
        fs++;
        int value1 = data[fs];
        serializer.writeByte((byte) value1);
        fs++;
        int value2 = data[fs];
        serializer.writeByte((byte) value2);
        fs++;
        assert fs < end;
        // idInternal and options are copied as their encoded bytes, without decoding them.
        int len = varLongSizeAt(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        assert fs < end;
        int len1 = varIntSizeAt(data, fs);
        serializer.writeBytes(data, fs, len1);
        fs += len1;
        if ((data[start + 1] & 0x80) == 0) {
            assert fs < end;
            int len2 = readVarInt(data, fs);
            fs += varIntSize(len2);
            assert fs <= end;
            // An out-of-slot string is handed to writeString by its id instead of copying the 8 id
            // bytes, and an inline string goes out as length-prefixed bytes. Either way fs then
            // advances by the stored length.
            if (data[fs] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = readStringId(data, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len2);
            }
            fs += len2;
        }
        if ((data[start + 1] & 0x40) == 0) {
            assert fs < end;
            int len2 = readVarInt(data, fs);
            fs += varIntSize(len2);
            assert fs <= end;
            if (data[fs] == 0 && len2 > 0) {
                assert len2 == 8;
                long stringId = readStringId(data, fs);
                writeString(serializer, getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len2);
            }
            fs += len2;
        }
        // The owner, parent and child-context varlongs are read only to move fs past them.
        long d = readVarLong(data, fs);
        fs += varLongSize(d);
        long d1 = readVarLong(data, fs);
        fs += varLongSize(d1);
        long d2 = readVarLong(data, fs);
        fs += varLongSize(d2);
        // If metadata is present, its reference is resolved and an ObjectTypeWriter for it is
        // pushed on top of the metadata continuation, so the map is emitted before that
        // continuation moves on to permissions. Otherwise only the continuation is pushed and no
        // metadata entry appears in the stream, which matches readInto reading no type byte when
        // bit 0x10 is set.
        if ((data[start + 1] & 0x10) == 0) {
            long d3 = readVarLong(data, fs);
            fs += varLongSize(d3);
            long diff = zigzagDecode(d3);
            long id = getObjectId() + diff;
            Page idpage = findPage(id);
            int idslot = slotOf(id);
            PageHashMap value3 = PageHashMap.forPage(idpage, idslot);
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
            stack = new ObjectTypeWriter(value3, stack);
        } else {
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
        }
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        String segmentId = deserializer.readString();
        AbstractSegment segment = deserializer.getNodeById(segmentId);
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // one byte per field that is present
        int len = 3;
        len++;
        len++;
        if ((flags[1] & 0x80) == 0) {
            len++;
        }
        if ((flags[1] & 0x40) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        if ((flags[1] & 0x10) == 0) {
            len++;
        }
        if ((flags[1] & 8) == 0) {
            len++;
        }
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        len++;
        if ((flags[1] & 0x20) == 0) {
            len++;
        }
        len++;
        int pagetype = 3;
        Page page = session.allocateSegment(segment, pagetype);
        int slot = 0;
        byte[] data = initOwnerPage(page, len, 2);
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flag byte is copied before any setter runs, because every setter reads the absence
        // bits at start + 1 to find its field.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        // setLocation has to come before the setters below, since they locate the slot through
        // getPage and getSlot.
        setLocation(page, slot);
        // pushOwner is paired with the popOwner in the final version-spaces continuation, so it
        // stays in effect while every nested object of this record is read.
        deserializer.pushOwner(this);
        long value = deserializer.readLong();
        // idInternal and options are read in the order writeInto wrote them. Changing the order or
        // the set of fields on one side requires the same change on the other.
        setIdInternalRaw(value);
        int value1 = deserializer.readInt();
        setOptionsRaw(value1);
        if ((flags[1] & 0x80) == 0) {
            String value2 = deserializer.readString();
            setNameInternalUnchecked(value2);
        }
        if ((flags[1] & 0x40) == 0) {
            String value2 = deserializer.readString();
            setDescriptionUnchecked(value2);
        }
        if ((flags[1] & 0x10) == 0) {
            // A type byte of -128 means the writer sent no object. Otherwise PageHashMap.bindPage
            // creates a map of that type with no page yet, and a SerializedStackEntry pushed above
            // the continuation reads its contents. The continuation then stores the reference.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                PageHashMap value2 = PageHashMap.bindPage(null, 0, type);
                stack = new DeserializerContinuationMetadataInternal(value2, flags, stack);
                stack = new SerializedStackEntry(value2, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        collectAllPages(seen);
        StoredLibrary object = getOwnerDomLibraryRaw();
        collectObject(seen, todo, object);
        StoredLibrary object1 = getParentLibraryRef();
        collectObject(seen, todo, object1);
        PageTreeNode object2 = getLibraryChildContext();
        collectObject(seen, todo, object2);
        PageHashMap object3 = getMetadataInternalUnchecked();
        collectObject(seen, todo, object3);
        PageSlotEntry object4 = getPermissionsInternal();
        collectObject(seen, todo, object4);
        NameBase object5 = getNamebase();
        collectObject(seen, todo, object5);
        PersistentNode object6 = getFirstChildUnchecked();
        collectObject(seen, todo, object6);
        PersistentNode object7 = getLastChildUnchecked();
        collectObject(seen, todo, object7);
        IndexListEntry object8 = getIndexListHeadUnchecked();
        collectObject(seen, todo, object8);
        StoredDatabase object9 = getDatabaseRefRaw();
        collectObject(seen, todo, object9);
        Catalog object10 = getCatalogUnchecked();
        collectObject(seen, todo, object10);
        PageNodeEntry object11 = getVersionSpacesListHeadUnchecked();
        collectObject(seen, todo, object11);
        collectChildren(seen, todo);
    }

    /**
     * Final step of readInto's chain. It stores the version-spaces head once that object has been
     * read, then reads attributes and extra data and closes the scope opened by pushOwner. Its
     * order mirrors SerializerContinuationVersionSpacesListHead.
     */
    private class DeserializerContinuationVersionSpacesListHead extends Continuation {
        /**
         * null when the stream carried the -128 type byte for this field, in which case nothing is
         * stored.
         */
        private final PageNodeEntry node;
        /**
         * The header bytes read by readInto, kept so that later steps can test absence bits
         * without reading the slot.
         */
        private final byte[] flags;

        public DeserializerContinuationVersionSpacesListHead(PageNodeEntry value, byte[] flags, Continuation stack) {
            super(stack);
            node = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (node != null) {
                LibraryRecord.this.setVersionSpacesListHeadUnchecked(node);
            }
            // readAttributes and readExtra must run in the same order as writeAttributes and
            // writeExtra on the writing side.
            LibraryRecord.this.readAttributes(deserializer);
            LibraryRecord.this.readExtra(deserializer);
            deserializer.popOwner();
            return stack;
        }
    }

    /**
     * Stores the index-list head, then reads lastId, the child segment id when bit 0x20 is clear,
     * and the type byte of the version-spaces head. The database and catalog references are
     * neither written nor read on this path.
     */
    private class DeserializerContinuationIndexListHead extends Continuation {
        private final IndexListEntry node;
        private final byte[] flags;

        public DeserializerContinuationIndexListHead(IndexListEntry value, byte[] flags, Continuation stack) {
            super(stack);
            node = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (node != null) {
                LibraryRecord.this.setIndexListHeadUnchecked(node);
            }
            long value = deserializer.readLong();
            LibraryRecord.this.setLastId(value);
            if ((flags[1] & 0x20) == 0) {
                String value1 = deserializer.readString();
                LibraryRecord.this.setChildSegmentIdUnchecked(value1);
            }
            // A type byte is always read here, because the writing side pushes an ObjectTypeWriter
            // for the version-spaces head even when it is null.
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationVersionSpacesListHead(null, flags, stack);
            } else {
                PageNodeEntry value1 = PageNodeEntry.refAtTyped(null, 0, type);
                stack = new DeserializerContinuationVersionSpacesListHead(value1, flags, stack);
                stack = new SerializedStackEntry(value1, stack);
            }
            return stack;
        }
    }

    /**
     * Stores permissions when present. It then always reads a type byte for the index-list head,
     * because the serializer always pushes a writer for that head, even a null one.
     */
    private class DeserializerContinuationPermissionsInternal extends Continuation {
        private final PageSlotEntry node;
        private final byte[] flags;

        public DeserializerContinuationPermissionsInternal(PageSlotEntry value, byte[] flags, Continuation stack) {
            super(stack);
            node = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (node != null) {
                LibraryRecord.this.setPermissionsInternal(node);
            }
            int type = deserializer.readByte();
            if (type == -128) {
                stack = new DeserializerContinuationIndexListHead(null, flags, stack);
            } else {
                IndexListEntry value = IndexListEntry.ofTyped(null, 0, type);
                stack = new DeserializerContinuationIndexListHead(value, flags, stack);
                stack = new SerializedStackEntry(value, stack);
            }
            return stack;
        }
    }

    /**
     * Stores the metadata map, then reads a permissions type byte only when bit 0x08 is clear.
     * This matches SerializerContinuationMetadataInternal, which writes nothing for absent
     * permissions.
     */
    private class DeserializerContinuationMetadataInternal extends Continuation {
        private final PageHashMap node;
        private final byte[] flags;

        public DeserializerContinuationMetadataInternal(PageHashMap value, byte[] flags, Continuation stack) {
            super(stack);
            node = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (node != null) {
                LibraryRecord.this.setMetadataInternalUnchecked(node);
            }
            if ((flags[1] & 8) == 0) {
                int type = deserializer.readByte();
                if (type == -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    // The (Page) cast selects the create overload that takes a Page. The entry is
                    // made with no page, slot 0 and the type from the stream, and its contents are
                    // filled in by the SerializedStackEntry pushed above.
                    PageSlotEntry value = PageSlotEntry.create((Page) null, 0, type);
                    stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
                    stack = new SerializedStackEntry(value, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Last serializing step. It writes the record's attributes and extra data after the
     * version-spaces object, in the order the matching deserializer reads them.
     */
    private class SerializerContinuationVersionSpacesListHead extends SerializerContinuation {
        public SerializerContinuationVersionSpacesListHead(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            slotPage.getData();
            LibraryRecord.this.writeAttributes(serializer);
            LibraryRecord.this.writeExtra(serializer);
            return stack;
        }
    }

    /**
     * Resumes just after the index-list head. It steps over the database reference, copies lastId
     * as raw bytes, steps over the catalog reference, and writes the child segment id when bit
     * 0x20 is clear. It then resolves the version-spaces head and pushes its writer above the
     * final continuation.
     */
    private class SerializerContinuationIndexListHead extends SerializerContinuation {
        public SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            // start, end and freeSpace are offsets into this page's bytes taken when writeInto
            // ran. The slot must not be edited or moved while serialization is still in progress.
            byte[] data = slotPage.getData();
            long d = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d);
            assert freeSpace < end;
            int len = LibraryRecord.varLongSizeAt(data, freeSpace);
            serializer.writeBytes(data, freeSpace, len);
            freeSpace += len;
            long d1 = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d1);
            if ((data[start + 1] & 0x20) == 0) {
                assert freeSpace < end;
                int len1 = LibraryRecord.readVarInt(data, freeSpace);
                freeSpace += LibraryRecord.varIntSize(len1);
                assert freeSpace <= end;
                if (data[freeSpace] == 0 && len1 > 0) {
                    assert len1 == 8;
                    long stringId = LibraryRecord.readStringId(data, freeSpace);
                    LibraryRecord.writeString(serializer, LibraryRecord.this.getBaseSession(), stringId);
                } else {
                    serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
                }
                freeSpace += len1;
            }
            long d2 = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d2);
            PageNodeEntry value;
            // A stored 0 means no head. The writer is still pushed with null, and readInto always
            // reads one type byte at this point.
            if (d2 == 0L) {
                value = null;
            } else {
                long diff = LibraryRecord.zigzagDecode(d2);
                long id = LibraryRecord.this.getObjectId() + diff;
                Page idpage = LibraryRecord.this.findPage(id);
                int idslot = LibraryRecord.slotOf(id);
                value = PageNodeEntry.refAt(idpage, idslot);
            }
            stack = new SerializerContinuationVersionSpacesListHead(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

    /**
     * Steps over the name base, first child and last child, then resolves the index-list head,
     * treating 0 as null, and pushes its writer above the index-list continuation.
     */
    private class SerializerContinuationPermissionsInternal extends SerializerContinuation {
        public SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            long d = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d);
            long d1 = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d1);
            long d2 = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d2);
            long d3 = LibraryRecord.readVarLong(data, freeSpace);
            freeSpace += LibraryRecord.varLongSize(d3);
            IndexListEntry value;
            if (d3 == 0L) {
                value = null;
            } else {
                long diff = LibraryRecord.zigzagDecode(d3);
                long id = LibraryRecord.this.getObjectId() + diff;
                Page idpage = LibraryRecord.this.findPage(id);
                int idslot = LibraryRecord.slotOf(id);
                value = IndexListEntry.of(idpage, idslot);
            }
            stack = new SerializerContinuationIndexListHead(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
            return stack;
        }
    }

    /**
     * Runs after the metadata object. If permissions are present (bit 0x08 clear), it resolves
     * that reference and pushes its writer. In either case it passes the cursor on to the
     * permissions continuation.
     */
    private class SerializerContinuationMetadataInternal extends SerializerContinuation {
        public SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializeStack next) {
            super(slotpage, start, end, fs, next);
        }

        @Override
        public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
            byte[] data = slotPage.getData();
            // The permissions varlong exists only when bit 0x08 is clear. When it is absent, the
            // cursor already points at the name base and stays put.
            if ((data[start + 1] & 8) == 0) {
                long d = LibraryRecord.readVarLong(data, freeSpace);
                freeSpace += LibraryRecord.varLongSize(d);
                long diff = LibraryRecord.zigzagDecode(d);
                long id = LibraryRecord.this.getObjectId() + diff;
                Page idpage = LibraryRecord.this.findPage(id);
                int idslot = LibraryRecord.slotOf(id);
                PageSlotEntry value = PageSlotEntry.create(idpage, idslot);
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(value, stack);
            } else {
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
            }
            return stack;
        }
    }
}
