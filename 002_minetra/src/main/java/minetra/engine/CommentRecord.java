/*
 * Keeps tree-node records that hold text in slotted pages. Each record is a flag byte, then up to
 * three variable-length id deltas (previous sibling, next sibling, first child), then the content.
 * The content is either inline UTF-8 or the 8-byte id of a string stored elsewhere. Every accessor
 * looks up the slot's start and end, rejects a dead slot, follows a stub to its target record,
 * then steps over the optional fields by testing flag bits. Public getters and setters take the
 * read or write lock and delegate to private read/write helpers; the peek and store helpers skip
 * the lock. readInto must allocate the slot and call setLocation before storeContent writes the
 * text.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Flag byte bits: 0x01 means the previous sibling is id-1 and its field is omitted; 0x02 means no
 * first child; 0x04 means the next sibling is id+1; 0x08 means no next sibling; 0x10 is read-only;
 * bits 5-7 hold the type. The next-sibling field exists only when both 0x04 and 0x08 are clear,
 * and fields always appear in the order previous, next, first child, content.
 */
public abstract class CommentRecord extends CharacterDataNode {
	//-------------------------------------------------------------------------

	public CommentRecord(Page page, int slot) {
		super(page, slot);
	}

	//-------------------------------------------------------------------------

	public static CommentNode createRecord(DocumentNode owner, int Type, String Content) {
		// Builds a fresh record in a slot near the owner's page, with no next sibling and no first
		// child, and the text stored either inline or as a string id.
		BaseSession session = owner.getSession();

		// Record offsets: the flag byte is at 0 and one byte follows for the previous-sibling
		// field, so content starts at 2. The other link fields are omitted because the flags below
		// mark them absent. For 10 bytes of UTF-8 text, len ends at 2 + 10 = 12.
		int len = 1;
		int parentRef = len++;
		int nextSiblingRef = len;
		int prevSiblingRef = len;
		int content = len;
		int contentLength = 0;
		boolean bigContent = false;

		contentLength = Page.getUtf8Length(Content);
		// Text longer than half a page is kept out of line and replaced by its 8-byte id. With a
		// 4096-byte page, 3000 bytes of text give len = 2 + 8 = 10.
		if (contentLength > session.getPageSize()/2) {
			bigContent = true;
			contentLength = 8;
		}

		len += contentLength;

		// allocate returns one value from which getPageOf and slotOf recover the page and the
		// slot.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);

		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		// The slot table entry holds the record's start offset; the other accessors read its end
		// offset from the two bytes before it.
		int start = Page.readUnsignedShort(data, offset);

		// attributes offset 0, size: 1 bytes.
		// type in bits 5-7, no next sibling (0x08), no first child (0x02)
		data[start] = 0b00000000;
		// Only the low three bits of Type are kept, so a Type of 9 is stored as 1.
		data[start] |= (Type&7) << 5;
		data[start] |= 8;
		data[start] |= 2;

		if (bigContent) {
			// The write buffer is fetched again after createString, and the id is written into
			// that buffer.
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, Content);
			data = page.getDataForWrite();
			writeStringId(data, start + content, stringId);
		} else
			Page.writeString(data, start + content, Content);

