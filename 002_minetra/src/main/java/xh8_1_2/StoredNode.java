package xh8_1_2;

import com.minetra.error.MinetraException;

/**
 * A node whose fields live in a slot of a slot page. Every accessor resolves the slot, follows a
 * forwarding stub if there is one, and walks the variable-length fields up to the one it needs.
 */
public abstract class StoredNode extends NodeBase {

    @Override
    public void setString(String value) {
        unpin();
        writeNullableString2(value);
    }

    private void setStringInternal(String value) {
        writeNullableString2(value);
    }

    private String readString3() {
        // Pending session work is flushed before the page is read. The write paths do not do this.
        flushSession();
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        // The slot entry holds the record's start at offset and its end at offset - 2. An empty or
        // inverted range fails with error 104, naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // the slot may only refer to the node's actual location
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            // The target slot must lie below the unsigned short stored at offset 27 of the target
            // page.
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        if ((a[start + 1] & 2) != 0) {
            return null;
        }
        // skip the fields stored before the string
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        assert fs < end;

        int stringlength = readVarInt(a, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // a leading zero byte marks the id of a string stored outside the page
        if (a[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(a, fs);
            return readString(getSession2(), stringId);
        }
        return SlotPage.decodeString(a, fs, stringend);
    }

    @Override
    public String getString3() {
        // Public getters pin before reading and public setters unpin before writing. The Internal
        // and Raw variants do neither.
        pin();
        return readString3();
    }

    private void writeString2(String value) {
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        // While fo and oldlen are 0, no string field is stored. Zero can never be a real field
        // position, since every field lies at least three bytes past start.
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((a[start + 1] & 2) != 0) {
            // Clearing the flag leaves fo at 0, so the position for the new field is computed
            // further down.
            a[start + 1] &= ~2; // from null to empty
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(a, fs);
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 8) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start + 2] & 0x10) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 4) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(a, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            // The old id is remembered so that it can be reused for another large value or freed
            // for a small one.
            if (a[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(a, stringstart);
            }
        }
        // Setting null removes the whole field, length prefix included. When the string was
        // already null there is nothing to remove.
        if (value == null) {
            a[start + 1] |= 2; // from empty (or first time set) to null
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
        } else {
            // The field did not exist before, so its insertion point is found by the same skip as
            // in the read path.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(a, fs);
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                if ((a[start + 2] & 0x10) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 4) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fo = fs;
            }
            int len = SlotPage.getUtf8Length(value);
            boolean bigString = false;
            // large strings are stored outside the page, only their id stays here
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // Both len and oldlen include the length prefix, so only the difference is removed or
            // inserted at fo.
            if (len < oldlen) {
                removeBytes(a, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
                // pages may have changed
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = SlotPage.readUnsignedShort(a, offset);
                end = SlotPage.readUnsignedShort(a, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                // After the move the slot may itself hold a forwarding stub, so the stub is
                // followed again just as on entry.
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = SlotPage.readUnsignedShort(a, offset);
                    end = SlotPage.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(a, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                // The existing out-of-page id is kept, so the slot field stays at length 8 and no
                // bytes move. Only the stored contents behind the id are replaced.
                if (wasBigString != 0L) {
                    appendString(getSession2(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getSession2(), getOwnerId(), value);
                    // The page buffer is fetched again after the session call, so the id is never
                    // written into an array obtained before it.
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // Going from an out-of-page string to an inline one frees the old string
                    // first. The buffer is then fetched again before the inline bytes are written.
                    freeString(getSession2(), getOwnerId(), wasBigString);
                    a = slotpage.getDataForWrite();
                }
                SlotPage.writeString(a, fo, value);
            }
        }
    }

    @Override
    public void setTextContent(String value) {
        unpin();
        writeString2(value);
    }

    private void setTextInternal(String value) {
        writeString2(value);
    }

    private NodeRef readReference2() {
        flushSession();
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        // The string field sits in front of the reference only when it is not null.
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        assert fs < end;
        long d = readVarLong(a, fs);
        if (d == 0L) { // if written as null, return null
            return null;
        }
        // stored as the zigzag-encoded distance to this node's id
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        SlotPage idpage = findPage(id);
        int idslot = slotOf(id);
        return NodeRef.fromSlot(idpage, idslot);
    }

    @Override
    public NodeRef getReference() {
        pin();
        return readReference2();
    }

    private NodeRef readReferenceInternal() {
        return readReference2();
    }

    private void writeReference(NodeRef value) {
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fo = fs;
        assert fo < end;
        // The reference field is always present, so oldlen is the size of its current encoding.
        oldlen = varLongSizeAt(a, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            // A node cannot reference itself, because a stored value of 0 is read back as null.
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
            // pages may have changed
            int relative = fo - start;
            slotpage = getPage();
            a = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);

            if (end <= start) {
                throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
                slotpage = findPage(refps);
                a = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
                offset = slotOffset(a, slot);
                start = SlotPage.readUnsignedShort(a, offset);
                end = SlotPage.readUnsignedShort(a, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        // A null reference is written as 0 and takes the smallest encoding.
        writeVarLong(a, fo, d);
    }

    @Override
    public void setReference(NodeRef value) {
        unpin();
        writeReference(value);
    }

    /**
     * Writes the reference without unpinning first.
     */
    @Override
    public void setReferenceRaw(NodeRef value) {
        writeReference(value);
    }

    private String readAltString() {
        flushSession();
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        // The alt string has its null flag at bit 0x40 of the third header byte, separate from the
        // main string's flag at bit 2 of start + 1.
        if ((a[start + 2] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        // The alt string follows the reference varlong, which is always stored.
        fs += varLongSizeAt(a, fs);
        assert fs < end;

        int stringlength = readVarInt(a, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // As with the main string, a zero first byte in a non-empty value means an 8-byte
        // out-of-page id.
        if (a[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(a, fs);
            return readString(getSession2(), stringId);
        }
        return SlotPage.decodeString(a, fs, stringend);
    }

    @Override
    public String getAltString() {
        pin();
        return readAltString();
    }

    private void writeAltString(String value) {
        SlotPage slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = SlotPage.readUnsignedShort(a, offset);
        int end = SlotPage.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = SlotPage.readUnsignedShort(a, offset);
            end = SlotPage.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        // Clearing the null flag leaves fo at 0, so the field position is found later by the full
        // skip.
        if ((a[start + 2] & 0x40) != 0) {
            a[start + 2] &= ~0x40; // from null to empty
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(a, fs);
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 8) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start + 2] & 0x10) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 4) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 2) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(a, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (a[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(a, stringstart);
            }
        }
        if (value == null) {
            // Setting null sets the flag and removes the field together with its prefix, if it was
            // stored.
            a[start + 2] |= 0x40;
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(a, fs);
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                if ((a[start + 2] & 0x10) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 4) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 2) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fo = fs;
            }
            int len = SlotPage.getUtf8Length(value);
            boolean bigString = false;
            // Same threshold as the main string: values over a tenth of the page are stored
            // outside it as an 8-byte id.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(a, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
                // pages may have changed
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = SlotPage.readUnsignedShort(a, offset);
                end = SlotPage.readUnsignedShort(a, offset - 2);

                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : forwardedSlotId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < SlotPage.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = SlotPage.readUnsignedShort(a, offset);
                    end = SlotPage.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            writeVarInt(a, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    // The slot already holds the id at length 8, so only the out-of-page contents
                    // change.
                    appendString(getSession2(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getSession2(), getOwnerId(), value);
                    // The buffer is fetched again after the session call before the id is written.
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    // The out-of-page string is freed before the value is written inline, and the
                    // buffer is refreshed first.
                    freeString(getSession2(), getOwnerId(), wasBigString);
                    a = slotpage.getDataForWrite();
                }
                SlotPage.writeString(a, fo, value);
            }
        }
    }

    @Override
    public void setAltString(String value) {
        unpin();
        writeAltString(value);
    }

    private void writeAltStringInternal(String value) {
        writeAltString(value);
    }
}
