/*
 * Stores and edits a tree header record packed into one slot of a slotted page. The record holds
 * two flag bytes, then variable-length fields for the root page, key type, value type and value
 * size. After those come an optional key count, an optional node count and an optional relative
 * reference to the head of a key type list. Each accessor first resolves the slot's byte range and
 * follows a forwarding stub to the slot that really holds the fields, then skips past the fields
 * before its own. Public getters and setters take the read or write lock, while the private put
 * and peek variants do not lock; deserialization and reference collection use those variants.
 * writeInto and readInto copy the record to and from a serializer, pushing the referenced list
 * head and any extra data onto a stack of continuations.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Each instance is a view bound to a page and a slot, and every field lives in that page's bytes
 * rather than in Java fields. Field order after the two flag bytes is: root page varlong, key type
 * varint, value type varint, value size varint, key count varlong (absent when flag bit 64 is
 * set), node count varlong (absent when bit 32 is set), and list head varlong (absent when bit 128
 * is set).
 */
public abstract class TreeHeaderCell extends KeyIndex {
	
	/**
	 * Only records the location through the superclass; the record bytes must already exist in
	 * that slot.
	 */
	public TreeHeaderCell(Page page, int slot) {
		super(page, slot);
	}
	
	/**
	 * Allocates a new record next to the owner's page and writes its fixed fields, returning a
	 * ConcurrentIndex bound to the new page and slot.
	 */
	public static ConcurrentIndex create(ContainerNode owner, int Type, long Rootpage, int Keytype, int Valuesize) {
		BaseSession session = owner.getSession();
		// Format fields
		int len = 2;
		final int offsetRootpage = len; len += varLongSize(Rootpage);
		final int offsetKeytype = len; len += varIntSize(Keytype);
		// The value type, key count and node count each get one reserved byte here; create writes
		// none of the three.
		final int offsetValuetype = len; len += 1;
		final int offsetValuesize = len; len += varIntSize(Valuesize);
		final int offsetNumberOfKeys = len; len += 1;
		final int offsetNumberOfNodes = len; len += 1;
		final int offsetKeyTypeListHead = len;
		// allocate returns one packed long that getPageOf and slotOf split into a page and a slot.
		// The owner's page number is passed alongside the needed length.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		// Write data
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		// The slot table entry gives the record's start offset inside the page array, so all
		// writes below are relative to start.
		int start = Page.readUnsignedShort(data, offset);
		{
			data[start] = 0;
			// Masking Type with 127 keeps the first flag byte between 0 and 127, so a fresh record
			// can never look like a forwarding stub, which is marked by -128 or -127.
			data[start] |= (Type&127)<<0;
			// 31 leaves bits 64 and 32 clear, so the key count and node count are marked present
			// and their reserved bytes count as fields.
			data[start+1] = 31;
		}
		writeVarLong(data, start+offsetRootpage, Rootpage);
		writeVarInt(data, start+offsetKeytype, Keytype);
		writeVarInt(data, start+offsetValuesize, Valuesize);
		// Worked value: 31 | 128 is 159, stored as the signed byte -97. readKeyTypeListHead sees
		// (-97 & -128) != 0 and returns null, while the & 64 and & 32 tests are still zero.
		data[start+1] |= 128; // no key type list head yet
		// Return cell object
		return new ConcurrentIndex(page, slot);
	}
	
	/**
	 * Reads the owner id, fetches that page through the session and loads the container node from
	 * slot 0 of it.
	 */
	public ContainerNode getTree() {
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return ContainerNode.loadNode(page, 0);
	}
	
