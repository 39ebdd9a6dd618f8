/*
 * Reads and writes a tree node record held in a slotted page. The record is a leading flags byte,
 * then up to three node references (parent, next, previous) stored as zigzag varlong deltas from
 * this object's id, then a varint ref count. Each accessor resolves the slot to its record bounds
 * and follows a forwarding reference if the record has moved. It then skips the present fields
 * that come before its own to find its offset. Setters resize the field in place with removeBytes
 * or makeRoom, and serialization and deserialization walk the fields through chained continuations
 * in the order parent, next, previous, ref count.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored tree node record. The first byte of the record holds flags: 0x40 marks a null parent,
 * 0x20 a null next and 0x10 a null previous reference; the fields present follow it, then the
 * reference count.
 */
public abstract class TreeNode extends PersistentObject {
	public TreeNode(Page slotpage, int slot) {
		super(slotpage, slot);
	}

	/**
	 * Wraps an existing page and slot as a BTreeNode view; nothing is read from the page here.
	 */
	public static BTreeNode ofSlot(Page slotpage, int slot) {
		return new BTreeNode(slotpage, slot);
	}

	public static BTreeNode ofSlotTyped(Page slotpage, int slot, int type) {
		return new BTreeNode(slotpage, slot);
	}

	/**
	 * Creates a fresh record near the owner's page, with parent, next and previous all marked
	 * null. The record's length comes from the field counter below.
	 */
	public static BTreeNode allocate(LibraryChildNode owner) {
		final BaseSession session = owner.getBaseSession();
		
		final int parentfield;
		final int nextfield;
		final int previousfield;
		final int refcountfield;
		// Each reference field is placed at offset 1, just past the flags byte, because all of
		// them start out absent; the counter then ends at 2, and that is the length passed to
		// allocate.
		int fields=1;
		parentfield=fields;
		nextfield=fields;
		previousfield=fields;
		refcountfield=fields;
		fields++;
		
		// allocate returns a packed page-and-slot value; getPageOf and slotOf split it back into
		// the page object and the slot index.
		long ps = allocate(session, owner.getPageNumber(), fields);
		Page slotpage = getPageOf(session, ps);
		int slot = slotOf(ps);
		final byte[] bytes = slotpage.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		// The slot table entry at offset holds the record's start; everything below is addressed
		// relative to it.
		int start=Page.readUnsignedShort(bytes, offset);
		bytes[start]=15;
		// parent, next and previous start out null
		bytes[start]|=0x40;
		bytes[start]|=0x20;
		bytes[start]|=0x10;
		return new BTreeNode(slotpage, slot);
	}

	/**
	 * Loads the owner's page by its id and wraps slot 0 of that page as the LibraryChildNode.
	 */
	public LibraryChildNode loadOwnerLibraryChild() {
		long id=getOwnerId();
		Page page=getBaseSession().getPage(id);
		return LibraryChildNode.forSlot(page, 0);
	}

