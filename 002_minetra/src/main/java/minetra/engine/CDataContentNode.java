/*
 * Stores a text node as one variable-length record in a page slot. The record holds a flag byte,
 * up to three optional varlong references and then the content bytes. Each accessor first finds
 * the slot's start and end offsets and throws OBJECT_DEAD for an empty record. It also follows a
 * moved record, whose first byte is -128 or -127, to its current location before touching any
 * field. The public getters and setters take the read or write lock and delegate to private
 * read/write routines, while the peek and store variants skip the lock for reference collection
 * and deserialization. Content above half a page lives in a separate string record, and the slot
 * keeps only its 8-byte id, which readers recognise by a leading zero byte.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * TextNode implementation that uses content strings.
 **/
public abstract class CDataContentNode extends TextNode {
	/**
	 * Creates a CDataContentNode reference to the node record at the given page and
	 * slot.
	 * 
	 * @param page
	 *            Page on which the node record resides.
	 * @param slot
	 *            Slot on the page at which the node record resides.
	 */
	public CDataContentNode(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a new record from the flag byte, one reserved byte for the previous-sibling field and
	 * the content. Bit 1 stays clear, so readers expect a varlong at start+1. The next and parent
	 * fields take no bytes because bits 8 and 2 are set. Example with a page size of 4096: "hello"
	 * is 5 UTF-8 bytes, which is not above 2048, so len = 2 + 5 = 7. A 3000-byte string exceeds
	 * 2048 and gives len = 2 + 8 = 10, reserving room for the string id.
	 */
	public static CDataSectionNode create(DocumentNode owner, int type,
			String content) {
		BaseSession session = owner.getSession();

		int len = 1; // 1 flags
		int offsetParentRef = len;
		len++;
		// The next and previous offsets equal the content offset because a new record stores
		// neither field, so the content starts right after the single reserved byte.
		int offsetNextSiblingRef = len;
		// length of nextSiblingref: not stored
		int offsetPrevSiblingRef = len;
		// length of prevSiblingref: not stored
		int offsetContent = len;
		int lengthContent = 0;
		boolean bigContent = false;
		lengthContent = Page.getUtf8Length(content);
		// Strings longer than half the page go out of line. Only their 8-byte id is kept in the
		// slot, so the allocation size counts 8 instead of the UTF-8 length.
		if (lengthContent > session.getPageSize() / 2) {
			bigContent = true;
			lengthContent = 8;
		}
		len += lengthContent;

		// allocate gets the owner's page number and returns a packed page/slot value, which
		// getPageOf and slotOf split apart.
		long ps = CDataContentNode.allocate(session, owner.getPageNumber(), len);
		Page page = CDataContentNode.getPageOf(session, ps);
		int slot = CDataContentNode.slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		// The slot table entry holds the record's start offset within the page data.
		int start = Page.readUnsignedShort(data, offset);

		// Clearing the whole byte first leaves every flag cleared, including read-only (0x10) and
		// bit 1, before the type and link bits are ORed in.
		data[start] = (byte) 0;

		// type
		data[start] |= ((type & 7) << 5);

		// readNextRef returns null while bit 8 is set, and readParentRef returns null while bit 2
		// is set, so a new record reads as unlinked in both fields.
		data[start] |= 8; // no next sibling
		data[start] |= 2; // no previous sibling

		if (bigContent) {
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, content);
			// The writable buffer is fetched again after createString has run, so the id goes into
			// the page's current data array.
			data = page.getDataForWrite();
			writeStringId(data, start + offsetContent, stringId);
		} else {
			Page.writeString(data, start + offsetContent, content);
		}

		return new CDataSectionNode(page, slot);
	}

	@Override
	public DocumentNode getDocument() {
		// The owner id is used directly as a page number, and the document node is read from slot
		// 0 of that page.
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return DocumentNode.get(page, 0);
	}

