/*
 * Stores and edits a small record inside a page slot, made of one flags byte followed by two
 * variable-length longs, and copies it to and from a serializer. Each accessor first finds the
 * record's bytes through the slot directory. When the first byte marks a forwarding stub, it
 * follows the stub to another page slot. It then walks the varlong fields in order, so the second
 * field's offset always depends on the first field's encoded length. Writers resize a field in
 * place when its encoded length changes, and locate the record again if growing moved it.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for records holding a flags byte followed by two variable-length longs.<br>
 * Layout:<br>
 * <code>
 *   flags [varlong] [varlong]
 * </code>
 */
public abstract class SlotRecord extends NameBase {

	public SlotRecord(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * The record length is one flags byte plus the encoded sizes of rootPage and creationLsn, so
	 * the first long sits at offset 1 and the second right after it; e.g. if rootPage encodes in 2
	 * bytes, the second long starts at offset 3. The allocated page and slot are returned wrapped
	 * as a NameSegment.
	 */
	public static NameSegment create(ContainerNode owner, boolean type, long rootPage, long creationLsn) {
		BaseSession session = owner.getBaseSession();

		// estimate record length
		int len = 1;
		int offsetRootpage = len;
		len += varLongSize(rootPage);
		int offsetCreationLSN = len;
		len += varLongSize(creationLsn);

		// allocate record
		long ps = allocate(session, owner.getPageNumber(), len);

		// enter record information
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		// The slot entry at offset holds the record's start position, and the unsigned short two
		// bytes before it holds its end; every reader below uses the same pair.
		int start = Page.readUnsignedShort(bytes, offset);
		// The flags byte starts at 63, and bit 6 is added when type is true, giving 127; both are
		// positive, so readers never take a new record for a forwarding stub.
		bytes[start] = 63;
		bytes[start] |= (type ? 1 : 0) << 6;
		writeVarLong(bytes, start + offsetRootpage, rootPage);
		writeVarLong(bytes, start + offsetCreationLSN, creationLsn);

		// return entry
		return new NameSegment(page, slot);
	}

	/**
	 * Reloads the owning container from the page named by getOwnerId, always from slot 0 of that
	 * page.
	 */
	public ContainerNode loadOwnerContainer() {
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return ContainerNode.loadNode(page, 0);
	}

	// Offset 1, encoded Long
	private long readFirstLong() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An end at or before the start means the slot holds no bytes, so the record counts as
		// dead and OBJECT_DEAD is thrown naming the class, page and slot.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		}
		// A signed first byte of -128 or -127 marks a forwarding stub rather than a record. For
		// -128, the target is this record's page number plus the zigzag-decoded varlong at start +
		// 1. For -127, it comes from getForwardedId. The start and end are then reread from the
		// target's slot, and the same steps repeat in each accessor below.
		if (bytes[start] <= -0x7F) {
			long refps;
			if (bytes[start] == -0x80) {
				refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		// The first long begins right after the single flags byte.
		int fs = start;
		++fs;
		assert (fs < end);
		return readVarLong(bytes, fs);
	}

	public long getFirstLong() {
		return readFirstLong();
	}

	private void writeFirstLong(long value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -0x7F) {
			long refps;
			if (bytes[start] == -0x80) {
				refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		++fs;
		fo = fs;
		assert (fo < end);
		// oldlen is the byte count of the current encoding at fo; comparing it with the new
		// value's size decides whether the field shrinks, grows or is overwritten in place.
		oldlen = varLongSizeAt(bytes, fo);
		int len = varLongSize(value);
		// e.g. an old encoding of 3 bytes and a new one of 1 byte makes removeBytes drop 2 bytes
		// at fo; old 1 and new 3 asks makeRoom for 2 more bytes.
		if (len < oldlen) {
			removeBytes(bytes, slot, fo, oldlen - len);
		} else {
			if (len > oldlen) {
				// When makeRoom returns true, the earlier positions are stale. fo is therefore
				// kept as an offset relative to the record start and rebuilt from the freshly
				// located start, which may lie on another page.
				if (makeRoom(bytes, slot, fo, len - oldlen)) {
					// The record may have moved; locate it again.
					{
						int relative = fo - start;
						slotpage = getPage();
						bytes = slotpage.getDataForWrite();
						slot = getSlot();
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset - 2);
						if (end <= start) {
							throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						}
						if (bytes[start] <= -0x7F) {
							long refps;
							if (bytes[start] == -0x80) {
								refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
							} else {
								refps = getForwardedId();
							}
							slotpage = findPage(refps);
							bytes = slotpage.getDataForWrite();
							slot = slotOf(refps);
							assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
							offset = slotOffset(bytes, slot);
							start = Page.readUnsignedShort(bytes, offset);
							end = Page.readUnsignedShort(bytes, offset - 2);
							assert (end > start);
						}
						fo = start + relative;
					}
				}
			}
		}
		writeVarLong(bytes, fo, value);
	}

	public void setFirstLong(long value) {
		writeFirstLong(value);
	}

	// Offset 2, encoded Long
	private long readSecondLong() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -0x7F) {
			long refps;
			if (bytes[start] == -0x80) {
				refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int fs = start;
		++fs;
		// Skips the first varlong by its encoded size to reach the second field.
		fs += varLongSizeAt(bytes, fs);
		assert (fs < end);
		return readVarLong(bytes, fs);
	}

	public long getSecondLong() {
		return readSecondLong();
	}

	private void writeSecondLong(long value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -0x7F) {
			long refps;
			if (bytes[start] == -0x80) {
				refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int oldlen = 0;
		int fo = 0;
		int fs = start;
		++fs;
		// Resizing the second field moves nothing in front of it, so the flags byte and the first
		// long keep their offsets.
		fs += varLongSizeAt(bytes, fs);
		fo = fs;
		assert (fo < end);
		oldlen = varLongSizeAt(bytes, fo);
		int len = varLongSize(value);
		if (len < oldlen) {
			removeBytes(bytes, slot, fo, oldlen - len);
		} else {
			if (len > oldlen) {
				if (makeRoom(bytes, slot, fo, len - oldlen)) {
					// The record may have moved; locate it again.
					{
						int relative = fo - start;
						slotpage = getPage();
						bytes = slotpage.getDataForWrite();
						slot = getSlot();
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset - 2);
						if (end <= start) {
							throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						}
						if (bytes[start] <= -0x7F) {
							long refps;
							if (bytes[start] == -0x80) {
								refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
							} else {
								refps = getForwardedId();
							}
							slotpage = findPage(refps);
							bytes = slotpage.getDataForWrite();
							slot = slotOf(refps);
							assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
							offset = slotOffset(bytes, slot);
							start = Page.readUnsignedShort(bytes, offset);
							end = Page.readUnsignedShort(bytes, offset - 2);
							assert (end > start);
						}
						fo = start + relative;
					}
				}
			}
		}
		writeVarLong(bytes, fo, value);
	}

	public void setSecondLong(long value) {
		writeSecondLong(value);
	}

	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		}
		if (bytes[start] <= -0x7F) {
			long refps;
			if (bytes[start] == -0x80) {
				refps = getPageNumber() + zigzagDecode(readVarLong(bytes, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert (slot < Page.readUnsignedShort(bytes, 27)) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert (end > start);
		}
		int fs = start;
		// The flags byte and both varlongs are copied as their raw stored bytes, so the output
		// mirrors the page layout; writeExtra then appends any data subclasses add.
		int value = bytes[fs++];
		serializer.writeByte((byte) value);
		assert (fs < end);
		int len = varLongSizeAt(bytes, fs);
		serializer.writeBytes(bytes, fs, len);
		fs += len;
		assert (fs < end);
		len = varLongSizeAt(bytes, fs);
		serializer.writeBytes(bytes, fs, len);
		fs += len;
		// Write extra data
		writeExtra(serializer);
		return stack;
	}

	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		// The flags are read before allocating, because the record is built directly in a page
		// allocated next to the owner given by peekOwner.
		final int numflags = (1);
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; ++i) {
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();
		// Reserves the flags byte plus one byte per varlong; setFirstLong and setSecondLong then
		// resize each field to its value's encoded size.
		int len = 1;
		len++;
		len++;
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		for (int i = 0; i < numflags; ++i) {
			bytes[start + i] = flags[i];
		}
		// This must precede the setters, because they locate the record through getPage and
		// getSlot.
		setLocation(page, slot);
		long value = deserializer.readLong();
		setFirstLong(value);
		long value1 = deserializer.readLong();
		setSecondLong(value1);
		// Read extra data
		readExtra(deserializer);
		return stack;
	}

	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		// Reference collection is handed entirely to collectChildren.
		collectChildren(seen, todo);
	}
}