	/**
	 * flushSession runs before the bytes are read, as in every read method here. The root page is
	 * the first field, right after the two flag bytes.
	 */
	private long readRootpage() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// Each slot table entry pairs the start offset with an end offset stored two bytes before
		// it, and the record spans start up to end.
		int end = Page.readUnsignedShort(data, offset-2);
		// An empty or inverted range means the record no longer exists, so OBJECT_DEAD is thrown
		// with the class name and the page and slot.
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		// A first flag byte of -128 or -127 marks a forwarding stub: -128 stores the target as a
		// zigzag varlong delta from this object's id right after the flag, -127 takes it from
		// getForwardedId(); the fields are then read from the target slot.
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		fs += 2; // skip flags
		assert fs < end;
		return readVarLong(data, fs);
	}
	
	/**
	 * Public read path: takes the read lock, then decodes the field.
	 */
	public long getRootpage() {
		ensureReadLock();
		return readRootpage();
	}
	
	/**
	 * Overwrites the root page varlong in place. All write methods share this pattern: resolve the
	 * slot, find the field offset fo and its old encoded length, resize the field to the new
	 * length, then write.
	 */
	private void writeRootpage(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// oldlen is the encoded size of the current value, so the record is only resized when the
		// new encoding differs in length.
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 2; // skip flags
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		int len = varLongSize(value);
		// A shorter encoding drops the surplus bytes at fo. For example, going from a 3-byte to a
		// 1-byte encoding removes 2 bytes and shifts the rest of the record left.
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen-len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			// The offset from start is kept because the fields before this one are unchanged, so
			// fo is rebuilt as the new start plus the same distance.
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarLong(data, fo, value);
	}
	
	/**
	 * Public write path: takes the write lock before changing the bytes.
	 */
	public void setRootpage(long value) {
		ensureWriteLock();
		writeRootpage(value);
	}
	
	/**
	 * Skips locking; readInto calls it while rebuilding a record that is not yet visible
	 * elsewhere.
	 */
	private void putRootpage(long value) {
		writeRootpage(value);
	}
	
	/**
	 * The key type is the second field, so the reader skips the root page varlong by its encoded
	 * size before decoding.
	 */
	private int readKeyType() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		fs += 2; // skip flags
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		return readVarInt(data, fs);
	}
	
	/**
	 * Returns the key type field under the read lock.
	 */
	@Override
	public int keyType() {
		ensureReadLock();
		return readKeyType();
	}
	
	/**
	 * Same resize-and-write pattern as writeRootpage, with fo placed after the root page field.
	 */
	private void writeKeyType(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 2; // skip flags
			fs += varLongSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(data, fo);
		}
		// varIntSize of the new value decides between shrinking, growing or an in-place overwrite.
		int len = varIntSize(value);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen-len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarInt(data, fo, value);
	}
	
	private void putKeyType(int value) {
		writeKeyType(value);
	}
	
	/**
	 * The value type is the third field and is stored as a varint, even though create reserves a
	 * single byte for it.
	 */
	private void writeValueType(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 2; // skip flags
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(data, fo);
		}
		int len = varIntSize(value);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen-len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarInt(data, fo, value);
	}
	
	private void putValueType(int value) {
		writeValueType(value);
	}
	
	/**
	 * Skips the root page, key type and value type to reach the value size varint.
	 */
	private int readValueSize() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		fs += 2; // skip flags
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		assert fs < end;
		return readVarInt(data, fs);
	}
	
	/**
	 * Returns the value size field under the read lock.
	 */
	public int getValueSize() {
		ensureReadLock();
		return readValueSize();
	}
	
	/**
	 * Same pattern as the other fixed fields, with fo placed after three earlier fields.
	 */
	private void writeValueSize(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			int fs = start;
			fs += 2; // skip flags
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(data, fo);
		}
		int len = varIntSize(value);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen-len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarInt(data, fo, value);
	}
	
	private void putValueSize(int value) {
		writeValueSize(value);
	}
	
	/**
	 * Returns -1 without reading when flag bit 64 marks the key count as absent; otherwise the
	 * count follows the value size field.
	 */
	private long readNumberOfKeys() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// Bit 64 of the second flag byte is the absence marker for the key count.
		if ((data[start+1] & 64) != 0) {
			return -1;
		}
		int fs = start;
		fs += 2; // skip flags
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		assert fs < end;
		return readVarLong(data, fs);
	}
	
	/**
	 * The value it returns is the stored key count, or -1 when that field is absent.
	 */
	@Override
	public long getStorageSize() {
		ensureReadLock();
		return readNumberOfKeys();
	}
	
	/**
	 * Writing -1 removes the key count and sets its absence bit, and any other value adds or
	 * resizes it. This way -1 itself can never be stored as a count.
	 */
	private void writeNumberOfKeys(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			// If the field was absent, its bit is cleared and fo stays 0. 0 works as a "no bytes
			// yet" marker because a real field offset is at least start + 2.
			if ((data[start+1] & 64) != 0) {
				data[start+1] &= ~64;
			} else {
				int fs = start;
				fs += 2; // skip flags
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fo = fs;
				assert fo < end;
				oldlen = varLongSizeAt(data, fo);
			}
		}
		// For -1, the absence bit is set again and the old bytes are removed only if the field
		// existed, so removing an absent field changes nothing.
		if (value == -1) {
			data[start+1] |= 64;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
		} else {
			// The field was absent, so its offset is worked out now; with oldlen 0, the growth
			// branch below inserts the full encoding.
			if (fo == 0) {
				int fs = start;
				fs += 2; // skip flags
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fo = fs;
			}
			// Example: if the field was absent and value is 7, oldlen is 0 and len is at least 1,
			// so makeRoom inserts len bytes at fo before the write.
			int len = varLongSize(value);
			if (len < oldlen) {
				removeBytes(data, slot, fo, oldlen-len);
			} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start + relative;
			}
			writeVarLong(data, fo, value);
		}
	}
	
	/**
	 * Sets the key count under the write lock; pass -1 to drop the field.
	 */
	public void setNumberOfKeys(long value) {
		ensureWriteLock();
		writeNumberOfKeys(value);
	}
	
	private void putNumberOfKeys(long value) {
		writeNumberOfKeys(value);
	}
	
	/**
	 * Returns -1 when bit 32 marks the node count absent. The key count is skipped only when it is
	 * present, since an absent field takes no bytes.
	 */
	private long readNumberOfNodes() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start+1] & 32) != 0) {
			return -1;
		}
		int fs = start;
		fs += 2; // skip flags
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		// Whether the key count is present decides where the node count starts, so bit 64 must be
		// checked here.
		if ((data[start+1] & 64) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		assert fs < end;
		return readVarLong(data, fs);
	}
	
	/**
	 * The value it returns is the stored node count, or -1 when that field is absent.
	 */
	@Override
	public long getStorageCount() {
		ensureReadLock();
		return readNumberOfNodes();
	}
	
	/**
	 * Works like writeNumberOfKeys, but uses bit 32 and places the field after the optional key
	 * count.
	 */
	private void writeNumberOfNodes(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			if ((data[start+1] & 32) != 0) {
				data[start+1] &= ~32;
			} else {
				int fs = start;
				fs += 2; // skip flags
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if ((data[start+1] & 64) == 0) {
					fs += varLongSizeAt(data, fs);
				}
				fo = fs;
				assert fo < end;
				oldlen = varLongSizeAt(data, fo);
			}
		}
		// As with the key count, -1 means absent, so the bit is set and any existing bytes are
		// removed.
		if (value == -1) {
			data[start+1] |= 32;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 2; // skip flags
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if ((data[start+1] & 64) == 0) {
					fs += varLongSizeAt(data, fs);
				}
				fo = fs;
			}
			int len = varLongSize(value);
			if (len < oldlen) {
				removeBytes(data, slot, fo, oldlen-len);
			} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
				if (data[start] <= -127) {
					long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset-2);
					assert end > start;
				}
				fo = start + relative;
			}
			writeVarLong(data, fo, value);
		}
	}
	
	/**
	 * Sets the node count under the write lock; -1 drops the field.
	 */
	public void setNumberOfNodes(long value) {
		ensureWriteLock();
		writeNumberOfNodes(value);
	}
	
	private void putNumberOfNodes(long value) {
		writeNumberOfNodes(value);
	}
	
	/**
	 * Returns null when bit 128 of the second flag byte is set. Otherwise it skips every present
	 * field and decodes the stored varlong as a signed offset from this object's id.
	 */
	private ConcurrentKeyTypeEntry readKeyTypeListHead() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// -128 as an int mask is 0xFFFFFF80; applied to the byte it tests the top bit, the list
		// head's absence marker.
		if ((data[start+1] & -128) != 0) {
			return null;
		}
		int fs = start;
		fs += 2; // skip flags
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start+1] & 64) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start+1] & 32) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		assert fs < end;
		// The stored value is zigzag-decoded into a signed difference.
		final long d = readVarLong(data, fs);
		final long diff = zigzagDecode(d);
		// Example: with an object id of 1000 and a decoded difference of -8, the head entry's id
		// is 992, which findPage and slotOf then split into a page and a slot.
		final long id = getObjectId() + diff;
		final Page idpage = findPage(id);
		final int idslot = slotOf(id);
		return ConcurrentKeyTypeEntry.handleAt(idpage, idslot);
	}
	
	/**
	 * Under the read lock, returns the key type list head entry, or null when none is recorded.
	 */
	@Override
	public ConcurrentKeyTypeEntry getRootNode() {
		ensureReadLock();
		return readKeyTypeListHead();
	}
	
	/**
	 * Reads the head without taking a lock; collectReferences uses it.
	 */
	private ConcurrentKeyTypeEntry peekKeyTypeListHead() {
		return readKeyTypeListHead();
	}
	
	/**
	 * Stores the head as a zigzag-encoded difference between the entry's id and this object's id,
	 * or marks it absent for null.
	 */
	private void writeKeyTypeListHead(final ConcurrentKeyTypeEntry value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int oldlen = 0;
		int fo = 0;
		{
			// Clearing the bit makes the field count as present, with fo left at 0 and oldlen at 0
			// until its offset is worked out below.
			if ((data[start+1] & -128) != 0) {
				// ~-128 is 127, so this clears only the top bit and keeps the other flags.
				data[start+1] &= ~-128;
			} else {
				int fs = start;
				fs += 2; // skip flags
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if ((data[start+1] & 64) == 0) {
					fs += varLongSizeAt(data, fs);
				}
				if ((data[start+1] & 32) == 0) {
					fs += varLongSizeAt(data, fs);
				}
				fo = fs;
				assert fo < end;
				oldlen = varLongSizeAt(data, fo);
			}
		}
		// For null, the top bit of the second flag byte is set and the old encoded difference, if
		// any, is removed before returning.
		if (value == null) {
			int fs = start;
			fs += 1; // second flag byte
			data[fs] |= -128;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}
		// A difference of zero would make the record point to itself, which the assertion
		// excludes.
		final long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		final long d = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs += 2; // skip flags
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start+1] & 64) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			if ((data[start+1] & 32) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
		}
		// The size comes from the encoded difference d, not from the raw id, so nearby entries
		// take fewer bytes.
		int len = varLongSize(d);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen-len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len-oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if (data[start] <= -127) {
				long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			fo = start + relative;
		}
		writeVarLong(data, fo, d);
	}
	
	public void setKeyTypeListHead(final ConcurrentKeyTypeEntry value) {
		ensureWriteLock();
		writeKeyTypeListHead(value);
	}
	
	private void putKeyTypeListHead(final ConcurrentKeyTypeEntry value) {
		writeKeyTypeListHead(value);
	}
	
	/**
	 * Writes both flag bytes, then copies the encoded bytes of each present field unchanged. For
	 * the list head it writes the referenced entry in place of the stored difference. Unlike the
	 * getters, it neither locks nor flushes the session.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps = data[start] == -128 ? (getObjectId()+zigzagDecode(readVarLong(data, start+1))) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int fs = start;
		{
			// Flag bytes go first so readInto can tell which optional fields follow before reading
			// them.
			int value = data[fs];
			serializer.writeByte((byte) value);
		}
		fs++; // skip flags
		{
			int value = data[fs];
			serializer.writeByte((byte) value);
		}
		fs++; // skip flags
		assert fs < end;
		{
			// Field bytes are copied exactly as stored, so their sizes come from varLongSizeAt and
			// varIntSizeAt rather than from decoding.
			final int len = varLongSizeAt(data, fs);
			serializer.writeBytes(data, fs, len);
			fs += len;
		}
		assert fs < end;
		{
			final int len = varIntSizeAt(data, fs);
			serializer.writeBytes(data, fs, len);
			fs += len;
		}
		assert fs < end;
		{
			final int len = varIntSizeAt(data, fs);
			serializer.writeBytes(data, fs, len);
			fs += len;
		}
		assert fs < end;
		{
			final int len = varIntSizeAt(data, fs);
			serializer.writeBytes(data, fs, len);
			fs += len;
		}
		if ((data[start+1] & 64) == 0) {
			assert fs < end;
			{
				final int len = varLongSizeAt(data, fs);
				serializer.writeBytes(data, fs, len);
				fs += len;
			}
		}
		if ((data[start+1] & 32) == 0) {
			assert fs < end;
			{
				final int len = varLongSizeAt(data, fs);
				serializer.writeBytes(data, fs, len);
				fs += len;
			}
		}
		// When a head is present, fs is moved past its varlong and the entry is rebuilt from this
		// object's id plus the decoded difference.
		if ((data[start+1] & -128) == 0) {
			final long d = readVarLong(data, fs);
			fs += varLongSize(d);
			final long diff = zigzagDecode(d);
			final long id = getObjectId() + diff;
			final Page idpage = findPage(id);
			final int idslot = slotOf(id);
			final ConcurrentKeyTypeEntry value = ConcurrentKeyTypeEntry.handleAt(idpage, idslot);
			// The continuation keeps the slot page and the start, end and current offset, so
			// writeExtra can run after the child.
			stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fs, stack);
			// ObjectTypeWriter is pushed on top of the continuation, so it is the entry nearest
			// the top of the returned stack.
			stack = new ObjectTypeWriter(value, stack);
		} else {
			stack = new SerializerContinuationKeyTypeListHead(slotpage, start, end, fs, stack);
		}
		return stack;
	}
	
	/**
	 * Rebuilds a record from a serializer: it reads the flags, allocates a minimal record, and
	 * fills each field through the unlocked put methods. The list head is left to a continuation.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		final int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i=0; i<numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		final BaseSession session = deserializer.getTypeSystem();
		// Compute length
		int len = 2;
		len += 1; // skip Rootpage
		len += 1; // skip Keytype
		len += 1; // skip ValueType
		len += 1; // skip Valuesize
		if ((flags[1] & 64) == 0) {
			len += 1; // skip NumberOfKeys
		}
		if ((flags[1] & 32) == 0) {
			len += 1; // skip NumberOfNodes
		}
		if ((flags[1] & -128) == 0) {
			len += 1; // skip KeyTypeListHead
		}
		// Allocate space
		final PersistentObject owner = deserializer.peekOwner();
		// Space is allocated next to the page of the owner currently on the deserializer's stack.
		long ps = allocate(session, owner.getPageNumber(), len);
		final Page page = getPageOf(session, ps);
		final int slot = slotOf(ps);
		final byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// Store flags
		for (int i=0; i<numflags; i++) {
			// Flags are stored before any field is written, because the put methods read them to
			// find field offsets.
			data[start+i] = flags[i];
		}
		// Set cell location
		setLocation(page, slot);
		// Deserialize fields
		{
			// setLocation has already bound this view to the new slot, which the put calls need
			// because they resolve the record through getPage and getSlot. They run in layout
			// order because each put finds its field by skipping the fields before it.
			final long value = deserializer.readLong();
			putRootpage(value);
		}
		{
			final int value = deserializer.readInt();
			putKeyType(value);
		}
		{
			final int value = deserializer.readInt();
			putValueType(value);
		}
		{
			final int value = deserializer.readInt();
			putValueSize(value);
		}
		if ((flags[1] & 64) == 0) {
			final long value = deserializer.readLong();
			putNumberOfKeys(value);
		}
		if ((flags[1] & 32) == 0) {
			final long value = deserializer.readLong();
			putNumberOfNodes(value);
		}
		if ((flags[1] & -128) == 0) {
			// A type byte of -128 means the head was recorded as absent. The flag still says
			// present, so putKeyTypeListHead(null) sets the absence bit and removes the
			// placeholder byte.
			final int type = deserializer.readByte();
			if (type == -128) {
				putKeyTypeListHead(null);
				stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
			} else {
				// The entry is created without a location from the type byte; SerializedStackEntry
				// fills it in, and the continuation below it stores the reference afterwards.
				ConcurrentKeyTypeEntry value = ConcurrentKeyTypeEntry.handleAtTyped(null, 0, type);
				stack = new DeserializerContinuationKeyTypeListHead(value, flags, stack);
				stack = new SerializedStackEntry(value, stack);
			}
		} else {
			stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
		}
		return stack;
	}
	
	/**
	 * Hands the list head, possibly null, to collectObject, then lets collectChildren add any
	 * other references.
	 */
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		final ConcurrentKeyTypeEntry object = peekKeyTypeListHead();
		collectObject(seen, todo, object);
		collectChildren(seen, todo);
	}
	
	
	/**
	 * Runs after the list head entry has been read: it stores the reference into this record, then
	 * reads any extra data through readExtra.
	 */
	private class DeserializerContinuationKeyTypeListHead extends Continuation {
		private final ConcurrentKeyTypeEntry child;
		private final byte[] flags;
		
		public DeserializerContinuationKeyTypeListHead(ConcurrentKeyTypeEntry value, byte[] flags, Continuation stack) {
			super(stack);
			this.child = value;
			this.flags = flags;
		}
		
		/**
		 * A null child means no head reference is stored here, and readExtra still runs in every
		 * case.
		 */
		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
			if (child != null) {
				TreeHeaderCell.this.putKeyTypeListHead(child);
			}
			TreeHeaderCell.this.readExtra(deserializer);
			return stack;
		}
	}
	
	
	/**
	 * Runs after the list head entry, if any, has been written, and then writes this record's
	 * extra data.
	 */
	private class SerializerContinuationKeyTypeListHead extends SerializerContinuation {
		public SerializerContinuationKeyTypeListHead(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}
		
		/**
		 * Asks the saved slot page for its data, then calls writeExtra and returns the remaining
		 * stack unchanged.
		 */
		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			slotPage.getData();
			TreeHeaderCell.this.writeExtra(serializer);
			return stack;
		}
	}
}