	@Override
	public boolean getReadOnly() {
		// Read-only state is bit 0x10 of the flag byte. The slot entry gives start and the entry
		// two bytes before it gives end. An end at or below start means the record no longer
		// exists.
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		// The flag bytes -128 and -127 mark a moved record. For -128, a zigzag varlong after the
		// flag is an offset from this object's id. For -127, the forwarded id is used. The start
		// and end lookup then repeats on the target page.
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;

		return (data[fs] & 0x10) != 0;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		Page slotpage = getPage();
		// Uses getDataForWrite rather than getData, so every page touched on the way, including a
		// forwarded target, is obtained for writing before the bit changes.
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;

		if (readOnly) {
			data[fs] |= 0x10;
		} else {
			data[fs] &= ~0x10;
		}
	}

	/**
	 * Reads the first field after the flag byte. When bit 1 is set, the target is the object whose
	 * id is one lower and no bytes are stored. Otherwise the varlong at start+1 holds the encoded
	 * difference. Example: this id 1003 with bit 1 set yields 1002.
	 */
	private PersistentNode readPreviousRef() {
		// The read routines call flushSession before looking at page bytes; the write routines do
		// not.
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		long diff;

		if ((data[start] & 1) != 0) {
			diff = -1;
		} else {
			int fs = start;
			fs++;
			assert fs < end;
			long d = readVarLong(data, fs);
			// a stored 0 means no reference
			if (d == 0L) {
				return null;
			}
			diff = zigzagDecode(d);
		}
		// The target id is this object's id plus the decoded difference. findPage and slotOf then
		// turn it into a page and slot for PersistentNode.forSlot.
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = CDataContentNode.slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	@Override
	public PersistentNode getPreviousSibling() {
		ensureReadLock();
		return readPreviousRef();
	}

	/**
	 * Same read without the read lock, used by collectReferences.
	 */
	private PersistentNode peekPreviousSibling() {
		return readPreviousRef();
	}

	/**
	 * Rewrites the previous-sibling field in place. If bit 1 was set, the field had no bytes, so
	 * the flag is cleared and oldlen stays 0. Otherwise oldlen is the size of the varlong now at
	 * start+1. A null value is written as the varlong 0, which readPreviousRef maps back to null.
	 */
	private void writePreviousRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldlen = 0;
		// fo stays 0 while no stored field has been located, and it is computed later only if
		// bytes must be written.
		if ((data[start] & 1) != 0) {
			data[start] &= ~1;
		} else {
			int fs = start;
			fs++;
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		long d = 0L;
		int len = 0;
		if (value == null) {
			// writing 'null' as 0
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			// Example: this id 1003 and target 1002 give diff -1. That is recorded only as bit 1,
			// and any stored varlong bytes are removed.
			if (diff == -1) {
				data[start] |= 1;
				if (oldlen != 0)
					removeBytes(data, slot, fo, oldlen);
				return;
			}
			d = zigzagEncode(diff);
		}

		if (fo == 0) {
			int fs = start;
			fs++;
			fo = fs;
		}
		len = varLongSize(d);
		// The field is resized to the new varlong length before writing. Extra bytes are removed
		// when the new value is shorter, and space is opened at fo when it is longer.
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			// When makeRoom returns true, the record is found again through getPage and getSlot,
			// following a forward marker if present. fo is then rebased by its distance from the
			// old start, so the varlong lands at the same field position.
			if (makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					// continuation or backward continuation
					long refps = 0L; // packed slotref
					if (data[start] == -128) {
						// skip back
						refps = getObjectId()
								+ zigzagDecode(readVarLong(data, start + 1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = CDataContentNode.slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = relative + start;
			}
		}
		writeVarLong(data, fo, d);
	}

	@Override
	public void setPreviousSibling(PersistentNode node) {
		ensureWriteLock();
		writePreviousRef(node);
	}

	/**
	 * The next-sibling field follows the previous-sibling varlong, which is skipped only when bit
	 * 1 is clear. Bit 8 means there is no next sibling, and bit 4 means the object whose id is one
	 * greater. Example: this id 500 with bit 4 set gives 501.
	 */
	private PersistentNode readNextRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start] & 8) != 0) {
			return null;
		}
		long diff;

