/*
 * Stores a full-text index definition as one variable-length record inside a page slot, and reads
 * and updates its fields in place. allocate sizes and writes a new record. The field accessors
 * then find the record's bytes, following a forwarding marker if the record was moved, and use the
 * null flags in the second header byte to walk past the fields before their own. Each accessor
 * then decodes or rewrites only that field. Strings longer than an eighth of the page size live in
 * separate string storage with an 8-byte id in the record, so the setters and beforeDelete create,
 * extend or free that storage, and writeInto resolves the ids. writeInto and readInto copy the
 * record to and from a serializer in the same field order, and collectReferences reports the index
 * and owner objects it points to.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * The record layout after the three header bytes is, in order: the name and the description (each
 * a varint length plus bytes, absent when its null flag is set), a varlong index reference, a
 * varlong owner reference, and a varint options value. Then come the element name, attribute name,
 * element URI and attribute URI, each a varint length plus bytes and absent when flagged null.
 * Last is the analyzer class name, whose bytes run to the record end with no length prefix. Fields
 * are found by skipping the earlier ones, so the code that locates a field must skip them in
 * exactly this order.
 */
public abstract class NodeFullTextIndexRecord extends NodeValueIndex {
    /**
     * Binds the accessor to the record at the given page and slot through the superclass
     * constructor.
     */
    public NodeFullTextIndexRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a new record in a freshly allocated slot and returns a NodeFullTextIndex bound to
     * it. The work runs in two passes. The first computes every field offset and the total length
     * from the arguments alone. The second writes the header and null flags, then each present
     * field at its precomputed offset. The description starts out null. The index and owner
     * references each get one reserved byte, which this method does not write; setIndex and
     * setOwnerDocument later replace those bytes with real varlongs.
     */
    public static NodeFullTextIndex allocate(ContainerNode owner, int type, String nameInternal, int optionsInternal, String elementName, String attributeName, String elementURI, String attributeURI, String analyzerClassName) {
        BaseSession session = owner.getBaseSession();
        // Offsets are relative to the record start and begin after the three header bytes written
        // in the second pass.
        int len = 3;
        int offsetNameInternal = len;
        int lengthNameInternal = 0;
        boolean bigNameInternal = false;
        // offsetlengthX marks where a field's varint length goes, and offsetX where its string
        // bytes begin, just after that varint. For a null string both stay at the current position
        // and len does not grow, so the field takes no bytes at all.
        int offsetlengthNameInternal = len;
        if (nameInternal != null) {
            lengthNameInternal = Page.getUtf8Length(nameInternal);
            // strings longer than an eighth of a page are stored separately; the slot keeps an 8-byte id
            if (lengthNameInternal > session.getPageSize() / 8) {
                // From here on the length counts only the stored id, so the varint written below
                // holds 8. Readers recognise this case by a zero first byte with a nonzero length.
                // With a page size of 4096 the threshold is 512: a 512-byte name stays inline,
                // while a 513-byte name is moved out and the slot keeps varIntSize(8) plus 8
                // bytes.
                lengthNameInternal = 8;
                bigNameInternal = true;
            }
            len += varIntSize(lengthNameInternal);
            offsetNameInternal = len;
            len += lengthNameInternal;
        }
        // The description is not written by allocate: its null bit is set in the second pass, so
        // it takes no bytes and shares its position with the index reference.
        int offsetDescription = len;
        // One byte each is reserved for the index reference and the owner reference.
        // writeChildNode and writeOwnerNode grow these fields through makeRoom when a longer
        // varlong is needed.
        int offsetIndexImpl = len;
        ++len;
        int offsetDomContext = len;
        ++len;
        int offsetOptionsInternal = len;
        // Options are a varint, so the bytes reserved depend on the value of optionsInternal.
        len += varIntSize(optionsInternal);
        int offsetElementName = len;
        int lengthElementName = 0;
        boolean bigElementName = false;
        int offsetlengthElementName = len;
        if (elementName != null) {
            lengthElementName = Page.getUtf8Length(elementName);
            if (lengthElementName > session.getPageSize() / 8) {
                lengthElementName = 8;
                bigElementName = true;
            }
            len += varIntSize(lengthElementName);
            offsetElementName = len;
            len += lengthElementName;
        }
        int offsetAttributeName = len;
        int lengthAttributeName = 0;
        boolean bigAttributeName = false;
        int offsetlengthAttributeName = len;
        if (attributeName != null) {
            lengthAttributeName = Page.getUtf8Length(attributeName);
            if (lengthAttributeName > session.getPageSize() / 8) {
                lengthAttributeName = 8;
                bigAttributeName = true;
            }
            len += varIntSize(lengthAttributeName);
            offsetAttributeName = len;
            len += lengthAttributeName;
        }
        int offsetElementURI = len;
        int lengthElementURI = 0;
        boolean bigElementURI = false;
        int offsetlengthElementURI = len;
        if (elementURI != null) {
            lengthElementURI = Page.getUtf8Length(elementURI);
            if (lengthElementURI > session.getPageSize() / 8) {
                lengthElementURI = 8;
                bigElementURI = true;
            }
            len += varIntSize(lengthElementURI);
            offsetElementURI = len;
            len += lengthElementURI;
        }
        int offsetAttributeURI = len;
        int lengthAttributeURI = 0;
        boolean bigAttributeURI = false;
        int offsetlengthAttributeURI = len;
        if (attributeURI != null) {
            lengthAttributeURI = Page.getUtf8Length(attributeURI);
            if (lengthAttributeURI > session.getPageSize() / 8) {
                lengthAttributeURI = 8;
                bigAttributeURI = true;
            }
            len += varIntSize(lengthAttributeURI);
            offsetAttributeURI = len;
            len += lengthAttributeURI;
        }
        int offsetAnalyzerClassName = len;
        int lengthAnalyzerClassName = 0;
        boolean bigAnalyzerClassName = false;
        // Unlike the other strings, the analyzer class name gets no varint length. It is the last
        // field, so its extent is the record end minus its start, and len grows only by its byte
        // count, or by 8 for an external string.
        if (analyzerClassName != null) {
            lengthAnalyzerClassName = Page.getUtf8Length(analyzerClassName);
            if (lengthAnalyzerClassName > session.getPageSize() / 8) {
                lengthAnalyzerClassName = 8;
                bigAnalyzerClassName = true;
            }
            len += lengthAnalyzerClassName;
        }
        // The total length is now known. allocate returns a combined page-and-slot id, which
        // getPageOf and slotOf split apart. The owner's page number is passed to the slot
        // allocator along with the size.
        long ps = NodeFullTextIndexRecord.allocate(session, owner.getPageNumber(), len);
        Page page = NodeFullTextIndexRecord.getPageOf(session, ps);
        int slot = NodeFullTextIndexRecord.slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        // The slot directory entry at offset gives the record's start within the page, and every
        // write below is made relative to that start.
        int start = Page.readUnsignedShort(data, offset);
        // three header bytes: the type, the null flags of the optional fields, and a third flag byte
        data[start] = 0;
        // Masking the type to 7 bits keeps the first byte within 0..127. A new record therefore
        // never matches the -128 or -127 forwarding markers that every reader tests for.
        data[start] = (byte)(data[start] | (type & 127) << 0);
        // The flags byte starts at 1, and each null field ORs in its own bit: 64 for the name, 128
        // for the description, 32 for the element name, 16 for the attribute name, 8 for the
        // element URI, 4 for the attribute URI and 2 for the analyzer class name. The third header
        // byte is set to all ones.
        data[start + 1 + 0] = 1;
        data[start + 1 + 1] = -1;
        // Each labelled block handles one string field. A null value sets the field's flag and
        // breaks out. An inline value gets its varint length and bytes. A long value is created in
        // separate storage, and only its id goes into the 8 bytes reserved for it.
        block19 : {
            if (nameInternal == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 64);
                break block19;
            }
            NodeFullTextIndexRecord.writeVarInt(data, start + offsetlengthNameInternal, lengthNameInternal);
            if (!bigNameInternal) {
                Page.writeString(data, start + offsetNameInternal, nameInternal);
                break block19;
            }
            // createString receives the owner's page number. The page buffer is fetched again
            // after the call, so the id is written into whatever array the page holds once
            // createString has run.
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, nameInternal);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetNameInternal, stringId);
        }
        // The description bit is set on every new record, so a freshly allocated index has no
        // description until setDescription stores one.
        data[start + 1 + 0] = (byte)(data[start + 1 + 0] | -128);
        // Options go between the two reserved reference bytes and the element name, at the offset
        // computed in the first pass.
        NodeFullTextIndexRecord.writeVarInt(data, start + offsetOptionsInternal, optionsInternal);
        block20 : {
            if (elementName == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 32);
                break block20;
            }
            NodeFullTextIndexRecord.writeVarInt(data, start + offsetlengthElementName, lengthElementName);
            if (!bigElementName) {
                Page.writeString(data, start + offsetElementName, elementName);
                break block20;
            }
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, elementName);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetElementName, stringId);
        }
        block21 : {
            if (attributeName == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 16);
                break block21;
            }
            NodeFullTextIndexRecord.writeVarInt(data, start + offsetlengthAttributeName, lengthAttributeName);
            if (!bigAttributeName) {
                Page.writeString(data, start + offsetAttributeName, attributeName);
                break block21;
            }
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, attributeName);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetAttributeName, stringId);
        }
        block22 : {
            if (elementURI == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 8);
                break block22;
            }
            NodeFullTextIndexRecord.writeVarInt(data, start + offsetlengthElementURI, lengthElementURI);
            if (!bigElementURI) {
                Page.writeString(data, start + offsetElementURI, elementURI);
                break block22;
            }
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, elementURI);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetElementURI, stringId);
        }
        block23 : {
            if (attributeURI == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 4);
                break block23;
            }
            NodeFullTextIndexRecord.writeVarInt(data, start + offsetlengthAttributeURI, lengthAttributeURI);
            if (!bigAttributeURI) {
                Page.writeString(data, start + offsetAttributeURI, attributeURI);
                break block23;
            }
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, attributeURI);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetAttributeURI, stringId);
        }
        block24 : {
            if (analyzerClassName == null) {
                data[start + 1 + 0] = (byte)(data[start + 1 + 0] | 2);
                break block24;
            }
            // No length varint is written for the analyzer class name. Readers recover its extent
            // from the record end recorded in the slot directory.
            if (!bigAnalyzerClassName) {
                Page.writeString(data, start + offsetAnalyzerClassName, analyzerClassName);
                break block24;
            }
            long ownerId = owner.getPageNumber();
            long stringId = NodeFullTextIndexRecord.createString(session, ownerId, analyzerClassName);
            data = page.getDataForWrite();
            NodeFullTextIndexRecord.writeStringId(data, start + offsetAnalyzerClassName, stringId);
        }
        // Returns the concrete NodeFullTextIndex wrapper bound to the page and slot just written.
        return new NodeFullTextIndex(page, slot);
    }

    /**
     * Returns the node stored in slot 0 of the page whose number is this record's owner id. No
     * record bytes are decoded and no lock is taken here.
     */
    @Override
    public ContainerNode getStoredLibraryNode() {
        long id = this.getOwnerId();
        Page page = this.getBaseSession().getPage(id);
        return ContainerNode.loadNode(page, 0);
    }

    /**
     * The name is the first field after the header, so nothing needs skipping. The result is null
     * when flag 64 is set, the externally stored string when the field holds an id, and otherwise
     * the decoded inline bytes.
     */
    private String readName() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The slot directory keeps the record's start at offset and its end two bytes before it.
        // An end at or before the start means the slot holds no live record, which is reported as
        // OBJECT_DEAD with the class name, page number and slot.
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        // the record was moved: follow the forwarding reference
        if (data[start] <= -127) {
            // Marker -128 stores the target as a zigzag varlong difference from this object's id:
            // a stored 4 decodes to +2, so the target is this id plus 2. Marker -127 takes the
            // target from getForwardedId instead. All offsets from here on refer to the target
            // record.
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // Flag 64 in the second header byte marks a null name, and no bytes are stored for it.
        if ((data[start + 1] & 64) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        assert (fs < end);
        // The varint holds the stored byte count: the encoded length for an inline name, or 8 when
        // the name lives in separate storage.
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += varIntSize(l);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        // A zero first byte with a nonzero length identifies an external string id. The length
        // check keeps an empty name from being misread through the first byte of the field that
        // follows it.
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the name field through readName.
     */
    @Override
    public String getStoredName() {
        this.ensureReadLock();
        return this.readName();
    }

    /**
     * Replaces the name field in place and resizes the record only by the difference between the
     * old and new encoded sizes. oldlen and fo describe the existing field; both are 0 when it was
     * null. wasBigString keeps the id of any external string, so that string can be reused,
     * appended to or freed. No lock is taken here: setStoredName takes the write lock and
     * storeName does not.
     */
    private void writeName(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // A null name occupies no bytes, so there is nothing to measure. The flag is cleared at
        // once and fo stays 0 to be computed later. If the new value is null too, the bit is set
        // again further down.
        if ((data[start + 1] & 64) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -65);
        } else {
            int fs = start;
            fs += 3;
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            // oldlen counts the varint together with the bytes it covers. For example, a 5-byte
            // inline name uses varIntSize(5) + 5 bytes, and an external one uses varIntSize(8) +
            // 8.
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            // This is the same zero-byte test as in readName. The external string is only
            // remembered here, not freed, because a new long value can reuse it through
            // appendString.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        // Setting null frees any external string, sets flag 64 and cuts out the whole old field,
        // so the description and later fields slide back.
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                // data is fetched again after freeString, so the flag write goes to the page's
                // current buffer.
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] | 64);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            // fo is 0 only when the name was null before. Because the name is the first field, the
            // new field goes directly after the three header bytes.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // Values above an eighth of the page size are stored externally. The field then holds
            // varIntSize(8) length bytes plus the 8-byte id, whatever the value's real length.
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            // Only the size difference is moved. Shrinking removes oldlen - len bytes at fo, and
            // growing asks makeRoom for len - oldlen bytes there. When makeRoom returns true,
            // data, slot and start are treated as stale and the record is looked up again. Equal
            // sizes leave the layout as is, and the bytes are simply overwritten.
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                // the record may have moved: locate it again
                int relative = fo - start;
                // relative was taken before this lookup. The field's distance from the record
                // start does not change when the record moves, so fo is rebuilt from it once the
                // new start is known, including through a forwarding marker.
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            // The length varint is written first, and fo is moved past it so the string bytes or
            // the id land right after.
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            // When the old value was also external, its id is already in the field and stays
            // there; appendString receives that id together with the new value. Otherwise a new
            // string is created and its id is written into a freshly fetched buffer, because
            // createString ran in between.
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                // A short value replacing an external one frees the old storage first, then
                // refetches the buffer and writes the bytes inline.
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Takes the write lock, then rewrites the name field; passing null removes the field and sets
     * its flag.
     */
    @Override
    public void setStoredName(String value) {
        this.ensureWriteLock();
        this.writeName(value);
    }

    /**
     * Writes the name without taking a lock. readInto uses it while filling a record it has just
     * allocated.
     */
    private void storeName(String value) {
        this.writeName(value);
    }

    /**
     * The description follows the name, so the name field is skipped first when its flag says it
     * is present. Flag 128 marks a null description. Reading otherwise works as in readName,
     * including the external-id test.
     */
    private String readDescription() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 128) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            // Skipping a present string field means moving past its varint plus the byte count
            // that varint holds: varIntSizeAt measures the varint, and readVarInt gives the count.
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        assert (fs < end);
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the description through readDescription.
     */
    @Override
    public String getDescription() {
        this.ensureReadLock();
        return this.readDescription();
    }

    /**
     * This is the same in-place replacement as writeName, one field further on. The field's
     * position depends on whether a name is present, so that flag is checked both when measuring
     * the old field and when placing a description that was null before.
     */
    private void writeDescription(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // A null description has no bytes; clearing flag 128 now means the field will be treated
        // as present once its bytes are inserted below.
        if ((data[start + 1] & 128) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -129);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            // Flag 128 marks the description null again, and its bytes are cut out, so the index
            // reference moves up to sit directly behind the name.
            byArray[n] = (byte)(byArray[n] | 128);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Takes the write lock, then rewrites the description; null removes it.
     */
    @Override
    public void setDescription(String value) {
        this.ensureWriteLock();
        this.writeDescription(value);
    }

    private void storeDescription(String value) {
        this.writeDescription(value);
    }

    /**
     * Reads the index reference, passing lock type 0 on to the index page.
     */
    private KeyIndex readChildNode() {
        return this.lookupChild(0);
    }

    /**
     * The reference is stored as zigzag(childId - thisId) in a varlong, and 0 means null. lockType
     * is passed to getDataWithLock: readChildNode uses 0 and secondaryIndex uses 2.
     */
    private KeyIndex lookupChild(int lockType) {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        // The index reference sits after the name and the description, so each of these is skipped
        // only when its flag says it is present.
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        assert (fs < end);
        long d = NodeFullTextIndexRecord.readVarLong(data, fs);
        // A stored 0 means no index is set; any other value is a zigzag-encoded difference from
        // this object's id.
        if (d == 0) {
            return null;
        }
        long diff = NodeFullTextIndexRecord.zigzagDecode(d);
        // The index object's combined id is this object's id plus the decoded difference, then
        // split into page and slot. For example, a stored 4 gives +2, so the index is two ids
        // above this record.
        long id = this.getObjectId() + diff;
        Page idpage = this.findPage(id);
        int idslot = NodeFullTextIndexRecord.slotOf(id);
        // getDataWithLock is called on the index page with the requested lock type and its result
        // is not used. KeyIndex.forPage then wraps that page and slot.
        idpage.getDataWithLock(lockType);
        return KeyIndex.forPage(idpage, idslot);
    }

    /**
     * Takes this record's read lock, then resolves the index reference with lock type 0.
     */
    @Override
    public KeyIndex primaryIndex() {
        this.ensureReadLock();
        return this.readChildNode();
    }

    /**
     * Resolves the index reference without taking this record's lock; collectReferences uses it.
     */
    private KeyIndex readChildNodeNoLock() {
        return this.readChildNode();
    }

    /**
     * Resolves the index reference without taking this record's read lock, and passes lock type 2
     * to the index page instead of 0.
     */
    @Override
    public KeyIndex secondaryIndex() {
        return this.lookupChild(2);
    }

    /**
     * Replaces the index reference varlong. The old size comes from varLongSizeAt at the field
     * position, the new size from varLongSize of the encoded value, and the record is shrunk or
     * grown by the difference as the string setters do.
     */
    private void writeChildNode(KeyIndex value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fo = fs;
        assert (fo < end);
        int l = NodeFullTextIndexRecord.varLongSizeAt(data, fo);
        oldlen = l;
        long d;
        // null is stored as 0, which lookupChild turns back into null.
        if (value == null) {
            d = 0;
        } else {
            // The difference from this record's id is stored, not the absolute id. It must not be
            // 0, because 0 stands for null, so an index can never point at this record itself.
            // Under zigzag, +2 becomes 4 and -3 becomes 5.
            long diff = value.getObjectId() - this.getObjectId();
            assert (diff != 0) : diff;
            d = NodeFullTextIndexRecord.zigzagEncode(diff);
        }
        l = NodeFullTextIndexRecord.varLongSize(d);
        int len = l;
        if (len < oldlen) {
            NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = NodeFullTextIndexRecord.slotOf(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        // Written after any resize, so the varlong fills exactly the bytes now available at fo.
        NodeFullTextIndexRecord.writeVarLong(data, fo, d);
    }

    /**
     * Takes the write lock, then rewrites the index reference; null clears it to 0.
     */
    @Override
    public void setIndex(KeyIndex value) {
        this.ensureWriteLock();
        this.writeChildNode(value);
    }

    /**
     * The owner reference follows the index reference. After the two optional strings are skipped,
     * the index varlong is skipped by its encoded size. The decoded id is turned into a
     * ContainerNode through loadNode, without locking the target page.
     */
    private ContainerNode readOwnerNode() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        // The index reference is skipped without a flag test, because every record has both
        // references.
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        assert (fs < end);
        long d = NodeFullTextIndexRecord.readVarLong(data, fs);
        if (d == 0) {
            return null;
        }
        long diff = NodeFullTextIndexRecord.zigzagDecode(d);
        long id = this.getObjectId() + diff;
        Page idpage = this.findPage(id);
        int idslot = NodeFullTextIndexRecord.slotOf(id);
        return ContainerNode.loadNode(idpage, idslot);
    }

    /**
     * Takes the read lock, then resolves the owner reference.
     */
    @Override
    public ContainerNode getOwnerDocument() {
        this.ensureReadLock();
        return this.readOwnerNode();
    }

    /**
     * Resolves the owner reference without this record's lock; collectReferences uses it.
     */
    private ContainerNode readOwnerNodeNoLock() {
        return this.readOwnerNode();
    }

    /**
     * Uses the same encoding and resize steps as writeChildNode, one field further on. The
     * assertion rejects an owner equal to this record, because a zero difference would read back
     * as null.
     */
    private void writeOwnerNode(ContainerNode value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fo = fs;
        assert (fo < end);
        int l = NodeFullTextIndexRecord.varLongSizeAt(data, fo);
        oldlen = l;
        long d;
        if (value == null) {
            d = 0;
        } else {
            long diff = value.getObjectId() - this.getObjectId();
            assert (diff != 0) : diff;
            d = NodeFullTextIndexRecord.zigzagEncode(diff);
        }
        l = NodeFullTextIndexRecord.varLongSize(d);
        int len = l;
        if (len < oldlen) {
            NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = NodeFullTextIndexRecord.slotOf(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        NodeFullTextIndexRecord.writeVarLong(data, fo, d);
    }

    /**
     * Takes the write lock, then rewrites the owner reference; null stores 0.
     */
    @Override
    public void setOwnerDocument(ContainerNode value) {
        this.ensureWriteLock();
        this.writeOwnerNode(value);
    }

    /**
     * Returns the options varint, which sits after both references. Both varlongs are skipped by
     * their encoded sizes, and no flag test is needed because they are present in every record.
     */
    private int readFlagIndex() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        assert (fs < end);
        return NodeFullTextIndexRecord.readVarInt(data, fs);
    }

    /**
     * Takes the read lock, then returns the options value through readFlagIndex.
     */
    @Override
    public int readOptions() {
        this.ensureReadLock();
        return this.readFlagIndex();
    }

    /**
     * Rewrites the options varint in place, resizing the record only when the new value's varint
     * needs a different number of bytes than the old one.
     */
    private void writeFlagIndex(int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fo = fs;
        assert (fo < end);
        // varIntSizeAt measures the bytes the stored value uses without decoding it, and
        // varIntSize gives what the new value needs. If the old value took one byte and the new
        // one needs two, makeRoom is asked for one extra byte at fo.
        int l = NodeFullTextIndexRecord.varIntSizeAt(data, fo);
        oldlen = l;
        l = NodeFullTextIndexRecord.varIntSize(value);
        int len = l;
        if (len < oldlen) {
            NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = NodeFullTextIndexRecord.slotOf(refps);
                assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert (end > start);
            }
            fo = start + relative;
        }
        // Written after any resize, so it exactly fills the bytes now at fo, and the element name
        // that follows keeps its content.
        NodeFullTextIndexRecord.writeVarInt(data, fo, value);
    }

    /**
     * Writes options without taking a lock; readInto uses it.
     */
    private void storeFlagIndex(int value) {
        this.writeFlagIndex(value);
    }

    /**
     * The element name is the first string after the fixed part. Both strings before it are
     * skipped when present, then the two references and the options varint, which every record
     * has. Flag 32 marks it null.
     */
    private String readElementName() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 32) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        // The options varint is skipped by its encoded size alone, since it carries no separate
        // length.
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        assert (fs < end);
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += NodeFullTextIndexRecord.varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the element name.
     */
    @Override
    public String getElementName() {
        this.ensureReadLock();
        return this.readElementName();
    }

    /**
     * Replaces the element name in place, following the same steps as writeName. The walk to its
     * offset appears again in the null-before branch, because fo stays 0 when the field had no
     * bytes to measure.
     */
    private void writeElementName(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // Flag 32 is cleared first, so the field is considered present once its bytes are
        // inserted.
        if ((data[start + 1] & 32) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -33);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] | 32);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            // The element name was null, so its new position is found by skipping everything
            // before it, exactly as in the reader.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 128) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Writes the element name without a lock; readInto uses it.
     */
    private void storeElementName(String value) {
        this.writeElementName(value);
    }

    /**
     * Adds the element name to the fields skipped before this one; flag 16 marks the attribute
     * name null. The external-id test and the decoding are the same as for the other prefixed
     * strings.
     */
    private String readAttributeName() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 16) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        // The element name is skipped only when flag 32 says it has bytes.
        if ((data[start + 1] & 32) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        assert (fs < end);
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += NodeFullTextIndexRecord.varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the attribute name.
     */
    @Override
    public String getAttributeName() {
        this.ensureReadLock();
        return this.readAttributeName();
    }

    /**
     * Replaces the attribute name in place. Its position depends on the name, description and
     * element name flags, on top of the fixed references and options.
     */
    private void writeAttributeName(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // Flag 16 is cleared first, so the field counts as present when its bytes are inserted
        // below.
        if ((data[start + 1] & 16) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -17);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            // Flag 16 marks the attribute name null again, and its bytes are removed, so the
            // element URI moves back.
            byArray[n] = (byte)(byArray[n] | 16);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 128) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
                if ((data[start + 1] & 32) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Writes the attribute name without a lock; readInto uses it.
     */
    private void storeAttributeName(String value) {
        this.writeAttributeName(value);
    }

    /**
     * Skips everything up to and including the attribute name; flag 8 marks the element URI null.
     */
    private String readElementURI() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 8) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 16) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        assert (fs < end);
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += NodeFullTextIndexRecord.varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the element URI.
     */
    @Override
    public String getElementURI() {
        this.ensureReadLock();
        return this.readElementURI();
    }

    /**
     * Replaces the element URI in place, with the same external-string handling as the other
     * prefixed strings. Four flag tests decide which earlier strings to skip.
     */
    private void writeElementURI(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // Flag 8 is cleared first, so the field counts as present once its bytes exist.
        if ((data[start + 1] & 8) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -9);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 16) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] | 8);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 128) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
                if ((data[start + 1] & 32) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 16) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Writes the element URI without a lock; readInto uses it.
     */
    private void storeElementURI(String value) {
        this.writeElementURI(value);
    }

    /**
     * The attribute URI is the last length-prefixed string; all earlier present fields are
     * skipped, and flag 4 marks it null.
     */
    private String readAttributeURI() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 4) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 16) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        assert (fs < end);
        int l = NodeFullTextIndexRecord.readVarInt(data, fs);
        int stringlength = l;
        fs += NodeFullTextIndexRecord.varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert (fs <= end);
        assert (stringend <= end);
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the attribute URI.
     */
    @Override
    public String getAttributeURI() {
        this.ensureReadLock();
        return this.readAttributeURI();
    }

    /**
     * Replaces the attribute URI in place. Growing or shrinking it moves only the analyzer class
     * name that follows.
     */
    private void writeAttributeURI(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        // Flag 4 is cleared first, so the field counts as present once its bytes exist.
        if ((data[start + 1] & 4) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -5);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 16) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fo = fs;
            assert (fo < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fo);
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] | 4);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 128) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
                if ((data[start + 1] & 32) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 16) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            int l = len;
            int stringlength = l;
            l = NodeFullTextIndexRecord.varIntSize(stringlength);
            int stringlengthlength = l;
            len += stringlengthlength;
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            NodeFullTextIndexRecord.writeVarInt(data, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                } else {
                    long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                    NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            }
        }
    }

    /**
     * Writes the attribute URI without a lock; readInto uses it.
     */
    private void storeAttributeURI(String value) {
        this.writeAttributeURI(value);
    }

    /**
     * The analyzer class name is the last field. Every present string before it is skipped, and
     * flag 2 marks it null. Because it has no varint, its end is the record end.
     */
    private String readAnalyzerClassName() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        if ((data[start + 1] & 2) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 16) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 4) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        // the last field has no length prefix and runs to the end of the record
        int stringend = end;
        assert (fs <= end);
        assert (stringend <= end);
        // With no length prefix, an external string is recognised when the remaining bytes start
        // with 0, and the assertion expects exactly 8 bytes to be left.
        if (data[fs] == 0 && stringend > fs) {
            assert (stringend - fs == 8);
            long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
            return NodeFullTextIndexRecord.readString(this.getBaseSession(), stringId);
        }
        return Page.decodeString(data, fs, stringend);
    }

    /**
     * Takes the read lock, then decodes the analyzer class name.
     */
    @Override
    public String getAnalyzerClassName() {
        this.ensureReadLock();
        return this.readAnalyzerClassName();
    }

    /**
     * Unlike the other string setters, the old size is the record end minus the field start, and
     * the new size is just the byte count, or 8. Nothing follows this field and no length varint
     * is kept.
     */
    private void writeAnalyzerClassName(String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        if ((data[start + 1] & 2) != 0) {
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] & -3);
        } else {
            int fs = start;
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 16) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 8) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            if ((data[start + 1] & 4) == 0) {
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
            }
            fo = fs;
            // The whole remainder of the record belongs to this field, so its old size needs no
            // decoding.
            int stringlength = end - fo;
            int stringstart = fo;
            oldlen = stringlength;
            assert (stringlength >= 0);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                wasBigString = NodeFullTextIndexRecord.readStringId(data, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            byte[] byArray = data;
            int n = start + 1;
            byArray[n] = (byte)(byArray[n] | 2);
            if (oldlen != 0) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                if ((data[start + 1] & 64) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 128) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
                fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
                if ((data[start + 1] & 32) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 16) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 8) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                if ((data[start + 1] & 4) == 0) {
                    fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > this.getPageSize() / 8) {
                bigString = true;
                len = 8;
            }
            // Example: replacing a 10-byte analyzer name with a 4-byte one removes 6 bytes at fo.
            // Replacing it with a 600-byte one on a 4096-byte page makes len 8, so 2 bytes are
            // removed and the new id fills the rest.
            if (len < oldlen) {
                NodeFullTextIndexRecord.removeBytes(data, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
                int relative = fo - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = NodeFullTextIndexRecord.slotOf(refps);
                    assert (slot < Page.readUnsignedShort(data, 27)) : slot;
                    offset = NodeFullTextIndexRecord.slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    assert (end > start);
                }
                fo = start + relative;
            }
            // The branches match the other setters but write no length: free the old storage and
            // write inline, append to the existing external string, or create one and store its
            // id.
            if (!bigString) {
                if (wasBigString != 0) {
                    NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, fo, value);
            } else if (wasBigString != 0) {
                NodeFullTextIndexRecord.appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
            } else {
                long stringId = NodeFullTextIndexRecord.createString(this.getBaseSession(), this.getOwnerId(), value);
                NodeFullTextIndexRecord.writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
        }
    }

    /**
     * Writes the analyzer class name without a lock; readInto uses it.
     */
    private void storeAnalyzerClassName(String value) {
        this.writeAnalyzerClassName(value);
    }

    /**
     * Frees the external storage of every present string field before the record goes away. It
     * walks the fields in layout order and checks each present string for the zero-byte id marker,
     * passing any id found to freeString. References and options are only skipped, and nothing
     * they point to is released here.
     */
    @Override
    public void beforeDelete() {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        // fs moves past a field only after that field has been examined, so each check and its
        // skip start from the same position.
        int fs = start + 3;
        if ((data[start + 1] & 64) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            // An external string is recognised by a zero first byte and a nonzero length, and its
            // id is passed to freeString with the owner id.
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 64) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 128) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        // Both references and the options varint are skipped without a flag test, because every
        // record has them.
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varLongSizeAt(data, fs);
        fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 32) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 16) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 16) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 8) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 8) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        if ((data[start + 1] & 4) == 0) {
            int stringstart = fs;
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int stringlength = l;
            stringstart += NodeFullTextIndexRecord.varIntSize(stringlength);
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
        if ((data[start + 1] & 4) == 0) {
            fs += NodeFullTextIndexRecord.varIntSizeAt(data, fs) + NodeFullTextIndexRecord.readVarInt(data, fs);
        }
        // The analyzer class name runs to the record end, so its length is end minus its start
        // rather than a stored varint.
        if ((data[start + 1] & 2) == 0) {
            int stringstart = fs;
            int stringlength = end - stringstart;
            assert (stringstart <= end);
            if (data[stringstart] == 0 && stringlength > 0) {
                assert (stringlength == 8) : stringlength;
                long stringId = NodeFullTextIndexRecord.readStringId(data, stringstart);
                NodeFullTextIndexRecord.freeString(this.getBaseSession(), this.getOwnerId(), stringId);
            }
        }
    }

    /**
     * Serializes the record's content. First come the three header bytes. Then each present string
     * is written length-prefixed, with external ids resolved through writeString. After those come
     * the options varint bytes and the remaining strings. The two references are not written.
     * readInto must consume the same items in the same order, and writeExtra ends the output.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? this.getObjectId() + NodeFullTextIndexRecord.zigzagDecode(NodeFullTextIndexRecord.readVarLong(data, start + 1)) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = NodeFullTextIndexRecord.slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = NodeFullTextIndexRecord.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
        }
        int fs = start;
        byte[] byArray = data;
        int n = fs++;
        // The header bytes go first and unchanged, so the reader learns from the second byte which
        // optional strings follow.
        serializer.writeByte(byArray[n]);
        byArray = data;
        n = fs++;
        serializer.writeByte(byArray[n]);
        byArray = data;
        n = fs++;
        serializer.writeByte(byArray[n]);
        if ((data[start + 1] & 64) == 0) {
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len = l;
            fs += NodeFullTextIndexRecord.varIntSize(len);
            assert (fs <= end);
            // An external string is handed to writeString with the session and its id, instead of
            // copying the 8 id bytes from the record.
            if (data[fs] == 0 && len > 0) {
                assert (len == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len);
            }
            // fs advances by the stored byte count, which is 8 for an external string, to reach
            // the next field.
            fs = fs + len;
        }
        if ((data[start + 1] & 128) == 0) {
            assert (fs < end);
            int l = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len = l;
            fs += NodeFullTextIndexRecord.varIntSize(len);
            assert (fs <= end);
            if (data[fs] == 0 && len > 0) {
                assert (len == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len);
            }
            fs = fs + len;
        }
        // The index and owner references are skipped by decoding each varlong and adding its
        // encoded size.
        long d = NodeFullTextIndexRecord.readVarLong(data, fs);
        fs += NodeFullTextIndexRecord.varLongSize(d);
        d = NodeFullTextIndexRecord.readVarLong(data, fs);
        fs += NodeFullTextIndexRecord.varLongSize(d);
        assert (fs < end);
        int l = NodeFullTextIndexRecord.varIntSizeAt(data, fs);
        int len = l;
        // The options varint is copied as raw bytes without a prefix; readInto reads it back with
        // readInt.
        serializer.writeBytes(data, fs, len);
        fs += len;
        if ((data[start + 1] & 32) == 0) {
            assert (fs < end);
            int l2 = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len2 = l2;
            fs += NodeFullTextIndexRecord.varIntSize(len2);
            assert (fs <= end);
            if (data[fs] == 0 && len2 > 0) {
                assert (len2 == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len2);
            }
            fs = fs + len2;
        }
        if ((data[start + 1] & 16) == 0) {
            assert (fs < end);
            int l3 = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len3 = l3;
            fs += NodeFullTextIndexRecord.varIntSize(len3);
            assert (fs <= end);
            if (data[fs] == 0 && len3 > 0) {
                assert (len3 == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len3);
            }
            fs = fs + len3;
        }
        if ((data[start + 1] & 8) == 0) {
            assert (fs < end);
            int l4 = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len4 = l4;
            fs += NodeFullTextIndexRecord.varIntSize(len4);
            assert (fs <= end);
            if (data[fs] == 0 && len4 > 0) {
                assert (len4 == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len4);
            }
            fs = fs + len4;
        }
        if ((data[start + 1] & 4) == 0) {
            assert (fs < end);
            int l5 = NodeFullTextIndexRecord.readVarInt(data, fs);
            int len5 = l5;
            fs += NodeFullTextIndexRecord.varIntSize(len5);
            assert (fs <= end);
            if (data[fs] == 0 && len5 > 0) {
                assert (len5 == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len5);
            }
            fs = fs + len5;
        }
        if ((data[start + 1] & 2) == 0) {
            // The last string has no prefix in the record, so its length is end - fs. The
            // serializer still writes it length-prefixed, like the others.
            int len6 = end - fs;
            assert (fs <= end);
            if (data[fs] == 0 && len6 > 0) {
                assert (len6 == 8);
                long stringId = NodeFullTextIndexRecord.readStringId(data, fs);
                NodeFullTextIndexRecord.writeString(serializer, this.getBaseSession(), stringId);
            } else {
                serializer.writeLengthPrefixedBytes(data, fs, len6);
            }
            fs = fs + len6;
        }
        // writeExtra follows the record fields, and readInto calls readExtra at the same point.
        this.writeExtra(serializer);
        return stack;
    }

    /**
     * Rebuilds a record from the stream writeInto produced. It reads the three header bytes and
     * allocates a record just large enough for placeholders. It copies the flags in and binds this
     * object to the new slot. Then it stores each present field through the lock-free store
     * methods, which grow the record as needed. The read order must match the write order in
     * writeInto.
     */
    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        int numflags = 3;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        BaseSession session = deserializer.getTypeSystem();
        // The minimum size is the header plus one byte per present prefixed string, one byte for
        // each reference and one for options. For example, with the name and the four middle
        // strings present and the description null, len = 3 + 1 + 3 + 4 = 11. The analyzer class
        // name adds nothing, because it has no prefix.
        int len = 3;
        if ((flags[1] & 64) == 0) {
            ++len;
        }
        if ((flags[1] & 128) == 0) {
            ++len;
        }
        ++len;
        ++len;
        ++len;
        if ((flags[1] & 32) == 0) {
            ++len;
        }
        if ((flags[1] & 16) == 0) {
            ++len;
        }
        if ((flags[1] & 8) == 0) {
            ++len;
        }
        if ((flags[1] & 4) == 0) {
            ++len;
        }
        PersistentObject owner = deserializer.peekOwner();
        // The slot is allocated next to nothing in particular but with the page number of the
        // owner returned by peekOwner, as allocate does with its owner argument.
        long ps = NodeFullTextIndexRecord.allocate(session, owner.getPageNumber(), len);
        Page page = NodeFullTextIndexRecord.getPageOf(session, ps);
        int slot = NodeFullTextIndexRecord.slotOf(ps);
        byte[] data = page.getDataForWrite();
        int offset = NodeFullTextIndexRecord.slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        // The flags must be copied before any store call, because each store method reads these
        // bits to decide which fields are present and where its own field starts.
        for (int i = 0; i < numflags; ++i) {
            data[start + i] = flags[i];
        }
        // setLocation must come before the stores, because they locate the record through getPage
        // and getSlot.
        this.setLocation(page, slot);
        if ((flags[1] & 64) == 0) {
            String value = deserializer.readString();
            this.storeName(value);
        }
        if ((flags[1] & 128) == 0) {
            String value = deserializer.readString();
            this.storeDescription(value);
        }
        // Options are always present, so an int is read unconditionally, between the description
        // and the element name, at the point where writeInto copied them.
        int value2 = deserializer.readInt();
        this.storeFlagIndex(value2);
        if ((flags[1] & 32) == 0) {
            String value3 = deserializer.readString();
            this.storeElementName(value3);
        }
        if ((flags[1] & 16) == 0) {
            String value3 = deserializer.readString();
            this.storeAttributeName(value3);
        }
        if ((flags[1] & 8) == 0) {
            String value3 = deserializer.readString();
            this.storeElementURI(value3);
        }
        if ((flags[1] & 4) == 0) {
            String value3 = deserializer.readString();
            this.storeAttributeURI(value3);
        }
        if ((flags[1] & 2) == 0) {
            String value3 = deserializer.readString();
            this.storeAnalyzerClassName(value3);
        }
        // readExtra consumes what writeExtra wrote after the record fields.
        this.readExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
        KeyIndex object = this.readChildNodeNoLock();
        NodeFullTextIndexRecord.collectObject(seen, todo, object);
        ContainerNode object2 = this.readOwnerNodeNoLock();
        NodeFullTextIndexRecord.collectObject(seen, todo, object2);
        this.collectChildren(seen, todo);
    }
}
