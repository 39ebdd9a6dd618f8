/*
 * Reads and writes one attribute record stored in a slot of a page. The record holds two flag
 * bytes, a relative object reference, an optional relative link to another attribute record, up to
 * six variable-length integer codes and a trailing value string. create() lays out and fills a new
 * record next to its owner. Each field accessor then finds the record through the page's slot
 * table, follows a forwarding stub if the first byte marks one, skips the fields that come before
 * the wanted one, and reads or rewrites it in place. Optional fields are missing when a header bit
 * is set, so every accessor must test the same bits in the same order, and writers resize the
 * record with makeRoom or removeBytes before writing. writeInto and readInto, with the two inner
 * continuations, turn the record into a stream and back.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base for attribute records. Field layout from offset 0: flag byte A, flag byte B, object
 * reference (varlong), next-attribute reference (varlong, missing when A&8), first int (always
 * present), second int (missing when A&4), third int (missing when A&2), fourth int (missing when
 * B&0x80), fifth int (missing when B&0x40), sixth int (missing when B&0x20), then the value bytes
 * up to the record end. Any code that changes a flag must also add or remove the matching bytes,
 * or every later field is read from the wrong offset.
 */
public abstract class StoredAttr extends MinetraSchemaNode {
	public StoredAttr(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing page and slot without reading them, so the slot is not checked here.
	 */
	public static AttributeNode nodeAt(Page page, int slot) {
		return new AttributeNode(page, slot);
	}

	/**
	 * The type argument is not used; the result matches nodeAt(page, slot).
	 */
	public static AttributeNode nodeAtType(Page page, int slot, int type) {
		return new AttributeNode(page, slot);
	}

	// Allocates a new attribute record next to its owner and writes the header flags and fields.
	public static AttributeNode create(DocumentNode owner,
			boolean NamespacesNode, boolean Specified, int AttrTypeInternal,
			int NameBasePostfixCode, int NameBaseNamespaceURICode,
			int NameBasePrefixCode, int PrimitiveTypeNameCode, int TypeNameCode,
			String AttrValue) {
		// The loop below adds up the record length while it notes each field's offset from the
		// record start, so the header flags and the field positions match exactly what the
		// accessors later walk past.
		BaseSession session = owner.getBaseSession();
		// The first two bytes are the flag bytes A and B.
		int len = 2;
		// One byte is reserved at offset 2 for the object reference. Nothing in this method writes
		// it, and readObjectRef reads an encoded value of 0 as a null reference.
		int offsetOwnerDomElement = len++;
		// The next-attribute reference gets no bytes, because flag A&8 is set below to mark it
		// missing. Its offset therefore equals the first int's offset.
		int offsetNextAttr = len;
		int offsetNameBasePostfixCode = len;
		len += varIntSize(NameBasePostfixCode);
		int offsetNameBaseNamespaceURICode = len;
		// A code of -1 means the field is missing. It takes no bytes here, and its flag bit is set
		// further down.
		if (NameBaseNamespaceURICode != -1)
			len += varIntSize(NameBaseNamespaceURICode);
		int offsetNameBasePrefixCode = len;
		if (NameBasePrefixCode != -1)
			len += varIntSize(NameBasePrefixCode);
		int offsetPrimitiveTypeNameCode = len;
		if (PrimitiveTypeNameCode != -1)
			len += varIntSize(PrimitiveTypeNameCode);
		int offsetTypeNameCode = len;
		if (TypeNameCode != -1)
			len += varIntSize(TypeNameCode);
		// The sixth int gets no bytes, and flag B&0x20 is always set below, so a new record reads
		// back 0 from readSixthInt.
		int offsetPSVIProperties = len;
		int offsetAttrValue = len;
		int lengthAttrValue = 0;
		boolean bigAttrValue = false;
		// The value is stored inline unless its UTF-8 length is more than half the page size. For
		// example, if getPageSize() returned 4096, a 3000-byte value would take only the 8 bytes
		// of a string id in the record.
		lengthAttrValue = Page.getUtf8Length(AttrValue);
		if (lengthAttrValue > session.getPageSize() / 2) {
			bigAttrValue = true;
			lengthAttrValue = 8;
		}
		len += lengthAttrValue;
		// The record is allocated with the owner's page number passed as a hint, so it can be
		// placed near its owner.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForWrite();
		// The slot table entry gives the record's start offset. The 16-bit value two bytes before
		// it is the record's end offset.
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// Bit 0 is always set, bit 5 holds the namespace flag and bit 4 the specified flag. Only
		// the low seven bits are ever used, so a live record never begins with the forwarding
		// markers -128 or -127.
		bytes[start] = 1;
		bytes[start] |= (NamespacesNode ? 1 : 0) << 5;
		bytes[start] |= (Specified ? 1 : 0) << 4;
		// Byte B starts at 0x10, and the low four bits of the attribute type go in bits 0 to 3.
		// Any higher bits of the type are dropped.
		bytes[start + 1] = 16;
		bytes[start + 1] |= (AttrTypeInternal & 0xf) << 0;
		// Marks the next-attribute reference as missing, since no bytes were reserved for it. For
		// example, with the namespace flag true, specified false and all optional codes -1, byte A
		// ends as 0x2F. With type 3, byte B ends as 0xF3.
		bytes[start] |= 8;
		writeVarInt(bytes, start + offsetNameBasePostfixCode,
				NameBasePostfixCode);
		if (NameBaseNamespaceURICode == -1)
			bytes[start] |= 4;
		else
			writeVarInt(bytes, start + offsetNameBaseNamespaceURICode,
					NameBaseNamespaceURICode);
		if (NameBasePrefixCode == -1)
			bytes[start] |= 2;
		else
			writeVarInt(bytes, start + offsetNameBasePrefixCode,
					NameBasePrefixCode);
		if (PrimitiveTypeNameCode == -1)
			bytes[start + 1] |= 0x80;
		else
			writeVarInt(bytes, start + offsetPrimitiveTypeNameCode,
					PrimitiveTypeNameCode);
		if (TypeNameCode == -1)
			bytes[start + 1] |= 0x40;
		else
			writeVarInt(bytes, start + offsetTypeNameCode, TypeNameCode);
		// The sixth int is always marked missing, matching the zero bytes reserved for it above.
		bytes[start + 1] |= 0x20;
		// createString may write to pages, so the buffer is fetched again before the 8-byte id is
		// stored at the value offset.
		if (bigAttrValue) {
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, AttrValue);
			bytes = page.getDataForWrite();
			writeStringId(bytes, start + offsetAttrValue, stringId);
		} else
			Page.writeString(bytes, start + offsetAttrValue, AttrValue);
		return new AttributeNode(page, slot);
	}

