/*
 * Stores one key/value record per page slot and reads, updates, deletes and serializes its fields
 * in place. Each record is a flag byte, an optional zigzag-encoded reference to another entry, a
 * key string with a varint length, and a value string that runs to the end of the slot. Strings
 * longer than a third of the page size are replaced by an 8-byte id of an externally stored
 * string. Each method that reads or changes an existing record first locates the slot bytes
 * through the page's slot directory, follows one forwarding hop, then walks the fields in that
 * fixed order. Serialization writes the same fields in the same order, and deserialization
 * allocates a small slot first and grows each field through the private write methods.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Flag bits in the first byte: 0x10 marks the record deleted, 0x20 means the value string is
 * absent, 0x40 means the reference is absent. A first byte of -128 or -127 marks the slot as
 * forwarded to another location instead of holding fields.
 */
public abstract class KeyValueRecord extends PersistentObject
{
	public KeyValueRecord(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Builds a handle for an existing slot without reading or checking its bytes.
	 */
	public static ChainedEntry slotRef(Page page, int slot) {
		return new ChainedEntry(page, slot);
	}

	// the type is not used
	public static ChainedEntry slotRefTyped(Page page, int slot, int type) {
		return new ChainedEntry(page, slot);
	}

	/**
	 * Allocates and fills a new record under the owner's page with no reference, so the key length
	 * varint sits right after the flag byte. The slot length is computed before allocation: flag
	 * byte, key length varint, key bytes or an 8-byte id, then value bytes or an 8-byte id with no
	 * length prefix, since the value always extends to the slot end. Oversized strings are stored
	 * through createString after the slot exists.
	 */
	public static ChainedEntry createEntry(LibraryChildNode owner, String KeyString, String ValueString, boolean IsDelete)
	{
		BaseSession session = owner.getSession();
		int len = 1; // flags
		int offsetNext, offsetKeyString, lengthKeyString, offsetValueString, lengthValueString = 0;
		boolean bigKeyString = false, bigValueString = false;
		offsetNext = len;
		// KeyString
		offsetKeyString = len;
		int offsetlengthKeyString = len;
		lengthKeyString = Page.getUtf8Length(KeyString);
		// A string counts as big when its UTF-8 length exceeds a third of the page size; with a
		// 4096-byte page the limit is 1365, so a 2000-byte key takes only 8 bytes in the slot for
		// its string id.
		if (lengthKeyString > session.getPageSize()/3) {
			bigKeyString = true;
			lengthKeyString = 8;
		}
		// For key "abc" the slot so far is 1 + varIntSize(3) + 3 bytes; offsetKeyString is taken
		// after the length prefix so the string is written behind it.
		len += varIntSize(lengthKeyString);
		offsetKeyString = len;
		len += lengthKeyString;
		// ValueString
		offsetValueString = len;
		// A null value contributes no bytes; the 0x20 flag set below records its absence instead.
		if (ValueString != null) {
			lengthValueString = Page.getUtf8Length(ValueString);
			if (lengthValueString > session.getPageSize()/3) {
				bigValueString = true;
				lengthValueString = 8;
			}
			len += lengthValueString;
		}
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		// The slot directory entry at offset holds the record's start; the unsigned short before
		// it, at offset-2, holds its end.
		int start = Page.readUnsignedShort(data, offset);
		// IsNull
		data[start] = 0xf;
		// IsDelete
		data[start] |= (IsDelete?1:0) << 4;
		// New records never carry a reference; writeReference later clears this flag and inserts
		// the reference bytes.
		data[start] |= 0x40; // null ref
		// KeyString
		writeVarInt(data, start+offsetlengthKeyString, lengthKeyString);
		if (bigKeyString) {
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, KeyString);
			// The write buffer is fetched again after createString, which allocates storage, so
			// later writes go to the array the page currently returns.
			data = page.getDataForWrite();
			writeStringId(data, start+offsetKeyString, stringId);
		} else {
			Page.writeString(data, start+offsetKeyString, KeyString);
		}
		// IsNull
		if (ValueString == null) {
			// Only the flag is set here; no bytes were reserved for a null value.
			data[start] |= 0x20;
		} else
		// ValueString
		if (bigValueString) {
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, ValueString);
			data = page.getDataForWrite();
			writeStringId(data, start+offsetValueString, stringId);
		} else {
			Page.writeString(data, start+offsetValueString, ValueString);
		}
		return new ChainedEntry(page, slot);
	}

	/**
	 * Reads the deleted bit (0x10) from the flag byte of the record, or of its forwarding target.
	 */
	public boolean isDeleted() {
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		// An empty or inverted range means the slot has been freed, so any access to a dead record
		// fails with OBJECT_DEAD.
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			// A marker of -128 stores the target as a zigzag varlong difference from this object's
			// id, right after the marker byte; -127 takes the target id from getForwardedId. Only
			// one hop is followed.
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			// The unsigned short at byte 27 of the page is asserted as an upper bound on valid
			// slot indexes.
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		return (data[pos] & 0x10) != 0;
	}

	/**
	 * Sets or clears only the 0x10 bit, leaving the other flags and all field bytes untouched;
	 * when the slot is forwarded, the target's flag byte is the one changed.
	 */
	public void setDeleted(boolean deleted) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getDataForWrite();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		if (deleted) {
			data[pos] |= 0x10; // mark as deleted
		} else {
			data[pos] &= ~0x10; // clear deleted mark
		}
	}

	/**
	 * Decodes the reference stored right after the flag byte, or returns null when flag 0x40 is
	 * set. The varlong holds a zigzag-encoded difference from this object's id: for object id 1000
	 * and target 997 the stored value is zigzag(-3) = 5, which decodes back to -3 and gives 1000 +
	 * (-3) = 997. The handle is built from the target's page and slot without checking that slot.
	 */
	private ChainedEntry loadReference() {
		ChainedEntry object;
		// Pending session changes are flushed before the page bytes are read.
		flushSession();
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start] & 0x40) == 0x40)
			return null;
		int pos = start;
		// Object
		pos++;
		assert pos < end;
		long d = readVarLong(data, pos);
		long diff = zigzagDecode(d);
		long id = getObjectId()+diff;
		Page idPage = findPage(id);
		int idSlot = slotOf(id);
		ChainedEntry polsot = ChainedEntry.slotRef(idPage, idSlot);
		object = polsot;
		return object;
	}

	/**
	 * Calls pin() before decoding the reference; collectReferences uses loadReferenceRaw to read
	 * it without pinning.
	 */
	public ChainedEntry getReference() {
		pin();
		return loadReference();
	}

	private ChainedEntry loadReferenceRaw() {
		return loadReference();
	}

	/**
	 * Replaces the reference bytes in place, growing or shrinking the record by the difference in
	 * varlong size. Null removes the bytes and sets flag 0x40; a non-null value clears the flag
	 * and writes the zigzag-encoded id difference at start+1.
	 */
	private void writeReference(ChainedEntry value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getDataForWrite();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// IsNull
		int oldLen = 0, dataPos = 0;
		if ((data[start] & 0x40) == 0x40) {
			// Clearing the flag here leaves oldLen at 0, meaning no reference bytes exist yet; the
			// null branch below sets the flag again.
			data[start] &= ~0x40;
		} else {
 			int pos = start;
			// Object
			pos++;
			dataPos = pos;
			assert dataPos < end;
			// oldLen is the byte length of the stored varlong, so the resize below can compare it
			// with the new one.
			oldLen = varLongSizeAt(data, dataPos);
		}
		if (value == null) {
			int pos = start;
			data[pos] |= 0x40;
			if (oldLen != 0)
				removeBytes(data, slot, dataPos, oldLen);
			return;
		}
		long diff = value.getObjectId()-getObjectId();
		// A record may not reference itself: a zero difference is rejected by the assertion.
		assert diff != 0 : diff;
		long encoded = zigzagEncode(diff);
		// dataPos stays 0 only when no reference existed, because any field position is at least
		// start+1.
		if (dataPos == 0) {
 			int pos = start;
			// Object
			pos++;
			dataPos = pos;
		}
		int len = varLongSize(encoded);
		// For example, replacing a 2-byte varlong with a 1-byte one removes 1 byte at dataPos;
		// equal sizes change nothing before the overwrite.
		if (len < oldLen) {
			removeBytes(data, slot, dataPos, oldLen-len);
		} else
		if (len > oldLen && makeRoom(data, slot, dataPos, len-oldLen)) {
			int relative = dataPos - start;
			slotPage = getPage();
			data = slotPage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			// follow forward references
			if (data[start] <= -127) {
				long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotPage = findPage(refPage);
				data = slotPage.getDataForWrite();
				slot = slotOf(refPage);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			dataPos = start + relative;
		}
		// Object
		writeVarLong(data, dataPos, encoded);
	}

	/**
	 * Calls unpin() before writing the new reference.
	 */
	public void setReference(ChainedEntry value) {
		unpin();
		writeReference(value);
	}

	/**
	 * Writes without unpinning; used when a deserialized record gets its reference.
	 */
	private void assignReference(ChainedEntry value) {
		writeReference(value);
	}

	/**
	 * Skips the flag byte and any reference varlong, then reads the key's varint length and
	 * decodes that many bytes. When the first string byte is 0 and the length is nonzero, the 8
	 * bytes are treated as an external string id and loaded through readString.
	 */
	private String readKeyString() {
		String object;
		flushSession();
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		int pos = start;
		// IsNull
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Object
			pos += varLongSizeAt(data, pos);
		}
		// KeyString
		assert pos < end;
		int stringLength = readVarInt(data, pos);
		pos += varIntSize(stringLength);
		int stringEnd = pos + stringLength;
		assert pos <= end;
		assert stringEnd <= end;
		// A zero first byte with a nonzero length is how a big-string id is told apart from inline
		// text.
		if (data[pos] == 0 && stringEnd > pos) {
			assert (stringEnd-pos) == 8;
			long stringId = readStringId(data, pos);
			object = readString(getBaseSession(), stringId);
		} else {
			object = Page.decodeString(data, pos, stringEnd);
		}
		return object;
	}

	public String getKeyString() {
		pin();
		return readKeyString();
	}

	/**
	 * Rewrites the key string in place. The old field size (length prefix plus stored bytes) is
	 * compared with the new one, and the record is shrunk or grown at the field start before the
	 * new prefix and contents are written. An existing external string is reused when the new
	 * value is also big and freed when the new value fits inline.
	 */
	private void writeKeyString(String value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getDataForWrite();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// IsNull
		int oldLen = 0, dataPos = 0;
		// Holds the old external string id, or 0 when the key was stored inline.
		long wasBigString = 0;
		int pos = start;
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Object
			pos += varLongSizeAt(data, pos);
		}
		// KeyString
		dataPos = pos;
		assert dataPos < end;
		int stringLength = readVarInt(data, dataPos);
		int stringLengthLength = varIntSize(stringLength);
		int stringStart = dataPos + stringLengthLength;
		// For an inline key of 3 bytes with a 1-byte prefix, oldLen is 4; a big key has an oldLen
		// of varIntSize(8) + 8.
		oldLen = stringLengthLength + stringLength;
		assert stringLength >= 0;
		assert stringStart <= end;
		if (data[stringStart] == 0 && stringLength > 0) {
			assert stringLength == 8 : stringLength;
			wasBigString = readStringId(data, stringStart);
		}
		int len = Page.getUtf8Length(value);
		boolean bigString = false;
		if (len > getPageSize()/3) {
			bigString = true;
			len = 8;
		}
		int stringLength1 = len;
		int stringLengthLength1 = varIntSize(stringLength1);
		// len now covers the prefix as well, matching how oldLen was measured.
		len += stringLengthLength1;
		if (len < oldLen) {
			removeBytes(data, slot, dataPos, oldLen-len);
		} else
		if (len > oldLen && makeRoom(data, slot, dataPos, len-oldLen)) {
			int relative = dataPos - start;
			slotPage = getPage();
			data = slotPage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			// follow forward references
			if (data[start] <= -127) {
				long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotPage = findPage(refPage);
				data = slotPage.getDataForWrite();
				slot = slotOf(refPage);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			dataPos = start + relative;
		}
		writeVarInt(data, dataPos, stringLength1);
		dataPos += stringLengthLength1;
		if (bigString) {
			// Old and new are both big, so both field sizes are varIntSize(8) + 8 and no resize
			// happened; the stored id stays in place and appendString is given that id with the
			// new text.
			if (wasBigString != 0) {
				appendString(getBaseSession(), getOwnerId(), wasBigString, value);
			} else {
				// A new external string is created and its id is written after the prefix; the
				// buffer is fetched again because createString allocates.
				long stringId = createString(getBaseSession(), getOwnerId(), value);
				writeStringId(slotPage.getDataForWrite(), dataPos, stringId);
			}
		} else {
			// The old external string is released before the inline text overwrites its id bytes.
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataForWrite();
			}
			Page.writeString(data, dataPos, value);
		}
	}

	/**
	 * Writes the key without touching pin state; called from assignKeyString during
	 * deserialization.
	 */
	private void updateKeyString(String value) {
		writeKeyString(value);
	}

	/**
	 * Returns null when flag 0x20 is set. Otherwise skips the flags, any reference and the whole
	 * key field, and reads the value from there to the slot end. The same zero-byte test used for
	 * keys selects an external string id.
	 */
	private String readValueString() {
		String object;
		flushSession();
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		if ((data[start] & 0x20) == 0x20)
			return null;
		int pos = start;
		// IsNull
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Object
			pos += varLongSizeAt(data, pos);
		}
		// KeyString
		pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		// The value has no length prefix; its length is whatever remains of the slot.
		int stringEnd = end;
		// ValueString
		assert pos <= end;
		assert stringEnd <= end;
		if (data[pos] == 0 && stringEnd > pos) {
			assert (stringEnd-pos) == 8;
			long stringId = readStringId(data, pos);
			object = readString(getBaseSession(), stringId);
		} else {
			object = Page.decodeString(data, pos, stringEnd);
		}
		return object;
	}

	public String getValueString() {
		pin();
		return readValueString();
	}

	/**
	 * Rewrites the value string in place. When the 0x20 flag was set, it is cleared and the field
	 * starts empty, so oldLen is 0 and dataPos is computed later; otherwise oldLen is end minus
	 * the field start. A null value frees any external string, sets 0x20 and removes the old
	 * bytes. A non-null value resizes the field to its UTF-8 length, or to 8 when big, before
	 * writing.
	 */
	private void writeValueString(String value) {
		Page slotPage = getPage();
		byte[] data = slotPage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getDataForWrite();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
		// IsNull
		int oldLen = 0, dataPos = 0;
		long wasBigString = 0;
		if ((data[start] & 0x20) == 0x20) {
			data[start] &= ~0x20;
		} else {
 			int pos = start;
			// IsNull
			pos++;
			if ((data[start] & 0x40) == 0) {
				// Object
				pos += varLongSizeAt(data, pos);
			}
			// KeyString
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			// ValueString
			dataPos = pos;
			// The value spans to the slot end, so its stored size is end - dataPos.
			int stringLength = end - dataPos;
			int stringStart = dataPos;
			oldLen = stringLength;
			assert stringLength >= 0;
			assert stringStart <= end;
			if (data[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8 : stringLength;
				wasBigString = readStringId(data, stringStart);
			}
		}
		if (value == null) {
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataForWrite();
			}
			// If the value was already null, the flag was cleared above and is set again here,
			// with nothing removed.
			data[start] |= 0x20;
			if (oldLen != 0)
				removeBytes(data, slot, dataPos, oldLen);
			return;
		}
		// dataPos is 0 only when the value was null before, since a computed position is always
		// past start.
		if (dataPos == 0) {
 			int pos = start;
			// IsNull
			pos++;
			if ((data[start] & 0x40) == 0) {
				// Object
				pos += varLongSizeAt(data, pos);
			}
			// KeyString
			pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
			// ValueString
			dataPos = pos;
		}
		// No prefix is added, unlike keys: for value "hello" len is 5, and growing from a 3-byte
		// value calls makeRoom for 2 bytes.
		int len = Page.getUtf8Length(value);
		boolean bigString = false;
		if (len > getPageSize()/3) {
			bigString = true;
			len = 8;
		}
		if (len < oldLen) {
			removeBytes(data, slot, dataPos, oldLen-len);
		} else
		if (len > oldLen && makeRoom(data, slot, dataPos, len-oldLen)) {
			int relative = dataPos - start;
			slotPage = getPage();
			data = slotPage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			if (end <= start)
				throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
			// follow forward references
			if (data[start] <= -127) {
				long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
				slotPage = findPage(refPage);
				data = slotPage.getDataForWrite();
				slot = slotOf(refPage);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset-2);
				assert end > start;
			}
			dataPos = start + relative;
		}
		// Both big means both sizes were 8, so no resize moved the stored id before it is handed
		// to appendString.
		if (bigString) {
			if (wasBigString != 0) {
				appendString(getBaseSession(), getOwnerId(), wasBigString, value);
			} else {
				long stringId = createString(getBaseSession(), getOwnerId(), value);
				writeStringId(slotPage.getDataForWrite(), dataPos, stringId);
			}
		} else {
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				data = slotPage.getDataForWrite();
			}
			Page.writeString(data, dataPos, value);
		}
	}

	/**
	 * Calls unpin() before writing the new value.
	 */
	public void setValueString(String value) {
		unpin();
		writeValueString(value);
	}

	/**
	 * Writes without unpinning; called from assignValueString during deserialization.
	 */
	private void updateValueString(String value) {
		writeValueString(value);
	}

	/**
	 * Releases the external strings of the key and, when present, the value before the record
	 * itself goes away. Only strings stored by id are freed; inline bytes need no cleanup.
	 */
	@Override
	public void beforeDelete() {
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
 		int pos = start;
		// IsNull
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Object
			pos += varLongSizeAt(data, pos);
		}
		// KeyString
		int stringStart = pos;
		assert pos < end;
		int stringLength = readVarInt(data, pos);
		stringStart += varIntSize(stringLength);
		assert stringStart <= end;
		if (data[stringStart] == 0 && stringLength > 0) {
			assert stringLength == 8 : stringLength;
			long stringId = readStringId(data, stringStart);
			freeString(getBaseSession(), getOwnerId(), stringId);
		}
		// ValueString
		pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
		// The value is examined only when flag 0x20 is clear, and its size is end minus its start.
		if ((data[start] & 0x20) == 0) {
			stringStart = pos;
			stringLength = end - stringStart;
			assert stringStart <= end;
			if (data[stringStart] == 0 && stringLength > 0) {
				assert stringLength == 8 : stringLength;
				long stringId = readStringId(data, stringStart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Writes the flag byte as stored, then skips the reference bytes and defers the rest to a
	 * SerializerContinuationNext that captures the record's page and byte range. When a reference
	 * exists, an ObjectTypeWriter for the referenced entry is pushed after the continuation, so it
	 * sits above it on the stack. The reference's varlong itself is not written.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws java.io.IOException {
		Page slotPage = getPage();
		byte[] data = slotPage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start)
			throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ')');
		// follow forward references
		if (data[start] <= -127) {
			long refPage = data[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(data, start+1)) : getForwardedId();
			slotPage = findPage(refPage);
			data = slotPage.getData();
			slot = slotOf(refPage);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset-2);
			assert end > start;
		}
 		int pos = start;
		int value;
		// The flag byte is copied unchanged, so the reader gets the 0x20 and 0x40 bits it needs to
		// know which fields follow.
		value = data[pos];
		serializer.writeByte((byte)value);
		pos++;
		if ((data[start] & 0x40) == 0) {
			// Object
			long d = readVarLong(data, pos);
			pos += varLongSize(d);
			long diff = zigzagDecode(d);
			long id = getObjectId()+diff;
			Page idPage = findPage(id);
			int idSlot = slotOf(id);
			ChainedEntry polsot = ChainedEntry.slotRef(idPage, idSlot);
			ChainedEntry value1 = polsot;
			stack = new SerializerContinuationNext(slotPage, start, end, pos, stack);
			stack = new ObjectTypeWriter(value1, stack);
		} else {
			stack = new SerializerContinuationNext(slotPage, start, end, pos, stack);
		}
		return stack;
	}

	/**
	 * Writes the key and value strings of the record captured by writeInto, then any extra data of
	 * the subclass. freeSpace serves as the cursor through the record bytes.
	 */
	private class SerializerContinuationNext extends SerializerContinuation {

		public SerializerContinuationNext(Page page, int start, int end, int pos, SerializeStack next) {
			super(page, start, end, pos, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws java.io.IOException {
			// The bytes are read from the page when this entry is processed, using the start and
			// end captured earlier.
			byte[] data = slotPage.getData();
			// KeyString
			assert freeSpace < end;
			int len = KeyValueRecord.readStringLength(data, freeSpace);
			freeSpace += KeyValueRecord.encodedLengthSize(len);
			assert freeSpace <= end;
			if (data[freeSpace] == 0 && len > 0) {
				assert len == 8;
				long stringId = KeyValueRecord.readKeyStringId(data, freeSpace);
				KeyValueRecord.writeBigString(serializer, KeyValueRecord.this.getBaseSession(), stringId);
			} else {
				// Only the key bytes are written here, without the varint length stored in the
				// slot.
				serializer.writeBytes(data, freeSpace, len);
			}
			freeSpace += len;
			// ValueString
			if ((data[start] & 0x20) == 0) {
				// The value's size is the rest of the record up to end.
				int len1 = end - freeSpace;
				assert freeSpace <= end;
				if (data[freeSpace] == 0 && len1 > 0) {
					assert len1 == 8;
					long stringId = KeyValueRecord.readBigStringId(data, freeSpace);
					KeyValueRecord.writeBigStringAux(serializer, KeyValueRecord.this.getBaseSession(), stringId);
				} else {
					serializer.writeBytes(data, freeSpace, len1);
				}
				freeSpace += len1;
			}
			// writeExtra runs last, matching readExtra at the end of the deserializer
			// continuation.
			KeyValueRecord.this.writeExtra(serializer);
			return stack;
		}

	}

	/**
	 * Recreates a record from a stream written by writeInto. The flag byte is read first, a
	 * minimal slot holding just the flags is allocated under the owner returned by peekOwner, and
	 * this object is bound to it with setLocation. The reference, key and value are filled in
	 * later by DeserializerContinuationNext through the same write methods used for updates.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws java.io.IOException {
		int flagCount = 1;
		byte[] flags = new byte[flagCount];
		for (int i = 0; i < flagCount; i++) {
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();
		// The slot starts at 1 byte for the flags, plus 1 when a reference is present, plus 1 for
		// the key length; for flags with 0x40 clear that is 3 bytes, which the later write calls
		// resize to the real field sizes.
		int len = 1; // flags
		// Object
		if ((flags[0] & 0x40) == 0) {
			len += 1;
		}
		len += 1;
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] data = page.getDataForWrite();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		for (int i = 0; i < flagCount; i++) {
			data[start+i] = flags[i];
		}
		setLocation(page, slot);
		// Object
		if ((flags[0] & 0x40) == 0) {
			int type = deserializer.readByte();
			// A type byte of -128 leaves the reference unset, and the record continues as if it
			// had none.
			if (type == -128) {
			} else {
				// The placeholder entry starts with a null page and slot 0.
				ChainedEntry reference = ChainedEntry.slotRefTyped(null, 0, type);
				stack = new DeserializerContinuationNext(reference, flags, stack);
				// The SerializedStackEntry for the referenced object is pushed above the
				// continuation, and the continuation later assigns that same reference object.
				stack = new SerializedStackEntry(reference, stack);
				return stack;
			}
		}
		stack = new DeserializerContinuationNext(null, flags, stack);
		return stack;
	}

	/**
	 * Completes a record started by readInto, reading fields in the order writeInto emitted them:
	 * reference, key, value if flag 0x20 is clear, then extra data.
	 */
	private class DeserializerContinuationNext extends Continuation {

		/**
		 * Null when the stream carried no reference.
		 */
		private final ChainedEntry reference;
		/**
		 * The flag byte read in readInto, needed to know whether a value string follows.
		 */
		private final byte[] flags;

		public DeserializerContinuationNext(ChainedEntry value, byte[] flags, Continuation stack) {
			super(stack);
			reference = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws java.io.IOException {
			// Object
			if (reference != null) {
				// assignReference is used so that deserialization does not change the pin state.
				KeyValueRecord.assignReferenceFrom(KeyValueRecord.this, reference);
			}
			// KeyString
			String value = deserializer.readString();
			// Each assign call resizes the field reserved by readInto or, for the value, the empty
			// region after the key.
			KeyValueRecord.assignKeyString(KeyValueRecord.this, value);
			// ValueString
			if ((flags[0] & 0x20) == 0) {
				String value1 = deserializer.readString();
				KeyValueRecord.assignValueString(KeyValueRecord.this, value1);
			}
			KeyValueRecord.this.readExtra(deserializer);
			return stack;
		}
	}

	/**
	 * Reports the referenced entry, possibly null, through collectObject and then the subclass's
	 * children through collectChildren. loadReferenceRaw avoids the pinning that getReference
	 * would do.
	 */
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		ChainedEntry object = loadReferenceRaw();
		collectObject(seen, todo, object);
		collectChildren(seen, todo);
	}

	/**
	 * These static entry points let the inner classes reach the string and reference helpers
	 * through the outer type; each one only delegates.
	 */
	public static int readStringLength(byte[] data, int pos) {
		return readVarInt(data, pos);
	}

	public static int encodedLengthSize(int length) {
		return varIntSize(length);
	}

	public static long readKeyStringId(byte[] data, int pos) {
		return readStringId(data, pos);
	}

	public static void writeBigString(Serializer serializer, BaseSession session, long stringId) throws IOException {
		writeString(serializer, session, stringId);
	}

	public static long readBigStringId(byte[] data, int pos) {
		return readStringId(data, pos);
	}

	public static void writeBigStringAux(Serializer serializer, BaseSession session, long stringId) throws IOException {
		writeString(serializer, session, stringId);
	}

	public static void assignReferenceFrom(KeyValueRecord target, ChainedEntry value) {
		target.assignReference(value);
	}

	public static void assignKeyString(KeyValueRecord target, String value) {
		target.updateKeyString(value);
	}

	public static void assignValueString(KeyValueRecord target, String value) {
		target.updateValueString(value);
	}

}
