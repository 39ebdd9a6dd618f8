/*
 * Keeps a node record in one page slot as a compact byte layout and reads or resizes each field in
 * place. The layout is: a three-byte header with type bits and null flags, an IdInternal varlong,
 * an Options varint, optional Name and Description strings, three references that are always
 * present, optional metadata and permissions references, a blob reference and an optional version
 * reference. Each reference is stored as a zigzag-encoded difference from the record's own object
 * id. Every accessor first resolves where the record's bytes really live, then walks past the
 * earlier fields using the null flags in header byte 1, and finally reads or rewrites its own
 * field. writeInto and readInto stream the record and hand the metadata and permissions references
 * to chained continuation objects, so the pushOwner call in readInto is balanced by popOwner in
 * the last continuation.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base for slot-backed node records. Each accessor finds its field by walking the record
 * from the start, so the field order used by the readers, the writers, writeInto and readInto must
 * stay identical.
 */
public abstract class NodeRecord extends LibraryChildNode {
	public NodeRecord(Page page, int slot) {
		super(page, slot);
	}

	/**
	 * Wraps an existing page and slot in a BlobNode without reading or checking the slot's bytes.
	 */
	public static BlobNode newHandle(Page page, int slot) {
		return new BlobNode(page, slot);
	}

	/**
	 * Allocates a fresh page for the segment and builds a minimal record in slot 0. Only
	 * IdInternal and Options carry values; every nullable field starts flagged as null, and the
	 * four references that are always present get one byte each.
	 */
	public static BlobNode createNode(AbstractSegment segment, boolean temporary, int Type, int NodeType, long IdInternal, int Options) {
		BaseSession session = segment.getSession();
		// The first three bytes are the header, so IdInternal always begins at offset 3 of the
		// record.
		int len = 3;
		int offsetIdInternal = len; len += varLongSize(IdInternal);
		int offsetOptions = len; len += varIntSize(Options);
		// Name and Description start out null and take no bytes, so both offsets equal the current
		// length and neither adds to len.
		int offsetNameInternal = len;
		int offsetDescription = len;
		// OwnerDomLibrary, ParentLibraryRef, LibraryChildContext and the blob reference each
		// reserve one byte. Nothing writes these bytes here, so they keep whatever initOwnerPage
		// leaves in the slot; readers treat a raw 0 as a null reference.
		int offsetOwnerDomLibrary = len;
			len++;
		int offsetParentLibraryRef = len;
			len++;
		int offsetLibraryChildContext = len;
			len++;
		// Metadata, Permissions and, below, VersionInternal are flagged null and take no bytes.
		// Assuming one-byte id and options, the record is 3 + 1 + 1 + 4 = 9 bytes long.
		int offsetMetadataInternal = len;
		int offsetPermissionsInternal = len;
		int offsetBlob = len;
			len++;
		int offsetVersionInternal = len;

		// Temporary records get page type 1 and all others get type 3; readInto always uses 3.
		int pagetype = temporary ? 1 : 3;
		Page page = session.allocateSegment(segment, pagetype);
		int slot = 0;
		// The record is always placed in slot 0 of the new page, and the slot is sized to exactly
		// len bytes.
		byte[] data = initOwnerPage(page, len, 6);
		int offset = slotOffset(data, slot);
		// The slot table holds the record's start as an unsigned 16-bit value at the slot offset,
		// and its end in the 16-bit value just before it.
		int start = Page.readUnsignedShort(data, offset);
		data[start] = 0;
		// The top two bits of byte 0 hold Type and the low six bits hold NodeType. For example,
		// Type 1 and NodeType 5 give 0x40 | 0x05 = 0x45.
		data[start] |= (Type & 3) << 6;
		data[start] |= (NodeType & 63) << 0;
		// Byte 1 starts at 7, and the five null flags ORed in below fill bits 7 to 3, so it ends
		// as 0xFF.
		data[start + 1] = 7;
		data[start + 2] = -1;
		// Both values are written at the offsets computed above, which were sized with the same
		// varLongSize and varIntSize calls, so they fit exactly.
		writeVarLong(data, start + offsetIdInternal, IdInternal);
		writeVarInt(data, start + offsetOptions, Options);
		data[start + 1] |= 1 << 7; // NameInternal is null
		data[start + 1] |= 1 << 6; // Description is null
		data[start + 1] |= 1 << 5; // MetadataInternal is null
		data[start + 1] |= 1 << 4; // PermissionsInternal is null
		data[start + 1] |= 1 << 3; // VersionInternal is null
		return new BlobNode(page, slot);
	}

