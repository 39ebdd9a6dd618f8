/*
 * Stores a character-data node as one variable-length record in a slotted page, and reads and
 * rewrites that record's fields in place. Each record starts with a flag byte. Up to three
 * optional references follow (previous sibling, next sibling, parent), each stored as a zigzag
 * varlong difference from this node's own id. The content comes last, either inline UTF-8 or an
 * 8-byte id of a separately stored string once it exceeds half a page. Every accessor first
 * resolves its slot, rejects an empty record and follows any forwarding stub, then walks the
 * optional fields in that fixed order to reach its own. Public getters pin and setters unpin
 * before delegating to private read/write helpers, while writeInto and readInto move only the flag
 * byte and the content through a serializer.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout used by every method below: the header byte, then the previous-sibling varlong
 * unless bit 2 is set, then the next-sibling varlong unless bit 16 or bit 8 is set, then the
 * parent varlong unless bit 4 is set, then the content up to the record's end. Bit 32 is the
 * read-only flag and bit 0 the flag read by isDetachedFlag.
 */
public abstract class ContentNode extends CharacterDataNode {

    /**
     * Binds the wrapper to an existing record; no bytes are read or checked until an accessor
     * runs.
     */
    public ContentNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates and fills a new record on behalf of the owner and returns a TextNode bound to it.
     * The header marks next and parent as absent, and one byte is reserved at offset 1 for the
     * previous-sibling field, which this method does not write; readPreviousRef reports null there
     * only when that byte decodes to zero.
     */
    public static TextNode create(DocumentNode owner, int Type, boolean NotElementContentWhitespace, String Content) {
        BaseSession session = owner.getBaseSession();
        // calculate length
        int len = 1;
        int offsetParentRef = len;
        len++;
        // Because bit 2 stays clear, readers expect the previous-sibling field at offset 1; the
        // next and parent fields are flagged absent, so every later offset collapses to 2 and the
        // content begins there.
        int offsetNextSiblingRef = len;
        int offsetPrevSiblingRef = len;
        int offsetContent = len;
        int lengthContent = 0;
        boolean bigContent = false;
        lengthContent = Page.getUtf8Length(Content);
        // Content longer than half a page is stored elsewhere and only its 8-byte id goes into the
        // record. Example: with a 4096-byte page, a 3000-byte string gives len = 2 + 8 = 10, while
        // "abc" gives len = 2 + 3 = 5.
        if (lengthContent > session.getPageSize() / 2) {
            bigContent = true;
            lengthContent = 8;
        }
        len += lengthContent;
        // allocation
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();

        // initialize
        int offset = slotOffset(data, slot);
        // The slot entry at offset holds the record's start; the two bytes before it hold the
        // record's end, as the accessors read them.
        int start = Page.readUnsignedShort(data, offset);
        {
            // The header is rebuilt from zero so that only the bits set below remain.
            data[start] = 0;
            // flag Type
            data[start] |= (Type & 3) << 6;
            // flag NotElementContentWhitespace
            data[start] |= (NotElementContentWhitespace ? 1 : 0) << 0;
            // flag no NextSiblingRef
            data[start] |= 0x10;
            // flag no ParentRef
            data[start] |= 0x4;
            // External content is created under the owner's id and its 8-byte id is written where
            // inline content would start.
            if (bigContent) {
                long ownerId = owner.getPageNumber();
                long stringId = createString(session, ownerId, Content);
                // The writable array is fetched again after createString, so the id is written
                // into the page's current buffer.
                data = page.getDataForWrite();
                writeStringId(data, start + offsetContent, stringId);
            } else {
                Page.writeString(data, start + offsetContent, Content);
            }
        }

        // The returned wrapper points at the slot just filled; nothing links it into a tree yet,
        // since next and parent are flagged absent.
        return new TextNode(page, slot);
    }

    @Override
    public DocumentNode getDocument() {
        long id = getOwnerId();
        Page page = getBaseSession().getPage(id);
        return DocumentNode.get(page, 0);
    }

