/*
 * Stores a chained entry in a page slot as a flag byte, then an optional key-type varint, then an
 * optional zigzag varlong distance to the next entry's object id. Flag 0x40 marks an absent key,
 * 0x20 the end of the chain, and 0x10 a next entry whose id is exactly one higher, so no distance
 * is stored for it. Each accessor of an existing slot first follows a forwarding entry to the slot
 * that holds the data, and the writers resize a field in place with removeBytes or makeRoom.
 * writeInto and readInto carry the same layout through serializer and deserializer stacks, leaving
 * the next entry to continuation objects.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for slotted entries that hold an optional key type
 * and a reference to the next entry in a chain.
 */

public abstract class SlottedValueNode extends IndexNode
{
	public SlottedValueNode(Page page, int slot)
	{
		super(page, slot);
	}

	// The below methods are a bit complex. The entry might be a
	// forwarding pointer to another entry that contains the actual
	// data, so we have to make sure we always get to the actual data.

	/**
	 * Create a reference to the entry at the given slot.
	 */

	public static KeyTypeEntry create(Page page, int slot)
	{
		// Wraps a slot without reading it; any forwarding is resolved on each later access.
		return new KeyTypeEntry(page, slot);
	}

	public static KeyTypeEntry createTyped(Page page, int slot, int type)
	{
		return new KeyTypeEntry(page, slot);
	}

	/**
	 * Allocate a new entry.
	 */

	public static KeyTypeEntry allocate(BtreeIndex owner, int KeyType)
	{
		// The size is one flag byte plus the key varint when KeyType is nonzero; no distance bytes
		// are reserved because a new entry starts as the end of the chain.
		BaseSession session = owner.getBaseSession();
		int len = 1; // flags
		int offsetKeyType = len;
		if (KeyType != 0) len += varIntSize(KeyType);
		int offsetNext = len;
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0x0F;
		// A zero key type is stored only as the 0x40 flag, with no bytes, and decodeKeyType
		// returns 0 for it.
		if (KeyType == 0)
			data[start] |= 0x40;
		else
			writeVarInt(data, start + offsetKeyType, KeyType);
		data[start] |= 0x20;
		return (new KeyTypeEntry(page, slot));
	}

	/**
	 * Get the type of the key.
	 */