	/**
	 * Reads IdInternal, the first field after the header, under the read lock.
	 */
	private long readLongValue() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		// The start and end of the slot bound the record's bytes; the asserts below check that no
		// field is read past end.
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		// An empty or inverted slot range means the slot holds no record. An MinetraException naming
		// the page and slot is thrown instead of reading garbage.
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		// the record was moved: follow the reference to the page that holds it
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Nothing but the header precedes IdInternal, so no flags need checking to locate it.
		int fs = start;
		fs += 3;
		assert fs < end;
		return readVarLong(data, fs);
	}

	/**
	 * Takes the read lock inside readLongValue.
	 */
	@Override
	public long getIdInternal() {
		return readLongValue();
	}

	/**
	 * Rewrites IdInternal in place and resizes the record when the varlong encoding changes
	 * length. The caller must hold the write lock, or be building the record during
	 * deserialization.
	 */
	private void writeLongValue(long value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		// Write paths fetch both the home page and a forwarded target with getDataForWrite,
		// whereas read paths use getData.
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fo = fs;
		assert fo < end;
		// oldlen is the width of the encoding already stored, which may differ from the width of
		// the new value.
		oldlen = varLongSizeAt(data, fo);
		int len = varLongSize(value);
		// A shorter encoding shrinks the record in place at fo, and fo stays valid. A longer one
		// asks makeRoom for the extra bytes. When makeRoom returns false, fo is kept as it is.
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			// the record may have moved while making room
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
				slotpage = findPage(refps);
				data = slotpage.getDataForWrite();
				slot = slotOf(refps);
				assert slot < Page.readUnsignedShort(data, 27) : slot;
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				assert end > start;
			}
			// The field's distance from the record start is unchanged, so fo is rebuilt against
			// the new start, which may also be on a different page reached through a forward.
			fo = start + relative;
		}
		// By now the record has exactly len bytes reserved at fo for the new encoding.
		writeVarLong(data, fo, value);
	}

	/**
	 * Takes the write lock before changing the record.
	 */
	@Override
	public void setIdInternal(long value) {
		ensureWriteLock();
		writeLongValue(value);
	}

	/**
	 * Skips the write lock; readInto uses it while it fills in a record it has just allocated.
	 */
	public void setIdInternalRaw(long value) {
		writeLongValue(value);
	}

	/**
	 * Reads Options, which directly follows IdInternal, so only the IdInternal varlong has to be
	 * skipped.
	 */
	private int readIntField() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		return readVarInt(data, fs);
	}

	/**
	 * Takes the read lock here and again inside readIntField.
	 */
	public int getOptions() {
		ensureReadLock();
		return readIntField();
	}

	/**
	 * Rewrites Options in place. It uses the same shrink-or-grow steps as writeLongValue, but the
	 * field sits after the IdInternal varlong.
	 */
	private void writeIntField(int value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = varIntSizeAt(data, fo);
		int len = varIntSize(value);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarInt(data, fo, value);
	}

	/**
	 * Takes the write lock before rewriting Options.
	 */
	public void setOptions(int value) {
		ensureWriteLock();
		writeIntField(value);
	}

	/**
	 * Lock-free variant used by readInto while it fills a newly allocated record.
	 */
	public void setOptionsRaw(int value) {
		writeIntField(value);
	}

	/**
	 * Reads the Name string. It returns null when bit 7 of header byte 1 is set; otherwise it
	 * decodes the inline bytes or loads the separately stored string.
	 */
	private String readStringField() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// Bit 7 of byte 1 is the null flag for Name. A null Name has no bytes at all in the
		// record.
		if ((data[start + 1] & (1 << 7)) != 0) {
			return null;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		assert fs < end;
		// The string is stored as a varint byte length followed by that many bytes. For example,
		// "abc" stored inline takes 1 + 3 = 4 bytes when the length fits in one byte.
		int stringlength = readVarInt(data, fs);
		fs += varIntSize(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// a leading zero byte marks the id of a separately stored large string
		if (data[fs] == 0 && stringend > fs) {
			// An externally stored string always keeps exactly 8 bytes inline: the id read by
			// readStringId.
			assert stringend - fs == 8;
			long stringId = readStringId(data, fs);
			return readString(getBaseSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	@Override
	public String getNameInternal() {
		return readStringField();
	}

	/**
	 * Replaces Name with value, resizing the record, moving between the null, inline and external
	 * forms as needed, and freeing an external string that is no longer referenced.
	 */
	private void writeStringField(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		// Holds the id of the external string currently in the record, if there is one; 0 means
		// the old value was inline or null.
		long wasBigString = 0;
		// Clearing the null flag first makes the field walk below treat Name as present. oldlen
		// stays 0, so the full length is inserted later.
		if ((data[start + 1] & (1 << 7)) != 0) {
			data[start + 1] &= ~(1 << 7);
		} else {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			// fo is the offset of the length prefix, and oldlen counts both the prefix and the
			// bytes it describes.
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(data, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// A zero first byte with a non-zero length marks the inline bytes as an external
			// string id.
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(data, stringstart);
			}
		}
		// Setting Name to null frees any external string and removes the prefix and bytes. When
		// the field was already null, oldlen is 0 and only the flag is set.
		if (value == null) {
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				// data is fetched again from slotpage after freeString, so the later writes go to
				// the array the page currently returns.
				data = slotpage.getDataForWrite();
			}
			data[start + 1] |= (1 << 7);
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
		} else {
			// fo is still 0 only when the field was null before, because any located field lies at
			// least 3 bytes past start. The offset is then computed here after the flag has been
			// cleared.
			if (fo == 0) {
				int fs = start;
				fs += 3;
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			// long strings are stored separately and only their id is kept in the record
			if (len > getPageSize() / 3) {
				// With a page size of 4096, any value above 1365 UTF-8 bytes is stored externally,
				// and the record keeps only the length 8 plus an 8-byte id.
				bigString = true;
				len = 8;
			}
			// len grows to include its own varint length prefix, so it can be compared directly
			// with oldlen.
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if (len < oldlen) {
				removeBytes(data, slot, fo, oldlen - len);
			} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
				if(data[start] <= -127) {
					long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
			// The length prefix is written first, and fo then moves to where the string bytes or
			// the id begin.
			writeVarInt(data, fo, stringlength);
			fo += stringlengthlength;
			// When both the old and new values are external, the old id is reused through
			// appendString and its 8 bytes in the record stay as they are; otherwise a new
			// external string is created and its id is written.
			if (bigString) {
				if (wasBigString != 0) {
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					// The page array is fetched again after createString rather than reusing data.
					writeStringId(slotpage.getDataForWrite(), fo, stringId);
				}
			} else {
				// When an external string is replaced by an inline one, the external string is
				// freed before the new bytes are written over its former id.
				if (wasBigString != 0) {
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataForWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	/**
	 * Takes the write lock before replacing Name.
	 */
	@Override
	public void setNameInternal(String value) {
		ensureWriteLock();
		writeStringField(value);
	}

	/**
	 * Lock-free path used by readInto while it fills a newly allocated record.
	 */
	private void writeStringFieldRaw(String value) {
		writeStringField(value);
	}

	/**
	 * Reads Description, which follows Name; bit 6 of header byte 1 is its null flag.
	 */
	private String readDescription() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & (1 << 6)) != 0) {
			return null;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		// Name is skipped only when present: its prefix width plus its byte length. For example,
		// an inline "abc" advances fs by 4.
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		assert fs < end;
		int stringlength = readVarInt(data, fs);
		fs += varIntSize(stringlength);
		int stringend = fs + stringlength;
		assert fs <= end;
		assert stringend <= end;
		// Description uses the same 8-byte external id form as Name.
		if (data[fs] == 0 && stringend > fs) {
			assert stringend - fs == 8;
			long stringId = readStringId(data, fs);
			return readString(getBaseSession(), stringId);
		}
		return Page.decodeString(data, fs, stringend);
	}

	/**
	 * Takes the read lock here and again inside readDescription.
	 */
	public String getDescription() {
		ensureReadLock();
		return readDescription();
	}

	/**
	 * Replaces Description, following the same null, inline and external rules as
	 * writeStringField, but with flag bit 6 and after skipping Name when present.
	 */
	private void writeDescription(String value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		long wasBigString = 0;
		// Clearing bit 6 leaves oldlen at 0, so a previously null Description is inserted at full
		// length.
		if ((data[start + 1] & (1 << 6)) != 0) {
			data[start + 1] &= ~(1 << 6);
		} else {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			// Name's presence flag must be checked on every walk, because a null Name occupies no
			// bytes.
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(data, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if (data[stringstart] == 0 && stringlength > 0) {
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(data, stringstart);
			}
		}
		if (value == null) {
			if (wasBigString != 0) {
				freeString(getBaseSession(), getOwnerId(), wasBigString);
				data = slotpage.getDataForWrite();
			}
			data[start + 1] |= (1 << 6);
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
		} else {
			// fo is located here only when Description was null before the call.
			if (fo == 0) {
				int fs = start;
				fs += 3;
				fs += varLongSizeAt(data, fs);
				fs += varIntSizeAt(data, fs);
				if ((data[start + 1] & (1 << 7)) == 0) {
					fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
				}
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			// The same page-size threshold as Name decides between inline and external storage.
			if (len > getPageSize() / 3) {
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if (len < oldlen) {
				removeBytes(data, slot, fo, oldlen - len);
			} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data, slot);
				start = Page.readUnsignedShort(data, offset);
				end = Page.readUnsignedShort(data, offset - 2);
				if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
				if(data[start] <= -127) {
					long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
			writeVarInt(data, fo, stringlength);
			fo += stringlengthlength;
			if (bigString) {
				if (wasBigString != 0) {
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				} else {
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					writeStringId(slotpage.getDataForWrite(), fo, stringId);
				}
			} else {
				if (wasBigString != 0) {
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					data = slotpage.getDataForWrite();
				}
				Page.writeString(data, fo, value);
			}
		}
	}

	/**
	 * Takes the write lock before replacing Description.
	 */
	public void setDescription(String value) {
		ensureWriteLock();
		writeDescription(value);
	}

	/**
	 * Lock-free path used by readInto while it fills a newly allocated record.
	 */
	private void writeDescriptionRaw(String value) {
		writeDescription(value);
	}

	/**
	 * Reads the OwnerDomLibrary reference, the first of the three references that are always
	 * present. It sits right after the optional strings.
	 */
	private StoredLibrary readParentNode() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		assert fs < end;
		// A raw value of 0 means null; writers never encode a real reference as 0 because the
		// difference is asserted non-zero.
		long raw = readVarLong(data, fs);
		if (raw == 0) {
			return null;
		}
		// The stored value is the zigzag form of the target id minus this record's id. For
		// example, with own id 100, raw 5 decodes to -3 and points to id 97.
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return StoredLibrary.get(idpage, idslot);
	}

	/**
	 * Takes the read lock inside readParentNode.
	 */
	@Override
	public StoredLibrary getOwnerDomLibrary() {
		return readParentNode();
	}

	/**
	 * Writes the OwnerDomLibrary reference as a zigzag-encoded id difference, with 0 standing for
	 * null. The record is resized when the varlong width changes.
	 */
	private void writeParentNode(StoredLibrary value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(data, fo);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			// For example, a target id of 97 seen from own id 100 gives diff -3, which
			// zigzag-encodes to 5. A diff of +3 would encode to 6.
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			raw = zigzagEncode(diff);
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before rewriting the reference.
	 */
	@Override
	public void setOwnerDomLibrary(StoredLibrary value) {
		ensureWriteLock();
		writeParentNode(value);
	}

	/**
	 * Lock-free variant of setOwnerDomLibrary.
	 */
	public void setOwnerDomLibraryRaw(StoredLibrary value) {
		writeParentNode(value);
	}

	/**
	 * Reads ParentLibraryRef, the second reference that is always present, by skipping the
	 * OwnerDomLibrary varlong after the strings.
	 */
	private StoredLibrary readPreviousSibling() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		// The OwnerDomLibrary varlong always occupies at least one byte, even when it holds 0 for
		// null.
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		long raw = readVarLong(data, fs);
		if (raw == 0) {
			return null;
		}
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return StoredLibrary.get(idpage, idslot);
	}

	/**
	 * Takes the read lock inside readPreviousSibling.
	 */
	@Override
	public StoredLibrary getParentLibraryRef() {
		return readPreviousSibling();
	}

	/**
	 * Writes ParentLibraryRef with the same zigzag difference encoding and resize steps as
	 * writeParentNode, one varlong further into the record.
	 */
	private void writePreviousSibling(StoredLibrary value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(data, fo);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			raw = zigzagEncode(diff);
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before rewriting ParentLibraryRef.
	 */
	@Override
	public void setParentLibraryRef(StoredLibrary value) {
		ensureWriteLock();
		writePreviousSibling(value);
	}

	/**
	 * Reads LibraryChildContext, the third reference that is always present, after skipping the
	 * two varlongs before it; raw 0 yields null.
	 */
	private PageTreeNode readLinkRef() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		long raw = readVarLong(data, fs);
		if (raw == 0) {
			return null;
		}
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		// The decoded id is split into a page and a slot to build the PageTreeNode handle.
		return PageTreeNode.create(idpage, idslot);
	}

	@Override
	public PageTreeNode getLibraryChildContext() {
		return readLinkRef();
	}

	/**
	 * Writes LibraryChildContext as a zigzag id difference, with 0 for null, and resizes the
	 * record when needed.
	 */
	private void writeLinkRef(PageTreeNode value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(data, fo);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			raw = zigzagEncode(diff);
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before rewriting LibraryChildContext.
	 */
	@Override
	public void setLibraryChildContext(PageTreeNode value) {
		ensureWriteLock();
		writeLinkRef(value);
	}

	/**
	 * Reads the metadata reference. Unlike the references that are always present, it is optional
	 * through flag bit 5 and is decoded without a raw-0 check.
	 */
	private PageHashMap readLibraryRef() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		// When bit 5 is set, the metadata field has no bytes in the record.
		if ((data[start + 1] & (1 << 5)) != 0) {
			return null;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		// Three varlongs are skipped here: OwnerDomLibrary, ParentLibraryRef and
		// LibraryChildContext.
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		long raw = readVarLong(data, fs);
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PageHashMap.forPage(idpage, idslot);
	}

	/**
	 * Takes the read lock here and again inside readLibraryRef.
	 */
	@Override
	public PageHashMap getMetadataInternal() {
		ensureReadLock();
		return readLibraryRef();
	}

	/**
	 * Behaves exactly like readLibraryRef, lock included; collectReferences uses it.
	 */
	private PageHashMap readLibraryRefRaw() {
		return readLibraryRef();
	}

	/**
	 * Writes the optional metadata reference. A null value sets bit 5 and removes the field's
	 * bytes; a non-null value clears the flag and stores the zigzag id difference.
	 */
	private void writeLibraryRef(PageHashMap value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		// The flag is cleared before anything else, so the walk in the fo == 0 branch below treats
		// the field as present.
		if ((data[start + 1] & (1 << 5)) != 0) {
			data[start + 1] &= ~(1 << 5);
		} else {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		// Null re-sets bit 5 and removes any old bytes. If the field was already null, oldlen is 0
		// and only the flag changes.
		if (value == null) {
			int fs = start;
			fs++;
			data[fs] |= (1 << 5);
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long raw = zigzagEncode(diff);
		// fo is 0 only when the field was null before; the insertion point is then computed after
		// the three references that are always present.
		if (fo == 0) {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fo = fs;
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before changing the metadata reference.
	 */
	@Override
	public void setMetadataInternal(PageHashMap value) {
		ensureWriteLock();
		writeLibraryRef(value);
	}

	/**
	 * Lock-free path used by DeserializerContinuationMetadataInternal to store the deserialized
	 * map.
	 */
	private void setLibraryRefRaw(PageHashMap value) {
		writeLibraryRef(value);
	}

	/**
	 * Reads the optional permissions reference, flagged by bit 4. It follows the metadata
	 * reference when that one is present.
	 */
	private PageSlotEntry readContextRef() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & (1 << 4)) != 0) {
			return null;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		// The metadata varlong is skipped only when bit 5 is clear, because a null metadata
		// reference has no bytes.
		if ((data[start + 1] & (1 << 5)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		assert fs < end;
		long raw = readVarLong(data, fs);
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PageSlotEntry.create(idpage, idslot);
	}

	/**
	 * Goes through readContextRef, which takes the read lock.
	 */
	@Override
	public PageSlotEntry getPermissionsInternal() {
		return readContextRef();
	}

	/**
	 * Writes the optional permissions reference using the same flag-and-resize steps as
	 * writeLibraryRef, but with flag bit 4 and after the metadata field.
	 */
	private void writeContextRef(PageSlotEntry value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		// Clearing bit 4 first leaves oldlen at 0 for a previously null field, so the full
		// encoding gets inserted.
		if ((data[start + 1] & (1 << 4)) != 0) {
			data[start + 1] &= ~(1 << 4);
		} else {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & (1 << 5)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		// Null sets bit 4 and removes whatever bytes the field held.
		if (value == null) {
			int fs = start;
			fs++;
			data[fs] |= (1 << 4);
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long raw = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & (1 << 5)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fo = fs;
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * DeserializerContinuationPermissionsInternal calls this to store the deserialized permissions
	 * entry.
	 */
	@Override
	public void setPermissionsInternal(PageSlotEntry value) {
		writeContextRef(value);
	}

	/**
	 * Reads the blob reference. It is always present and sits after the optional metadata and
	 * permissions fields; raw 0 yields null.
	 */
	private Blob readChildRef() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & (1 << 5)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		// Each optional reference is skipped only when its null flag is clear.
		if ((data[start + 1] & (1 << 4)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		assert fs < end;
		long raw = readVarLong(data, fs);
		if (raw == 0) {
			return null;
		}
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return Blob.fromSlot(idpage, idslot);
	}

	/**
	 * Takes the read lock here and again inside readChildRef.
	 */
	public Blob getChildRef() {
		ensureReadLock();
		return readChildRef();
	}

	/**
	 * Behaves exactly like readChildRef; collectReferences uses it.
	 */
	private Blob readChildRefRaw() {
		return readChildRef();
	}

	/**
	 * Writes the blob reference as a zigzag id difference, with 0 for null, resizing when the
	 * varlong width changes.
	 */
	private void writeChildRef(Blob value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & (1 << 5)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start + 1] & (1 << 4)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(data, fo);
		long raw;
		if (value == null) {
			raw = 0;
		} else {
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0 : diff;
			raw = zigzagEncode(diff);
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before rewriting the blob reference.
	 */
	public void setChildRef(Blob value) {
		ensureWriteLock();
		writeChildRef(value);
	}

	/**
	 * Reads the optional version reference, flagged by bit 3. It is the last field of the record,
	 * after the blob varlong.
	 */
	private VersionImpl readPermissionsRef() {
		ensureReadLock();
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		if ((data[start + 1] & (1 << 3)) != 0) {
			return null;
		}
		int fs = start;
		fs += 3;
		fs += varLongSizeAt(data, fs);
		fs += varIntSizeAt(data, fs);
		if ((data[start + 1] & (1 << 7)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
		}
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		fs += varLongSizeAt(data, fs);
		if ((data[start + 1] & (1 << 5)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		if ((data[start + 1] & (1 << 4)) == 0) {
			fs += varLongSizeAt(data, fs);
		}
		// The blob varlong is always present, so it is always skipped.
		fs += varLongSizeAt(data, fs);
		assert fs < end;
		long raw = readVarLong(data, fs);
		long diff = zigzagDecode(raw);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return new VersionImpl(idpage, idslot);
	}

	/**
	 * Takes the read lock here and again inside readPermissionsRef.
	 */
	@Override
	public VersionImpl getMinetraVersion() {
		ensureReadLock();
		return readPermissionsRef();
	}

	/**
	 * Behaves exactly like readPermissionsRef; collectReferences uses it.
	 */
	private VersionImpl readPermissionsRefRaw() {
		return readPermissionsRef();
	}

	/**
	 * Writes the optional version reference using the flag-and-resize steps of writeLibraryRef,
	 * but with flag bit 3 and after the blob field.
	 */
	private void writePermissionsRef(VersionImpl value) {
		Page slotpage = getPage();
		byte[] data = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		int fo = 0;
		// Clearing bit 3 first makes the later offset walk treat the version field as present.
		if ((data[start + 1] & (1 << 3)) != 0) {
			data[start + 1] &= ~(1 << 3);
		} else {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & (1 << 5)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fo = fs;
			assert fo < end;
			oldlen = varLongSizeAt(data, fo);
		}
		// Null sets bit 3 and removes the old version bytes, if there were any.
		if (value == null) {
			int fs = start;
			fs++;
			data[fs] |= (1 << 3);
			if (oldlen != 0) {
				removeBytes(data, slot, fo, oldlen);
			}
			return;
		}
		long diff = value.getObjectId() - getObjectId();
		assert diff != 0 : diff;
		long raw = zigzagEncode(diff);
		if (fo == 0) {
			int fs = start;
			fs += 3;
			fs += varLongSizeAt(data, fs);
			fs += varIntSizeAt(data, fs);
			if ((data[start + 1] & (1 << 7)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			if ((data[start + 1] & (1 << 6)) == 0) {
				fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			fs += varLongSizeAt(data, fs);
			if ((data[start + 1] & (1 << 5)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			if ((data[start + 1] & (1 << 4)) == 0) {
				fs += varLongSizeAt(data, fs);
			}
			fs += varLongSizeAt(data, fs);
			fo = fs;
		}
		int len = varLongSize(raw);
		if (len < oldlen) {
			removeBytes(data, slot, fo, oldlen - len);
		} else if (len > oldlen && makeRoom(data, slot, fo, len - oldlen)) {
			int relative = fo - start;
			slotpage = getPage();
			data = slotpage.getDataForWrite();
			slot = getSlot();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			if(data[start] <= -127) {
				long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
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
		writeVarLong(data, fo, raw);
	}

	/**
	 * Takes the write lock before changing the version reference.
	 */
	@Override
	public void setMinetraVersion(VersionImpl value) {
		ensureWriteLock();
		writePermissionsRef(value);
	}

	/**
	 * Lock-free variant of setMinetraVersion.
	 */
	public void setMinetraVersionRaw(VersionImpl value) {
		writePermissionsRef(value);
	}

	/**
	 * Streams the record: the segment id, the three header bytes, the IdInternal and Options
	 * encodings, and the present strings. It then defers the metadata and permissions references
	 * to SerializerContinuationMetadataInternal, which continues from the saved cursor fs.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
		// The segment id comes first because readInto needs it to pick the segment before it can
		// allocate a page.
		serializer.writeString(getSegment().getId());
		Page slotpage = getPage();
		byte[] data = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset - 2);
		if(end <= start) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
		if(data[start] <= -127) {
			long refps = (data[start] == -128) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1)) : getForwardedId();
			slotpage = findPage(refps);
			data = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
			end = Page.readUnsignedShort(data, offset - 2);
			assert end > start;
		}
		int fs = start;
		// The header bytes are copied as stored; only the copy of byte 1 is altered below.
		int value = data[fs];
		serializer.writeByte((byte) value);
		fs++;
		int value1 = data[fs];
		// the version reference is not written, so it is flagged as null
		value1 |= (1 << 3);
		serializer.writeByte((byte) value1);
		fs++;
		int value2 = data[fs];
		serializer.writeByte((byte) value2);
		fs++;
		assert fs < end;
		// IdInternal and Options are copied as raw varint bytes rather than decoded and
		// re-encoded.
		int len = varLongSizeAt(data, fs);
		serializer.writeBytes(data, fs, len);
		fs += len;
		assert fs < end;
		int len1 = varIntSizeAt(data, fs);
		serializer.writeBytes(data, fs, len1);
		fs += len1;
		if ((data[start + 1] & (1 << 7)) == 0) {
			assert fs < end;
			int len2 = readVarInt(data, fs);
			fs += varIntSize(len2);
			assert fs <= end;
			// An external string is written through writeString using its id, and an inline one as
			// length-prefixed bytes, so the reader gets a string either way.
			if (data[fs] == 0 && len2 > 0) {
				assert len2 == 8;
				long stringId = readStringId(data, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else {
				serializer.writeLengthPrefixedBytes(data, fs, len2);
			}
			fs += len2;
		}
		if ((data[start + 1] & (1 << 6)) == 0) {
			assert fs < end;
			int len2 = readVarInt(data, fs);
			fs += varIntSize(len2);
			assert fs <= end;
			if (data[fs] == 0 && len2 > 0) {
				assert len2 == 8;
				long stringId = readStringId(data, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else {
				serializer.writeLengthPrefixedBytes(data, fs, len2);
			}
			fs += len2;
		}
		// The three references that are always present are stepped over without being written,
		// which moves fs to the metadata field.
		long raw = readVarLong(data, fs);
		fs += varLongSize(raw);
		long raw1 = readVarLong(data, fs);
		fs += varLongSize(raw1);
		long raw2 = readVarLong(data, fs);
		fs += varLongSize(raw2);
		// The metadata reference is written only when bit 5 is clear. The continuation saves the
		// fs just past it, where the permissions field begins.
		if ((data[start + 1] & (1 << 5)) == 0) {
			long raw3 = readVarLong(data, fs);
			fs += varLongSize(raw3);
			long diff = zigzagDecode(raw3);
			long id = getObjectId() + diff;
			Page idpage = findPage(id);
			int idslot = slotOf(id);
			PageHashMap value3 = PageHashMap.forPage(idpage, idslot);
			stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
			// ObjectTypeWriter is pushed last, so it is the head of the returned stack, ahead of
			// the continuation.
			stack = new ObjectTypeWriter(value3, stack);
		} else {
			stack = new SerializerContinuationMetadataInternal(slotpage, start, end, fs, stack);
		}
		return stack;
	}

	/**
	 * Rebuilds the record from the stream. It allocates a page sized from the flags, copies the
	 * header, sets the scalar and string fields through the lock-free writers, and chains
	 * continuations that later set the metadata and permissions references.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
		String segmentId = deserializer.readString();
		AbstractSegment segment = deserializer.getNodeById(segmentId);
		// The header is always three bytes, matching the three bytes writeInto emits.
		int numflags = 3;
		byte[] flags = new byte[numflags];
		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();
		// one byte per present field as initial size
		int len = 3;
		// For example, with Name, Description, metadata and permissions present and version
		// flagged null, as writeInto always flags it, len is 3 + 1 + 1 + 2 + 3 + 2 + 1 = 13.
		len++;
		len++;
		if ((flags[1] & (1 << 7)) == 0) {
			len++;
		}
		if ((flags[1] & (1 << 6)) == 0) {
			len++;
		}
		len++;
		len++;
		len++;
		if ((flags[1] & (1 << 5)) == 0) {
			len++;
		}
		if ((flags[1] & (1 << 4)) == 0) {
			len++;
		}
		len++;
		if ((flags[1] & (1 << 3)) == 0) {
			len++;
		}
		// Deserialized records always go on a page of type 3, never on a temporary one.
		int pagetype = 3;
		Page page = session.allocateSegment(segment, pagetype);
		int slot = 0;
		byte[] data = initOwnerPage(page, len, 6);
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		// The copied flags become the record's null flags, so each field writer below walks the
		// same layout the flags describe.
		for (int i = 0; i < numflags; i++) {
			data[start + i] = flags[i];
		}
		// The location must be set before the setters run, because they resolve the record through
		// getPage and getSlot.
		setLocation(page, slot);
		// This owner stays pushed until DeserializerContinuationPermissionsInternal pops it; every
		// branch below leads to that continuation.
		deserializer.pushOwner(this);
		// The lock-free setters widen the one-byte placeholders through makeRoom whenever a value
		// needs more bytes.
		long value = deserializer.readLong();
		setIdInternalRaw(value);
		int value1 = deserializer.readInt();
		setOptionsRaw(value1);
		// A string field is read from the stream only when its flag says it is present, mirroring
		// the order in writeInto.
		if ((flags[1] & (1 << 7)) == 0) {
			String value2 = deserializer.readString();
			writeStringFieldRaw(value2);
		}
		if ((flags[1] & (1 << 6)) == 0) {
			String value2 = deserializer.readString();
			writeDescriptionRaw(value2);
		}
		if ((flags[1] & (1 << 5)) == 0) {
			// A type byte of -128 means no map follows, so the continuation carries null and
			// leaves the field as it is.
			int type = deserializer.readByte();
			if (type == -128) {
				stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
			} else {
				// An unbound map is created from the type byte. SerializedStackEntry is pushed on
				// top so the stream fills the map before DeserializerContinuationMetadataInternal
				// stores it.
				PageHashMap value2 = PageHashMap.bindPage(null, 0, type);
				stack = new DeserializerContinuationMetadataInternal(value2, flags, stack);
				stack = new SerializedStackEntry(value2, stack);
			}
		} else {
			stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
		}
		return stack;
	}

	/**
	 * Marks this record's pages as seen, then hands each reference field, in record order, to
	 * collectObject before visiting the children.
	 */
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
		collectAllPages(seen);
		StoredLibrary object = getOwnerDomLibrary();
		collectObject(seen, todo, object);
		StoredLibrary object1 = getParentLibraryRef();
		collectObject(seen, todo, object1);
		PageTreeNode object2 = getLibraryChildContext();
		collectObject(seen, todo, object2);
		PageHashMap object3 = readLibraryRefRaw();
		collectObject(seen, todo, object3);
		PageSlotEntry object4 = getPermissionsInternal();
		collectObject(seen, todo, object4);
		Blob object5 = readChildRefRaw();
		collectObject(seen, todo, object5);
		VersionImpl object6 = readPermissionsRefRaw();
		collectObject(seen, todo, object6);
		collectChildren(seen, todo);
	}

	/**
	 * Last deserialization step: it stores the permissions entry, reads attributes and extra data,
	 * and pops the owner that readInto pushed.
	 */
	private class DeserializerContinuationPermissionsInternal extends Continuation {
		private final PageSlotEntry value;
		private final byte[] flags;

		public DeserializerContinuationPermissionsInternal(PageSlotEntry value, byte[] flags, Continuation stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
			// A null value means the stream carried no permissions entry, so the field is left
			// unchanged.
			if (value != null) {
				NodeRecord.this.setPermissionsInternal(value);
			}
			// Attributes and extra data come after all references, in the same order
			// SerializerContinuationPermissionsInternal writes them.
			NodeRecord.this.readAttributes(deserializer);
			NodeRecord.this.readExtra(deserializer);
			deserializer.popOwner();
			return stack;
		}
	}

	/**
	 * Second deserialization step: it stores the metadata map, then reads the permissions type
	 * byte and chains the final continuation.
	 */
	private class DeserializerContinuationMetadataInternal extends Continuation {
		private final PageHashMap value;
		private final byte[] flags;

		public DeserializerContinuationMetadataInternal(PageHashMap value, byte[] flags, Continuation stack) {
			super(stack);
			this.value = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
			// setLibraryRefRaw is used because the record is still being built during
			// deserialization.
			if (value != null) {
				NodeRecord.this.setLibraryRefRaw(value);
			}
			// Permissions are read from the stream only when flag bit 4 is clear, matching
			// SerializerContinuationMetadataInternal.
			if ((flags[1] & (1 << 4)) == 0) {
				int type = deserializer.readByte();
				if (type == -128) {
					stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
				} else {
					// As with metadata, SerializedStackEntry sits on top so the entry is filled
					// before the final continuation stores it.
					PageSlotEntry value = PageSlotEntry.create((Page) null, 0, type);
					stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
					stack = new SerializedStackEntry(value, stack);
				}
			} else {
				stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
			}
			return stack;
		}
	}

	/**
	 * Final serialization step: it moves the cursor past the blob and version fields, then writes
	 * attributes and extra data.
	 */
	private class SerializerContinuationPermissionsInternal extends SerializerContinuation {
		public SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			byte[] data = slotPage.getData();
			// The blob reference is always present, so its varlong is always stepped over; it is
			// not written to the stream.
			long raw = readVarLong(data, freeSpace);
			freeSpace += varLongSize(raw);
			// The version reference is stepped over only when flag bit 3 is clear in the stored
			// record.
			if ((data[start + 1] & (1 << 3)) == 0) {
				long raw1 = readVarLong(data, freeSpace);
				freeSpace += varLongSize(raw1);
			}
			NodeRecord.this.writeAttributes(serializer);
			NodeRecord.this.writeExtra(serializer);
			// The record is forwarded when its first byte is -128 or -127. For -128, a zigzag
			// varlong follows that holds the target id as a difference from this object's id. For
			// -127, the target comes from getForwardedId(). Either way, the slot read from the target
			// page must hold real data, which is why end > start is asserted after the jump.
			return stack;
		}
	}

	/**
	 * Second serialization step: it writes the permissions reference when present and passes the
	 * cursor just past it to the final continuation.
	 */
	private class SerializerContinuationMetadataInternal extends SerializerContinuation {
		public SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializeStack next) {
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
			byte[] data = slotPage.getData();
			// Permissions are emitted only when bit 4 is clear, so the reader's flag check lines
			// up with what was written.
			if ((data[start + 1] & (1 << 4)) == 0) {
				long raw = readVarLong(data, freeSpace);
				freeSpace += varLongSize(raw);
				long diff = zigzagDecode(raw);
				long id = NodeRecord.this.getObjectId() + diff;
				Page idpage = NodeRecord.this.findPage(id);
				int idslot = slotOf(id);
				PageSlotEntry value = PageSlotEntry.create(idpage, idslot);
				// The final continuation is pushed under ObjectTypeWriter, so the permissions
				// entry is written first.
				stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
				stack = new ObjectTypeWriter(value, stack);
			} else {
				stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
			}
			return stack;
		}
	}
}
