/*
 * Stores a tree node's first-child and last-child links inside a record on a slotted page, and
 * reads, rewrites and serializes them. Each record starts with two flag bytes. The first packs the
 * type and node type. The second holds null flags for both links and a flag for a first child
 * whose id is this node's id plus one. After the flags come signed, variable-length deltas from
 * the node's own id, one for each link that is actually stored. Every accessor first finds the
 * record through the page's slot table and follows a forward reference if the record has moved.
 * Serialization and deserialization both run as a chain of continuations in the same fixed order:
 * flags, first child, last child, then the subclass's extra data.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for tree node records that store first-child and last-child
 * references.
 */
public abstract class ParentNodeRecord extends PersistentNode {

	public ParentNodeRecord(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Allocates a new two-byte record with both links null, so no reference bytes follow the
	 * flags. The first byte packs type into its top two bits and nodeType into its low six bits;
	 * for example, type 1 with nodeType 5 gives 0x45. Higher bits of either argument are masked
	 * off.
	 */
	public static DocumentFragmentNode createNode(DocumentNode owner, int type,
			int nodeType) {
		BaseSession session = owner.getSession();
		int len = 2;
		int offsetFirstChildRef = len;
		int offsetLastChildRef = len;
		// allocate receives the owner's page number, and the returned position yields both the
		// page and the slot of the new record.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		data[start] |= (type & 0x3) << 6;
		data[start] |= (nodeType & 0x3f) << 0;
		// The second flag byte is reset before the null markers are OR-ed in, so the plus-one
		// first-child bit 0x20 starts clear.
		data[start + 1] = 0xf;
		data[start + 1] |= 0x40; // first child is null
		data[start + 1] |= 0x10; // last child is null
		return new DocumentFragmentNode(page, slot);
	}

	/**
	 * Finds the owning document by loading the page named by the owner id and reading the node in
	 * slot 0 of that page.
	 */
	public DocumentNode getDocument() {
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DocumentNode.get(page, 0);
	}

	// common code for get/peek
	private PersistentNode readFirstChild() {
		// Shared by getFirstChild and peekFirstChild. It flushes the session before reading the
		// page.
		flushSession();
		Page slotpage;
		byte[] data;
		int slot;
		int offset;
		int start;
		int end;
		{
			slotpage = getPage();
			data = slotpage.getData();
			slot = getSlot();
			offset = slotOffset(data, slot);
			// The slot table entry gives the record start at offset and the record end two bytes
			// before it. An end that is not past the start marks a dead object, which is reported
			// as OBJECT_DEAD.
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageNumber() + ", "
								+ getSlot() + ")");
			}
			// A first byte of -0x80 or -0x7f marks a moved record. With -0x80, the new location is
			// a delta stored right after the marker. The other marker takes the location from
			// getForwardedId.
			if (data[start] <= -0x7f) {
				// the record has moved; follow the forward reference
				long refps;
				if (data[start] == -0x80) {
					refps = getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1));
				} else {
					refps = getForwardedId();
				}
				slotpage = findPage(refps);
				data = slotpage.getData();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		if ((data[start + 1] & 0x40) != 0) { // if first child is null
			return null;
		} else {
			long diff;
			if ((data[start + 1] & 0x20) != 0) { // if first child id == own id + 1
				diff = 1;
			} else {
				int fs = start;
				fs += 2; // skip flags
				assert fs < end; // at least one byte for first-child ref
				// Otherwise the first child is stored as a signed delta from this node's id, right
				// after the two flag bytes. For example, a decoded delta of -3 on node 100 names
				// node 97.
				long d = readVarLong(data, fs);
				diff = zigzagDecode(d);
			}
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			return PersistentNode.forSlot(idpage, idslot);
		}
	}

	/**
	 * Pins before reading. setFirstChild unpins, while the peek and store variants do neither, so
	 * internal traversal and deserialization leave the pin state alone.
	 */
	public PersistentNode getFirstChild() {
		pin();
		return readFirstChild();
	}

	private PersistentNode peekFirstChild() {
		return readFirstChild();
	}

	// common code for set/store
	private void writeFirstChild(PersistentNode value) {
		// Writable page data is fetched from the start, because the record may be shrunk or grown
		// in place below.
		Page slotpage;
		byte[] data;
		int slot;
		int offset;
		int start;
		int end;
		{
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageNumber() + ", "
								+ getSlot() + ")");
			}
			if (data[start] <= -0x7f) {
				// the record has moved; follow the forward reference
				long refps;
				if (data[start] == -0x80) {
					refps = getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1));
				} else {
					refps = getForwardedId();
				}
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		// oldlen and fo describe the reference bytes currently stored. Both stay 0 when the link
		// was null or used the plus-one form, so no old bytes are removed later.
		int oldlen = 0;
		int fo = 0;
		if ((data[start + 1] & 0x40) != 0) { // if first child is null
			data[start + 1] &= ~0x40; // clear first child null
		} else {
			if ((data[start + 1] & 0x20) != 0) { // if first child id == own id + 1
				data[start + 1] &= ~0x20; // clear first child id == own id + 1
			} else {
				int fs = start;
				fs += 2; // skip flags
				fo = fs;
				assert fo < end; // at least one byte for first-child ref
				oldlen = varLongSizeAt(data, fo);
			}
		}
		// compute new
		if (value == null) {
			// A null child sets the null flag and drops any stored delta, which shrinks the
			// record.
			int fs = start;
			fs += 1; // second flag byte
			data[fs] |= 0x40;
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff; // first child may not be parent
			// A child directly after this node needs no bytes, because flag 0x20 alone encodes it;
			// for example, node 100 with first child 101.
			if (diff == 1) {
				int fs = start;
				fs += 1; // second flag byte
				data[fs] |= 0x20;
				if (oldlen != 0) {
					removeBytes(data, slot, fo, oldlen);
				}
			} else {
				// Any other delta is stored right after the flags and resized in place. The old
				// bytes are trimmed when the new encoding is shorter, and room is made when it is
				// longer.
				long d = ParentNodeRecord.zigzagEncode(diff);
				if (fo == 0) {
					int fs = start;
					fs += 2; // skip flags
					fo = fs;
				}
				int len = ParentNodeRecord.varLongSize(d);
				if (len < oldlen) {
					removeBytes(data, slot, fo, oldlen - len);
				} else if (len > oldlen) {
					// makeRoom returns true when growing moved the record. In that case the
					// location is resolved again, including the forward reference, and fo is
					// rebuilt from its unchanged distance to the record start.
					if (makeRoom(data, slot, fo, len - oldlen)) {
						// the record may have moved; refetch.
						int relative = fo - start; // offset within the record
													// stays the same
						slotpage = getPage();
						data = slotpage.getDataForWrite();
						slot = getSlot();
						offset = slotOffset(data, slot);
						start = Page.readUnsignedShort(data, offset);
						end = Page.readUnsignedShort(data, offset - 2);
						if (end <= start) {
							throw new MinetraException(
									MinetraException.OBJECT_DEAD,
									getClass().getName() + "(" + getPageNumber()
											+ ", " + getSlot() + ")");
						}
						if (data[start] <= -0x7f) {
							// the record has moved; follow the forward
							// reference
							long refps;
							if (data[start] == -0x80) {
								refps = getObjectId()
										+ zigzagDecode(readVarLong(data,
												start + 1));
							} else {
								refps = getForwardedId();
							}
							slotpage = findPage(refps);
							data = slotpage.getDataForWrite();
							slot = slotOf(refps);
							assert slot < Page.readUnsignedShort(data,
									27) : slot;
							offset = slotOffset(data, slot);
							start = Page.readUnsignedShort(data, offset);
							end = Page.readUnsignedShort(data, offset - 2);
							assert end > start;
						}
						fo = start + relative;
					}
				}
				// The encoding is written once the gap at fo matches its length.
				writeVarLong(data, fo, d);
			}
		}
	}

	/**
	 * Public setter: unpins, then rewrites the link. storeFirstChild rewrites without unpinning.
	 */
	public void setFirstChild(PersistentNode value) {
		unpin();
		writeFirstChild(value);
	}

	private void storeFirstChild(PersistentNode value) {
		writeFirstChild(value);
	}

	// common code for get/peek
	private PersistentNode readLastChild() {
		// Uses the same lookup as readFirstChild. The last-child delta sits after the first-child
		// delta when that one is stored, so its position depends on the first link's flags.
		flushSession();
		Page slotpage;
		byte[] data;
		int slot;
		int offset;
		int start;
		int end;
		{
			slotpage = getPage();
			data = slotpage.getData();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageNumber() + ", "
								+ getSlot() + ")");
			}
			if (data[start] <= -0x7f) {
				// the record has moved; follow the forward reference
				long refps;
				if (data[start] == -0x80) {
					refps = getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1));
				} else {
					refps = getForwardedId();
				}
				slotpage = findPage(refps);
				data = slotpage.getData();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		if ((data[start + 1] & 0x10) != 0) { // if last child is null
			return null;
		} else {
			int fs = start;
			fs += 2; // skip flags
			if ((data[start + 1] & 0x40) == 0
					&& (data[start + 1] & 0x20) == 0) { // and first child ref
														// is stored
				fs += varLongSizeAt(data, fs);
			}
			assert fs < end; // at least one byte for last-child ref
			// The last child is always kept as a stored delta; unlike the first child, it has no
			// plus-one shortcut.
			long d = readVarLong(data, fs);
			long diff = zigzagDecode(d);
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			return PersistentNode.forSlot(idpage, idslot);
		}
	}

	/**
	 * Pins before reading, like getFirstChild.
	 */
	public PersistentNode getLastChild() {
		pin();
		return readLastChild();
	}

	private PersistentNode peekLastChild() {
		return readLastChild();
	}

	// common code for set/store
	private void writeLastChild(PersistentNode value) {
		// Mirrors writeFirstChild for the last link, with no plus-one form.
		Page slotpage;
		byte[] data;
		int slot;
		int offset;
		int start;
		int end;
		{
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageNumber() + ", "
								+ getSlot() + ")");
			}
			if (data[start] <= -0x7f) {
				// the record has moved; follow the forward reference
				long refps;
				if (data[start] == -0x80) {
					refps = getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1));
				} else {
					refps = getForwardedId();
				}
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		int oldlen = 0;
		int fo = 0;
		if ((data[start + 1] & 0x10) != 0) { // if last child is null
			data[start + 1] &= ~0x10; // clear last child null
		} else {
			// The old encoding is located after any stored first-child bytes.
			int fs = start;
			fs += 2; // skip flags
			if ((data[start + 1] & 0x40) == 0
					&& (data[start + 1] & 0x20) == 0) { // and first child ref
														// is stored
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
			assert fo < end; // at least one byte for last-child ref
			oldlen = varLongSizeAt(data, fo);
		}
		// compute new
		if (value == null) {
			int fs = start;
			fs += 1; // second flag byte
			data[fs] |= 0x10;
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff; // last child may not be parent
			long d = ParentNodeRecord.zigzagEncode(diff);
			// When the link was null, fo is still 0, so the insertion point is computed here,
			// again after any first-child bytes.
			if (fo == 0) {
				int fs = start;
				fs += 2; // skip flags
				if ((data[start + 1] & 0x40) == 0
						&& (data[start + 1] & 0x20) == 0) { // and first child
															// ref is stored
					fs += varLongSizeAt(data, fs);
				}
				fo = fs;
			}
			int len = ParentNodeRecord.varLongSize(d);
			if (len < oldlen) {
				removeBytes(data, slot, fo, oldlen - len);
			} else if (len > oldlen) {
				// Handles a moved record the same way writeFirstChild does, keeping fo's offset
				// within the record.
				if (makeRoom(data, slot, fo, len - oldlen)) {
					// the record may have moved; refetch.
					int relative = fo - start; // offset within the record
												// stays the same
					slotpage = getPage();
					data = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD,
								getClass().getName() + "(" + getPageNumber()
										+ ", " + getSlot() + ")");
					}
					if (data[start] <= -0x7f) {
						// the record has moved; follow the forward reference
						long refps;
						if (data[start] == -0x80) {
							refps = getObjectId()
									+ zigzagDecode(readVarLong(data, start + 1));
						} else {
							refps = getForwardedId();
						}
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

	/**
	 * Unpins, then rewrites the last link. storeLastChild rewrites without unpinning.
	 */
	public void setLastChild(PersistentNode value) {
		unpin();
		writeLastChild(value);
	}

	private void storeLastChild(PersistentNode value) {
		writeLastChild(value);
	}

	/**
	 * Starts serialization. It resolves the record, writes the flags and returns a stack of
	 * continuations. The children, the last-child ref and the extra data are written later, when
	 * that stack is processed.
	 */
	@Override
	public SerializeStack writeInto(final Serializer serializer, SerializeStack stack) throws IOException {
		Page slotpage;
		byte[] data;
		int slot;
		int offset;
		int start;
		int end;
		{
			slotpage = getPage();
			data = slotpage.getData();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if (end <= start) {
				throw new MinetraException(MinetraException.OBJECT_DEAD,
						getClass().getName() + "(" + getPageNumber() + ", "
								+ getSlot() + ")");
			}
			if (data[start] <= -0x7f) {
				// the record has moved; follow the forward reference
				long refps;
				if (data[start] == -0x80) {
					refps = getObjectId()
							+ zigzagDecode(readVarLong(data, start + 1));
				} else {
					refps = getForwardedId();
				}
				slotpage = findPage(refps);
				data = slotpage.getData();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
		}
		// The two flag bytes are written verbatim, except that the implicit +1 first-child bit is
		// cleared. Child refs are not copied as deltas; instead
		// each referenced child is emitted as a nested object through the continuation stack.
		int fs = start;
		{
			int b = data[fs];
			serializer.writeByte((byte) b);
			fs++;
		}
		{
			int b = data[fs] & ~0x20; // an implicit +1 first child is written as a stored ref
			serializer.writeByte((byte) b);
			fs++;
		}
		// When a first child exists, diff starts at 1 for the plus-one form and is replaced by the
		// stored delta otherwise. fs advances past those bytes so the continuation can find the
		// last-child ref.
		if ((data[start + 1] & 0x40) == 0) {
			long diff = 1;
			if ((data[start + 1] & 0x20) == 0) {
				long d = readVarLong(data, fs);
				fs += ParentNodeRecord.varLongSize(d);
				diff = zigzagDecode(d);
			}
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			PersistentNode child = PersistentNode.forSlot(idpage, idslot);
			// The continuation is pushed first and the child's writer on top of it, so the child
			// object is emitted before the last-child step runs.
			stack = new SerializerContinuationFirstChildRef(slotpage, start,
					end, fs, stack);
			stack = new ObjectTypeWriter(child, stack);
		} else {
			stack = new SerializerContinuationFirstChildRef(slotpage, start,
					end, fs, stack);
		}
		return stack;
	}

	/**
	 * Rebuilds a record in the order writeInto produced it: flags here, then the first child, the
	 * last child and the extra data through continuations.
	 */
	@Override
	public Continuation readInto(final BinaryDeserializer deserializer, Continuation stack)
			throws IOException {
		int i;
		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();
		// Reserves one byte for each link the flags mark as stored. For example, flags with both
		// links present give 4 bytes, and flags with both null give 2. Because writeInto clears
		// 0x20, any present first child counts here.
		int len = 2;
		len += ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) ? 1
				: 0;
		len += ((flags[1] & 0x10) == 0) ? 1 : 0;
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// Binds this object to the new slot before any continuation writes child refs into the
		// record through it.
		setLocation(page, slot);
		if ((flags[1] & 0x40) == 0 && (flags[1] & 0x20) == 0) {
			int type = deserializer.readByte();
			// A type byte of -0x80 yields no child object, so the continuation receives null and
			// assigns nothing. Otherwise an empty child is created, and its content is read first
			// through the entry pushed on top.
			if (type == -0x80) {
				stack = new DeserializerContinuationFirstChildRef(null, flags,
						stack);
			} else {
				PersistentNode child = PersistentNode.create(null, 0, type);
				stack = new DeserializerContinuationFirstChildRef(child, flags,
						stack);
				stack = new SerializedStackEntry(child, stack);
			}
		} else {
			stack = new DeserializerContinuationFirstChildRef(null, flags,
					stack);
		}
		return stack;
	}

	/**
	 * Second serialization step. It reads the last-child ref at freeSpace, which writeInto left
	 * just past any first-child bytes, and queues that child's writer ahead of the final step.
	 */
	private class SerializerContinuationFirstChildRef extends
			SerializerContinuation {

		public SerializerContinuationFirstChildRef(Page slotpage, int start,
				int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack)
				throws IOException {
			byte[] data = slotPage.getData();
			if ((data[start + 1] & 0x10) == 0) {
				long d = readRef(data, freeSpace);
				freeSpace += refLength(d);
				long diff = refDelta(d);
				// The id is rebuilt exactly as in readLastChild: this node's id plus the decoded
				// delta.
				long id = ParentNodeRecord.this.getObjectId() + diff;
				Page idpage = pageOf(ParentNodeRecord.this, id);
				int idslot = getSlotOf(id);
				PersistentNode child = PersistentNode.forSlot(idpage, idslot);
				stack = new SerializerContinuationLastChildRef(slotPage, start,
						end, freeSpace, stack);
				stack = new ObjectTypeWriter(child, stack);
			} else {
				stack = new SerializerContinuationLastChildRef(slotPage, start,
						end, freeSpace, stack);
			}
			return stack;
		}

	}

	/**
	 * Final serialization step: appends the subclass's extra data after both child references.
	 */
	private class SerializerContinuationLastChildRef extends
			SerializerContinuation {

		public SerializerContinuationLastChildRef(Page slotpage, int start,
				int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack)
				throws IOException {
			slotPage.getData();
			ParentNodeRecord.this.writeExtra(serializer);
			return stack;
		}

	}

	/**
	 * Runs after the first child's content has been read. It stores the link, then reads the last
	 * child's type byte the same way readInto read the first.
	 */
	private class DeserializerContinuationFirstChildRef extends Continuation {

		private final PersistentNode firstChild;
		private final byte[] flags;

		public DeserializerContinuationFirstChildRef(PersistentNode value, byte[] flags,
				Continuation stack) {
			super(stack);
			this.firstChild = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer,
				Continuation stack) throws IOException {
			if (firstChild != null) {
				// Goes through the store path, so the pin state stays unchanged during
				// deserialization.
				assignFirstChild(ParentNodeRecord.this, firstChild);
			}
			if ((flags[1] & 0x10) == 0) {
				int type = deserializer.readByte();
				if (type == -0x80) {
					stack = new DeserializerContinuationLastChildRef(null,
							flags, stack);
				} else {
					PersistentNode child = PersistentNode.create(null, 0, type);
					stack = new DeserializerContinuationLastChildRef(child,
							flags, stack);
					stack = new SerializedStackEntry(child, stack);
				}
			} else {
				stack = new DeserializerContinuationLastChildRef(null, flags,
						stack);
			}
			return stack;
		}

	}

	/**
	 * Final deserialization step. It stores the last link and then reads the extra data, matching
	 * the order written by SerializerContinuationLastChildRef.
	 */
	private class DeserializerContinuationLastChildRef extends Continuation {

		private final PersistentNode lastChild;
		@SuppressWarnings("unused")
		private final byte[] flags;

		public DeserializerContinuationLastChildRef(PersistentNode value, byte[] flags,
				Continuation stack) {
			super(stack);
			this.lastChild = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer,
				Continuation stack) throws IOException {
			if (lastChild != null) {
				assignLastChild(ParentNodeRecord.this, lastChild);
			}
			ParentNodeRecord.this.readExtra(deserializer);
			return stack;
		}

	}

	/**
	 * Reports both child links through the peek readers, which do not pin, and then lets
	 * collectChildren add the rest.
	 */
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		PersistentNode object = peekFirstChild();
		collectObject(seen, todo, object);
		PersistentNode object1 = peekLastChild();
		collectObject(seen, todo, object1);
		collectChildren(seen, todo);
	}

	/**
	 * The static helpers that follow wrap the inherited variable-length, page and slot routines,
	 * and are called from the continuation classes.
	 */
	public static long readRef(byte[] data, int offset) {
		return readVarLong(data, offset);
	}

	public static int refLength(long value) {
		return varLongSize(value);
	}

	public static long refDelta(long value) {
		return zigzagDecode(value);
	}

	public static Page pageOf(ParentNodeRecord node, long id) {
		return node.findPage(id);
	}

	public static int getSlotOf(long id) {
		return slotOf(id);
	}

	/**
	 * Lets the deserializer continuations set links through storeFirstChild and storeLastChild
	 * without touching the pin state.
	 */
	public static void assignFirstChild(ParentNodeRecord node, PersistentNode child) {
		node.storeFirstChild(child);
	}

	public static void assignLastChild(ParentNodeRecord node, PersistentNode child) {
		node.storeLastChild(child);
	}
}