	/**
	 * The owner id is taken as a page number, and slot 0 of that page is wrapped as the document
	 * node.
	 */
	@Override
	public DocumentNode getDocumentImpl() {
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return DocumentNode.get(page, 0);
	}

	@Override
	public boolean getReadOnly() {
		// Each accessor repeats the same lookup. It finds the slot's start and end offsets, fails
		// if the slot is empty, then follows a forwarding stub to the page and slot that hold the
		// real record.
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An end at or before the start means the slot no longer holds a record. The object is
		// then reported as dead, together with its page number and slot.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		// A first byte of -128 marks a stub that holds a zigzag varlong offset from this object's
		// id. A first byte of -127 marks a stub whose target comes from getForwardedId().
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// Read-only is bit 0x40 of flag byte A. create() never sets it, so a new record starts
		// writable.
		return (bytes[fs] & 0x40) != 0;
	}

	@Override
	public void setReadOnly(boolean v) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		if (v)
			bytes[fs] |= 0x40;
		else
			bytes[fs] &= ~0x40;
	}

	@Override
	public boolean isQualified() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		return (bytes[fs] & 0x20) != 0;
	}

	/**
	 * Returns bit 0x10 of byte A, which create() fills from its specified argument.
	 */
	public boolean getSpecified() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		return (bytes[fs] & 0x10) != 0;
	}

	/**
	 * Sets or clears bit 0x10 of byte A in place. No bytes are added or removed.
	 */
	public void setSpecified(boolean v) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		if (v)
			bytes[fs] |= 0x10;
		else
			bytes[fs] &= ~0x10;
	}

	/**
	 * The attribute type is the low four bits of byte B, so the result is always between 0 and 15.
	 */
	public int getAttrType() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		return bytes[fs] >>> 0 & 0xf;
	}

	public void setAttrType(int v) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getDataForWrite();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs++;
		int mask = 15;
		// Only the low four bits change, and the upper flag bits of byte B are kept. For example,
		// if B is 0xF3 and v is 5, then (0xF3 & ~15) | (5 & 15) gives 0xF5. A v of 17 would store
		// 1.
		bytes[fs] = (byte) (bytes[fs] & ~mask | v << 0 & mask);
	}

	/**
	 * Reads the varlong right after the two flag bytes. That field is always present, so no flag
	 * is tested.
	 */
	private ElementNode readObjectRef() {
		// The readers call flushSession() before they look at page bytes. The writers in this
		// class do not.
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		fs += 2;
		assert fs < end;
		long encoded = readVarLong(bytes, fs);
		// An encoded value of 0 stands for null. That is why setObjectRef asserts that the
		// difference it stores is never 0.
		if (encoded == 0)
			return null;
		long diff = zigzagDecode(encoded);
		// The reference is stored as a zigzag difference from this object's own id, and adding it
		// back gives the target id. The target is wrapped without checking that its slot is live.
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return ElementNode.wrap(idpage, idslot);
	}

	/**
	 * The public getter calls pin() before reading. The private peek variant below reads without
	 * pinning and is used by collectReferences.
	 */
	public ElementNode getObjectRef() {
		pin();
		return readObjectRef();
	}

	private ElementNode peekObjectRef() {
		return readObjectRef();
	}

	/**
	 * Rewrites the object reference in place. When the new encoding is longer or shorter than the
	 * old one, the record is resized first so that all later fields keep their order.
	 */
	private void setObjectRef(ElementNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		fs += 2;
		fo = fs;
		assert fo < end;
		// The old field width is measured before anything changes, so the later resize step knows
		// how many bytes to add or drop.
		oldlen = varLongSizeAt(bytes, fo);
		long encoded;
		if (value == null)
			encoded = 0;
		else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			encoded = zigzagEncode(diff);
		}
		int len = varLongSize(encoded);
		// A shorter encoding drops the extra bytes at the field's position. Equal widths need no
		// change.
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageNumber() + ", " + getSlot() + ")");
			if (bytes[start] <= -127) {
				long refps = (bytes[start] == -128) ? getObjectId()
						+ zigzagDecode(readVarLong(bytes, start + 1))
						: getForwardedId();
				slotpage = findPage(refps);
				bytes = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(bytes, 27) : slot;
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				assert end > start;
			}
			// For example, if the field was 2 bytes past the old start and the record now starts
			// at 500, the field is written at 502.
			fo = start + relative;
		}
		writeVarLong(bytes, fo, encoded);
	}

	/**
	 * Calls unpin() before writing. putObjectRef writes without it.
	 */
	public void setObjectRefLocked(ElementNode value) {
		unpin();
		setObjectRef(value);
	}

	public void putObjectRef(ElementNode value) {
		setObjectRef(value);
	}

	/**
	 * Reads the next-attribute reference, which sits right after the object reference. Flag A&8
	 * set means there is none, and null is returned without decoding anything.
	 */
	private AttributeNode readNodeRef() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start] & 8) != 0)
			return null;
		int fs = start;
		fs += 2;
		// The object reference is skipped by its own encoded width, because it is a varlong of any
		// length.
		fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		long encoded = readVarLong(bytes, fs);
		long diff = zigzagDecode(encoded);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return AttributeNode.nodeAt(idpage, idslot);
	}

	/**
	 * Calls pin() before reading. peekNodeRef reads without pinning.
	 */
	public AttributeNode getNodeRef() {
		pin();
		return readNodeRef();
	}

	private AttributeNode peekNodeRef() {
		return readNodeRef();
	}

	/**
	 * Sets or clears the next-attribute reference and keeps flag A&8 in step with whether the
	 * field's bytes exist.
	 */
	private void setNodeRefImpl(AttributeNode value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// If the field was missing, its flag is cleared now and fo stays 0 as a marker. A real
		// field offset is always at least start + 2, so 0 cannot be a real offset.
		if ((bytes[start] & 8) != 0)
			bytes[start] &= ~8;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(bytes, fo);
		}
		// A null value puts flag A&8 back and removes the old bytes if there were any. When the
		// field was already missing, nothing is resized.
		if (value == null) {
			int fs = start;
			bytes[fs] |= 8;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			return;
		}
		// The link is stored as a difference from this object's id. A difference of 0 is excluded
		// by the assertion.
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long encoded = zigzagEncode(diff);
		// The field did not exist before, so its offset is worked out as the position just after
		// the object reference. oldlen stays 0, so the next step inserts the full width.
		if (fo == 0) {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			fo = fs;
		}
		int len = varLongSize(encoded);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageNumber() + ", " + getSlot() + ")");
			if (bytes[start] <= -127) {
				long refps = (bytes[start] == -128) ? getObjectId()
						+ zigzagDecode(readVarLong(bytes, start + 1))
						: getForwardedId();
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
		writeVarLong(bytes, fo, encoded);
	}

	/**
	 * Calls unpin() and then writes. setNodeRef and assignNodeRef write without unpin().
	 */
	public void setNodeRefLocked(AttributeNode value) {
		unpin();
		setNodeRefImpl(value);
	}

	private void setNodeRef(AttributeNode value) {
		setNodeRefImpl(value);
	}

	/**
	 * The first int is always present. It comes after the object reference and, when flag A&8 is
	 * clear, after the next-attribute reference as well.
	 */
	private int readFirstInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	/**
	 * getLocalNameCode pins before reading. getPostfixCode reads the same field without pinning.
	 */
	@Override
	public int getLocalNameCode() {
		pin();
		return readFirstInt();
	}

	@Override
	public int getPostfixCode() {
		return readFirstInt();
	}

	/**
	 * Rewrites the first int in place. It has no flag bit, so a value such as -1 is stored as a
	 * number and does not mark the field missing.
	 */
	private void writeFirstInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fo = fs;
		assert fo < end;
		// The field is resized only when the encoded width changes. For example, a new value with
		// the same encoded width as the old one overwrites it with no resize.
		oldlen = varIntSizeAt(bytes, fo);
		int len = varIntSize(value);
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageNumber() + ", " + getSlot() + ")");
			if (bytes[start] <= -127) {
				long refps = (bytes[start] == -128) ? getObjectId()
						+ zigzagDecode(readVarLong(bytes, start + 1))
						: getForwardedId();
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

	/**
	 * setLocalNameCode calls unpin() first. setPostfixCode writes the same field without it.
	 */
	@Override
	public void setLocalNameCode(int value) {
		unpin();
		writeFirstInt(value);
	}

	@Override
	public void setPostfixCode(int value) {
		writeFirstInt(value);
	}

	/**
	 * Reads the second int. It returns -1 when flag A&4 marks the field missing, which matches the
	 * -1 that create() treats as missing.
	 */
	private int readSecondInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// The flag is tested before any offset is walked, so a missing field costs no varint
		// parsing.
		if ((bytes[start] & 4) != 0)
			return -1;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		// To reach this field, the walk skips the object reference, the next-attribute reference
		// if present, and the first int.
		fs += varIntSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	@Override
	public int getNamespaceCode() {
		pin();
		return readSecondInt();
	}

	@Override
	public int getUriCode() {
		return readSecondInt();
	}

	/**
	 * Writes the second int. A value of -1 sets flag A&4 and removes the field's bytes, and any
	 * other value clears the flag and stores the number.
	 */
	private void writeSecondInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// If the field was missing, its flag is cleared and fo stays 0, so the insert branch below
		// works out the offset. Otherwise the old width is measured in place.
		if ((bytes[start] & 4) != 0)
			bytes[start] &= ~4;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 8) == 0)
				fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(bytes, fo);
		}
		// Removing bytes when the value is -1 keeps the record length equal to what the flags
		// describe.
		if (value == -1) {
			bytes[start] |= 4;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
		} else {
			// fo is 0 only when the field did not exist before. In that case the insertion point
			// is the spot just after the first int.
			if (fo == 0) {
				int fs = start;
				fs += 2;
				fs += varLongSizeAt(bytes, fs);
				if ((bytes[start] & 8) == 0)
					fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = varIntSize(value);
			if (len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(bytes, start + 1))
							: getForwardedId();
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
	}

	/**
	 * setNamespaceCode unpins first. setUriCode writes the same field without unpinning.
	 */
	@Override
	public void setNamespaceCode(int value) {
		unpin();
		writeSecondInt(value);
	}

	@Override
	public void setUriCode(int value) {
		writeSecondInt(value);
	}

	/**
	 * Reads the third int, or -1 when flag A&2 marks it missing. The walk also skips the second
	 * int when flag A&4 is clear.
	 */
	private int readThirdInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start] & 2) != 0)
			return -1;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		// For example, if the namespace field is missing (A&4 set), the third int begins right
		// after the first int.
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	/**
	 * getPrefixCode pins first. getPrefixValueCode reads the same field without pinning.
	 */
	@Override
	public int getPrefixCode() {
		pin();
		return readThirdInt();
	}

	@Override
	public int getPrefixValueCode() {
		return readThirdInt();
	}

	/**
	 * Writes the third int with the same rules as the second: -1 sets flag A&2 and removes the
	 * bytes, and any other value clears the flag and stores the number.
	 */
	private void writeThirdInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// Clearing the flag before the value is checked is harmless, because a value of -1 sets it
		// again below.
		if ((bytes[start] & 2) != 0)
			bytes[start] &= ~2;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 8) == 0)
				fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 4) == 0)
				fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(bytes, fo);
		}
		// A value of -1 turns the field into a flag bit with no bytes behind it.
		if (value == -1) {
			bytes[start] |= 2;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 2;
				fs += varLongSizeAt(bytes, fs);
				if ((bytes[start] & 8) == 0)
					fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 4) == 0)
					fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = varIntSize(value);
			if (len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(bytes, start + 1))
							: getForwardedId();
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
	}

	/**
	 * setPrefixCode unpins first. setPrefixValueCode writes the same field without unpinning.
	 */
	@Override
	public void setPrefixCode(int value) {
		unpin();
		writeThirdInt(value);
	}

	@Override
	public void setPrefixValueCode(int value) {
		writeThirdInt(value);
	}

	/**
	 * Reads the fourth int, whose missing flag is bit 0x80 of byte B rather than byte A. It
	 * returns -1 when the field is missing.
	 */
	private int readFourthInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// Because byte B is a Java byte, the 0x80 bit is its sign bit, and the mask test reads it
		// correctly either way.
		if ((bytes[start + 1] & 0x80) != 0)
			return -1;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	/**
	 * Pins and then reads the fourth int. No unpinned public reader exists for this field;
	 * putFourthInt and assignFourthInt are the unpinned writers.
	 */
	@Override
	public int getStoredTypeCode() {
		pin();
		return readFourthInt();
	}

	/**
	 * Writes the fourth int. A value of -1 sets flag B&0x80 and removes the bytes, and any other
	 * value clears the flag and stores the number.
	 */
	private void writeFourthInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// Clearing B&0x80 with ~0x80 keeps the other bits of byte B, including the attribute type
		// in the low four bits.
		if ((bytes[start + 1] & 0x80) != 0)
			bytes[start + 1] &= ~0x80;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 8) == 0)
				fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 4) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 2) == 0)
				fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(bytes, fo);
		}
		// The -1 case sets the flag and drops any old bytes, so later fields shift down by the
		// removed width.
		if (value == -1) {
			bytes[start + 1] |= 0x80;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 2;
				fs += varLongSizeAt(bytes, fs);
				if ((bytes[start] & 8) == 0)
					fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 4) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 2) == 0)
					fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = varIntSize(value);
			if (len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(bytes, start + 1))
							: getForwardedId();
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
	}

	/**
	 * Calls unpin() and then writes the fourth int. putFourthInt writes it without unpinning.
	 */
	@Override
	public void setTypeCode(int value) {
		unpin();
		writeFourthInt(value);
	}

	private void putFourthInt(int value) {
		writeFourthInt(value);
	}

	/**
	 * Reads the fifth int, or -1 when flag B&0x40 marks it missing. The walk skips every earlier
	 * field whose flag says it is present.
	 */
	private int readFifthInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if ((bytes[start + 1] & 0x40) != 0)
			return -1;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x80) == 0)
			fs += varIntSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	/**
	 * getTypeNameCode pins first. getTypeNameValueCode reads the same field without pinning.
	 */
	@Override
	public int getTypeNameCode() {
		pin();
		return readFifthInt();
	}

	@Override
	public int getTypeNameValueCode() {
		return readFifthInt();
	}

	/**
	 * Writes the fifth int. A value of -1 sets flag B&0x40 and removes the bytes, and any other
	 * value clears the flag and stores the number.
	 */
	private void writeFifthInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// If the field was missing, its flag is cleared and fo stays 0, so the insert branch works
		// out the offset after the fourth int.
		if ((bytes[start + 1] & 0x40) != 0)
			bytes[start + 1] &= ~0x40;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 8) == 0)
				fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 4) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 2) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start + 1] & 0x80) == 0)
				fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(bytes, fo);
		}
		// A value of -1 marks the field missing and releases its bytes.
		if (value == -1) {
			bytes[start + 1] |= 0x40;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 2;
				fs += varLongSizeAt(bytes, fs);
				if ((bytes[start] & 8) == 0)
					fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 4) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 2) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start + 1] & 0x80) == 0)
					fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = varIntSize(value);
			if (len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(bytes, start + 1))
							: getForwardedId();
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
	}

	/**
	 * setTypeNameCode unpins first. setTypeNameValueCode writes the same field without unpinning.
	 */
	@Override
	public void setTypeNameCode(int value) {
		unpin();
		writeFifthInt(value);
	}

	@Override
	public void setTypeNameValueCode(int value) {
		writeFifthInt(value);
	}

	/**
	 * Reads the sixth int. Unlike the other optional ints, a missing field reads as 0, not -1.
	 */
	private int readSixthInt() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// create() always sets B&0x20, so a new record returns 0 here until a non-zero value is
		// written.
		if ((bytes[start + 1] & 0x20) != 0)
			return 0;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x80) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x40) == 0)
			fs += varIntSizeAt(bytes, fs);
		assert fs < end;
		return readVarInt(bytes, fs);
	}

	/**
	 * Pins and then reads the sixth int.
	 */
	@Override
	public int getStateFlags() {
		pin();
		return readSixthInt();
	}

	/**
	 * Writes the sixth int. Here 0 is the value that marks the field missing, so writing 0 sets
	 * flag B&0x20 and frees the bytes, while -1 is stored as a number.
	 */
	private void writeSixthInt(int value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		if ((bytes[start + 1] & 0x20) != 0)
			bytes[start + 1] &= ~0x20;
		else {
			int fs = start;
			fs += 2;
			fs += varLongSizeAt(bytes, fs);
			if ((bytes[start] & 8) == 0)
				fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 4) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start] & 2) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start + 1] & 0x80) == 0)
				fs += varIntSizeAt(bytes, fs);
			if ((bytes[start + 1] & 0x40) == 0)
				fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			oldlen = varIntSizeAt(bytes, fo);
		}
		// For example, writing 0 over a stored value removes its bytes, and a later read returns 0
		// from the flag alone.
		if (value == 0) {
			bytes[start + 1] |= 0x20;
			if (oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
		} else {
			if (fo == 0) {
				int fs = start;
				fs += 2;
				fs += varLongSizeAt(bytes, fs);
				if ((bytes[start] & 8) == 0)
					fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 4) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start] & 2) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start + 1] & 0x80) == 0)
					fs += varIntSizeAt(bytes, fs);
				if ((bytes[start + 1] & 0x40) == 0)
					fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = varIntSize(value);
			if (len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if (end <= start)
					throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
							+ getPageNumber() + ", " + getSlot() + ")");
				if (bytes[start] <= -127) {
					long refps = (bytes[start] == -128) ? getObjectId()
							+ zigzagDecode(readVarLong(bytes, start + 1))
							: getForwardedId();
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
	}

	/**
	 * Calls unpin() and then writes. putSixthInt and assignSixthInt write without unpinning.
	 */
	@Override
	public void setStateFlags(int value) {
		unpin();
		writeSixthInt(value);
	}

	private void putSixthInt(int value) {
		writeSixthInt(value);
	}

	/**
	 * Reads the value string, which fills everything from the end of the last int to the record
	 * end. Its length is therefore never stored; it is end minus the string start.
	 */
	private String readStringValue() {
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x80) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x40) == 0)
			fs += varIntSizeAt(bytes, fs);
		// This is the last optional int. After it, fs points at the first byte of the value.
		if ((bytes[start + 1] & 0x20) == 0)
			fs += varIntSizeAt(bytes, fs);
		int stringend = end;
		assert fs <= end;
		assert stringend <= end;
		// A non-empty value whose first byte is 0 is read as an 8-byte id into separate string
		// storage. The assertion requires exactly 8 bytes. Any other content is decoded inline.
		if (bytes[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = readStringId(bytes, fs);
			return readString(getBaseSession(), stringId);
		}
		return Page.decodeString(bytes, fs, stringend);
	}

	/**
	 * Pins the record and then returns the value, from inline bytes or from separate string
	 * storage.
	 */
	public String getAttrValue() {
		pin();
		return readStringValue();
	}

	/**
	 * Replaces the value string. It sizes the inline area for either the UTF-8 bytes or an 8-byte
	 * string id, and creates, extends or frees the separately stored string as needed.
	 */
	private void writeStringValue(String value) {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		long wasBigString = 0;
		int fs = start;
		fs += 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x80) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x40) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x20) == 0)
			fs += varIntSizeAt(bytes, fs);
		fo = fs;
		// The old value length is the rest of the record, so the resize below acts on the whole
		// value area.
		int stringlength = end - fo;
		int stringstart = fo;
		oldlen = stringlength;
		assert stringlength >= 0;
		assert stringstart <= end;
		// If the old value was stored separately, its id is remembered. The id is then reused or
		// freed depending on the new value's size.
		if (bytes[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			wasBigString = readStringId(bytes, stringstart);
		}
		int len = Page.getUtf8Length(value);
		boolean bigString = false;
		// The threshold matches create(): more than half the page size means only an 8-byte id is
		// kept inline.
		if (len > getPageSize() / 2) {
			bigString = true;
			len = 8;
		}
		// The resize works on the value area at the record's end. A true result from makeRoom
		// means the record moved, so the location and the value offset are worked out again.
		if (len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else if (len > oldlen && makeRoom(bytes, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			bytes = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
						+ getPageNumber() + ", " + getSlot() + ")");
			if (bytes[start] <= -127) {
				long refps = (bytes[start] == -128) ? getObjectId()
						+ zigzagDecode(readVarLong(bytes, start + 1))
						: getForwardedId();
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
		if (bigString) {
			// When both the old and new values are stored separately, the inline area is already 8
			// bytes and the stored string is updated through appendString with the existing id.
			if (wasBigString != 0)
				appendString(getBaseSession(), getOwnerId(), wasBigString, value);
			else {
				// createString may write to pages, so a fresh write buffer is fetched before the
				// new id is stored.
				long stringId = createString(getBaseSession(), getOwnerId(), value);
				writeStringId(slotpage.getDataForWrite(), fo, stringId);
			}
		} else {
			// A value moving from separate storage back inline frees the old string first. The
			// buffer is then fetched again before the UTF-8 bytes are written.
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				bytes = slotpage.getDataForWrite();
			}
			Page.writeString(bytes, fo, value);
		}
	}

	/**
	 * Calls unpin() and then writes the value.
	 */
	public void setStringValue(String value) {
		unpin();
		writeStringValue(value);
	}

	/**
	 * Writes without unpinning. It is reached through assignStringValue during deserialization.
	 */
	private void putStringValue(String value) {
		writeStringValue(value);
	}

	/**
	 * Walks to the value area and frees the separately stored string when the record holds one, so
	 * deleting the record does not leave it behind. Inline values need no cleanup.
	 */
	@Override
	public void beforeDelete() {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		int fs = start + 2;
		fs += varLongSizeAt(bytes, fs);
		if ((bytes[start] & 8) == 0)
			fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 4) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start] & 2) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x80) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x40) == 0)
			fs += varIntSizeAt(bytes, fs);
		if ((bytes[start + 1] & 0x20) == 0)
			fs += varIntSizeAt(bytes, fs);
		int stringstart = fs;
		int stringlength = end - stringstart;
		assert stringstart <= end;
		// The same first-byte-zero test as the readers tells a stored-string id apart from inline
		// text.
		if (bytes[stringstart] == 0 && stringlength > 0) {
			assert stringlength == 8 : stringlength;
			long stringId = readStringId(bytes, stringstart);
			freeString(getBaseSession(), getOwnerId(), stringId);
		}
	}

	/**
	 * Starts writing the record to a stream. Both flag bytes go out now, and the remaining fields
	 * are left to continuations on the returned stack.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack)
			throws IOException {
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
					+ getPageNumber() + ", " + getSlot() + ")");
		if (bytes[start] <= -127) {
			long refps = (bytes[start] == -128) ? getObjectId()
					+ zigzagDecode(readVarLong(bytes, start + 1))
					: getForwardedId();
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
		// The flag bytes are written exactly as stored, because readInto copies them back into the
		// new record's header.
		int value = bytes[fs];
		serializer.writeByte((byte) value);
		fs += 1;
		int value1 = bytes[fs];
		serializer.writeByte((byte) value1);
		fs += 1;
		// The object reference is skipped and not written to the stream. readInto only reserves a
		// byte for it.
		long encoded = readVarLong(bytes, fs);
		fs += varLongSize(encoded);
		// When a next attribute exists, a continuation for this record's remaining fields is
		// pushed first and the linked attribute's writer is pushed on top, so the linked attribute
		// comes before the rest of this record in the returned stack.
		if ((bytes[start] & 8) == 0) {
			long encoded1 = readVarLong(bytes, fs);
			fs += varLongSize(encoded1);
			long diff = zigzagDecode(encoded1);
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			AttributeNode value2 = AttributeNode.nodeAt(idpage, idslot);
			// The continuation records start, end and the position after the references. It
			// resumes from those offsets in the page captured here.
			stack = new SerializerContinuationNextAttr(slotpage, start, end,
					fs, stack);
			stack = new ObjectTypeWriter(value2, stack);
		} else
			stack = new SerializerContinuationNextAttr(slotpage, start, end, fs,
					stack);
		return stack;
	}

	/**
	 * Rebuilds a record from a stream. It reads the two flag bytes, allocates a record with one
	 * byte for each field the flags say exists, copies the flags in, and defers the field values
	 * to a continuation.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer,
			Continuation stack) throws IOException {
		int numflags = 2;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++)
			flags[i] = deserializer.readByte();
		BaseSession session = deserializer.getTypeSystem();
		// Each present field starts with one byte. The writers used later grow a field through
		// makeRoom when its encoding needs more. The value string gets no bytes yet.
		int len = 2;
		// This byte is for the object reference, which is always present in the layout.
		len++;
		if ((flags[0] & 8) == 0)
			len++;
		len++;
		if ((flags[0] & 4) == 0)
			len++;
		if ((flags[0] & 2) == 0)
			len++;
		if ((flags[1] & 0x80) == 0)
			len++;
		if ((flags[1] & 0x40) == 0)
			len++;
		if ((flags[1] & 0x20) == 0)
			len++;
		// The record is allocated near the page of the owner that the deserializer currently
		// holds.
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// Copying the flags before any field is written makes the later writers walk the same
		// optional fields that the flags describe.
		for (int i = 0; i < numflags; i++)
			bytes[start + i] = flags[i];
		// This object is bound to the new page and slot here, so the continuation's writes through
		// StoredAttr.this go to this record.
		setLocation(page, slot);
		// A present next-attribute reference is preceded in the stream by a type byte. A type byte
		// of -128 stands for no attribute, so the continuation assigns none.
		if ((flags[0] & 8) == 0) {
			int type = deserializer.readByte();
			if (type == -128)
				stack = new DeserializerContinuationNextAttr(null, flags, stack);
			else {
				// A placeholder node is made with a null page, and the stack entry pushed on top
				// of the continuation fills it in from the stream.
				AttributeNode value = AttributeNode.nodeAtType(null, 0, type);
				stack = new DeserializerContinuationNextAttr(value, flags,
						stack);
				stack = new SerializedStackEntry(value, stack);
			}
		} else
			stack = new DeserializerContinuationNextAttr(null, flags, stack);
		return stack;
	}

	/**
	 * Reports the object reference and the next-attribute reference, reading both with the
	 * non-pinning peek methods, and then the children. Either reference can be null.
	 */
	@Override
	public void collectReferences(Set<Long> seen,
			Collection<PersistentObject> todo) {
		ElementNode object = peekObjectRef();
		collectObject(seen, todo, object);
		AttributeNode object1 = peekNodeRef();
		collectObject(seen, todo, object1);
		collectChildren(seen, todo);
	}

	/**
	 * All six readLen helpers return the encoded width of the varint at the offset. The serializer
	 * uses them to copy each stored int as raw bytes.
	 */
	public static int readLenFirst(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	public static int readLenSecond(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	public static int readLenThird(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	public static int readLenFourth(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	public static int readLenFifth(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	public static int readLenSixth(byte[] bytes, int offset) {
		return varIntSizeAt(bytes, offset);
	}

	/**
	 * Reads the 8-byte string id stored inline at the offset.
	 */
	public static long readLongAt(byte[] bytes, int offset) {
		return readStringId(bytes, offset);
	}

	public static void writeStoredString(Serializer serializer,
			BaseSession session, long stringId) throws IOException {
		writeString(serializer, session, stringId);
	}

	/**
	 * Static route to the private setter, so the deserializer continuation can set the link
	 * without unpinning.
	 */
	public static void assignNodeRef(StoredAttr target, AttributeNode value) {
		target.setNodeRef(value);
	}

	public static void assignFourthInt(StoredAttr target, int value) {
		target.putFourthInt(value);
	}

	public static void assignSixthInt(StoredAttr target, int value) {
		target.putSixthInt(value);
	}

	public static void assignStringValue(StoredAttr target, String value) {
		target.putStringValue(value);
	}

	/**
	 * Finishes deserializing one record after the linked attribute, if any, has been handled. It
	 * writes the fields in layout order so that each writer finds the earlier fields already
	 * present.
	 */
	private class DeserializerContinuationNextAttr extends Continuation {
		private final AttributeNode child;
		private final byte[] flags;

		public DeserializerContinuationNextAttr(AttributeNode child,
				byte[] flags, Continuation stack) {
			super(stack);
			this.child = child;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer,
				Continuation stack) throws IOException {
			// A null child means there was no next attribute or the stream gave -128. The reserved
			// reference byte is then left as it is.
			if (child != null)
				assignNodeRef(StoredAttr.this, child);
			// The first int is always read, because it is always present in the layout.
			int value = deserializer.readInt();
			StoredAttr.this.setPostfixCode(value);
			// Each optional int is read only when its missing flag is clear, matching the fields
			// that writeInto's continuation sent.
			if ((flags[0] & 4) == 0) {
				int value1 = deserializer.readInt();
				StoredAttr.this.setUriCode(value1);
			}
			if ((flags[0] & 2) == 0) {
				int value1 = deserializer.readInt();
				StoredAttr.this.setPrefixValueCode(value1);
			}
			if ((flags[1] & 0x80) == 0) {
				int value1 = deserializer.readInt();
				assignFourthInt(StoredAttr.this, value1);
			}
			if ((flags[1] & 0x40) == 0) {
				int value1 = deserializer.readInt();
				StoredAttr.this.setTypeNameValueCode(value1);
			}
			if ((flags[1] & 0x20) == 0) {
				int value1 = deserializer.readInt();
				assignSixthInt(StoredAttr.this, value1);
			}
			// The value string is always read last and written through the same inline-or-stored
			// logic as any other value update.
			String value1 = deserializer.readString();
			assignStringValue(StoredAttr.this, value1);
			// Extra data read by readExtra follows the value string in the stream.
			StoredAttr.this.readExtra(deserializer);
			return stack;
		}
	}

	/**
	 * Writes the rest of one record to a stream after the references. It copies each present int
	 * as its raw varint bytes, then the value, then any extra data.
	 */
	private class SerializerContinuationNextAttr extends
			SerializerContinuation {
		public SerializerContinuationNextAttr(Page page, int start, int end,
				int pos, SerializeStack next) {
			super(page, start, end, pos, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack)
				throws IOException {
			// Bytes are read from the page captured when writeInto ran. freeSpace serves as the
			// read cursor and starts at the first int.
			byte[] bytes = slotPage.getData();
			assert freeSpace < end;
			// The first int is copied with no flag test, because it is always present.
			int len = readLenFirst(bytes, freeSpace);
			serializer.writeBytes(bytes, freeSpace, len);
			freeSpace += len;
			if ((bytes[start] & 4) == 0) {
				assert freeSpace < end;
				int len1 = readLenSecond(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len1);
				freeSpace += len1;
			}
			if ((bytes[start] & 2) == 0) {
				assert freeSpace < end;
				int len1 = readLenThird(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len1);
				freeSpace += len1;
			}
			if ((bytes[start + 1] & 0x80) == 0) {
				assert freeSpace < end;
				int len1 = readLenFourth(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len1);
				freeSpace += len1;
			}
			if ((bytes[start + 1] & 0x40) == 0) {
				assert freeSpace < end;
				int len1 = readLenFifth(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len1);
				freeSpace += len1;
			}
			if ((bytes[start + 1] & 0x20) == 0) {
				assert freeSpace < end;
				int len1 = readLenSixth(bytes, freeSpace);
				serializer.writeBytes(bytes, freeSpace, len1);
				freeSpace += len1;
			}
			// Everything left up to the record end is the value area.
			int len1 = end - freeSpace;
			assert freeSpace <= end;
			// An 8-byte stored-string id is expanded through writeStoredString, while inline text
			// is written length-prefixed. This is the same first-byte-zero test that
			// readStringValue uses.
			if (bytes[freeSpace] == 0 && len1 > 0) {
				assert len1 == 8;
				long stringId = readLongAt(bytes, freeSpace);
				writeStoredString(serializer, StoredAttr.this.getBaseSession(), stringId);
			} else
				serializer.writeLengthPrefixedBytes(bytes, freeSpace, len1);
			// Advancing the cursor past the value leaves it at the record end.
			freeSpace += len1;
			// Extra data follows the value, which is the order in which the deserializer
			// continuation reads it back.
			StoredAttr.this.writeExtra(serializer);
			return stack;
		}
	}
}