    @Override
    public boolean getReadOnly() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        // A record whose end is not past its start is treated as dead, and every accessor rejects
        // it with OBJECT_DEAD before touching any field.
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // A first header byte of -128 or -127 marks a forwarding stub rather than the node itself.
        // With -128 the target id is this object's id plus a zigzag-decoded varlong stored right
        // after the marker; with -127 it comes from getForwardedId(). All later offsets then refer
        // to the target record, and every accessor in this class repeats this redirect.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            // The unsigned short at byte 27 of the target page bounds its slot numbers, so a
            // redirect to a slot beyond that count fails this assertion.
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Bit 32 of the resolved header is the read-only flag.
        int fs = start;
        return (data[fs] & 32) != 0;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // The redirect is resolved with getDataForWrite so that the target page, where the header
        // actually lives, is the one modified.
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        if (readOnly) {
            data[fs] |= 32;
        } else {
            data[fs] &= ~32;
        }
    }

    /**
     * Reads bit 0 of the resolved header byte.
     */
    public boolean isDetachedFlag() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        return (data[fs] & 1) != 0;
    }

    /**
     * Toggles bit 0 in place; like setReadOnly, it never changes the record length.
     */
    public void setDetachedFlag(boolean detached) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        if (detached) {
            data[fs] |= 1;
        } else {
            data[fs] &= ~1;
        }
    }

    /**
     * Pending session work is flushed before reading. Bit 2 means the previous sibling is the
     * object whose id is one less than this one, with no stored bytes. Otherwise the varlong right
     * after the header is a zigzag-encoded id difference, and zero stands for no previous sibling.
     */
    private PersistentNode readPreviousRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        long diff;
        if ((data[start] & 2) != 0) {
            diff = -1L;
        } else {
            int fs = start;
            fs++;
            assert (fs < end);
            long d = readVarLong(data, fs);
            // Zero can mean null because writePreviousRef asserts that a stored difference is
            // never zero, which would be this node itself.
            if (d == 0L) {
                return null;
            }
            // Example: a previous sibling five ids below this node is stored as zigzag 9 and
            // decodes back to -5.
            diff = zigzagDecode(d);
        }
        // The absolute id is split by findPage and slotOf into the page and slot that forSlot
        // wraps.
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    @Override
    public PersistentNode getPreviousSibling() {
        // Pins before reading; peekPreviousSibling reads the same field without pinning and is
        // what collectReferences uses.
        this.pin();
        return readPreviousRef();
    }

    private PersistentNode peekPreviousSibling() {
        return readPreviousRef();
    }

    /**
     * Rewrites the previous-sibling field in place, resizing the record when the varlong length
     * changes. A neighbour at id - 1 becomes just bit 2 with no stored bytes, while null is stored
     * as a zero varlong rather than as a flag.
     */
    private void writePreviousRef(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        // When bit 2 was set, no field bytes exist yet. The flag is cleared, and oldlen and fo
        // stay 0 so that the insertion point is computed further down.
        if ((data[start] & 2) != 0) {
            data[start] &= ~2;
        } else {
            int fs = start;
            fs++;
            fo = fs;
            assert (fo < end);
            // oldlen is the current varlong's byte count, so the resize below only adds or removes
            // the difference.
            oldlen = varLongSizeAt(data, fo);
        }
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert (diff != 0L) : diff;
            // The implicit form wins: bit 2 is set and the old varlong, if any, is deleted,
            // shrinking the record by oldlen bytes.
            if (diff == -1L) {
                int fs = start;
                data[fs] |= 2;
                if (oldlen != 0) {
                    removeBytes(data, slot, fo, oldlen);
                }
                return;
            }
            d = zigzagEncode(diff);
        }
        // fo is 0 only when no field existed; this field always sits directly after the header
        // byte.
        if (fo == 0) {
            int fs = start;
            fs++;
            fo = fs;
        }
        int len = varLongSize(d);
        // Example: replacing a one-byte varlong with a two-byte one asks makeRoom for one extra
        // byte at fo; the opposite case removes the surplus byte there.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // When makeRoom returns true, the array and record position are looked up again from
            // scratch, redirect included, and fo is rebuilt from its offset relative to the record
            // start so the write lands in the right place.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        // The varlong is written only after the space has its final size, so it overwrites exactly
        // len bytes at fo.
        writeVarLong(data, fo, d);
    }

    @Override
    public void setPreviousSibling(PersistentNode value) {
        // Setters unpin before writing, the counterpart of the getters' pin.
        this.unpin();
        writePreviousRef(value);
    }

    /**
     * Bit 16 means no next sibling and bit 8 means the next sibling is id + 1. A varlong is stored
     * only when both are clear, and it sits after the previous-sibling field when that field is
     * present.
     */
    private PersistentNode readNextRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start] & 16) != 0) {
            return null;
        }
        long diff;
        if ((data[start] & 8) != 0) {
            diff = 1L;
        } else {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            assert (fs < end);
            // Unlike the previous-sibling field, zero is not a null marker here, because absence
            // is carried by bit 16.
            long d = readVarLong(data, fs);
            diff = zigzagDecode(d);
        }
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    @Override
    public PersistentNode getNextSibling() {
        this.pin();
        return readNextRef();
    }

    private PersistentNode peekNextSibling() {
        return readNextRef();
    }

    /**
     * The current form is found first: a set bit 16 or bit 8 is cleared and means no bytes exist;
     * otherwise fo and oldlen describe the stored varlong. Null then sets bit 16, a neighbour at
     * id + 1 sets bit 8, and any other value becomes a zigzag varlong, with the record resized to
     * fit.
     */
    private void writeNextRef(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        // Either flag means the field has no bytes, so oldlen and fo stay 0 and nothing is removed
        // in the null or id + 1 cases.
        if ((data[start] & 16) != 0) {
            data[start] &= ~16;
        } else if ((data[start] & 8) != 0) {
            data[start] &= ~8;
        } else {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            data[fs] |= 16;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        assert (diff != 0L) : diff;
        // Example: with this node at id 100, a value at 101 stores nothing but bit 8, while a
        // value at 103 gives diff 3 and is stored as zigzag 6.
        if (diff == 1) {
            int fs = start;
            data[fs] |= 8;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long d = zigzagEncode(diff);
        // The insertion point skips the previous-sibling varlong when bit 2 is clear, placing the
        // new field just before any parent field.
        if (fo == 0) {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            // Re-resolves the record after makeRoom exactly as writePreviousRef does, keeping fo
            // at the same distance from the record start.
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    @Override
    public void setNextSibling(PersistentNode value) {
        this.unpin();
        writeNextRef(value);
    }

    /**
     * Bit 4 means no parent. Otherwise the parent varlong follows the previous-sibling field
     * (present when bit 2 is clear) and the next-sibling field (present when neither bit 16 nor
     * bit 8 is set). The parent has no implicit-neighbour form.
     */
    private PersistentNode readParentRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start] & 4) != 0) {
            return null;
        }
        int fs = start;
        fs++;
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        assert (fs < end);
        long d = readVarLong(data, fs);
        // The stored value is always a zigzag difference from this node's id, so a parent with a
        // lower id decodes to a negative difference.
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return PersistentNode.forSlot(idpage, idslot);
    }

    @Override
    public PersistentNode getParent() {
        this.pin();
        return readParentRef();
    }

    private PersistentNode peekParent() {
        return readParentRef();
    }

    /**
     * Follows the same pattern as writeNextRef, with bit 4 as the absent flag. Because the parent
     * has no implicit form, every non-null value is stored as a varlong after the two sibling
     * fields.
     */
    private void writeParentRef(PersistentNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        // A set bit 4 means no bytes exist; clearing it lets the fo == 0 branch below compute
        // where the field is inserted.
        if ((data[start] & 4) != 0) {
            data[start] &= ~4;
        } else {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            oldlen = varLongSizeAt(data, fo);
        }
        if (value == null) {
            int fs = start;
            data[fs] |= 4;
            if (oldlen != 0) {
                removeBytes(data, slot, fo, oldlen);
            }
            return;
        }
        long diff = value.getObjectId() - getObjectId();
        // The assertion rules out passing this node itself, whose difference would be zero.
        assert (diff != 0L) : diff;
        long d = zigzagEncode(diff);
        if (fo == 0) {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
        }
        // Only the varlong length matters for resizing; the resize, re-resolution and write steps
        // match writeNextRef.
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, d);
    }

    @Override
    public void setParent(PersistentNode value) {
        this.unpin();
        writeParentRef(value);
    }

    /**
     * Skips every present reference field to reach the content, which runs to the record's end. A
     * non-empty content whose first byte is zero is an 8-byte string id resolved through the
     * session; anything else, including an empty range, is decoded inline.
     */
    private String readContent() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // The three skips must follow the fixed field order, or the content offset would land
        // inside a reference varlong.
        int fs = start;
        fs++;
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        int stringend = end;
        int stringstart = fs;
        assert (stringstart <= end);
        assert (stringend <= end);
        if (data[stringstart] == 0 && stringend > stringstart) {
            assert (stringend - stringstart == 8);
            long stringId = readStringId(data, stringstart);
            return readString(getBaseSession(), stringId);
        } else {
            return Page.decodeString(data, stringstart, stringend);
        }
    }

    @Override
    public String getContent() {
        this.pin();
        return readContent();
    }

    /**
     * Replaces the content and leaves the reference fields untouched. It measures the old content
     * from fo to the record end and notes any external string id. It then sizes the new value,
     * using 8 bytes when the value exceeds half a page, resizes the record and writes either
     * inline bytes or an id.
     */
    private void writeContent(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        {
            int fs = start;
            fs++;
            if ((data[start] & 2) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start] & 4) == 0) {
                fs += varLongSizeAt(data, fs);
            }
            fo = fs;
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // A zero first byte on non-empty content marks an external id; its value is kept in
            // wasBigString to decide whether to reuse or free it.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        // Example: with a 4096-byte page, a 2100-byte value becomes an 8-byte id, and a 100-byte
        // value replacing an 8-byte id grows the record by 92 bytes.
        int len = Page.getUtf8Length(value);
        boolean bigString = false;
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        // The record is resized before any write; oldlen is 8 when the old content was an external
        // id.
        if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen) {
            if (makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
        }
        // When both old and new content are external, the 8 bytes at fo keep the existing id and
        // appendString receives the new value under it. Otherwise createString makes a new id and
        // the array is fetched again before the id is written at fo.
        if (bigString) {
            if (wasBigString != 0) {
                appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = createString(getBaseSession(), getOwnerId(), value);
                data = slotpage.getDataForWrite();
                writeStringId(data, fo, stringId);
            }
        } else {
            // An external string replaced by inline content is freed first, and the writable array
            // is fetched again before the inline bytes are written.
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
        }
    }

    @Override
    public void setContent(String value) {
        this.unpin();
        writeContent(value);
    }

    /**
     * Writes the content without the unpin that setContent performs; readInto uses it while
     * building a fresh record.
     */
    private void storeContent(String value) {
        writeContent(value);
    }

    /**
     * Frees the external string when the content is stored as an id and does nothing for inline
     * content. The record's own bytes, including the 8-byte id, are not modified here.
     */
    @Override
    public void releaseLargeContent() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? this.getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs++;
        if ((data[start] & 2) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start] & 4) == 0) {
            fs += varLongSizeAt(data, fs);
        }
        int stringstart = fs;
        int stringlength = end - stringstart;
        assert (stringstart <= end);
        if (data[stringstart] == 0 && stringlength > 0) {
            assert (stringlength == 8) : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(this.getBaseSession(), this.getOwnerId(), stringId);
        }
    }

    /**
     * Emits one header byte, then the content, then whatever writeExtra adds; the reference fields
     * are skipped, not written. The emitted header marks next and parent absent and the
     * previous-sibling field as stored, so readInto rebuilds a record with one previous-sibling
     * byte and no next or parent field.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        int value;
        {
            // value is widened from a signed byte; the masks act on its low eight bits, and the
            // cast back to byte keeps exactly those.
            value = data[fs];
            value |= 16;
            value &= ~8;
            value |= 4;
            value &= ~2;
            serializer.writeByte((byte) value);
            fs++;
        }
        // The skips test the original header in data[start], not the rewritten value, because they
        // must match the fields actually stored.
        if ((data[start] & 2) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
        }
        if ((data[start] & 16) == 0 && (data[start] & 8) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
        }
        if ((data[start] & 4) == 0) {
            long d = readVarLong(data, fs);
            fs += varLongSize(d);
        }
        int len = end - fs;
        assert (fs <= end);
        // External content is written through writeString with the session, so the stream carries
        // the string rather than the id; inline bytes are written with a length prefix.
        if (data[fs] == 0 && len > 0) {
            assert (len == 8);
            long stringId = readStringId(data, fs);
            writeString(serializer, getBaseSession(), stringId);
        } else {
            serializer.writeLengthPrefixedBytes(data, fs, len);
        }
        fs += len;
        writeExtra(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream writeInto produces. It reads the flag byte and allocates
     * the header plus one byte per reference field the flags mark as present, then copies the
     * flags in. It binds this object to the new slot before storing the content, because
     * writeContent finds the record through getPage and getSlot.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // calculate length
        int len = 1;
        // Example: flags from writeInto have bits 16 and 4 set and bits 8 and 2 clear, so len = 1
        // + 1 = 2.
        if ((flags[0] & 2) == 0) {
            len++;
        }
        if ((flags[0] & 16) == 0 && (flags[0] & 8) == 0) {
            len++;
        }
        if ((flags[0] & 4) == 0) {
            len++;
        }
        // The owner on top of the deserializer's stack supplies the page number passed to
        // allocate, as create does with its owner.
        PersistentObject owner = deserializer.peekOwner();
        // allocation
        long ps = allocate(session, owner.getPageNumber(), len);
        Page page = getPageOf(session, ps);
        int slot = slotOf(ps);
        byte[] data = page.getDataForWrite();
        /* initialize flags */
        {
            int offset = slotOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            for (int i = 0; i < numflags; i++) {
                data[start + i] = flags[i];
            }
        }
        // From here on, this object's accessors address the newly allocated slot.
        setLocation(page, slot);

        // storeContent resizes the record to the content's inline length, or to 8 bytes for an
        // external id once it exceeds half a page.
        String value = deserializer.readString();
        storeContent(value);
        readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        PersistentNode object = peekPreviousSibling();
        collectObject(seen, todo, object);
        PersistentNode object1 = peekNextSibling();
        collectObject(seen, todo, object1);
        PersistentNode object2 = peekParent();
        collectObject(seen, todo, object2);
        collectChildren(seen, todo);
    }

}
