package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Abstract base class for nodes whose fields are stored in a page slot.
 */
abstract public class PagedNode3 extends Document2{
    // String field that follows the prefix; bit 8 of the second header byte marks it absent
    private void storeString2(final String s)
    {
        Page page = getPage();
        // Writers take the array through getDataForWrite, while the loaders use getData. Forwarded
        // records are opened the same way.
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        // The slot directory holds the record end two bytes before its start entry. An end not
        // past the start means no live record, and that is reported as error 104 with class, page
        // and slot.
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        // the record may have been moved to another slot
        if (data[i2] <= -127) {
            // Marker -128 is followed by the target id as a zigzag varlong difference from this
            // object's id. Marker -127 takes the target from getForwardId.
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            // The slot count is kept as an unsigned short at offset 27 of the page.
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        long oldid = 0;
        // When the field was absent, clearing the flag is enough: oldlen and off stay 0, and no
        // bytes exist to remove. A null value then just sets the flag again.
        if((data[i2+1] & 8) != 0) {
            data[i2+1]&=~8;
        } else {
            // skip the header and the fields before this one
            i3 = i2;
            // Three fixed header bytes come first, followed by a varlong and a varint.
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                // The optional field before the string is present only while bit 0x10 of the
                // second header byte is clear. It is skipped as a varint length plus that many
                // bytes.
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            // off marks the start of the string field: its varint length, followed by either the
            // UTF-8 bytes or an 8-byte id.
            off=i3;
            assert(off<i1);
            int len = readVarInt(data,i3);
            int lenlen = varIntSize(len);
            int i4 = i3+lenlen;
            oldlen = lenlen+len;
            assert(len>=0);
            assert(i4<=i1);
            // a zero first byte marks the 8-byte id of a string stored elsewhere
            if(data[i4]==0 && len>0) {
                assert(len==8): len;
                oldid = readStringId(data, i4);
            }
        }
        if(s==null) {
            data[i2+1]|=8;
            if(oldlen!=0) removeBytes(data, slot, off, oldlen);
        } else {
            // off is still 0 only when the field was absent. A computed offset is at least i2+3,
            // so 0 cannot be mistaken for a real position.
            if(off==0) {
                i3 = i2;
                i3 += 3;
                i3 += varLongSizeAt(data, i3);
                i3 += varIntSizeAt(data, i3);
                if((data[i2+1] & 0x10) == 0) {
                    i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
                }
                off = i3;
            }
            int len = Page.getUtf8Length(s);
            boolean bigString = false;
            // strings longer than a tenth of a page are stored apart
            if( len>getPageSize()/10) {
                bigString = true;
                len = 8;
            }
            int strlen = len;
            int lenlen = varIntSize(strlen);
            // len now covers the length prefix too. For example, a 5-byte string with a 1-byte
            // prefix needs 6 bytes.
            len += lenlen;
            // Bytes are removed or inserted at the field start. The whole field is then rewritten
            // from off, so the surplus or gap position does not matter.
            if(len<oldlen) {
                removeBytes(data, slot, off, oldlen-len);
            } else if(len>oldlen) {
                // makeRoom returning true means the record may now sit in another page or slot, so
                // data, slot and the offsets held here are stale. The record is located again from
                // scratch. The field is then found at the same distance from the record start,
                // which is what relative keeps.
                if (makeRoom(data, slot, off, len-oldlen)) {
                    int relative = off-i2;
                    page = getPage();
                    data = page.getDataForWrite();
                    slot = getSlot();
                    i1 = slotOffset(data, slot);
                    i2 = Page.readUnsignedShort(data, i1);
                    i1 = Page.readUnsignedShort(data, i1-2);
                    if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
                    if (data[i2] <= -127) {
                        long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
                        page = findPage(nr);
                        data = page.getDataForWrite();
                        slot = slotOf(nr);
                        assert(slot<Page.readUnsignedShort(data, 27)): slot;
                        i1 = slotOffset(data, slot);
                        i2 = Page.readUnsignedShort(data, i1);
                        i1 = Page.readUnsignedShort(data, i1-2);
                        assert(i1>i2);
                    }
                    off=i2+relative;
                }
            }
            // The length prefix is written first, and the content goes right after its lenlen
            // bytes.
            writeVarInt(data,off,strlen);
            off+=lenlen;
            if (bigString) {
                // An existing external string keeps its id. The old and new field are both 9
                // bytes, so the id bytes at off are left untouched and only the stored string is
                // replaced.
                if (oldid!=0) appendString(getSession2(), getOwnerId(), oldid, s);
                else {
                    long nr = createString(getSession2(), getOwnerId(), s);
                    // The array is fetched again after createString instead of using data.
                    writeStringId(page.getDataForWrite(), off, nr);
                }
            } else {
                if (oldid!=0) {
                    // The value now fits inline, so the separately stored string is released
                    // before its id bytes are overwritten. The array is fetched again after the
                    // call rather than the earlier reference being reused.
                    freeString(getSession2(), getOwnerId(), oldid);
                    data = page.getDataForWrite();
                }
                Page.writeString(data, off, s);
            }
        }
    }
	@Override
	public void setDescription(String s) {
        // The public setter unpins before writing, while storeStringUnchecked writes without
        // unpinning.
        unpin();
        storeString2(s);
	}
	private void storeStringUnchecked(String s) {
        storeString2(s);
	}

    // First reference field, stored as a zigzag-encoded id difference after the string field
    private Library2 loadRefA() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        // A stored 0 means null. Any non-null reference encodes to at least 1, because the
        // difference is never zero.
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  Library2.fromSlot(page, slot);
    }
    @Override
    public Library2 getRefA() {
        return loadRefA();
    }
    private void storeRefA(Library2 newnr) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        off = i3;
        assert(off<i1);
        // Reference fields A to C are always present and take at least one byte, even for null. So
        // the old width comes straight from the bytes at off.
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            // Ids are stored relative to this node to keep the varlong short. For example, this id
            // 100 and a target id 97 give a difference of -3. That zigzag-encodes to 5, which is
            // one byte.
            nr = newnr.getObjectId()-getObjectId();
            // A zero difference would zigzag-encode to 0, which loadRefA reads back as null. So a
            // node must never reference itself through this field.
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        // A narrower or wider encoding changes the record length. Only the size difference is
        // removed or made room for, and the new varlong is then written over the field.
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    @Override
    public void setRefA(Library2 nr) {
        unpin();
        storeRefA(nr);
    }
    @Override
    public void putRefA(Library2 nr) {
        storeRefA(nr);
    }