		return new CommentNode(page, slot);
	}

	//-------------------------------------------------------------------------

	@Override
	public DocumentNode getDocument() {
		// The document record is slot 0 of the owner's page.
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return DocumentNode.get(page, 0);
	}

	//-------------------------------------------------------------------------

	@Override
	public boolean getReadOnly() {
		// Returns bit 0x10 of the flag byte of the resolved record.
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		// A slot whose end offset is not past its start holds no bytes and is reported as a dead
		// object.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		// stub record: the real data lives elsewhere
		if (data[start] <= -127) {
			// A first byte of -128 means the stub stores a zigzag delta from this object's id;
			// -127 means the target comes from getForwardedId(). Every accessor below repeats this
			// redirect before touching the flags.
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int fs = start;
		// bit 0x10: read-only
		return (data[fs] & 0x10) != 0;
	}

	//-------------------------------------------------------------------------

	@Override
	public void setReadOnly(boolean v) {
		// Both the stub page and the target page are opened for writing, so the flag change lands
		// on the resolved record.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int fs = start;
		if (v)
			data[fs] |= 0x10;
		else
			data[fs] &= ~0x10;
	}

	//-------------------------------------------------------------------------

	private PersistentNode readPreviousSibling() {
		// Returns the node whose id is this object's id plus a delta. Bit 0x01 gives -1; otherwise
		// the delta comes from the varlong right after the flag byte. For example, with this id at
		// 100 and a stored delta decoding to -4, the result is object 96.
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		long diff;
		// bit 0x01: previous sibling is the immediately preceding object
		if ((data[start] & 1) != 0)
			diff = -1L;
		else {
			int fs = start + (0);
			fs += 1;
			assert (fs < end);
			long d = readVarLong(data, fs);
			// A stored 0 is how writePreviousSibling records a null previous sibling.
			if (d == 0)
				return null;
			diff = zigzagDecode(d);
		}
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	@Override
	public PersistentNode getPreviousSibling() {
		// Takes the read lock, then delegates to the unlocked reader.
		ensureReadLock();
		return readPreviousSibling();
	}

	//-------------------------------------------------------------------------

	private PersistentNode peekPreviousSibling() {
		// Same read with no lock taken; collectReferences uses it.
		return readPreviousSibling();
	}

	//-------------------------------------------------------------------------

	private void writePreviousSibling(PersistentNode value) {
		// Stores the previous sibling as the cheapest form: bit 0x01 for id-1, a zero varlong for
		// null, or a zigzagEncode delta otherwise. The field is resized in place to fit.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		// fo of 0 means the field is currently absent. Clearing bit 0x01 first makes the field
		// count as present for the write below.
		int oldlen = 0;
		int fo = 0;
		if ((data[start] & 1) != 0) {
			data[start] &= ~1;  
		} else {
			int fs = start + (0);
			fs += 1; 
			fo = fs;
			assert fo < end;
			// oldlen is the field's width in bytes, as the skipping code steps over it.
			oldlen = varLongSizeAt(data, fo);
		}

		long d;
		if (value == null)
			d = 0L;
		else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			// A neighbour at id-1 needs no bytes: set the bit and drop any old field.
			if (diff == -1) {
				int fs = start + (0);
				data[fs] |= 1;
				if (oldlen != 0)
					removeBytes(data, slot, fo, oldlen);
				return;
			}
			d = zigzagEncode(diff);
		}


        // An absent field is inserted right after the flag byte, the only field that can precede
        // it.
        if (fo == 0)
        	fo = start + (0) + 1;
        int len = varLongSize(d);
        // The field shrinks or grows to the new varlong width. Growing can relocate the record,
        // which makeRoom signals by returning true.
        if (len < oldlen)
        	removeBytes(data, slot, fo, oldlen-len);
        else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			// the record moved: locate it again
			int relative = fo-start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
	
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
	
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert (end > start);
			}
			// The field keeps its distance from the record start, for example 1 byte after the
			// flag byte, in the relocated record.
			fo = start + relative;
        }
        writeVarLong(data, fo, d);
	}

	@Override
	public void setPreviousSibling(PersistentNode value) {
		// Takes the write lock, then delegates to the unlocked writer.
		ensureWriteLock();
		writePreviousSibling(value);
	}

	//-------------------------------------------------------------------------

	private PersistentNode readNextSibling() {
		// Bit 0x08 is tested before 0x04, so "no next sibling" wins if both are set. Otherwise the
		// delta is +1 or the varlong stored after the previous-sibling field.
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		// bit 0x08: no next sibling; bit 0x04: next sibling is the following object
		if ((data[start] & 8) != 0)
			return null;
		long diff;
		if ((data[start] & 4) != 0)
			diff = 1L;
		else {
			int fs = start + (0);
			fs += 1; 
			// The previous-sibling field is skipped only when bit 0x01 is clear. A 2-byte previous
			// delta puts the next-sibling delta at start+3.
			if ((data[start] & 1) == 0) { 
				fs += varLongSizeAt(data, fs);}
			assert (fs < end);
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
		// Takes the read lock, then delegates to the unlocked reader.
		ensureReadLock();
		return readNextSibling();
	}

	//-------------------------------------------------------------------------

	private PersistentNode peekNextSibling() {
		// Same read with no lock taken; collectReferences uses it.
		return readNextSibling();
	}

	//-------------------------------------------------------------------------

	private void writeNextSibling(PersistentNode value) {
		// Stores the next sibling as bit 0x08 for null, bit 0x04 for id+1, or a delta field placed
		// after the previous-sibling field.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int oldlen = 0;
		int fo = 0;
		// Clearing either shortcut bit leaves fo at 0, which marks the field as absent so it is
		// inserted below.
		if ((data[start] & 8) != 0) {
			data[start] &= ~8;  
		} else if ((data[start] & 4) != 0) {
			data[start] &= ~4;  
		} else {
			int fs = start + (0);
			fs += 1; 
			if ((data[start] & 1) == 0) { 
				fs += varLongSizeAt(data, fs);}
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}

		// Null sets bit 0x08 and removes the field. Unlike the previous sibling, no zero value is
		// kept.
		if (value == null) {
			int fs = start + (0);
			data[fs] |= 8;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}

		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		// A neighbour at id+1 is recorded by bit 0x04 alone, and any old field is dropped.
		if (diff == 1) {
			int fs = start + (0);
			data[fs] |= 4;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}

		long d = zigzagEncode(diff);


        // The insert position is after the flag byte and after the previous-sibling field when bit
        // 0x01 is clear.
        if (fo == 0) {
        	fo = start + (0) + 1; 
			if ((data[start] & 1) == 0) { 
				fo += varLongSizeAt(data, fo);}}
        int len = varLongSize(d);
        if (len < oldlen)
        	removeBytes(data, slot, fo, oldlen-len);
        else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo-start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
	
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
	
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert (end > start);
			}
			fo = start + relative;
        }
        writeVarLong(data, fo, d);
	}

	@Override
	public void setNextSibling(PersistentNode value) {
		// Takes the write lock, then delegates to the unlocked writer.
		ensureWriteLock();
		writeNextSibling(value);
	}

	//-------------------------------------------------------------------------

	private PersistentNode readFirstChild() {
		// Reads the first-child field, which follows both sibling fields when they are present.
		// Bit 0x02 means the field is absent and null is returned.
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		// bit 0x02: no first child
		if ((data[start] & 2) != 0)
			return null;
		int fs = start + (0);
		fs += 1;
		if ((data[start] & 1) == 0) { 
			fs += varLongSizeAt(data, fs);}
		// The next-sibling field occupies bytes only when neither 0x08 nor 0x04 is set.
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
			fs += varLongSizeAt(data, fs);}
		assert (fs < end);
		long d = readVarLong(data, fs);
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	@Override
	public PersistentNode getParent() {
		// Takes the read lock and returns the node from readFirstChild, the field governed by bit
		// 0x02.
		ensureReadLock();
		return readFirstChild();
	}

	//-------------------------------------------------------------------------

	private PersistentNode peekFirstChild() {
		// Same read with no lock taken; collectReferences uses it.
		return readFirstChild();
	}

	//-------------------------------------------------------------------------

	private void writeFirstChild(PersistentNode value) {
		// Stores the field governed by bit 0x02. Null sets the bit and removes the bytes; any
		// other value is stored as a delta after the sibling fields.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int oldlen = 0;
		int fo = 0;
		// Clearing 0x02 leaves fo at 0, meaning the field must be inserted.
		if ((data[start] & 2) != 0) {
			data[start] &= ~2;  
		} else {
			int fs = start + (0);
			fs += 1; 
			if ((data[start] & 1) == 0) { 
				fs += varLongSizeAt(data, fs);}
			if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
				fs += varLongSizeAt(data, fs);}
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}

		if (value == null) {
			int fs = start + (0);
			data[fs] |= 2;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}

		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		// There is no shortcut bit for this field, so every non-null value, even a delta of 1, is
		// stored as a varlong.
		long d = zigzagEncode(diff);


        // The insert position skips every sibling field that is present, in the same order
        // readFirstChild uses.
        if (fo == 0) {
        	fo = start + (0) + 1; 
			if ((data[start] & 1) == 0) { 
				fo += varLongSizeAt(data, fo);}
			if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
				fo += varLongSizeAt(data, fo);}}
        int len = varLongSize(d);
        if (len < oldlen)
        	removeBytes(data, slot, fo, oldlen-len);
        else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo-start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
	
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
	
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert (end > start);
			}
			fo = start + relative;
        }
        writeVarLong(data, fo, d);
	}

	@Override
	public void setParent(PersistentNode value) {
		// Takes the write lock and stores value through writeFirstChild, the field governed by bit
		// 0x02.
		ensureWriteLock();
		writeFirstChild(value);
	}

	//-------------------------------------------------------------------------

	private String readContent() {
		// Content runs from the end of the last present link field to the record's end offset.
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int fs = start;
		fs += 1;
		if ((data[start] & 1) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 2) == 0) { 
			fs += varLongSizeAt(data, fs);}
		int stringend = end;
		int stringstart = fs;
		assert (stringstart <= end);
		assert (stringend <= end);
		// a leading zero byte marks an 8-byte id of a separately stored large string
		if (data[stringstart] == 0 && stringend > stringstart) {
			assert (stringend-stringstart == 8);
			long stringId = readStringId(data, stringstart);
			return readString(getBaseSession(), stringId);
		}
		// An empty range, where start equals end, decodes the inline bytes as empty text.
		return Page.decodeString(data, stringstart, stringend);
	}

	@Override
	public String getContent() {
		// Takes the read lock, then delegates to the unlocked reader.
		ensureReadLock();
		return readContent();
	}

	//-------------------------------------------------------------------------

	private void writeContent(String value) {
		// Replaces the content, choosing inline or out-of-line storage by the new text's UTF-8
		// length, and resizes the content area to match.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		// wasBigString stays 0 when the old content was inline; otherwise it holds the old string
		// id.
		int oldlen = 0;
		int fo = 0;
		long wasBigString = 0;
		int fs = start;
		fs += 1;
		if ((data[start] & 1) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 2) == 0) { 
			fs += varLongSizeAt(data, fs);}
		fo = fs;
		// The old width is everything from the content start to the record end, so an out-of-line
		// id counts as 8 bytes.
		int stringlength = end - fo;
		int stringstart = fo;
		oldlen = stringlength;assert (stringlength >= 0);assert (stringstart <= end);
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : stringlength;
			wasBigString = readStringId(data, stringstart);
		}

		int len = Page.getUtf8Length(value);
		boolean bigString = false;
		// The new width uses the same half-page rule as createRecord, so 3000 bytes on a 4096-byte
		// page become 8.
		if (len > getPageSize()/2) {
			bigString = true;
			len = 8;
		}
        // Same resize pattern as the link fields: trim or make room, and re-resolve the record if
        // it moved.
        if (len < oldlen)
        	removeBytes(data, slot, fo, oldlen-len);
        else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo-start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
	
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
	
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? getObjectId() +  zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert (end > start);
			}
			fo = start + relative;
        }
        // When an id is already stored, appendString is called with that id and the 8 bytes are
        // left as they are. Otherwise createString returns a new id, which is written at fo.
        if (bigString) {
        	if (wasBigString != 0)
        		appendString(getBaseSession(), getOwnerId(), wasBigString, value);
        	else {
        		long stringId = createString(getBaseSession(), getOwnerId(), value);
        		writeStringId(slotpage.getDataForWrite(), fo, stringId);
        	}
        } else {
        	// Returning to inline storage frees the old string first, then fetches the write
        	// buffer again before the text is written.
        	if (wasBigString != 0) {
        		freeString(getBaseSession(), getOwnerId(), wasBigString);
        		data = slotpage.getDataForWrite();
        	}
        	Page.writeString(data, fo, value);
        }
	}

	@Override
	public void setContent(String value) {
		// Takes the write lock, then delegates to the unlocked writer.
		ensureWriteLock();
		writeContent(value);
	}

	//-------------------------------------------------------------------------

	private void storeContent(String value) {
		// Writes the content with no lock taken; readInto calls this after setLocation.
		writeContent(value);
	}

	//-------------------------------------------------------------------------

	@Override
	public void releaseLargeContent() {
		// Frees the out-of-line string behind this record, if any. Only reads the record, so the
		// stored id bytes stay in place.
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int fs = start; fs++;
		if ((data[start] & 1) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) { 
			fs += varLongSizeAt(data, fs);}
		if ((data[start] & 2) == 0) { 
			fs += varLongSizeAt(data, fs);}
		int stringstart = fs;
		int stringlength = end - stringstart;
		assert (stringstart <= end);
		// Inline content, or empty content, frees nothing.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8) : stringlength;
			long stringId = readStringId(data, stringstart);
			freeString(getBaseSession(), getOwnerId(), stringId);
		}
	}

	//-------------------------------------------------------------------------

	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		// Writes the flag byte and the content only. The link deltas are skipped, and the flag
		// byte is rewritten to say no next sibling, no first child, and a previous-sibling field
		// present.
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);

		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start] <= -127) {
			long refps = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(data, 27)) : ""+slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert (end > start);
		}

		int fs = start;
		// After a stub is followed, this is the resolved record's flag byte, so the stub marker
		// itself is never serialized.
		int value = data[fs];  // Just a byte


		// Serialized flags: no next sibling, no first child, previous sibling stored explicitly
		value |= 8;
		value &= ~4;

		value |= 2;
		value &= ~1;

		// Stored flags of 0x55 serialize as 0x5A: the type and read-only bits survive while the
		// four link bits are forced.
		serializer.writeByte((byte)value);
		fs += 1;

		// Each present link field is stepped over by its varlong width to reach the content.
		if ((data[start] & 1) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);}

		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);}

		if ((data[start] & 2) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);}
		int stringlength = end - fs;
		int stringstart = fs;
		assert (stringstart <= end);
		// An out-of-line string is written through writeString; inline text goes out as
		// length-prefixed raw bytes.
		if (data[stringstart] == 0 && stringlength > 0) {
			assert (stringlength == 8);
			long stringId = readStringId(data, stringstart);
			writeString(serializer, getBaseSession(), stringId);
		} else
			serializer.writeLengthPrefixedBytes(data, stringstart, stringlength);
		fs += stringlength;


		// writeExtra runs after the content, so readInto calls readExtra in the same position.
		writeExtra(serializer);
		return stack;
	}

	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		// Rebuilds a record from the form writeInto produces: flag byte, then content, then
		// extras.
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}

		BaseSession session = deserializer.getTypeSystem();
		// The allocation holds the flag byte plus one byte per link field the flags mark present.
		// With flags from writeInto (0x08 and 0x02 set, 0x01 clear), len = 1 + 1 = 2.
		int len = 1;
        if ((flags[0] & 1) == 0 ) len++;
        if ((flags[0] & 8) == 0 && (flags[0] & 4) == 0) len++;
        if ((flags[0] & 2) == 0 ) len++;
		// The new record is allocated near the page of the owner on top of the deserializer's
		// owner stack.
		PersistentObject owner = deserializer.peekOwner();

		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);

		for (int i = 0; i < numflags; i++) {
			data[start+i] = flags[i];
		}

    	// writeContent locates the record through getPage and getSlot, so the location must be set
    	// before the content is stored.
    	setLocation(page, slot);

		String value = deserializer.readString();
	    storeContent(value);

	    readExtra(deserializer);
		return stack;
	}

	//-------------------------------------------------------------------------

	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		// Adds the previous sibling, next sibling and the field read by readFirstChild to the
		// traversal, then any children, using the lock-free peek readers.
		PersistentNode object = peekPreviousSibling();
		collectObject(seen, todo, object);
		PersistentNode object1 = peekNextSibling();
		collectObject(seen, todo, object1);
		PersistentNode object2 = peekFirstChild();
		collectObject(seen, todo, object2);
		collectChildren(seen, todo);
	}

	//-------------------------------------------------------------------------
}