	/**
	 * Returns the parent reference, or null when the 0x40 flag marks it absent. The parent is the
	 * first field, so no other field has to be skipped to reach it.
	 */
	private BTreeNode readParent() {
		// Pending session changes are flushed before the page bytes are read, so the read sees
		// them.
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		// The record's bounds come from two adjacent slot table shorts: start at offset and end
		// two bytes before it.
		int start = Page.readUnsignedShort(bytes, offset), end = Page.readUnsignedShort(bytes, offset - 2);
		// A record whose end is not past its start holds no live data, so any access reports
		// OBJECT_DEAD with the class, page and slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// the record has been moved; follow the forwarding reference
		if (bytes[start] <= -127) {
			// A flags byte of -128 stores the target as a varlong delta right after it, relative
			// to this object's id. Any other value at or below -127 takes the target from
			// getForwardedId().
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			// From here on, start and end describe the forwarded record, so field offsets are
			// computed inside it and not inside the forwarding stub.
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// An absent field occupies no bytes, so the flag alone decides the null result.
		if ((bytes[start] & 0x40) != 0)
			return null;
		int fs = start;
		fs++;
		assert fs < end;
		final long d = readVarLong(bytes, fs);
		final long diff = zigzagDecode(d);
		// The stored value is a delta from this object's id. For example, with this id at 1000 and
		// a decoded diff of -3, the target id is 997, which findPage and slotOf turn into a page
		// and a slot.
		final long id = getObjectId() + diff;
		final Page idpage = findPage(id);
		final int idslot = slotOf(id);
		return BTreeNode.ofSlot(idpage,idslot);
	}

	/**
	 * The public getter calls pin() before reading. The private *Internal variants skip that call
	 * and are what collectReferences and the deserialization continuations use.
	 */
	public BTreeNode getParent() {
		pin();
		return readParent();
	}

	private BTreeNode readParentInternal() {
		return readParent();
	}

	/**
	 * Sets or clears the parent reference, growing or shrinking the record by the change in
	 * encoded length.
	 */
	private void writeParent(BTreeNode value) {
		Page slotpage;
		byte[] bytes;
		int slot, offset, start, end;
		slotpage = getPage();
		// getDataForWrite is used instead of getData because the bytes below are modified in
		// place.
		bytes = slotpage.getDataForWrite();
		slot = getSlot();
		offset = slotOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// Zero in fo and oldlen means the field is currently absent. Zero cannot be a real field
		// offset, since fields always sit after the flags byte.
		int oldlen = 0;
		int fo = 0;
		// The null flag is cleared first so the field counts as present for the insert. On a null
		// value it is set again just below.
		if ((bytes[start] & 0x40) != 0)
			bytes[start] &= ~0x40;
		else {
			int fs = start;
			fs++;
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(bytes, fo);
		}
		// Writing null sets the flag again and removes any bytes the old reference used, so the
		// later fields close up behind it.
		if (value == null) {
			int fs = start;
			bytes[fs] |= 0x40;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			return;
		}
		final long diff = value.getObjectId() - getObjectId();
		// A delta of zero would make the node reference itself; the assertion rejects that case.
		assert diff != 0 : diff;
		final long d = zigzagEncode(diff);
		// The field was absent, so its offset is computed now: the parent always sits directly
		// after the flags byte.
		if (fo == 0) {
			int fs = start;
			fs++;
			fo = fs;
		}
		// Only the size difference is moved. For example, an old 3-byte delta replaced by a 1-byte
		// one removes 2 bytes at fo, and an absent field (oldlen 0) getting a 2-byte delta opens 2
		// bytes.
		final int len = varLongSize(d);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			// the record was moved to make room; locate it again
			final int relative = fo - start;
			// The record is resolved again from getPage and getSlot, including the forward check,
			// so its new start is found wherever makeRoom placed it.
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			if (bytes[start] <= -127) {
				long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
				slotpage = findPage(refps);
				bytes = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			// The field keeps its offset within the record, so it is rebased onto the record's new
			// start.
			fo = start + relative;
		}
		// The space at fo now matches varLongSize(d) exactly, so the write does not overrun the
		// next field.
		writeVarLong(bytes, fo, d);
	}

	/**
	 * The public setter calls unpin() before writing. The static write*Ref helpers reach
	 * writeParent without that call.
	 */
	public void setParent(BTreeNode value) {
		unpin();
		writeParent(value);
	}

	private void writeParentInternal(final BTreeNode value) {
		writeParent(value);
	}

	/**
	 * Returns the next reference, or null when flag 0x20 marks it absent. It is located after the
	 * parent field, if one is present.
	 */
	private BTreeNode readNext() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset), end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start] & 0x20) != 0)
			return null;
		int fs = start;
		fs++;
		// The parent delta is skipped only when present. For example, with a 2-byte parent the
		// next field starts at start+3, and with a null parent it starts at start+1.
		if ((bytes[start] & 0x40) == 0)
			fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		final long d = readVarLong(bytes, fs);
		final long diff = zigzagDecode(d);
		final long id = getObjectId() + diff;
		final Page idpage = findPage(id);
		final int idslot = slotOf(id);
		return BTreeNode.ofSlot(idpage,idslot);
	}

	public BTreeNode getNext() {
		pin();
		return readNext();
	}

	private BTreeNode readNextInternal() {
		return readNext();
	}

	/**
	 * Same steps as writeParent, except that the field offset lies after any parent delta and the
	 * null flag is 0x20.
	 */
	private void writeNext(BTreeNode value) {
		Page slotpage;
		byte[] bytes;
		int slot, offset, start, end;
		slotpage = getPage();
		bytes = slotpage.getDataForWrite();
		slot = getSlot();
		offset = slotOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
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
		int fo = 0;
		// Clearing 0x20 does not move other fields; the offset computation below only looks at the
		// parent flag.
		if ((bytes[start] & 0x20) != 0)
			bytes[start] &= ~0x20;
		else {
			int fs = start;
			fs++;
			if ((bytes[start] & 0x40) == 0)
				fs += varLongSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			bytes[fs] |= 0x20;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			return;
		}
		final long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		final long d = zigzagEncode(diff);
		// For a newly present field, the offset is computed after clearing the flag. It still
		// lands after the parent, because only the 0x40 bit matters for that skip.
		if (fo == 0) {
			int fs = start;
			fs++;
			if ((bytes[start] & 0x40) == 0)
				fs += varLongSizeAt(bytes, fs);
			fo = fs;
		}
		final int len = varLongSize(d);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			if (bytes[start] <= -127) {
				long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
				slotpage = findPage(refps);
				bytes = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarLong(bytes, fo, d);
	}

	public void setNext(BTreeNode value) {
		unpin();
		writeNext(value);
	}

	private void writeNextInternal(final BTreeNode value) {
		writeNext(value);
	}

	/**
	 * Returns the previous reference, or null when flag 0x10 marks it absent. Reaching it means
	 * skipping any parent and next deltas.
	 */
	private BTreeNode readPrevious() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset), end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start] & 0x10) != 0)
			return null;
		int fs = start;
		fs++;
		// Each earlier field adds its own encoded length. For example, a 2-byte parent and a null
		// next put previous at start+3.
		if ((bytes[start] & 0x40) == 0)
			fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 0x20) == 0)
			fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		final long d = readVarLong(bytes, fs);
		final long diff = zigzagDecode(d);
		final long id = getObjectId() + diff;
		final Page idpage = findPage(id);
		final int idslot = slotOf(id);
		return BTreeNode.ofSlot(idpage,idslot);
	}

	public BTreeNode getPrevious() {
		pin();
		return readPrevious();
	}

	private BTreeNode readPreviousInternal() {
		return readPrevious();
	}

	/**
	 * Same steps as writeParent for the third reference, with null flag 0x10 and an offset past
	 * any parent and next.
	 */
	private void writePrevious(BTreeNode value) {
		Page slotpage;
		byte[] bytes;
		int slot, offset, start, end;
		slotpage = getPage();
		bytes = slotpage.getDataForWrite();
		slot = getSlot();
		offset = slotOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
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
		int fo = 0;
		if ((bytes[start] & 0x10) != 0)
			bytes[start] &= ~0x10;
		else {
			int fs = start;
			fs++;
			if ((bytes[start] & 0x40) == 0)
				fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 0x20) == 0)
				fs += varLongSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(bytes, fo);
		}
		if (value == null) {
			int fs = start;
			bytes[fs] |= 0x10;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			return;
		}
		final long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		final long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs++;
			if ((bytes[start] & 0x40) == 0)
				fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 0x20) == 0)
				fs += varLongSizeAt(bytes, fs);
			fo = fs;
		}
		final int len = varLongSize(d);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			if (bytes[start] <= -127) {
				long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
				slotpage = findPage(refps);
				bytes = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarLong(bytes, fo, d);
	}

	public void setPrevious(BTreeNode value) {
		unpin();
		writePrevious(value);
	}

	private void writePreviousInternal(final BTreeNode value) {
		writePrevious(value);
	}

	/**
	 * The ref count has no null flag and is always present after the three references. It is read
	 * as a varint, not a varlong.
	 */
	private int readRefCount() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset), end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs++;
		if ((bytes[start] & 0x40) == 0)
			fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 0x20) == 0)
			fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 0x10) == 0)
			fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		// The assertion only checks that the count starts inside the record; the varint's own
		// encoding sets its length.
		return readVarInt(bytes, fs);
	}

	public int getRefCount() {
		pin();
		return readRefCount();
	}

	/**
	 * Replaces the ref count. The field always exists, so its old encoded size is always measured,
	 * and there is no null branch.
	 */
	private void writeRefCount(int value) {
		Page slotpage;
		byte[] bytes;
		int slot, offset, start, end;
		slotpage = getPage();
		bytes = slotpage.getDataForWrite();
		slot = getSlot();
		offset = slotOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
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
		int fo = 0;
		int fs = start;
		fs++;
		if ((bytes[start] & 0x40) == 0)
			fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 0x20) == 0)
			fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 0x10) == 0)
			fs += varLongSizeAt(bytes, fs);
		fo = fs;
		assert fo < end;
		oldlen = varIntSizeAt(bytes, fo);
		// For example, if the count grows from a 1-byte to a 2-byte encoding, makeRoom opens 1
		// byte at fo before writeVarInt runs.
		final int len = varIntSize(value);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			final int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			if (bytes[start] <= -127) {
				long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
				slotpage = findPage(refps);
				bytes = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarInt(bytes, fo, value);
	}

	public void setRefCount(int value) {
		unpin();
		writeRefCount(value);
	}

	private void writeRefCountInternal(final int value) {
		writeRefCount(value);
	}

    /**
     * Starts serializing the record: it writes the flags byte as stored, then queues the parent
     * (if present) and a continuation that handles the remaining fields.
     */
    @Override
    public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		final int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		if (bytes[start] <= -127) {
			final long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			final int s2 = slotOf(refps);
			assert s2 < Page.readUnsignedShort(bytes, 27) : s2;
			offset = slotOffset(bytes, s2);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		// The whole flags byte goes out first, so the reader knows from it which reference fields
		// and types follow.
		int value=bytes[fs];
		serializer.writeByte((byte)value);
		fs++;
		if ((bytes[start] & 0x40) == 0) {
			final long d = readVarLong(bytes, fs);
			// fs is advanced past the parent delta so the continuation resumes at the next field.
			fs += varLongSize(d);
			final long diff = zigzagDecode(d);
			final long id = getObjectId() + diff;
			final Page idpage = findPage(id);
			final int idslot = slotOf(id);
			final BTreeNode target = BTreeNode.ofSlot(idpage,idslot);
			// The continuation is pushed before the parent's ObjectTypeWriter, so the writer sits
			// on top of it.
			stack = new SerializerContinuationParent(slotpage,start,end,fs,stack);
			stack = new ObjectTypeWriter(target,stack);
		} else
			stack = new SerializerContinuationParent(slotpage,start,end,fs,stack);
        return stack;
    }

    @Override
    public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
        byte[] flags=new byte[1];
        for (int i=0;i<flags.length;i++)
			flags[i]=deserializer.readByte();
        final BaseSession session=deserializer.getTypeSystem();
        // The size estimate counts the flags byte, one byte per present reference and one for the
        // ref count. For example, flags with all three references null give 2. Later writes resize
        // the fields through makeRoom.
        int len=1;
		if ((flags[0] & 0x40) == 0)
			len++;
		if ((flags[0] & 0x20) == 0)
			len++;
		if ((flags[0] & 0x10) == 0)
			len++;
        len++;
		// The owner on top of the deserializer's stack decides the page near which the new record
		// is allocated.
		final PersistentObject owner=deserializer.peekOwner();
        long ps = allocate(session, owner.getPageNumber(), len);
		Page slotpage = getPageOf(session, ps);
		int slot = slotOf(ps);
		int offset,start;
		byte[] bytes;
		bytes = slotpage.getDataForWrite();
		offset = slotOffset(bytes, slot);
		start = Page.readUnsignedShort(bytes, offset);
		for (int i=0;i<flags.length;i++)
			bytes[start + i] = flags[i];
		// The object is bound to its new slot before any continuation runs, so the write*Ref calls
		// in them reach this record.
		setLocation(slotpage, slot);
		if ((flags[0] & 0x40) == 0) {
			// A type byte of -128 stands for no object in the stream. Any other type builds a
			// BTreeNode without a page, pushed as a SerializedStackEntry above the continuation
			// that later stores its reference.
			int type=deserializer.readByte();
			if (type == -128)
				stack = new DeserializerContinuationParent(null,flags,stack);
			else {
				final BTreeNode value=BTreeNode.ofSlotTyped(null,0,type);
				stack = new DeserializerContinuationParent(value, flags, stack);
				stack = new SerializedStackEntry(value, stack);
			}
		} else
			stack = new DeserializerContinuationParent(null, flags, stack);
        return stack;
    }

    /**
     * Runs after the next target has been read: it stores the next reference, then reads the
     * previous field's type byte and queues the previous step.
     */
    private class DeserializerContinuationNext extends Continuation {
        private final BTreeNode value;
        private final byte[] flags;

        public DeserializerContinuationNext(BTreeNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                writeNextRef(TreeNode.this, value);
            }
			if ((flags[0] & 0x10) == 0) {
				int type=deserializer.readByte();
				if (type == -128)
					stack = new DeserializerContinuationPrevious(null, flags, stack);
				else {
					final BTreeNode value2=BTreeNode.ofSlotTyped(null,0,type);
					stack = new DeserializerContinuationPrevious(value2, flags, stack);
					stack = new SerializedStackEntry(value2, stack);
				}
			} else
				stack = new DeserializerContinuationPrevious(null, flags, stack);
            return stack;
        }
    }

    /**
     * Runs after the parent target has been read: it stores the parent reference, then reads the
     * next field's type byte and queues the next step.
     */
    private class DeserializerContinuationParent extends Continuation {
        private final BTreeNode value;
        private final byte[] flags;

        public DeserializerContinuationParent(BTreeNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                writeParentRef(TreeNode.this, value);
            }
			if ((flags[0] & 0x20) == 0) {
				int type=deserializer.readByte();
				if (type == -128)
					stack = new DeserializerContinuationNext(null, flags, stack);
				else {
					final BTreeNode value2=BTreeNode.ofSlotTyped(null,0,type);
					stack = new DeserializerContinuationNext(value2, flags, stack);
					stack = new SerializedStackEntry(value2, stack);
				}
			} else
				stack = new DeserializerContinuationNext(null, flags, stack);
            return stack;
        }
    }

    /**
     * Last deserialization step: it stores the previous reference, reads the ref count as an int,
     * then hands the rest of the stream to readExtra.
     */
    private class DeserializerContinuationPrevious extends Continuation {
        private final BTreeNode value;
        private final byte[] flags;

        public DeserializerContinuationPrevious(BTreeNode value, byte[] flags, Continuation stack) {
            super(stack);
            this.value = value;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
            if (value != null) {
                writePreviousRef(TreeNode.this, value);
            }
			int value;
			value = deserializer.readInt();
			writeRefCountRef(TreeNode.this, value);
            TreeNode.this.readExtra(deserializer);
            return stack;
        }
    }

	/**
	 * Reports the three references through the pin-free internal readers; null references are
	 * passed to collectObject as they are. Child objects are added afterwards by collectChildren.
	 */
	@Override
    public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		{
			final BTreeNode value=readParentInternal();
            collectObject(seen, todo, value);
        }
		{
			final BTreeNode value=readNextInternal();
            collectObject(seen, todo, value);
        }
		{
			final BTreeNode value=readPreviousInternal();
            collectObject(seen, todo, value);
        }
		collectChildren(seen, todo);
    }

	/**
	 * These static helpers let the deserialization continuations write a field without going
	 * through the public setters and their unpin() call.
	 */
	public static void writeParentRef(TreeNode node,final BTreeNode value) {
		node.writeParentInternal(value);
	}

	public static void writeNextRef(TreeNode node,final BTreeNode value) {
		node.writeNextInternal(value);
	}

	public static void writePreviousRef(TreeNode node,final BTreeNode value) {
		node.writePreviousInternal(value);
	}

	public static void writeRefCountRef(TreeNode node,final int value) {
		node.writeRefCountInternal(value);
	}

	/**
	 * Runs after the parent step: it writes the next reference if flag 0x20 is clear, then queues
	 * the step for previous.
	 */
	private class SerializerContinuationParent extends SerializerContinuation {
		public SerializerContinuationParent(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			final byte[] bytes = slotPage.getData();
			if ((bytes[start] & 0x20) == 0) {
				// freeSpace is used as the read cursor inside the record; it starts where the
				// previous step stopped and advances by the delta's encoded length.
				final long d = readLongAt(bytes,freeSpace);
				freeSpace += encodedLength(d);
				final long diff = deltaOf(d);
				final long id = TreeNode.this.getObjectId() + diff;
				{
					final Page idpage = pageOf(TreeNode.this, id);
					final int idslot = slotOfId(id);
					final BTreeNode value = BTreeNode.ofSlot(idpage, idslot);
					// Pushing the next continuation before the ObjectTypeWriter leaves the writer
					// on top of it, which matches the order used in writeInto.
					stack = new SerializerContinuationNext(slotPage, start, end, freeSpace, stack);
					stack = new ObjectTypeWriter(value, stack);
				}
			} else
				stack = new SerializerContinuationNext(slotPage, start, end, freeSpace, stack);
			return stack;
		}
	}

	/**
	 * Runs after the next step: it writes the previous reference if flag 0x10 is clear, then
	 * queues the ref count step.
	 */
	private class SerializerContinuationNext extends SerializerContinuation {
		public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			final byte[] bytes = slotPage.getData();
			if ((bytes[start] & 0x10) == 0) {
				final long d = readLongFrom(bytes, freeSpace);
				freeSpace += decodedLength(d);
				final long diff = deltaFromValue(d);
				final long id = TreeNode.this.getObjectId() + diff;
				{
					final Page idpage = pageOfValue(TreeNode.this, id);
					final int idslot = slotOfValue(id);
					final BTreeNode value = BTreeNode.ofSlot(idpage, idslot);
					stack = new SerializerContinuationPrevious(slotPage, start, end, freeSpace, stack);
					stack = new ObjectTypeWriter(value, stack);
				}
			} else
				stack = new SerializerContinuationPrevious(slotPage, start, end, freeSpace, stack);
			return stack;
		}
	}

	/**
	 * Final serialization step: it copies the ref count's encoded bytes as they are stored, then
	 * appends writeExtra output.
	 */
	private class SerializerContinuationPrevious extends SerializerContinuation {
		public SerializerContinuationPrevious(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			final byte[] bytes = slotPage.getData();
			assert freeSpace < end;
			// readIntAt returns the encoded length of the varint at freeSpace. That length is the
			// number of raw bytes copied.
			int len = readIntAt(bytes, freeSpace);
			serializer.writeBytes(bytes, freeSpace, len);
			freeSpace+=len;
			TreeNode.this.writeExtra(serializer);
			return stack;
		}
	}

	/**
	 * The static helpers below give the inner continuations short names for the PersistentObject
	 * varint, zigzag and page lookup routines.
	 */
	public static long readLongAt(byte[] bytes,int position){
		return readVarLong(bytes, position);
	}

	public static int encodedLength(long value){
		return varLongSize(value);
	}

	public static long deltaOf(long value){
		return zigzagDecode(value);
	}

	public static Page pageOf(TreeNode node,long value){
		return node.findPage(value);
	}

	public static int slotOfId(long value){
		return slotOf(value);
	}

	public static long readLongFrom(byte[] bytes,int position){
		return readVarLong(bytes, position);
	}

	public static int decodedLength(long value){
		return varLongSize(value);
	}

	public static long deltaFromValue(long value){
		return zigzagDecode(value);
	}

	public static Page pageOfValue(TreeNode node,long value){
		return node.findPage(value);
	}

	public static int slotOfValue(long value){
		return slotOf(value);
	}

	/**
	 * Returns the byte length of the varint at position, as given by varIntSizeAt, and not the
	 * decoded value.
	 */
	public static int readIntAt(byte[] bytes,int position){
		return varIntSizeAt(bytes, position);
	}
}