    // Second reference field, a Library2
    private Library2 loadRefB() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        // RefB follows refA directly, so refA's varlong width is skipped.
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  Library2.fromSlot(page, slot);
    }
    @Override
    public Library2 getRefB() {
        return loadRefB();
    }
    private void storeRefB(Library2 newnr) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        off = i3;
        assert(off<i1);
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            nr = newnr.getObjectId()-getObjectId();
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    @Override
    public void setRefB(Library2 nr) {
        unpin();
        storeRefB(nr);
    }

    // Third reference field, a PageTreeNode
    private PageTreeNode loadRefC() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        // RefC follows refA and refB, so both varlongs are skipped.
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  PageTreeNode.fromSlot(page, slot);
    }
    @Override
    public PageTreeNode getRefC() {
        return loadRefC();
    }
    private void storeRefC(PageTreeNode newnr) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        off = i3;
        assert(off<i1);
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            nr = newnr.getObjectId()-getObjectId();
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    @Override
    public void setRefC(PageTreeNode nr) {
        unpin();
        storeRefC(nr);
    }

    // Fourth reference field, a PageHashMap; bit 0x20 of the third header byte marks it absent
    private PageHashMap loadRefD() {
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        // Unlike refs A to C, a null refD takes no bytes at all. It is recorded only by this flag,
        // so a stored value is never 0 and needs no null check below.
        if((data[i2+2] & 0x20) != 0) return null;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        // RefD comes after the three always-present reference varlongs.
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  PageHashMap.fromSlot(page, slot);
    }
    @Override
    public PageHashMap getRefD() {
        // The getter pins before loading, and setRefD unpins before storing. readRefD and putRefD
        // skip both steps.
        pin();
        return loadRefD();
    }
    private PageHashMap readRefD() {
        return loadRefD();
    }
    private void storeRefD(PageHashMap newnr) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        // A present field is cleared here so its bytes can be located. An absent one only has its
        // flag cleared, and off stays 0 until the position is computed below.
        if((data[i2+2] & 0x20) != 0) {
            data[i2+2]&=~0x20;
        } else {
            i3 = i2;
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            if((data[i2+1] & 8) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            off = i3;
            assert(off<i1);
            oldlen = varLongSizeAt(data, off);
        }
        if(newnr==null) {
            // Null is stored by setting the absence flag and dropping the field bytes entirely.
            // The method returns before any offset or size work.
            data[i2+2]|=0x20;
            if(oldlen!=0) removeBytes(data, slot, off, oldlen);
            return;
        }
        long nr = ((newnr.getObjectId()-getObjectId()));
        {
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        // off is 0 only when refD was absent before this call.
        if(off==0) {
            i3 = i2;
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            if((data[i2+1] & 8) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            off = i3;
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(104, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    @Override
    public void setRefD(PageHashMap nr) {
        unpin();
        storeRefD(nr);
    }
    private void putRefD(PageHashMap nr) {
        storeRefD(nr);
    }

}
