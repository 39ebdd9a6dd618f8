/*
 * Stores an element node as one variable-length record in a page slot: two flag bytes, then up to
 * five node references, three name codes, a typed attribute reference and three more int codes,
 * each optional field present only when its flag bit says so. Every accessor resolves the slot,
 * follows a forwarding header to the slot that holds the data, and walks the earlier fields by
 * their encoded sizes to find its own. Writers resize the field in place with removeBytes or
 * makeRoom, and resolve the slot again when makeRoom reports a move. allocate builds a fresh
 * record, and writeInto and readInto stream it through continuation objects so the typed attribute
 * is handled before the trailing codes.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Flag byte 0: type in bits 6-7, read-only in bit 5, qualified in bit 4, fourth reference null in
 * bit 3, fourth reference pointing at the next id in bit 2, fifth reference null in bit 1, typed
 * reference null in bit 0. Flag byte 1: second and third reference null in bits 7 and 6, then
 * absence of the URI, prefix, stored type, type name and state codes in bits 5 down to 1. Fields
 * follow in this order: five references, postfix code, URI code, prefix code, typed reference,
 * stored type, type name, state flags.
 */
abstract public class ElementRecord extends MinetraSchemaNode {

	public ElementRecord(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Reserves no space and writes nothing; the slot must already hold an element record for the
	 * accessors to read meaningful fields.
	 */
	public static ElementNode wrap(Page page, int slot) {
		return new ElementNode(page, slot);
	}

	// Allocates a new element slot and writes its flag bytes and name codes.
	public static ElementNode allocate(DocumentNode owner, int Type, boolean NamespacesNode, int NameBasePostfixCode,
			int NameBaseNamespaceURICode, int NameBasePrefixCode, int PrimitiveTypeNameCode, int TypeNameCode) {
		// The record is sized before allocation: two flag bytes, one byte for the first reference,
		// the varint size of the postfix code, and the sizes of whichever other codes are not -1.
		// The second to fifth references and the typed reference take no bytes, because their null
		// flags are set below. Example: a postfix code needing one byte with all four other codes
		// -1 gives len 2 + 1 + 1 = 4.
		BaseSession session = owner.getSession();
		int len = 2; // two flag bytes
		// Offsets are relative to the record start. The null references after the first all share
		// offset 3 because, while null, they occupy no bytes.
		final int offsetParentRef = len;
		len++;
		final int offsetNextSiblingRef = len;
		final int offsetPrevSiblingRef = len;
		final int offsetFirstChildRef = len;
		final int offsetLastChildRef = len;
		final int offsetNameBasePostfixCode = len;
		len += varIntSize(NameBasePostfixCode);
		final int offsetNameBaseNamespaceURICode = len;
		if (NameBaseNamespaceURICode != -1) {
			len += varIntSize(NameBaseNamespaceURICode);
		}
		final int offsetNameBasePrefixCode = len;
		if (NameBasePrefixCode != -1) {
			len += varIntSize(NameBasePrefixCode);
		}
		// The typed attribute reference starts out null and so has no bytes. That makes the
		// primitive type code land where readIntValueD looks for the stored type code, and the
		// type name code land where readIntValueE reads.
		final int offsetFirstAttr = len;
		final int offsetPrimitiveTypeNameCode = len;
		if (PrimitiveTypeNameCode != -1) {
			len += varIntSize(PrimitiveTypeNameCode);
		}
		final int offsetTypeNameCode = len;
		if (TypeNameCode != -1) {
			len += varIntSize(TypeNameCode);
		}
		final int offsetPSVIProperties = len;
		// The record is allocated through the owner document's page number, and getPageOf and
		// slotOf turn the returned location back into a page and a slot.
		final long location = allocate(session, owner.getPageNumber(), len);
		final Page page = getPageOf(session, location);
		final int slot = slotOf(location);
		final byte[] bytes = page.getDataForWrite();
		// Calculate start of area
		final int offset = slotOffset(bytes, slot);
		// start comes from the slot table entry, and every offset computed above is added to it
		// when the fields are written.
		final int start = Page.readUnsignedShort(bytes, offset);
		// -- Write flag settings \-------------------------------------------------------------------------------//
		bytes[start] = 0;
		bytes[start] |= (Type & 0x03) << 6; // Flag 6-7, Type
		bytes[start] |= (NamespacesNode ? 1 : 0) << 4; // Flag 4
		// Flag byte 1 starts at 1. The next two lines set bits 7 and 6, the null markers of the
		// second and third references, and the two lines after them set bits 3 and 1 of byte 0 for
		// the fourth and fifth references.
		bytes[start + 1] = 1;
		// References start as null
		bytes[start + 1] |= 0x80;
		bytes[start + 1] |= 0x40;
		bytes[start] |= 1 << 3;
		bytes[start] |= 1 << 1;
		// -- Write name codes \----------------------------------------------------------------------------------//
		writeVarInt(bytes, start + offsetNameBasePostfixCode, NameBasePostfixCode);
		// -1 is the absent value for a name code. The bit is set instead of writing bytes, which
		// matches the length computation above that reserved nothing for it. Bit 5 is the flag
		// readIntValueB tests.
		if (NameBaseNamespaceURICode == -1) {
			bytes[start + 1] |= (1<<5);
		} else {
			writeVarInt(bytes, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
		}
		if (NameBasePrefixCode == -1) {
			bytes[start + 1] |= (1<<4);
		} else {
			writeVarInt(bytes, start + offsetNameBasePrefixCode, NameBasePrefixCode);
		}
		// No typed reference
		bytes[start] |= 1;
		// Bit 3 of flag byte 1 marks the stored type code absent (read by readIntValueD), and bit
		// 2 below marks the type name code absent (read by readIntValueE).
		if (PrimitiveTypeNameCode == -1) {
			bytes[start + 1] |= (1<<3);
		} else {
			writeVarInt(bytes, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
		}
		if (TypeNameCode == -1) {
			bytes[start + 1] |= (1<<2);
		} else {
			writeVarInt(bytes, start + offsetTypeNameCode, TypeNameCode);
		}
		// Bit 1 marks the state flags absent, so a new element's getStateFlags returns 0 and no
		// byte was reserved for it.
		bytes[start + 1] |= (1<<1);
		return new ElementNode(page, slot);
	}

	@Override
	public DocumentNode getDocumentImpl() {
		// The owner id is resolved to a page through the session, and the document node is taken
		// from slot 0 of that page.
		long id = getOwnerId();
		Page page = getSession().getPage(id);
		return DocumentNode.get(page, 0);
	}

	@Override
	public boolean getReadOnly() {
		// Slot resolution, shared by every accessor: start and end are read from the slot table
		// entry, with end stored two bytes before start. A range where end does not exceed start
		// is reported as OBJECT_DEAD with the class, page and slot.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		// Checked on the home slot before the first byte is inspected, so a dead slot is never
		// mistaken for a forwarding header.
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		// A first byte of -128 or -127 forwards to the slot that holds the data
		if (bytes[start] <= -127) {
			long refps;
			// With marker -128 the target id is this object's id plus the zigzag-decoded varlong
			// after the marker, e.g. id 1000 with decoded difference 12 forwards to 1012. With
			// -127 the target comes from getForwardedId. Page, slot, start and end are then
			// replaced by the target's.
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		int fs = start;
		// Bit 5 of the resolved record's flag byte 0. allocate never sets it, so a newly allocated
		// element reads as writable.
		return (bytes[fs] & (1<<5)) != 0;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		Page slotpage = getPage();
		// The home page and any forwarding target are both fetched with getDataForWrite, so the
		// flag change is made in writable page data. Only one bit changes, so no resize or
		// relocation can happen.
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		int fs = start;
		// Only bit 5 is touched; the type bits and the reference null flags that share this byte
		// keep their values.
		if (readOnly) {
			bytes[fs] |= (1<<5);
		} else {
			bytes[fs] &= ~(1<<5);
		}
	}

	@Override
	public boolean isQualified() {
		// Unlike the field readers, this check neither flushes the session nor takes the read lock
		// before reading the flag byte.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		int fs = start;
		// Bit 4 is the flag allocate sets from its NamespacesNode argument; no shown code changes
		// it afterwards.
		return (bytes[fs] & (1<<4)) != 0;
	}

	private PersistentNode readRef() {
		// Each private field reader flushes the session before it reads page data; the writers
		// below do not flush.
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// The first reference always sits right after the two flag bytes and has no null flag, so
		// null is written as an encoded zero.
		int pos = start;
		pos+=2;
		assert pos < end;
		final long encoded = readVarLong(bytes, pos);
		// Zero encodes a null reference
		if (encoded == 0) {
			return null;
		}
		// Stored ids are relative to this object, e.g. own id 700 and decoded difference -3 give
		// target 697, which findPage and slotOf split into page and slot.
		final long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	public PersistentNode getRef() {
		// The public reader takes the read lock first; peekRef skips it and is what
		// collectReferences uses.
		ensureReadLock();
		return readRef();
	}

	private PersistentNode peekRef() {
		// Same read without ensureReadLock, for callers that walk references internally.
		return readRef();
	}

	private void writeRef(PersistentNode value) {
		// Because the first reference is always present, its field is found at start + 2 without
		// any flag walk, and only its length can change.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		pos = start;
		pos+=2;
		fieldPos = pos;
		assert fieldPos < end;
		// The old field length is measured from the stored bytes before anything is rewritten, so
		// the resize below knows how many bytes to add or drop.
		oldlen = varLongSizeAt(bytes, fieldPos);
		long encoded;
		if (value == null) {
			// Null reference
			encoded = 0;
		} else {
			// Encodes the target relative to this node. The assertion rules out a zero difference,
			// i.e. a node referring to itself.
			long diff = value.getObjectId() - getObjectId();
			assert (diff != 0) : diff;
			encoded = zigzagEncode(diff);
		}
		// Shrinking removes the surplus at the field start. Growing asks makeRoom for the
		// difference, e.g. an old 1-byte value replaced by a 3-byte one needs 2 more bytes.
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			// makeRoom returns true when it had to relocate the record. In that case the bytes,
			// slot and start held here no longer describe the record.
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				// getPage and getSlot are read again because the object's location can change. r3
				// is the field's offset inside the record: old start 40 and field 42 give r3 2, so
				// a new start of 310 puts the field at 312.
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				// The forwarding check is repeated so that a forwarded new location is also
				// followed before start is used.
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		// Written only once the field has its final size, so the value fills exactly len bytes and
		// the next field still begins right after it.
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setRef(PersistentNode value) {
		// Public writer: unpin() runs before the in-place write.
		unpin();
		writeRef(value);
	}

	private PersistentNode readSecondRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Null reference
		if ((bytes[start+1] & (1<<7))  != 0) {
			return null;
		}
		// Present: the field follows the first reference, whose size varLongSizeAt reads from its
		// bytes. Example: a 2-byte first reference puts this field at start + 4.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		assert pos < end;
		final long encoded = readVarLong(bytes, pos);
		final long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	public PersistentNode getSecondRef() {
		// Locked public read of the second reference; the peek variant skips the lock.
		ensureReadLock();
		return readSecondRef();
	}

	private PersistentNode peekSecondRef() {
		return readSecondRef();
	}

	private void writeSecondRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 7 set means the field has no bytes. Clearing it leaves oldlen 0 and fieldPos 0, and
		// 0 means the position is not yet known. If null is written again below, the bit is simply
		// set back.
		if ((bytes[start+1] & (1<<7 )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~(1<<7));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varLongSizeAt(bytes, fieldPos);
		}
		if (value == null) {
			// Null
			pos = start;
			// Setting null sets bit 7 and deletes the stored bytes, so the fields after it shift
			// down and later walks stop counting this one.
			bytes[pos+1] |= (1<<7);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : diff;
		final long encoded = zigzagEncode(diff);
		// Reached only when the field had no bytes. The walk needs just the first reference's size
		// and not this field's own flag, so clearing that flag earlier does not change the result.
		if (fieldPos == 0) {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			fieldPos = pos;
		}
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			// When the field was absent, oldlen is 0 and makeRoom inserts the full encoded length
			// at fieldPos, e.g. 2 bytes for a 2-byte encoding.
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setSecondRef(PersistentNode value) {
		unpin();
		writeSecondRef(value);
	}

	private PersistentNode readThirdRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Null reference
		if ((bytes[start+1] & (1<<6))  != 0) {
			return null;
		}
		// Skips the first reference, and the second only if bit 7 is clear. Example: a 1-byte
		// first reference with the second null puts the third at start + 3.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		// This test reads the same flag byte the null check above used, so a second reference
		// written as null is never skipped as if it had bytes.
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		assert pos < end;
		final long encoded = readVarLong(bytes, pos);
		final long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	public PersistentNode getThirdRef() {
		ensureReadLock();
		return readThirdRef();
	}

	private PersistentNode peekThirdRef() {
		return readThirdRef();
	}

	private void writeThirdRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 6 of flag byte 1 is this field's null flag. Clearing it and locating the field on
		// demand follow the same steps as the second reference.
		if ((bytes[start+1] & (1<<6 )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<6)));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varLongSizeAt(bytes, fieldPos);
		}
		if (value == null) {
			// Null
			pos = start;
			bytes[pos+1] |= (1<<6);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : diff;
		final long encoded = zigzagEncode(diff);
		// The position depends on whether the second reference currently has bytes, so bit 7 is
		// checked again here rather than reusing an earlier result.
		if (fieldPos == 0) {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
		}
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setThirdRef(PersistentNode value) {
		unpin();
		writeThirdRef(value);
	}

	private PersistentNode readFourthRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Null reference
		if ((bytes[start] & (1<<3))  != 0) {
			return null;
		}
		// Stored bytes exist only when both bit 3 and bit 2 are clear. Example for bit 2: this
		// node 500 with target 501 stores nothing, and the result is id 500 + 1.
		long diff;
		// Offset 1 is stored as a flag only
		if ((bytes[start] & (1<<2))  != 0) {
			diff = 1;
		} else {
			// Walks past the first, second and third references, each skipped when its null flag
			// is set.
			int pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			assert pos < end;
			final long encoded = readVarLong(bytes, pos);
			diff = zigzagDecode(encoded);
		}
		// Both branches leave a relative difference, so the next-id form and the stored form
		// produce the id the same way.
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	public PersistentNode getFourthRef() {
		ensureReadLock();
		return readFourthRef();
	}

	private PersistentNode peekFourthRef() {
		return readFourthRef();
	}

	private void writeFourthRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// The null form and the next-id form both occupy no bytes, so leaving either one just
		// clears its bit and sets the old length to 0.
		if ((bytes[start] & (1<<3) )  != 0) {
			bytes[start] &= ~((1<<3));
			oldlen = 0;
		} else if ((bytes[start] & (1<<2))  != 0) {
			// Offset 1
			bytes[start] &= ~((1<<2));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varLongSizeAt(bytes, fieldPos);
		}
		if (value == null) {
			// Null
			pos = start;
			// Bit 3 marks null. The branch above already cleared whichever flag form was active,
			// so at most the old stored bytes remain to be removed.
			bytes[pos] |= (1<<3);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : diff;
		// Offset 1
		if (diff == 1) {
			// Bit 2 alone records a target one id above this node, and any stored difference is
			// deleted. Example: node 800 pointing at 801 shrinks the record by the old field
			// length.
			pos = start;
			bytes[pos] |= (1<<2);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		// Any other difference, including negative ones, is stored as a zigzag varlong after the
		// third reference.
		final long encoded = zigzagEncode(diff);
		if (fieldPos == 0) {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
		}
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setFourthRef(PersistentNode value) {
		unpin();
		writeFourthRef(value);
	}

	private PersistentNode readFifthRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Null reference
		if ((bytes[start] & (1<<1))  != 0) {
			return null;
		}
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		// The fourth reference has bytes only when neither bit 3 nor bit 2 is set, hence the
		// combined test here and in every later walk.
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		assert pos < end;
		final long encoded = readVarLong(bytes, pos);
		final long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage, idslot);
	}

	public PersistentNode getFifthRef() {
		ensureReadLock();
		return readFifthRef();
	}

	private PersistentNode peekFifthRef() {
		return readFifthRef();
	}

	private void writeFifthRef(PersistentNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 1 of flag byte 0 is the fifth reference's null flag. Clearing it, locating on demand
		// and writing null follow the same pattern as the second reference.
		if ((bytes[start] & (1<<1) )  != 0) {
			bytes[start] &= ~((1<<1));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varLongSizeAt(bytes, fieldPos);
		}
		if (value == null) {
			// Null
			pos = start;
			bytes[pos] |= (1<<1);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : diff;
		final long encoded = zigzagEncode(diff);
		// Four earlier fields decide the position. Example: first 1 byte, second 2 bytes, third
		// null, fourth in next-id form puts this field at start + 5.
		if (fieldPos == 0) {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
		}
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setFifthRef(PersistentNode value) {
		unpin();
		writeFifthRef(value);
	}

	private int readIntValue() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// The postfix code has no absent flag and always follows the five references. It is a
		// varint, while the references are varlongs.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		assert pos < end;
		// The walk above skips every reference whose flag says it has bytes, so pos lands on the
		// code even when some references are null.
		return readVarInt(bytes, pos);
	}

	@Override
	public int getLocalNameCode() {
		ensureReadLock();
		return readIntValue();
	}

	@Override
	public int getPostfixCode() {
		// Reads the same field as getLocalNameCode, but without ensureReadLock.
		return readIntValue();
	}

	private void writeIntValue(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		fieldPos = pos;
		assert fieldPos < end;
		// The field is always present, so its old length is measured directly and only a resize is
		// needed. Example: a 1-byte code replaced by one that needs 2 bytes makes room for 1 byte.
		oldlen = varIntSizeAt(bytes, fieldPos);
		final int len = varIntSize(value);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarInt(bytes, fieldPos, value);
	}

	@Override
	public void setLocalNameCode(int value) {
		unpin();
		writeIntValue(value);
	}

	@Override
	public void setPostfixCode(int value) {
		// Same write as setLocalNameCode without unpin(); readInto uses it while filling a newly
		// allocated record.
		writeIntValue(value);
	}

	private int readIntValueB() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Absent value
		if ((bytes[start+1] & (1<<(7-2)))  != 0) {
			return -1;
		}
		// 1<<(7-2) is bit 5 of flag byte 1, so an absent URI code returns -1 without reading field
		// bytes. When present, the code follows the five references and the postfix code.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		assert pos < end;
		return readVarInt(bytes, pos);
	}

	@Override
	public int getNamespaceCode() {
		ensureReadLock();
		return readIntValueB();
	}

	@Override
	public int getUriCode() {
		// Same field as getNamespaceCode, read without the read lock.
		return readIntValueB();
	}

	private void writeIntValueB(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		if ((bytes[start+1] & (1<<(7-2) )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<(7-2))));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varIntSizeAt(bytes, fieldPos);
		}
		// -1 is never stored, only flagged; a later read returns it through the flag. Example:
		// writing -1 over a 2-byte code removes those 2 bytes and shortens the record.
		if (value ==-1) {
			bytes[start+1] |= (1<<(7-2));
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
		} else {
			// Field was absent before; compute its position
			if (fieldPos == 0) {
				pos = start;
				pos += 2;
				pos += varLongSizeAt(bytes, pos);
				if ((bytes[start+1] & (1<<7))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<6))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<1))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				{
					pos += varIntSizeAt(bytes, pos);
				}
				fieldPos = pos;
			}
			// For a field that was absent, oldlen is 0 and the whole varint length is inserted at
			// the position computed above.
			final int len = varIntSize(value);
			// Resize the field to the new length
			if (len < oldlen) {
				removeBytes(bytes, slot, fieldPos, oldlen - len);
			} else if (len > oldlen) {
				if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
					// The slot has moved; resolve it again and restore the field position
					int r3 = fieldPos - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
					}
					if (bytes[start] <= -127) {
						long refps;
						if (bytes[start]==-128) {
							refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
						} else {
							refps = getForwardedId();
						}
						slotpage = findPage(refps);
						bytes = slotpage.getDataForWrite();
						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset-2);
						assert end > start;
					}
					fieldPos = start + r3;
				}
			}
			writeVarInt(bytes, fieldPos, value);
		}
	}

	@Override
	public void setNamespaceCode(int value) {
		unpin();
		writeIntValueB(value);
	}

	@Override
	public void setUriCode(int value) {
		// Without unpin(); readInto calls it for the URI code when the stream's flag says the code
		// is present.
		writeIntValueB(value);
	}

	private int readIntValueC() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Absent value
		if ((bytes[start+1] & (1<<(7-3)))  != 0) {
			return -1;
		}
		// The prefix code (bit 4 of flag byte 1) sits after the URI code.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		// The URI code is skipped only when stored. Example: postfix code at start + 3 taking 1
		// byte and URI absent puts the prefix code at start + 4, assuming all references after the
		// first are null and the first takes 1 byte.
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		assert pos < end;
		return readVarInt(bytes, pos);
	}

	@Override
	public int getPrefixCode() {
		ensureReadLock();
		return readIntValueC();
	}

	@Override
	public int getPrefixValueCode() {
		return readIntValueC();
	}

	private void writeIntValueC(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		if ((bytes[start+1] & (1<<(7-3) )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<(7-3))));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varIntSizeAt(bytes, fieldPos);
		}
		// Same -1 rule as the URI code but on bit 4. The position, when needed, depends on the URI
		// flag read after this field's own flag was cleared.
		if (value ==-1) {
			bytes[start+1] |= (1<<(7-3));
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
		} else {
			// Field was absent before; compute its position
			if (fieldPos == 0) {
				pos = start;
				pos += 2;
				pos += varLongSizeAt(bytes, pos);
				if ((bytes[start+1] & (1<<7))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<6))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<1))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				{
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-2)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				fieldPos = pos;
			}
			// The field's length is varIntSize of the new value; the resize and relocation
			// handling follow the same steps as the other fields.
			final int len = varIntSize(value);
			// Resize the field to the new length
			if (len < oldlen) {
				removeBytes(bytes, slot, fieldPos, oldlen - len);
			} else if (len > oldlen) {
				if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
					// The slot has moved; resolve it again and restore the field position
					int r3 = fieldPos - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
					}
					if (bytes[start] <= -127) {
						long refps;
						if (bytes[start]==-128) {
							refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
						} else {
							refps = getForwardedId();
						}
						slotpage = findPage(refps);
						bytes = slotpage.getDataForWrite();
						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset-2);
						assert end > start;
					}
					fieldPos = start + r3;
				}
			}
			writeVarInt(bytes, fieldPos, value);
		}
	}

	@Override
	public void setPrefixCode(int value) {
		unpin();
		writeIntValueC(value);
	}

	@Override
	public void setPrefixValueCode(int value) {
		// Without unpin(); readInto uses it while filling the newly allocated record.
		writeIntValueC(value);
	}

	private AttributeNode getTypedRefRaw() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Null Ref
		if ((bytes[start] & (1)) != 0) {
			return null;
		}
		// When present, the typed reference follows the three name codes, skipping the URI and
		// prefix codes when absent. It is a relative varlong like the node references.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-3)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		assert pos < end;
		final long encoded = readVarLong(bytes, pos);
		final long diff = zigzagDecode(encoded);
		// Example: own id 2000 with decoded difference -40 gives 1960, returned as an attribute
		// node through AttributeNode.nodeAt.
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return AttributeNode.nodeAt(idpage, idslot);
	}

	public AttributeNode getTypedRef() {
		// Locked public read of the typed attribute reference.
		ensureReadLock();
		return getTypedRefRaw();
	}

	private AttributeNode peekTypedRef() {
		// Lock-free read used by collectReferences.
		return getTypedRefRaw();
	}

	private void writeTypedRef(AttributeNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 0 of flag byte 0 is the typed reference's null flag, and allocate sets it, so the
		// first non-null write always goes through this branch.
		if ((bytes[start] & (1)) != 0) {
			bytes[start] = (byte) (bytes[start] & ~(1));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-3)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varLongSizeAt(bytes, fieldPos);
		}
		if (value == null) {
			// Null
			pos = start;
			bytes[pos] |= (1);
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
			return;
		}
		// Same relative encoding as the node references; the assertion forbids a difference of 0.
		long diff = value.getObjectId() - getObjectId();
		assert (diff != 0) : diff;
		final long encoded = zigzagEncode(diff);
		if (fieldPos == 0) {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-3)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
		}
		// Measured as a varlong, because the typed reference is stored like the node references,
		// not like the int codes.
		final int len = varLongSize(encoded);
		// Resize the field to the new length
		if (len < oldlen) {
			removeBytes(bytes, slot, fieldPos, oldlen - len);
		} else if (len > oldlen) {
			if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
				// The slot has moved; resolve it again and restore the field position
				int r3 = fieldPos - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset-2);
				if (end <= start) {
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
				}
				if (bytes[start] <= -127) {
					long refps;
					if (bytes[start]==-128) {
						refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
					} else {
						refps = getForwardedId();
					}
					slotpage = findPage(refps);
					bytes = slotpage.getDataForWrite();
					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(bytes, 27) : slot;
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					assert end > start;
				}
				fieldPos = start + r3;
			}
		}
		writeVarLong(bytes, fieldPos, encoded);
	}

	public void setTypedRef(AttributeNode value) {
		// Public writer: unpin() first; putTypedRef is the variant without it, used by
		// deserialization.
		unpin();
		writeTypedRef(value);
	}

	// Writes without unpinning; used while deserializing.
	private void putTypedRef(AttributeNode value) {
		writeTypedRef(value);
	}

	private int readIntValueD() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Absent value
		if ((bytes[start+1] & (1<<(7-4)))  != 0) {
			return -1;
		}
		// The stored type code (bit 3 of flag byte 1) follows the typed reference. allocate writes
		// its PrimitiveTypeNameCode argument into this field.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-3)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		// The typed reference is a varlong, so it is skipped with varLongSizeAt, while the three
		// name codes before it use varIntSizeAt.
		if ((bytes[start] & 1)  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		assert pos < end;
		return readVarInt(bytes, pos);
	}

	@Override
	public int getStoredTypeCode() {
		ensureReadLock();
		// Locked read of the stored type code; -1 means absent.
		return readIntValueD();
	}

	private void writeIntValueD(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 3 of flag byte 1. Clearing it and locating the field on demand follow the same steps
		// as the URI and prefix codes.
		if ((bytes[start+1] & (1<<(7-4) )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<(7-4))));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-3)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start] & 1)  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varIntSizeAt(bytes, fieldPos);
		}
		// -1 sets the absent flag and deletes any stored bytes; any other value is written as a
		// varint after the typed reference.
		if (value ==-1) {
			bytes[start+1] |= (1<<(7-4));
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
		} else {
			// Field was absent before; compute its position
			if (fieldPos == 0) {
				pos = start;
				pos += 2;
				pos += varLongSizeAt(bytes, pos);
				if ((bytes[start+1] & (1<<7))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<6))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<1))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				{
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-2)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-3)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start] & 1)  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				fieldPos = pos;
			}
			final int len = varIntSize(value);
			// Resize the field to the new length
			if (len < oldlen) {
				removeBytes(bytes, slot, fieldPos, oldlen - len);
			} else if (len > oldlen) {
				if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
					// The slot has moved; resolve it again and restore the field position
					int r3 = fieldPos - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
					}
					if (bytes[start] <= -127) {
						long refps;
						if (bytes[start]==-128) {
							refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
						} else {
							refps = getForwardedId();
						}
						slotpage = findPage(refps);
						bytes = slotpage.getDataForWrite();
						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset-2);
						assert end > start;
					}
					fieldPos = start + r3;
				}
			}
			writeVarInt(bytes, fieldPos, value);
		}
	}

	@Override
	public void setTypeCode(int value) {
		// Writes the field that getStoredTypeCode reads, after unpin().
		unpin();
		writeIntValueD(value);
	}

	// Writes without unpinning; used while deserializing.
	private void putIntValueD(int value) {
		writeIntValueD(value);
	}

	private int readIntValueE() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Absent value
		if ((bytes[start+1] & (1<<(7-5)))  != 0) {
			return -1;
		}
		// The type name code (bit 2 of flag byte 1) is the second-to-last field; allocate fills it
		// from its TypeNameCode argument.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-3)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start] & 1)  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		// The stored type code before this field is skipped only when its absent flag is clear.
		if ((bytes[start+1] & (1<<(7-4)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		assert pos < end;
		return readVarInt(bytes, pos);
	}

	@Override
	public int getTypeNameCode() {
		ensureReadLock();
		return readIntValueE();
	}

	@Override
	public int getTypeNameValueCode() {
		// Same field as getTypeNameCode, without the read lock; the deserializer's setter
		// counterpart also skips unpin().
		return readIntValueE();
	}

	private void writeIntValueE(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 2 of flag byte 1. An absent field gets oldlen 0 and is located after every earlier
		// field, including the stored type code when present.
		if ((bytes[start+1] & (1<<(7-5) )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<(7-5))));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-3)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start] & 1)  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-4)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varIntSizeAt(bytes, fieldPos);
		}
		// -1 is flagged, not stored, exactly as for the other name codes.
		if (value ==-1) {
			bytes[start+1] |= (1<<(7-5));
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
		} else {
			// Field was absent before; compute its position
			if (fieldPos == 0) {
				pos = start;
				pos += 2;
				pos += varLongSizeAt(bytes, pos);
				if ((bytes[start+1] & (1<<7))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<6))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<1))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				{
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-2)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-3)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start] & 1)  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-4)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				fieldPos = pos;
			}
			final int len = varIntSize(value);
			// Resize the field to the new length
			if (len < oldlen) {
				removeBytes(bytes, slot, fieldPos, oldlen - len);
			} else if (len > oldlen) {
				if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
					// The slot has moved; resolve it again and restore the field position
					int r3 = fieldPos - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
					}
					if (bytes[start] <= -127) {
						long refps;
						if (bytes[start]==-128) {
							refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
						} else {
							refps = getForwardedId();
						}
						slotpage = findPage(refps);
						bytes = slotpage.getDataForWrite();
						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset-2);
						assert end > start;
					}
					fieldPos = start + r3;
				}
			}
			writeVarInt(bytes, fieldPos, value);
		}
	}

	@Override
	public void setTypeNameCode(int value) {
		unpin();
		writeIntValueE(value);
	}

	@Override
	public void setTypeNameValueCode(int value) {
		// Without unpin(); called from the deserializer continuation for the type name code.
		writeIntValueE(value);
	}

	private int readIntValueF() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		// Absent value reads as zero
		if ((bytes[start+1] & (1<<(7-6)))  != 0) {
			return 0;
		}
		// State flags are the last field, so every optional field before them is skipped by its
		// own flag.
		int pos = start;
		pos += 2;
		pos += varLongSizeAt(bytes, pos);
		if ((bytes[start+1] & (1<<7))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		{
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-3)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		if ((bytes[start] & 1)  == 0) {
			pos += varLongSizeAt(bytes, pos);
		}
		if ((bytes[start+1] & (1<<(7-4)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		// The type name code is the last field skipped. With every optional field absent and
		// one-byte first reference and postfix code, the state flags would sit at start + 4.
		if ((bytes[start+1] & (1<<(7-5)))  == 0) {
			pos += varIntSizeAt(bytes, pos);
		}
		assert pos < end;
		return readVarInt(bytes, pos);
	}

	@Override
	public int getStateFlags() {
		ensureReadLock();
		// Locked read; a record whose state bit is set returns 0.
		return readIntValueF();
	}

	private void writeIntValueF(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		final int oldlen;
		int pos;
		int fieldPos = 0;
		// Bit 1 of flag byte 1 is this field's absent flag; allocate sets it, so the first nonzero
		// write inserts the field.
		if ((bytes[start+1] & (1<<(7-6) )) != 0) {
			bytes[start+1] = (byte) (bytes[start+1] & ~((1<<(7-6))));
			oldlen = 0;
		} else {
			pos = start;
			pos += 2;
			pos += varLongSizeAt(bytes, pos);
			if ((bytes[start+1] & (1<<7))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<6))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start] & (1<<1))  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			{
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-2)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-3)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start] & 1)  == 0) {
				pos += varLongSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-4)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			if ((bytes[start+1] & (1<<(7-5)))  == 0) {
				pos += varIntSizeAt(bytes, pos);
			}
			fieldPos = pos;
			assert fieldPos < end;
			oldlen = varIntSizeAt(bytes, fieldPos);
		}
		// Unlike the name codes, 0 is the absent value here, so zero state flags cost no bytes,
		// while -1 would be stored like any other value.
		if (value ==0) {
			bytes[start+1] |= (1<<(7-6));
			if (oldlen != 0) {
				removeBytes(bytes, slot, fieldPos, oldlen);
			}
		} else {
			// Field was absent before; compute its position
			if (fieldPos == 0) {
				pos = start;
				pos += 2;
				pos += varLongSizeAt(bytes, pos);
				if ((bytes[start+1] & (1<<7))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<6))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start] & (1<<1))  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				{
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-2)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-3)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start] & 1)  == 0) {
					pos += varLongSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-4)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				if ((bytes[start+1] & (1<<(7-5)))  == 0) {
					pos += varIntSizeAt(bytes, pos);
				}
				fieldPos = pos;
			}
			final int len = varIntSize(value);
			// Resize the field to the new length
			if (len < oldlen) {
				removeBytes(bytes, slot, fieldPos, oldlen - len);
			} else if (len > oldlen) {
				if(makeRoom(bytes, slot, fieldPos, len - oldlen)) {
					// The slot has moved; resolve it again and restore the field position
					int r3 = fieldPos - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset-2);
					if (end <= start) {
						throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
					}
					if (bytes[start] <= -127) {
						long refps;
						if (bytes[start]==-128) {
							refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
						} else {
							refps = getForwardedId();
						}
						slotpage = findPage(refps);
						bytes = slotpage.getDataForWrite();
						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(bytes, 27) : slot;
						offset = slotOffset(bytes, slot);
						start = Page.readUnsignedShort(bytes, offset);
						end = Page.readUnsignedShort(bytes, offset-2);
						assert end > start;
					}
					fieldPos = start + r3;
				}
			}
			writeVarInt(bytes, fieldPos, value);
		}
	}

	@Override
	public void setStateFlags(int value) {
		// Public writer with unpin(); putIntValueF is used during deserialization instead.
		unpin();
		writeIntValueF(value);
	}

	// Writes without unpinning; used while deserializing.
	private void putIntValueF(int value) {
		writeIntValueF(value);
	}

	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		// Serialization reads only: getData rather than getDataForWrite, and the forwarding header
		// is followed so the real record's bytes are streamed.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() +", " + getSlot() +")");
		}
		if (bytes[start] <= -127) {
			long refps;
			if (bytes[start]==-128) {
				refps = getObjectId() + zigzagDecode(readVarLong(bytes, start+1));
			} else {
				refps = getForwardedId();
			}
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset-2);
			assert end > start;
		}
		int pos = start;
		// Flag byte 1, written with the node references marked null
		int flags0 = bytes[pos];
		// Bits 3 and 1 mark the fourth and fifth references null and bit 2 is cleared, so the
		// stream never carries the next-id form and the reader reserves no bytes for those
		// references.
		flags0 |= 1<<3;
		flags0 &= ~(1<<2);
		flags0 |= 1<<1;
		serializer.writeByte((byte) flags0);
		pos++;
		// Flag byte 2
		int flags1 = bytes[pos];
		// Bits 7 and 6 mark the second and third references null as well. Together with the skip
		// below, no reference bytes reach the stream; the first reference has no flag and is
		// simply not written.
		flags1 |= 1<<7;
		flags1 |= 1<<6;
		serializer.writeByte((byte) flags1);
		pos++;
		// Skip the node references
		long encoded = readVarLong(bytes, pos);
		pos += varLongSize(encoded);
		// The skip decisions test the stored flags at start and start + 1, not the rewritten
		// copies, so they match the bytes actually present.
		if ((bytes[start+1] & (1<<7))  == 0) {
			long encodedRef = readVarLong(bytes, pos);
			pos += varLongSize(encodedRef);
		}
		if ((bytes[start+1] & (1<<6))  == 0) {
			long encodedRef = readVarLong(bytes, pos);
			pos += varLongSize(encodedRef);
		}
		if ((bytes[start] & (1<<3))  == 0 && (bytes[start] & (1<<2))  == 0) {
			long encodedRef = readVarLong(bytes, pos);
			pos += varLongSize(encodedRef);
		}
		if ((bytes[start] & (1<<1))  == 0) {
			long encodedRef = readVarLong(bytes, pos);
			pos += varLongSize(encodedRef);
		}
		assert pos < end;
		{
			// Name codes are copied as their raw varint bytes: the postfix code always, and the
			// URI and prefix codes only when present, in the order readInto reads them back.
			int len = varIntSizeAt(bytes, pos);
			serializer.writeBytes(bytes, pos, len);
			pos += len;
		}
		// The flag bits tested here are emitted unchanged, so the reader sees the same presence
		// pattern for the three name codes.
		if ((bytes[start+1] & (1<<(7-2)))  == 0) {
			assert (pos < end);
			int len = varIntSizeAt(bytes, pos);
			serializer.writeBytes(bytes, pos, len);
			pos += len;
		}
		if ((bytes[start+1] & (1<<(7-3)))  == 0) {
			assert pos < end;
			int len = varIntSizeAt(bytes, pos);
			serializer.writeBytes(bytes, pos, len);
			pos += len;
		}
		// Serialize the typed reference before the rest
		if ((bytes[start] & 1) == 0) {
			// The typed reference's relative id is decoded to its attribute node. pos now points
			// at the stored type code, which the continuation will copy later.
			long encodedRef = readVarLong(bytes, pos);
			pos += varLongSize(encodedRef);
			final long diff = zigzagDecode(encodedRef);
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			AttributeNode ref = AttributeNode.nodeAt(idpage, idslot);
			// ObjectTypeWriter is pushed after the continuation, so it sits on top of the stack
			// and is handled before the trailing codes.
			stack = new SerializerContinuationFirstAttr(slotpage, start, end, pos, stack);
			stack = new ObjectTypeWriter(ref, stack);
		} else {
			// With no typed reference, only the continuation is pushed. Flag bit 0 travels
			// unchanged, so readInto knows not to expect a type byte.
			stack = new SerializerContinuationFirstAttr(slotpage, start, end, pos, stack);
		}
		return stack;
	}

	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		// Two flag bytes, read exactly as writeInto emitted them.
		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}

		BaseSession session = deserializer.getTypeSystem();

		// -- Calculate initial length from the flags \-----------------------------------------------------------//
		int len = 2;
		// One byte is reserved for each field the flags say is present, starting with the
		// unflagged first reference. Fields that need more grow later through the setters'
		// makeRoom path. Example: flags from writeInto with every code and the typed reference
		// present give 2 + 8 = 10.
		++len;
		if ((flags[1] & (1<<7))  == 0) {
			++len;
		}
		if ((flags[1] & (1<<6))  == 0) {
			++len;
		}
		if ((flags[0] & (1<<3))  == 0 && (flags[0] & (1<<2))  == 0) {
			++len;
		}
		if ((flags[0] & (1<<1))  == 0) {
			++len;
		}
		++len;
		if ((flags[1] & (1<<(7-2)))  == 0) {
			++len;
		}
		if ((flags[1] & (1<<(7-3)))  == 0) {
			++len;
		}
		// The typed reference counts one byte when bit 0 is clear, even if the type byte later
		// turns out to be -128.
		if ((flags[0] & 1)  == 0) {
			++len;
		}
		if ((flags[1] & (1<<(7-4)))  == 0) {
			++len;
		}
		if ((flags[1] & (1<<(7-5)))  == 0) {
			++len;
		}
		if ((flags[1] & (1<<(7-6)))  == 0) {
			++len;
		}

		// The new slot is allocated using the page number of the owner object the deserializer
		// reports.
		PersistentObject owner = deserializer.peekOwner();
		final long location = allocate(session, owner.getPageNumber(), len);
		final Page page = getPageOf(session, location);
		final int slot = slotOf(location);
		final byte[] bytes = page.getDataForWrite();
		// Calculate start of area
		final int offset = slotOffset(bytes, slot);
		final int start = Page.readUnsignedShort(bytes, offset);
		// Write flags
		for (int i = 0; i < numflags; i++) {
			bytes[start + i] = flags[i];
		}
		// The setters below locate the record through getPage and getSlot, so this object must
		// point at the new slot before any of them runs.
		setLocation(page, slot);

		{
			// Codes arrive in the order writeInto copied them, and each setter used here skips
			// unpin().
			int value = deserializer.readInt();
			setPostfixCode(value);
		}
		if ((flags[1] & (1<<(7-2)))  == 0) {
			int value = deserializer.readInt();
			setUriCode(value);
		}
		if ((flags[1] & (1<<(7-3)))  == 0) {
			int value = deserializer.readInt();
			setPrefixValueCode(value);
		}
		// -- Typed reference \-----------------------------------------------------------------------------------//
		if ((flags[0] & 1) == 0) {
			// A type byte of -128 means no attribute object follows. A continuation is still
			// pushed so that the stored type, type name and state codes are read.
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializerContinuationFirstAttr(null, flags, stack);
			} else {
				// The attribute node is built from the type byte with a null page and slot 0.
				// SerializedStackEntry is pushed above the continuation, so the attribute is read
				// first and only then linked by putTypedRef.
				AttributeNode value = AttributeNode.nodeAtType(null, 0, type);
				stack = new DeserializerContinuationFirstAttr(value, flags, stack);
				stack = new SerializedStackEntry(value, stack);
			}
		} else {
			// No typed reference: the continuation still reads the remaining codes according to
			// the flags.
			stack = new DeserializerContinuationFirstAttr(null, flags, stack);
		}
		return stack;
	}

	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		{
			// Uses the peek readers, which skip ensureReadLock but still flush the session. Each
			// result, null or not, is passed to collectObject.
			PersistentNode ref = peekRef();
			collectObject(seen, todo, ref);
		}
		{
			PersistentNode ref = peekSecondRef();
			collectObject(seen, todo, ref);
		}
		{
			PersistentNode ref = peekThirdRef();
			collectObject(seen, todo, ref);
		}
		{
			PersistentNode ref = peekFourthRef();
			collectObject(seen, todo, ref);
		}
		{
			PersistentNode ref = peekFifthRef();
			collectObject(seen, todo, ref);
		}
		{
			AttributeNode ref = peekTypedRef();
			collectObject(seen, todo, ref);
		}
		// Child nodes are collected after the six direct references.
		collectChildren(seen,todo);
	}

	/**
	 * Each trailing code is a varint, so its length is the varint size at pos.
	 * SerializerContinuationFirstAttr uses these to copy the codes raw.
	 */
	public static int lengthOfSecondAttr(byte[] bytes, int pos) {
		return varIntSizeAt(bytes, pos);
	}

	public static int lengthOfThirdAttr(byte[] bytes, int pos) {
		return varIntSizeAt(bytes, pos);
	}

	public static int lengthOfFourthAttr(byte[] bytes, int pos) {
		return varIntSizeAt(bytes, pos);
	}

	/**
	 * Finishes readInto after the typed attribute, if any, has been read. It holds that attribute
	 * and the two flag bytes from the start of the record.
	 */
	private class DeserializerContinuationFirstAttr extends Continuation {
		private final AttributeNode valueRef;
		private final byte[] flagBytes;

		public DeserializerContinuationFirstAttr(AttributeNode value, byte[] flags, Continuation stack) {
			super(stack);
			valueRef = value;
			flagBytes = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
			// The typed reference is linked first; its position depends only on earlier fields,
			// which are already written.
			if (valueRef != null) {
				putTypedRef(valueRef);
			}
			// The remaining codes are read in writeInto's order (stored type, type name, state
			// flags), each only when its absent flag is clear, through setters that skip unpin().
			if ((flagBytes[1] & (1<<(7-4)))  == 0) {
				int value = deserializer.readInt();
				putIntValueD(value);
			}
			if ((flagBytes[1] & (1<<(7-5)))  == 0) {
				int value = deserializer.readInt();
				setTypeNameValueCode(value);
			}
			if ((flagBytes[1] & (1<<(7-6)))  == 0) {
				int value = deserializer.readInt();
				putIntValueF(value);
			}
			// readExtra runs after every record field, matching writeExtra at the end of
			// serialization.
			readExtra(deserializer);
			return stack;
		}
	}

	/**
	 * Resumes writeInto after the typed attribute has been written, copying the stored type, type
	 * name and state codes raw from the saved position.
	 */
	private class SerializerContinuationFirstAttr extends SerializerContinuation {
		public SerializerContinuationFirstAttr(Page page, int start, int end, int pos, SerializeStack next) {
			super(page, start, end, pos, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			byte[] bytes = slotPage.getData();
			// freeSpace is the cursor this continuation advances past each copied varint. The
			// flags tested are the stored ones at start + 1, matching the fields actually present.
			if ((bytes[start+1] & (1<<(7-4)))  == 0) {
				assert freeSpace < end;
				int len = lengthOfSecondAttr(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len);
				freeSpace += len;
			}
			if ((bytes[start+1] & (1<<(7-5)))  == 0) {
				assert freeSpace < end;
				int len = lengthOfThirdAttr(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len);
				freeSpace += len;
			}
			if ((bytes[start+1] & (1<<(7-6)))  == 0) {
				assert freeSpace < end;
				int len = lengthOfFourthAttr(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len);
				freeSpace += len;
			}
			// writeExtra comes after all record fields, where readExtra expects it.
			writeExtra(serializer);
			return stack;
		}
	}

}