		if ((data[start] & 4) != 0) {
			diff = +1;
		} else {
			int fs = start;
			fs++;
			if ((data[start] & 1) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			assert fs < end;
			long d = readVarLong(data, fs);
			diff = zigzagDecode(d);
		}
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = CDataContentNode.slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	@Override
	public PersistentNode getNextSibling() {
		ensureReadLock();
		return readNextRef();
	}

	private PersistentNode peekNextSibling() {
		return readNextRef();
	}

	/**
	 * Clearing bit 8 or bit 4 leaves no stored bytes (oldlen 0). Null and a +1 target are written
	 * as flags only, and any stored varlong is dropped. Other differences are zigzag-encoded and
	 * the field is resized as in writePreviousRef.
	 */
	private void writeNextRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldlen = 0;
		if ((data[start] & 8) != 0) {
			data[start] &= ~8;
		} else if ((data[start] & 4) != 0) {
			data[start] &= ~4;
		} else {
			int fs = start;
			fs++;
			if ((data[start] & 1) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		if (value == null) {
			// writing 'null'
			data[start] |= 8;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		if (diff == 1) {
			data[start] |= 4;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}
		long d = zigzagEncode(diff);
		// The insertion point sits after the previous-sibling field. Bit 1 is not changed here, so
		// the skip over that field still matches the bytes.
		if (fo == 0) {
			int fs = start;
			fs++;
			if ((data[start] & 1) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
		}
		int len = varLongSize(d);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					// continuation or backward continuation
					long refps = 0L; // packed slotref
					if (data[start] == -128) {
						// skip back
						refps = getObjectId()
								+ zigzagDecode(readVarLong(data, start + 1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = CDataContentNode.slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = relative + start;
			}
		}
		writeVarLong(data, fo, d);
	}

	@Override
	public void setNextSibling(PersistentNode node) {
		ensureWriteLock();
		writeNextRef(node);
	}

	/**
	 * Third field. It is reached by skipping the previous-sibling varlong when bit 1 is clear and
	 * the next-sibling varlong when neither bit 8 nor bit 4 is set. Bit 2 set means no reference.
	 * Unlike the sibling fields, there is no adjacent-id shortcut.
	 */
	private PersistentNode readParentRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start] & 2) != 0) {
			return null;
		}
		int fs = start;
		fs++;
		if ((data[start] & 1) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		assert fs < end;
		long d = readVarLong(data, fs);
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = CDataContentNode.slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	@Override
	public PersistentNode getParent() {
		ensureReadLock();
		return readParentRef();
	}

	private PersistentNode peekParent() {
		return readParentRef();
	}

	/**
	 * Bit 2 marks null, and any stored varlong is removed. A non-null value always stores a
	 * varlong, even for an adjacent id. The field offset is derived the same way readParentRef
	 * skips the earlier fields.
	 */
	private void writeParentRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldlen = 0;
		if ((data[start] & 2) != 0) {
			data[start] &= ~2;
		} else {
			int fs = start;
			fs++;
			if ((data[start] & 1) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		if (value == null) {
			// writing 'null'
			data[start] |= 2;
			if (oldlen != 0)
				removeBytes(data, slot, fo, oldlen);
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long d = zigzagEncode(diff);

		if (fo == 0) {
			int fs = start;
			fs++;
			if ((data[start] & 1) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
		}
		int len = varLongSize(d);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					// continuation or backward continuation
					long refps = 0L; // packed slotref
					if (data[start] == -128) {
						// skip back
						refps = getObjectId()
								+ zigzagDecode(readVarLong(data, start + 1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = CDataContentNode.slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = relative + start;
			}
		}
		writeVarLong(data, fo, d);
	}

	@Override
	public void setParent(PersistentNode node) {
		ensureWriteLock();
		writeParentRef(node);
	}

	/**
	 * Content runs from just after the three optional reference fields up to end. Inline bytes are
	 * decoded directly. An 8-byte value starting with a zero byte is read as a string id and
	 * resolved through readString.
	 */
	private String readContent() {
		flushSession();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;

		fs++;
		if ((data[start] & 1) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 2) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		// The length check keeps empty content, where fs equals end, on the inline decode path.
		int stringend = end;
		assert fs <= end;
		assert stringend <= end;
		// a leading 0 byte marks an 8-byte id of a separately stored string
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = readStringId(data, fs);
			return readString(getBaseSession(), stringId);
		} else {
			return Page.decodeString(data, fs, stringend);
		}
	}

	@Override
	public String getContent() {
		ensureReadLock();
		return readContent();
	}

	/**
	 * Writes the content, assumes <code>Transaction</code> write-lock.
	 * 
	 * @param value
	 *            new content
	 */
	private void writeContent(String value) {
		// Replaces the content bytes between the reference fields and end. oldlen is the inline
		// byte count, or 8 when the content was out of line. The new length is the UTF-8 length,
		// or 8 when it exceeds half a page. Example with a 4096-byte page: old inline content of
		// 10 bytes and a new 3000-byte value give len 8, so 2 bytes are removed and an id is
		// written.
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getDataForWrite();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fo = 0;
		int oldlen = 0;
		long wasBigString = 0L;
		int fs = start;

		fs++;
		if ((data[start] & 1) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 2) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		// at content
		fo = fs;
		int stringlength = end - fo;
		int stringstart = fo;
		oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0) {
			// content was big
			assert stringlength == 8 : stringlength;
			wasBigString = readStringId(data, stringstart);
		}
		int len = Page.getUtf8Length(value);
		boolean bigString = false;
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}

		// Resizing happens before any string record is created or freed, so fo points at room of
		// exactly len bytes.
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen) {
			if (makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				}
				if (data[start] <= -127) {
					// continuation or backward continuation
					long refps = 0L; // packed slotref
					if (data[start] == -128) {
						// skip back
						refps = getObjectId()
								+ zigzagDecode(readVarLong(data, start + 1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					data = slotpage.getDataForWrite();
					slot = CDataContentNode.slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data, slot);
					start = Page.readUnsignedShort(data, offset);
					end = Page.readUnsignedShort(data, offset - 2);
					assert end > start;
				}
				fo = relative + start;
			}
		}
		// Going from out of line to out of line reuses the existing record through appendString,
		// and the stored id bytes stay as they are. Otherwise a new record is created and its id
		// written at fo.
		if (bigString) {
			if (wasBigString != 0L) {
				// reuse big string record
				appendString(getBaseSession(), getOwnerId(), wasBigString,
						value);
			} else {
				long stringId = createString(getBaseSession(), getOwnerId(),
						value);
				writeStringId(slotpage.getDataForWrite(), fo, stringId);
			}
		} else {
			// Going from out of line to inline frees the old string record and refetches the
			// writable buffer before the UTF-8 bytes are written at fo.
			if (wasBigString != 0L) {
				// release big string record
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataForWrite();
			}
			Page.writeString(data, fo, value);
		}
	}

	@Override
	public void setContent(String content) {
		ensureWriteLock();
		writeContent(content);
	}

	/**
	 * Writes content without taking the write lock. readInto uses it while filling a freshly
	 * allocated record.
	 */
	private void storeContent(String content) {
		writeContent(content);
	}

	@Override
	public void releaseLargeContent() {
		// Frees the separate string record when the content is stored out of line. Inline content
		// needs nothing. The 8-byte id stays in the slot.
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start + 1;
		if ((data[start] & 1) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start] & 2) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		int stringstart = fs;
		int stringlength = end - stringstart;
		assert stringstart <= end;
		if (data[stringstart] == 0 && stringlength > 0) {
			// content was big, release the container
			assert stringlength == 8 : stringlength;
			long stringId = readStringId(data, stringstart);
			freeString(getBaseSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * Serializes the node as one flag byte, then the content as length-prefixed bytes, then
	 * whatever writeExtra emits. References are not serialized. Example: stored flags 0x05 become
	 * ((0x05 | 8 | 2) & ~4) & ~1 = 0x0A, while the type bits and 0x10 pass through.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer,
			SerializeStack stack) throws IOException {
		// obtain flags
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		}
		if (data[start] <= -127) {
			// continuation or backward continuation
			long refps = 0L; // packed slotref
			if (data[start] == -128) {
				// skip back
				refps = getObjectId()
						+ zigzagDecode(readVarLong(data, start + 1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = CDataContentNode.slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		int value = data[fs];
		// serialized flags: sibling references null, parent reference stored
		value |= 8;
		value &= ~4;
		value |= 2;
		value &= ~1;
		// write flags
		serializer.writeByte((byte) value);
		fs++;
		// skip parent
		if ((data[start] & 1) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);
		}
		// skip next
		if ((data[start] & 8) == 0 && (data[start] & 4) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);
		}
		// skip previous
		if ((data[start] & 2) == 0) {
			long d = readVarLong(data, fs);
			fs += varLongSize(d);
		}
		// all remaining is content
		int len = end - fs;
		assert fs <= end;
		// Out-of-line content is streamed from its string record by writeString. Inline bytes are
		// copied exactly as stored.
		if (data[fs] == 0 && len > 0) {
			// content was big: must fetch it
			assert len == 8;
			long stringId = readStringId(data, fs);
			writeString(serializer, getBaseSession(), stringId);
		} else {
			// content is available
			serializer.writeLengthPrefixedBytes(data, fs, len);
		}
		fs += len;
		writeExtra(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from writeInto output. It reads the flag byte and allocates 1 byte plus
	 * one placeholder byte for each reference field the flags mark as stored. It then writes the
	 * flags and stores the content, which grows the record. Example: for flags 0x0A only bit 1 is
	 * clear, so len = 2.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer,
			Continuation stack) throws IOException {
		// flags
		int numflags = 1;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();

		int len = 1;
		if ((flags[0] & 1) == 0) {
			// allocate space for the parent node
			// but we have no data yet
			// must set parent later while deserializing
			len++;
		}
		if ((flags[0] & 8) == 0 && (flags[0] & 4) == 0) {
			// allocate space for the nextsibling node
			// but we have no data yet
			// must set nextsibling later while deserializing
			len++;
		}
		if ((flags[0] & 2) == 0) {
			// allocate space for the previoussibling node
			// but we have no data yet
			// must set previoussibling later while deserializing
			len++;
		}
		PersistentObject owner = deserializer.peekOwner();
		// slotref: we need allocate here to find page
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// write flags, end is already written
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// update location of this object in the stack
		setLocation(page, slot);
		// deserialize content
		String value = deserializer.readString();
		storeContent(value);
		readExtra(deserializer);
		return stack;
	}

	/**
	 * Passes the previous sibling, next sibling and parent to collectObject, then adds the
	 * children. The peek reads skip locking, and each returns null when its field is absent.
	 */
	@Override
	public void collectReferences(Set<Long> seen,
			Collection<PersistentObject> todo) {
		PersistentNode object = peekPreviousSibling();
		collectObject(seen, todo, object);
		PersistentNode object1 = peekNextSibling();
		collectObject(seen, todo, object1);
		PersistentNode object2 = peekParent();
		collectObject(seen, todo, object2);
		collectChildren(seen, todo);
	}

}
