/*
 * Reads and writes a record kept in a page slot. The record holds a flag byte, an optional
 * zigzag-encoded reference relative to this object's id, and two variable-length ints. Every
 * accessor first finds the slot's byte range, throws OBJECT_DEAD when the range is empty, and
 * follows a forwarding entry to the real record. Setters resize a field in place with removeBytes
 * or makeRoom. When makeRoom returns true, they look up the page and slot again and rebuild the
 * field position from its offset within the record. Serialization and deserialization move the
 * same layout through chained continuations.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class ValueNode extends PersistentObject {

	public ValueNode(Page p,int slot) {
		super(p,slot);
	}

	public static PageSlotEntry create(Page p,int slot) {
		return new PageSlotEntry(p,slot);
	}

	public static PageSlotEntry create(Page p,int slot,int type) {
		return new PageSlotEntry(p,slot);
	}

	/**
	 * Creates a record with no reference. Its length is one flag byte plus the varint sizes of Id
	 * and Access, so Id starts right after the flag byte. For example, if both varints take one
	 * byte each, len is 3 and Access sits at offset 2.
	 */
	public static PageSlotEntry allocate(PersistentObject owner, boolean IsUser, int Id, int Access) {
		BaseSession session = owner.getBaseSession();
		int len=1;
		int offsetNext = len;
		int offsetId = len; len += varIntSize(Id);
		int offsetAccess = len; len += varIntSize(Access);
		// The returned long holds both the page and the slot, which getPageOf and slotOf split
		// apart. The owner's page number is passed as a placement hint.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		// The slot directory entry at offset gives the record's start. The entry at offset-2 gives
		// its end, and the other accessors use it for bounds.
		int start = Page.readUnsignedShort(data, offset);
		// flag byte: bit 5 = user, bit 6 = no reference stored
		data[start] = (byte)31;
		// The user bit is ORed onto the initial value. Bit 6 is then set because no reference
		// follows, which is why offsetId equals offsetNext.
		data[start] |= ((IsUser ? 1 : 0) << 5);
		data[start] |= (1 << 6);
		writeVarInt(data, start + offsetId, Id);
		writeVarInt(data, start + offsetAccess, Access);
		return new PageSlotEntry(page,slot);
	}

	public boolean isUser() {
		// An end that is not greater than start means the slot holds no record, so the object is
		// reported dead.
		Page slotpage = getPage(); byte[] data = slotpage.getData(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		// forwarded slot: follow the stored position to the real record
		if (data[start] <= -127) {
			// A flag byte of -128 means the forward target is stored as a zigzag varlong delta
			// from this object's id. The other forwarded value uses getForwardedId(). For example,
			// an object id of 1000 and a stored varlong of 5 (zigzag -3) lead to record 997.
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getData(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		int fieldPos = start;
		// Only bit 5 of the flag byte is read. The other fields are not touched.
		return ((data[fieldPos] & (1<<5)) != 0);
	}

	/**
	 * Returns null when bit 6 says no reference is stored. Otherwise it decodes the delta stored
	 * right after the flag byte and adds it to this object's id.
	 */
	private PageSlotEntry getReference() {
		flushSession(); Page slotpage = getPage(); byte[] data = slotpage.getData(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getData(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		if ((data[start] & (1<<6)) != 0) return null;
		// For example, with an own id of 500 and a stored varlong of 4, zigzag decoding gives 2,
		// so the referenced entry is 502.
		int fieldPos = start+1; assert fieldPos < end; { long d=readVarLong(data, fieldPos); long diff=zigzagDecode(d); long id = getObjectId()+diff; Page idpage = findPage(id); int idslot = slotOf(id); return PageSlotEntry.create(idpage,idslot);}
	}
	public PageSlotEntry getNextSlotEntry() {
		return getReference(); }

	/**
	 * Keeps bit 6 and the reference field consistent. It clears bit 6 and inserts the field at
	 * start+1 when none existed, or measures the old field's length when one did.
	 */
	private void setReferenceInternal(PageSlotEntry value) {
		Page slotpage = getPage(); byte[] data = slotpage.getDataForWrite(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		int oldlen=0;	int fieldOff=0;
		if ((data[start] & (1<<6)) != 0) data[start] &= ~(1<<6);
		else { int fieldPos = start+1; fieldOff=fieldPos; assert fieldOff < end; oldlen = varLongSizeAt(data, fieldOff);}
		// A null value sets bit 6 again and removes any old field bytes, so the first int moves
		// directly after the flag byte.
		if (value == null) { int fieldPos = start; data[fieldPos] |= (1<<6); if (oldlen != 0) removeBytes(data, slot, fieldOff, oldlen); return; }
		{ long diff = value.getObjectId()-getObjectId(); assert diff != 0 : diff; long encoded = zigzagEncode(diff);
		if (fieldOff == 0) { int fieldPos = start+1; fieldOff=fieldPos; } { int len=varLongSize(encoded); if (len < oldlen) removeBytes(data, slot, fieldOff, oldlen-len);
		else if (len > oldlen && makeRoom(data, slot, fieldOff, len-oldlen)) { int relative = fieldOff-start; slotpage = getPage(); data = slotpage.getDataForWrite(); slot = getSlot(); offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
			if (data[start] <= -127) {
				long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
			}
			// The field's distance from the record start is preserved, because makeRoom may have
			// moved the record or its page.
			fieldOff = start+relative;
		}
		writeVarLong(data, fieldOff, encoded); }}
	}

	public void setReference(PageSlotEntry value) {
		setReferenceInternal(value);
	}

	/**
	 * Skips the reference varlong only when bit 6 is clear, then reads the first int.
	 */
	private int getValueOffsetInt() {
		flushSession(); Page slotpage = getPage(); byte[] data = slotpage.getData(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getData(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		int fieldPos = start+1; { if ((data[start] & (1<<6)) == 0) { fieldPos += varLongSizeAt(data, fieldPos); } assert fieldPos < end; return readVarInt(data, fieldPos);}
	}
	public int getIntValue() {
		return getValueOffsetInt(); }

	private void setValueOffsetInt(int value) {
		Page slotpage = getPage(); byte[] data = slotpage.getDataForWrite(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		// The first int begins after the flag byte and, if present, the reference. oldlen is its
		// current varint width, which the new width is compared against.
		int oldlen=0;	int fieldOff=0; { int fieldPos = start+1; if ((data[start] & (1<<6)) == 0) { fieldPos += varLongSizeAt(data, fieldPos); } fieldOff=fieldPos; assert fieldOff < end; oldlen = varIntSizeAt(data, fieldOff);}
		{ int len=varIntSize(value); if (len < oldlen) removeBytes(data, slot, fieldOff, oldlen-len);
		else if (len > oldlen && makeRoom(data, slot, fieldOff, len-oldlen)) { int relative = fieldOff-start; slotpage = getPage(); data = slotpage.getDataForWrite(); slot = getSlot(); offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
			if (data[start] <= -127) {
				long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
			}
			fieldOff = start+relative;
		}
		// Writes the value only after the field has been resized to exactly varIntSize(value)
		// bytes.
		writeVarInt(data, fieldOff, value); }
	}

	private void setIntValueInternal(int value) {
		setValueOffsetInt(value);
	}

	/**
	 * Skips the reference (if stored) and the first varint to reach the second int. For example,
	 * with a 2-byte reference and a 1-byte first int, the second int starts at start+4.
	 */
	private int getSecondIntValue() {
		flushSession(); Page slotpage = getPage(); byte[] data = slotpage.getData(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getData(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		int fieldPos = start+1; { if ((data[start] & (1<<6)) == 0) { fieldPos += varLongSizeAt(data, fieldPos); } fieldPos += varIntSizeAt(data, fieldPos); assert fieldPos < end; return readVarInt(data, fieldPos);}
	}
	public int getAccessValue() {
		return getSecondIntValue(); }

	private void setSecondIntValueInternal(int value) {
		Page slotpage = getPage(); byte[] data = slotpage.getDataForWrite(); int slot = getSlot(); int offset = slotOffset(data, slot); int start = Page.readUnsignedShort(data, offset); int end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		// The field is located the same way as in getSecondIntValue. Resizing then follows the
		// same shrink-or-grow steps as the first int.
		int oldlen=0;	int fieldOff=0; { int fieldPos = start+1; if ((data[start] & (1<<6)) == 0) { fieldPos += varLongSizeAt(data, fieldPos); } fieldPos += varIntSizeAt(data, fieldPos); fieldOff=fieldPos; assert fieldOff < end; oldlen = varIntSizeAt(data, fieldOff);}
		{ int len=varIntSize(value); if (len < oldlen) removeBytes(data, slot, fieldOff, oldlen-len);
		else if (len > oldlen && makeRoom(data, slot, fieldOff, len-oldlen)) { int relative = fieldOff-start; slotpage = getPage(); data = slotpage.getDataForWrite(); slot = getSlot(); offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset-2); if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
			if (data[start] <= -127) {
				long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); slotpage = findPage(refps); data = slotpage.getDataForWrite(); slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot); start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
			}
			fieldOff = start+relative;
		}
		writeVarInt(data, fieldOff, value); }
	}

	public void setSecondIntValue(int value) {
		setSecondIntValueInternal(value);
	}

	/**
	 * Writes the flag byte directly. The reference and the two ints are deferred to entries in the
	 * returned serializer chain.
	 */
	@Override public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		Page slotpage = getPage(); 
		byte[] data = slotpage.getData(); 
		int slot = getSlot(); 
		int offset = slotOffset(data, slot); 
		int start = Page.readUnsignedShort(data, offset); 
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start] <= -127) {
			long refps = (data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId()); 
			slotpage = findPage(refps); 
			data = slotpage.getData(); slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot); 
			start = Page.readUnsignedShort(data, offset); end = Page.readUnsignedShort(data, offset - 2); assert end > start;
		}
		int fieldPos = start;
		{ int value = data[fieldPos]; serializer.writeByte((byte)value); } 
		fieldPos++;
		// When a reference is stored, its writer is linked after the continuation, so it sits
		// ahead of the continuation in the chain. The continuation's fieldPos already points past
		// the reference, at the first int.
		if ((data[start] & (1<<6)) == 0) {
			{ long d=readVarLong(data, fieldPos); fieldPos += varLongSize(d); long diff=zigzagDecode(d); long id = getObjectId()+diff; Page idpage = findPage(id); int idslot = slotOf(id); PageSlotEntry value = PageSlotEntry.create(idpage,idslot); 
			stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
			stack = new ObjectTypeWriter(value, stack); } }
		else {
			stack = new SerializerContinuationNext(slotpage, start, end, fieldPos, stack);
		}
		return stack;
	}

	@Override public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		final int numflags = 1; final byte[] flags = new byte[numflags]; for (int i = 0; i < numflags; i++) flags[i] = deserializer.readByte();
		BaseSession session = deserializer.getTypeSystem();
		// Sizes the new record with one byte per field: the flag, the reference if bit 6 is clear,
		// and the two ints. The setters called later widen any field whose value needs more bytes.
		int len=1; 
		if ((flags[0] & (1<<6)) == 0) len++; 
		len++;
		len++;
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot); 
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < numflags; i++) data[start+i] = flags[i];
		// The node is bound to the new slot before any continuation calls setters on it.
		setLocation(page,slot);
		if ((flags[0] & (1<<6)) == 0) {
			final int type = deserializer.readByte();
			// A type byte of (byte)0x80 gives no reference to set. Otherwise a placeholder entry
			// of that type is filled by SerializedStackEntry, which is linked ahead of the
			// continuation that will store it.
			if (type == (byte)0x80) stack = new DeserializerContinuationNext(null, flags, stack);
			else { final PageSlotEntry value = PageSlotEntry.create((Page)null,0,type); stack = new DeserializerContinuationNext(value, flags, stack); stack = new SerializedStackEntry(value, stack); }
		}
		else stack = new DeserializerContinuationNext(null, flags, stack);
		return stack;
	}

	/**
	 * Passes the possibly null next entry to collectObject, then adds this node's children.
	 */
	@Override public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		PageSlotEntry object = getNextSlotEntry(); 
		collectObject(seen, todo, object);
		collectChildren(seen, todo);
	}

	/**
	 * Completes a deserialized record after any nested reference has been read. It stores the
	 * reference if one was created, reads two ints into the two int fields through the resizing
	 * setters, then reads any extra data.
	 */
	private class DeserializerContinuationNext extends Continuation {
		private final PageSlotEntry value; 
		private final byte[] flags;
		public DeserializerContinuationNext(PageSlotEntry value, byte[] flags, Continuation stack) {
			super(stack);
			this.value = value; 
			this.flags = flags; }
		@Override public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		if (value != null) setReference(value); 
			{ int value = deserializer.readInt(); setIntValueInternal(value); }
			{ int value = deserializer.readInt(); setSecondIntValueInternal(value); }
		readExtra(deserializer); 
		return stack;
		}

	}

	/**
	 * Finishes serializing after the flag byte and reference. freeSpace acts as the read cursor,
	 * and each varint is copied byte for byte and then skipped. The cursor must stay below end
	 * before each copy, which the asserts check.
	 */
	private class SerializerContinuationNext extends SerializerContinuation {
		public SerializerContinuationNext(Page slotpage, int start, int end, int fieldPos, SerializeStack next) {
			super(slotpage, start, end, fieldPos, next); }
		@Override public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
			byte[] data = slotPage.getData();
			assert freeSpace < end;
			{ int len = varIntSizeAt(data, freeSpace); s.writeBytes(data, freeSpace, len); freeSpace+=len; }
			assert freeSpace < end; 
			{ int len = varIntSizeAt(data, freeSpace); s.writeBytes(data, freeSpace, len); freeSpace+=len; }
			writeExtra(s); 
			return stack;
		}
	}

	/**
	 * Static entry point for setting the first int from outside the class. It uses the same
	 * resizing path as deserialization.
	 */
	public static void setIntValue(ValueNode node, int value) {
		node.setIntValueInternal(value);
	}

}