	private int decodeKeyType()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// An entry's end is read from the offset-table word two bytes below its start. If end is
		// not above start the slot holds no bytes, and the object is reported dead.
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		// A flag byte of -128 or -127 marks a forwarding entry: -128 holds a zigzag varlong offset
		// from this object's id, -127 uses getForwardedId(). Everything below then reads the target
		// entry instead of this slot.
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else
				refps = getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// When a key is present, its varint begins right after the flag byte.
		if ((data[start] & 0x40) != 0) return 0;
		int fs = start + 1;
		assert fs < end;
		int fo = fs;
		return readVarInt(data, fo);
	}

	/**
	 * Set the type of the key.
	 */

	private void writeKeyType(int value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else
				refps = getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// oldlen is the current key field's length, 0 when absent. 0x40 is cleared up front and
		// set again only when value is 0.
		int oldlen = 0;
		int fs, fo = 0;
		if ((data[start] & 0x40) != 0)
			data[start] &= ~0x40;
		else {
			fs = start + 1;
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(data, fo);
		}
		// Zero is stored as absence, so the old key bytes are removed and the next-distance field
		// behind them moves back.
		if (value == 0) {
			data[start] |= 0x40;
			if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
		}
		else {
			int len;
			// fo is 0 only when no key field existed; the new field goes right after the flag
			// byte, before any next distance.
			if (fo == 0) {
				fs = start + 1;
				fo = fs;
			}
			len = varIntSize(value);
			// The field is resized to exactly the new varint length before writing, so the
			// distance bytes after it are kept intact.
			if (len < oldlen)
				removeBytes(data, slot, fo, oldlen - len);
			else if (len > oldlen) {
				// A true result from makeRoom leads to fetching the page data again and locating
				// the slot anew, following forwarding as before. fo is then rebuilt from its
				// distance to start.
				if (makeRoom(data, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128)
							refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
						else
							refps = getForwardedId();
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
			}
			writeVarInt(data, fo, value);
		}
	}

	@Override
	public int getKeyType()
	{
		// Only the public accessors take a lock. setKeyType, which readInto uses, takes none.
		ensureReadLock();
		return decodeKeyType();
	}

	private void setKeyType(int value)
	{
		writeKeyType(value);
	}

	/**
	 * Get the next entry in the chain.
	 */

	private KeyTypeEntry readNextRef()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else
				refps = getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// An end-of-chain flag gives null. With 0x10 set the next id is this id plus 1, for
		// example 100 gives 101. Otherwise the zigzag distance is read after the key field, when
		// there is one, and added to this id.
		if ((data[start] & 0x20) != 0) return null;
		long diff, id;
		if ((data[start] & 0x10) != 0) // next entry directly follows this one
			diff = 1L;
		else {
			int fs = start + 1;
			int fo;
			if ((data[start] & 0x40) == 0) // key is present
				fs += varIntSizeAt(data, fs);
			assert fs < end;
			fo = fs;
			long d = readVarLong(data, fo);
			diff = zigzagDecode(d);
		}
		id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return KeyTypeEntry.create(idpage, idslot);
	}

	@Override
	public KeyTypeEntry getNext()
	{
		ensureReadLock();
		return readNextRef();
	}

	/**
	 * A lock-free variant, used by collectReferences.
	 */
	private KeyTypeEntry readNextRaw()
	{
		return readNextRef();
	}

	/**
	 * Set the next entry in the chain.
	 */

	private void writeNext(KeyTypeEntry value)
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else
				refps = getForwardedId();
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
		int fs, fo = 0;
		// Whichever of the end-of-chain or adjacent flags is set is cleared first. A stored
		// distance exists only when neither was set, and its byte length becomes oldlen.
		if ((data[start] & 0x20) != 0)
			data[start] &= ~0x20;
		else if ((data[start] & 0x10) != 0)
			data[start] &= ~0x10;
		else {
			fs = start + 1;
			if ((data[start] & 0x40) == 0) // key is present
				fs += varIntSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		// A null value ends the chain: 0x20 is set and any distance bytes are dropped.
		if (value == null) {
			data[start] |= 0x20; // end-of-chain
			if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
			return;
		}
		// The distance is taken from this entry's own object id, matching how readNextRef adds it
		// back. A zero distance would make the entry point to itself.
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0L : diff;
		// For this id 100 and a next id of 101, only 0x10 is set and no distance bytes remain.
		if (diff == 1L) {
			data[start] |= 0x10; // next entry directly follows this one
			if (oldlen != 0) removeBytes(data, slot, fo, oldlen);
		}
		else {
			long d;
			int len;
			d = zigzagEncode(diff);
			// fo is 0 when no distance field existed; it is placed after the flag byte and after
			// any key varint.
			if (fo == 0) {
				fs = start + 1;
				if ((data[start] & 0x40) == 0) // key is present
					fs += varIntSizeAt(data, fs);
				fo = fs;
			}
			len = varLongSize(d);
			if (len < oldlen)
				removeBytes(data, slot, fo, oldlen - len);
			else if (len > oldlen) {
				// As in writeKeyType, a true makeRoom result leads to locating the slot again and
				// rebuilding fo from its distance to start.
				if (makeRoom(data, slot, fo, len - oldlen)) {
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start)
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
					if (data[start] <= -127) {
						long refps;
						if (data[start] == -128)
							refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
						else
							refps = getForwardedId();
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
			}
			writeVarLong(data, fo, d);
		}
	}

	public void setNext(KeyTypeEntry value)
	{
		// setNextDirect, which the deserializer continuation uses, writes the same link without
		// taking this lock.
		ensureWriteLock();
		writeNext(value);
	}

	private void setNextDirect(KeyTypeEntry value)
	{
		writeNext(value);
	}

	/**
	 * Serialize.
	 */

	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
	{
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128)
				refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
			else
				refps = getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// The output is the flag byte with 0x10 cleared, then the raw key varint bytes if present. The next
		// reference is not copied as a distance; it is written later by its own stack entries.
		int fs, value;
		fs = start;
		value = data[fs];
		serializer.writeByte((byte) (value & ~0x10));
		fs++;
		if ((data[start] & 0x40) == 0) { // key is present
			assert fs < end;
			int len = varIntSizeAt(data, fs);
			serializer.writeBytes(data, fs, len);
			fs += len;
		}
		KeyTypeEntry next;
		// When the chain ends here, only the continuation that writes the extra data is
		// pushed.
		if ((data[start] & 0x20) != 0)
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
		else {
			// The distance is decoded only to find the next entry's id and to move fs past it, so
			// the continuation receives fs after all the fixed fields.
			long diff = 1L;
			if ((data[start] & 0x10) == 0) {
				long d = readVarLong(data, fs);
				fs += varLongSize(d);
				diff = zigzagDecode(d);
			}
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			next = KeyTypeEntry.create(idpage, idslot);
			stack = new SerializerContinuationNext(slotpage, start, end, fs, stack);
			stack = new ObjectTypeWriter(next, stack);
		}
		return stack;
	}

	private class SerializerContinuationNext extends SerializerContinuation
	{
		public SerializerContinuationNext(Page slotpage, int start, int end, int fs, SerializeStack next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
		{
			slotPage.getData();
			writeExtra(serializer);
			return stack;
		}
	}

	/**
	 * Deserialize.
	 */

	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
	{
		// writeInto always clears 0x10, so a next link arrives either as end-of-chain or as a
		// following type byte.
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
			flags[i] = deserializer.readByte();
		BaseSession session = deserializer.getTypeSystem();

		// Allocate new entry
		int len = 1; // flags
		// One byte is reserved for each field that is present; setKeyType and setNextDirect later
		// grow a field through makeRoom when its varint is longer.
		if ((flags[0] & 0x40) == 0) len += 1;
		if ((flags[0] & 0x20) == 0 && (flags[0] & 0x10) == 0) len += 1;
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; i++)
			data[start + i] = flags[i];
		// The location must be set before setKeyType and the continuation run, because both locate
		// the slot through getPage and getSlot.
		setLocation(page, slot);

		int value;

		if ((flags[0] & 0x40) == 0) { // key is present
			value = deserializer.readInt();
			setKeyType(value);
		}

		// When a link exists, a type byte follows, and -128 means there is no next entry.
		// Otherwise a placeholder entry without a page is made, and a SerializedStackEntry for it
		// is pushed above the continuation that links it with setNextDirect.
		if ((flags[0] & 0x20) == 0 && (flags[0] & 0x10) == 0) {
			int type = deserializer.readByte();
			if (type == -128) // special marker for null
				stack = new DeserializerContinuationNext(null, flags, stack);
			else {
				KeyTypeEntry value1 = KeyTypeEntry.createTyped(null, 0, type);
				stack = new DeserializerContinuationNext(value1, flags, stack);
				stack = new SerializedStackEntry(value1, stack);
			}
		}
		else
			stack = new DeserializerContinuationNext(null, flags, stack);

		return stack;
	}

	private class DeserializerContinuationNext extends Continuation
	{
		private final KeyTypeEntry value;
		private final byte[] flags;

		public DeserializerContinuationNext(KeyTypeEntry value, byte[] flags, Continuation stack)
		{
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
		{
			// The link is written only for a non-null entry, while readExtra runs in every case.
			if (value != null)
				setNextDirect(value);
			readExtra(deserializer);
			return stack;
		}
	}

	/**
	 * Collect references.
	 */

	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
	{
		// Follows the chain one step without taking the read lock, handing the next entry, or null
		// at the end of the chain, to collectObject before the children are collected.
		KeyTypeEntry object = readNextRaw();
		collectObject(seen, todo, object);
		collectChildren(seen, todo);
	}
}
