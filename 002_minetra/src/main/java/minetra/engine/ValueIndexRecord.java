/*
 * Stores one value-index definition as a variable-length record inside a page slot, and reads and
 * rewrites its fields in place. A three-byte header holds the type and a byte of flags whose set
 * bits mark absent strings. After it come the Name and Description strings, two object references
 * stored as zigzag deltas from this record's own id, an options varint, and the ElementName,
 * AttributeName, ElementURI and AttributeURI strings. create sizes and writes a fresh record;
 * every field accessor resolves the slot, following a forwarding marker when the record lives
 * elsewhere, then walks past earlier fields by their flags and encoded lengths. Strings whose
 * UTF-8 length exceeds a seventh of the page size are kept out of line under an 8-byte string id.
 * The field getters call pin and the setters unpin before delegating (secondaryIndex does not
 * pin), while readInto allocates one-byte placeholders and grows each field through helpers that
 * skip both calls.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Fields sit in this order: byte 0 holds the type, byte 1 the flags and byte 2 completes the
 * header. Name and Description follow, each a varint length and that many bytes. Next come the
 * KeyIndex delta and the element delta as zigzag varlongs, with zero meaning null, then the
 * options varint, then ElementName, AttributeName and ElementURI with varint lengths. Last is
 * AttributeURI, which has no length and ends at the slot end. Flag bits 64, 128, 32, 16, 8 and 4
 * mark Name, Description, ElementName, AttributeName, ElementURI and AttributeURI null, and a null
 * string takes no bytes.
 */
public abstract class ValueIndexRecord extends NodeIndexPage
{
	public ValueIndexRecord(Page page, int slot)
	{
		super(page, slot);
	}

	/**
	 * Works in two passes. The first adds up the header, each non-null string, the two one-byte
	 * null references and the options varint to get len, recording each field's offset from the
	 * record start. The second allocates len bytes and writes every field at its recorded offset.
	 * Description and both references always start out null. For example, with one-byte varints,
	 * Name "idx", options 5, AttributeName "id" and the rest null, len is 3 + 1 + 3 + 2 + 1 + 1 +
	 * 2 = 13.
	 */
	public static NodeValueIndex create(ContainerNode owner, int Type, String NameInternal, int OptionsInternal,
			String ElementName, String AttributeName, String ElementURI, String AttributeURI)
	{
		BaseSession session = owner.getBaseSession();
		// The three header bytes come first, so every field offset below is at least 3.
		int len = 3;
		int offsetNameInternal = len;
		int lengthNameInternal = 0;
		boolean bigNameInternal = false;
		// The length varint goes at the current position and the payload after it, so the two
		// offsets are taken before and after varIntSize is added; a null Name leaves both at the
		// current position and adds nothing.
		int offsetlengthNameInternal = len;
		if(NameInternal != null)
		{
			lengthNameInternal = Page.getUtf8Length(NameInternal);
			// A string longer than a seventh of the page is stored out of line. With a page size
			// of 4096 the limit is 585 bytes, so a 600-byte name reserves only 8 bytes here for
			// its string id, and its length varint records 8.
			if(lengthNameInternal > session.getPageSize() / 7)
			{
				bigNameInternal = true;
				lengthNameInternal = 8;
			}
			len += varIntSize(lengthNameInternal);
			offsetNameInternal = len;
			len += lengthNameInternal;
		}
		// A new record never has a Description, since bit 128 is set unconditionally below, so
		// nothing is reserved for it and the references start right after the Name.
		int offsetDescription = len;
		// These two bytes are single-byte varlongs set to zero, meaning a null KeyIndex reference
		// and a null element reference. lookupRefLocked and lookupElement return null when they
		// read zero.
		int offsetIndexImpl = len;
		len++;
		int offsetDomContext = len;
		len++;
		int offsetOptionsInternal = len;
		// Options has no null flag, so its varint is always present and sized from the value
		// itself.
		len += varIntSize(OptionsInternal);
		int offsetElementName = len;
		int lengthElementName = 0;
		boolean bigElementName = false;
		int offsetlengthElementName = len;
		if(ElementName != null)
		{
			lengthElementName = Page.getUtf8Length(ElementName);
			if(lengthElementName > session.getPageSize() / 7)
			{
				bigElementName = true;
				lengthElementName = 8;
			}
			len += varIntSize(lengthElementName);
			offsetElementName = len;
			len += lengthElementName;
		}
		int offsetAttributeName = len;
		int lengthAttributeName = 0;
		boolean bigAttributeName = false;
		int offsetlengthAttributeName = len;
		if(AttributeName != null)
		{
			lengthAttributeName = Page.getUtf8Length(AttributeName);
			if(lengthAttributeName > session.getPageSize() / 7)
			{
				bigAttributeName = true;
				lengthAttributeName = 8;
			}
			len += varIntSize(lengthAttributeName);
			offsetAttributeName = len;
			len += lengthAttributeName;
		}
		int offsetElementURI = len;
		int lengthElementURI = 0;
		boolean bigElementURI = false;
		int offsetlengthElementURI = len;
		if(ElementURI != null)
		{
			lengthElementURI = Page.getUtf8Length(ElementURI);
			if(lengthElementURI > session.getPageSize() / 7)
			{
				bigElementURI = true;
				lengthElementURI = 8;
			}
			len += varIntSize(lengthElementURI);
			offsetElementURI = len;
			len += lengthElementURI;
		}
		int offsetAttributeURI = len;
		int lengthAttributeURI = 0;
		boolean bigAttributeURI = false;
		// AttributeURI gets no length varint because it is the last field, and readers take its
		// length from the end of the slot.
		if(AttributeURI != null)
		{
			lengthAttributeURI = Page.getUtf8Length(AttributeURI);
			if(lengthAttributeURI > session.getPageSize() / 7)
			{
				bigAttributeURI = true;
				lengthAttributeURI = 8;
			}
			len += lengthAttributeURI;
		}
		// Allocates len bytes, passing the owner's page number, and splits the returned id into
		// the page and the slot number used for the rest of the method.
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte[] bytes = page.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		// The slot directory entry holds the record's start offset within the page data; all
		// offsets computed above are added to it.
		int start = Page.readUnsignedShort(bytes, offset);
		bytes[start] = (byte)0;
		// Masking the type to seven bits keeps byte 0 between 0 and 127, so it can never read as
		// the -128 or -127 forwarding markers that the accessors test.
		bytes[start] |= (Type & 127) << 0;
		// Byte 1 starts from the value 3, and each null string ORs its flag bit in below.
		bytes[(start + 1)] = (byte)3;
		bytes[(start + 2)] = (byte) -1;
		if(NameInternal == null)
			bytes[(start + 1)] |= 64;
		else
		{
			// Written at the offset reserved for the length; for a big string this writes 8, the
			// size of the id that follows.
			writeVarInt(bytes, start + offsetlengthNameInternal, lengthNameInternal);
			if(bigNameInternal)
			{
				long ownerId = owner.getPageNumber();
				long stringId = createString(session, ownerId, NameInternal);
				// The page's write buffer is fetched again after createString, so the id lands in
				// whatever array the page holds after that call rather than in the earlier
				// reference.
				bytes = page.getDataForWrite();
				writeStringId(bytes, start + offsetNameInternal, stringId);
			} else
			{
				Page.writeString(bytes, start + offsetNameInternal, NameInternal);
			}
		}
		// Marks Description as null. The later walks skip a Description only when this bit is
		// clear, so it must be set before any accessor reads the record.
		bytes[(start + 1)] |= 128;
		bytes[start + offsetIndexImpl] = (byte)0;
		bytes[start + offsetDomContext] = (byte)0;
		// The options varint fills exactly the varIntSize(OptionsInternal) bytes counted in the
		// first pass.
		writeVarInt(bytes, start + offsetOptionsInternal, OptionsInternal);
		if(ElementName == null)
			bytes[(start + 1)] |= 32;
		else
		{
			writeVarInt(bytes, start + offsetlengthElementName, lengthElementName);
			if(bigElementName)
			{
				long ownerId = owner.getPageNumber();
				long stringId = createString(session, ownerId, ElementName);
				bytes = page.getDataForWrite();
				writeStringId(bytes, start + offsetElementName, stringId);
			} else
			{
				Page.writeString(bytes, start + offsetElementName, ElementName);
			}
		}
		if(AttributeName == null)
			bytes[(start + 1)] |= 16;
		else
		{
			writeVarInt(bytes, start + offsetlengthAttributeName, lengthAttributeName);
			if(bigAttributeName)
			{
				long ownerId = owner.getPageNumber();
				long stringId = createString(session, ownerId, AttributeName);
				bytes = page.getDataForWrite();
				writeStringId(bytes, start + offsetAttributeName, stringId);
			} else
			{
				Page.writeString(bytes, start + offsetAttributeName, AttributeName);
			}
		}
		if(ElementURI == null)
			bytes[(start + 1)] |= 8;
		else
		{
			writeVarInt(bytes, start + offsetlengthElementURI, lengthElementURI);
			if(bigElementURI)
			{
				long ownerId = owner.getPageNumber();
				long stringId = createString(session, ownerId, ElementURI);
				bytes = page.getDataForWrite();
				writeStringId(bytes, start + offsetElementURI, stringId);
			} else
			{
				Page.writeString(bytes, start + offsetElementURI, ElementURI);
			}
		}
		// AttributeURI is either flagged null or written with no length varint in front, as inline
		// bytes or as an 8-byte string id.
		if(AttributeURI == null)
			bytes[(start + 1)] |= 4;
		else
		if(bigAttributeURI)
		{
			long ownerId = owner.getPageNumber();
			long stringId = createString(session, ownerId, AttributeURI);
			bytes = page.getDataForWrite();
			writeStringId(bytes, start + offsetAttributeURI, stringId);
		} else
		{
			Page.writeString(bytes, start + offsetAttributeURI, AttributeURI);
		}
		// The returned wrapper addresses the record by the page and slot just allocated.
		return new NodeValueIndex(page, slot);
	}

	/**
	 * Treats the owner id as a page number and loads the node stored in slot 0 of that page.
	 */
	@Override
	public ContainerNode getStoredLibraryNode()
	{
		long id = getOwnerId();
		Page page = getBaseSession().getPage(id);
		return ContainerNode.loadNode(page, 0);
	}

	/**
	 * Name is the first field after the header, so no skipping is needed; a null Name shows only
	 * as flag bit 64, with no bytes in the slot.
	 */
	private String readName()
	{
		// Each read and lookup method starts with flushSession before touching page bytes; the
		// write methods do not.
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// The entry two bytes before the start offset holds the record's end, so end minus start
		// is the record size.
		int end = Page.readUnsignedShort(bytes, offset - 2);
		// An empty or inverted range means the slot no longer holds a live record; the error names
		// the class and the page and slot that were asked for.
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		// A first byte of -128 or -127 marks a forwarded record. For -128 the target id is this
		// object's id plus the zigzag-decoded varlong at start + 1: id 500 with stored value 4
		// gives delta 2 and target 502. For -127 the id comes from getForwardedId. Start and end
		// are then reread from the target slot.
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 64) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			fs += varIntSize(stringlength);
			int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			// A non-empty field whose first byte is zero is taken as an 8-byte out-of-line string
			// id, and the text is read from the session; anything else is decoded inline between
			// fs and stringend.
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and then decodes the field through readName.
	 */
	@Override
	public String getStoredName()
	{
		pin();
		return readName();
	}

	/**
	 * Rewrites Name in place in three steps: measure the old encoding, shrink or grow the slot by
	 * the difference between old and new sizes, then write the new length and payload. Out-of-line
	 * strings are freed when the new value is null or inline, and reused or created when it is
	 * big.
	 */
	private void writeName(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		// When Name was null the flag is cleared at once, and oldlen and fo both stay 0, which
		// later marks the field as absent; if value is also null the flag is simply set again
		// below.
		if((bytes[(start + 1)] & 64) != 0)
			bytes[(start + 1)] &= -65;
		else
		{
			int fs = start;
			fs += 3;
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(bytes, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			// oldlen covers the length varint and the payload, for example 4 for "abc" with a
			// one-byte varint, and is the number of bytes the new encoding replaces.
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			// The old id is kept so it can be freed or handed to appendString once the new value
			// is known.
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 64;
			// Removing oldlen bytes at fo deletes the whole old encoding, prefix included; the
			// out-of-line string is freed after the slot no longer refers to it.
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			// A real field offset is at least start + 3, so fo equal to 0 can only mean Name was
			// absent, and the insertion point is then the first byte after the header.
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			// The slot is resized only by the difference. With one-byte varints, replacing "abc"
			// (4 bytes) with "abcdefg" (8 bytes) asks makeRoom for 4 more bytes at fo, while the
			// reverse removes 4.
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			// The new length is written first and fo is advanced past it to the payload position.
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if(bigString)
			{
				// When old and new values are both big, the slot already holds an 8-byte id with
				// the same prefix, so no resize happened; the existing id goes to appendString and
				// its bytes stay in place.
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				// Going from an out-of-line string to an inline one frees the old string first and
				// refetches the write buffer before the inline bytes are written.
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Calls unpin and then rewrites the field; every public setter here follows the same pattern.
	 */
	@Override
	public void setStoredName(String value)
	{
		unpin();
		writeName(value);
	}

	/**
	 * Writes Name without the unpin step; readInto uses it to fill a freshly allocated
	 * placeholder.
	 */
	private void assignName(String value)
	{
		writeName(value);
	}

	/**
	 * Description follows Name, so the reader skips the Name field when flag 64 is clear before
	 * reading Description's length varint.
	 */
	private String readDescription()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 128) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			fs += varIntSize(stringlength);
			int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and then decodes Description through readDescription.
	 */
	public String getDescription()
	{
		pin();
		return readDescription();
	}

	/**
	 * Follows the same steps as writeName, but tests flag 128 and uses a position that depends on
	 * whether Name is present. Name is skipped only by reading its length, so that length must be
	 * well formed.
	 */
	private void writeDescription(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		if((bytes[(start + 1)] & 128) != 0)
			bytes[(start + 1)] &= -129;
		else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(bytes, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 128;
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			// An absent Description is inserted directly after Name, or directly after the header
			// when Name is null too.
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				if((bytes[(start + 1)] & 64) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if(bigString)
			{
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Calls unpin before writeDescription; a null value removes the bytes and sets flag 128.
	 */
	public void setDescription(String value)
	{
		unpin();
		writeDescription(value);
	}

	/**
	 * Used by readInto to write Description without calling unpin.
	 */
	private void assignDescription(String value)
	{
		writeDescription(value);
	}

	/**
	 * Reads the KeyIndex reference with lock type 0; primaryIndex and lookupRefDirect both go
	 * through it.
	 */
	private KeyIndex lookupRef()
	{
		return lookupRefLocked(0);
	}

	/**
	 * Resolves the KeyIndex reference in four steps: skip Name and Description, read the zigzag
	 * varlong delta, add it to this record's id, and wrap the target slot. lockType is passed to
	 * getDataWithLock on the target page before the KeyIndex is built.
	 */
	private KeyIndex lookupRefLocked(int lockType)
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		// This skips Name and Description when present, to reach the zigzag varlong delta of the
		// KeyIndex reference.
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		assert fs < end;
		long d = readVarLong(bytes, fs);
		if(d == 0L)
		{
			return null;
		}
		// Deltas are relative to this record's own id: a stored value of 6 decodes to +3, so id
		// 1000 targets 1003, and 5 decodes to -3, giving 997.
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		// The returned data is discarded; only the call with lockType on the target page matters
		// before the KeyIndex is built.
		idpage.getDataWithLock(lockType);
		return KeyIndex.forPage(idpage, idslot);
	}

	/**
	 * Calls pin and reads the reference with lock type 0.
	 */
	@Override
	public KeyIndex primaryIndex()
	{
		pin();
		return lookupRef();
	}

	/**
	 * Reads the reference without pin, for use by collectReferences.
	 */
	private KeyIndex lookupRefDirect()
	{
		return lookupRef();
	}

	/**
	 * Reads the same reference as primaryIndex, but with lock type 2 and without calling pin.
	 */
	@Override
	public KeyIndex secondaryIndex()
	{
		return lookupRefLocked(2);
	}

	/**
	 * Replaces the KeyIndex delta in place, resizing the slot when the new varlong's encoded size
	 * differs from the old one; null writes zero.
	 */
	private void writeRef(KeyIndex value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(bytes, fo);
		long d;
		if(value == null)
		{
			d = 0L;
		} else
		{
			long diff = value.getObjectId() - getObjectId();
			// A zero delta would encode the same as null, so a record cannot reference itself.
			assert diff != 0L : diff;
			// Zigzag maps small deltas of either sign to small values (0 to 0, -1 to 1, 1 to 2, 3
			// to 6), so nearby targets keep a short varlong.
			d = zigzagEncode(diff);
		}
		int len = varLongSize(d);
		// Only the size difference is added or removed. Turning a null one-byte zero into a delta
		// whose encoding is longer asks makeRoom for the extra bytes at fo, and the record is
		// re-resolved if it moved.
		if(len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else
		if(len > oldlen)
			if(makeRoom(bytes, slot, fo, len - oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if(end <= start)
				{
					MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
					throw ex;
				}
				if(bytes[start] <= -127)
				{
					long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		writeVarLong(bytes, fo, d);
	}

	/**
	 * Calls unpin and stores the KeyIndex as a delta from this record's id; null clears the
	 * reference.
	 */
	@Override
	public void setIndex(KeyIndex value)
	{
		unpin();
		writeRef(value);
	}

	/**
	 * Reads the element reference, which follows the KeyIndex varlong, and loads the referenced
	 * ContainerNode from its page and slot. Unlike the KeyIndex lookup, no lock type is involved.
	 */
	private ContainerNode lookupElement()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		// This skips the KeyIndex reference varlong to reach the element reference.
		fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		long d = readVarLong(bytes, fs);
		if(d == 0L)
		{
			return null;
		}
		long diff = zigzagDecode(d);
		long id = getObjectId() + diff;
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		ContainerNode storedNode4 = ContainerNode.loadNode(idpage, idslot);
		return storedNode4;
	}

	/**
	 * Calls pin and returns the node referenced by the element delta, or null when the stored
	 * value is zero.
	 */
	@Override
	public ContainerNode getOwnerDocument()
	{
		pin();
		return lookupElement();
	}

	/**
	 * Same lookup without pin, used by collectReferences.
	 */
	private ContainerNode lookupElementDirect()
	{
		return lookupElement();
	}

	/**
	 * Replaces the element delta. It mirrors writeRef except that it first skips the KeyIndex
	 * varlong, whose size it reads from the slot.
	 */
	private void writeElement(ContainerNode value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		fo = fs;
		assert fo < end;
		oldlen = varLongSizeAt(bytes, fo);
		long d;
		if(value == null)
		{
			d = 0L;
		} else
		{
			long diff = value.getObjectId() - getObjectId();
			assert diff != 0L : diff;
			d = zigzagEncode(diff);
		}
		int len = varLongSize(d);
		if(len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else
		if(len > oldlen)
			if(makeRoom(bytes, slot, fo, len - oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if(end <= start)
				{
					MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
					throw ex;
				}
				if(bytes[start] <= -127)
				{
					long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		writeVarLong(bytes, fo, d);
	}

	/**
	 * Calls unpin and stores the node as a delta from this record's id; null clears it.
	 */
	@Override
	public void setOwnerDocument(ContainerNode value)
	{
		unpin();
		writeElement(value);
	}

	/**
	 * Reads the options varint. It sits after both reference varlongs, so its offset moves
	 * whenever Name, Description or either reference changes size.
	 */
	private int readCounter()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		assert fs < end;
		int i = readVarInt(bytes, fs);
		return i;
	}

	/**
	 * Calls pin and returns the options value from readCounter.
	 */
	@Override
	public int readOptions()
	{
		pin();
		return readCounter();
	}

	/**
	 * Rewrites the options varint, changing the slot size only when the encoded width changes,
	 * such as when a value that fitted in one varint byte is replaced by one that needs more.
	 */
	private void writeCounter(int value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		fs += 3;
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		fo = fs;
		assert fo < end;
		oldlen = varIntSizeAt(bytes, fo);
		int len = varIntSize(value);
		if(len < oldlen)
			removeBytes(bytes, slot, fo, oldlen - len);
		else
		if(len > oldlen)
			if(makeRoom(bytes, slot, fo, len - oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				bytes = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(bytes, slot);
				start = Page.readUnsignedShort(bytes, offset);
				end = Page.readUnsignedShort(bytes, offset - 2);
				if(end <= start)
				{
					MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
					throw ex;
				}
				if(bytes[start] <= -127)
				{
					long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
	 * Writes options without unpin; readInto uses it on the one-byte placeholder.
	 */
	private void storeCounter(int value)
	{
		writeCounter(value);
	}

	/**
	 * ElementName is the first string after the options varint, so the walk skips Name,
	 * Description, both references and options before reading its length.
	 */
	private String readElementName()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 32) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			// The options varint has no separate length, so its encoded size is read from its own
			// bytes.
			fs += varIntSizeAt(bytes, fs);
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			fs += varIntSize(stringlength);
			int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and decodes ElementName, returning null when flag 32 is set.
	 */
	@Override
	public String getElementName()
	{
		pin();
		return readElementName();
	}

	/**
	 * Applies the same rewrite steps as writeName at the position after the options varint, gated
	 * by flag 32.
	 */
	private void writeElementName(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		if((bytes[(start + 1)] & 32) != 0)
			bytes[(start + 1)] &= -33;
		else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(bytes, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 32;
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			// An absent ElementName is inserted right after the options varint, the same position
			// the walk above computes for a present one.
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				if((bytes[(start + 1)] & 64) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 128) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if(bigString)
			{
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Used by readInto to fill ElementName without unpin.
	 */
	private void storeElementName(String value)
	{
		writeElementName(value);
	}

	/**
	 * AttributeName comes after ElementName, so its walk also skips ElementName when flag 32 is
	 * clear.
	 */
	private String readAttributeName()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 16) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			fs += varIntSize(stringlength);
			int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and decodes AttributeName, returning null when flag 16 is set.
	 */
	@Override
	public String getAttributeName()
	{
		pin();
		return readAttributeName();
	}

	/**
	 * Rewrites AttributeName with the shared steps; its position depends on every earlier field,
	 * including whether ElementName is present.
	 */
	private void writeAttributeName(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		if((bytes[(start + 1)] & 16) != 0)
			bytes[(start + 1)] &= -17;
		else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(bytes, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 16;
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				if((bytes[(start + 1)] & 64) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 128) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if((bytes[(start + 1)] & 32) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if(bigString)
			{
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Used by readInto to fill AttributeName without unpin.
	 */
	private void storeAttributeName(String value)
	{
		writeAttributeName(value);
	}

	/**
	 * ElementURI is the last length-prefixed string. Reaching it means skipping every earlier
	 * field, with ElementName and AttributeName skipped only when their flags are clear.
	 */
	private String readElementURI()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 8) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 16) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			fs += varIntSize(stringlength);
			int stringend = fs + stringlength;
			assert fs <= end;
			assert stringend <= end;
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and decodes ElementURI, returning null when flag 8 is set.
	 */
	@Override
	public String getElementURI()
	{
		pin();
		return readElementURI();
	}

	/**
	 * Rewrites ElementURI with the shared steps, with flag 8 marking it null.
	 */
	private void writeElementURI(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		if((bytes[(start + 1)] & 8) != 0)
			bytes[(start + 1)] &= -9;
		else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 16) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fo = fs;
			assert fo < end;
			int stringlength = readVarInt(bytes, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart = fo + stringlengthlength;
			oldlen = stringlengthlength + stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 8;
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				if((bytes[(start + 1)] & 64) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 128) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if((bytes[(start + 1)] & 32) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 16) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			writeVarInt(bytes, fo, stringlength);
			fo += stringlengthlength;
			if(bigString)
			{
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Used by readInto to fill ElementURI without unpin.
	 */
	private void storeElementURI(String value)
	{
		writeElementURI(value);
	}

	/**
	 * AttributeURI is read after every other field, so the walk ends at its first byte and the
	 * slot end gives its extent.
	 */
	private String readAttributeURI()
	{
		flushSession();
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		if((bytes[(start + 1)] & 4) != 0)
		{
			return null;
		} else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 16) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 8) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			// the last field has no length prefix and runs to the end of the slot
			int stringend = end;
			assert fs <= end;
			assert stringend <= end;
			// Lacking a stored length, the out-of-line case is recognised only by a zero first
			// byte and a non-empty span, which must then be exactly the 8 bytes of an id.
			if(bytes[fs] == 0 && stringend > fs)
			{
				assert stringend - fs == 8;
				long stringId = readStringId(bytes, fs);
				return readString(getBaseSession(), stringId);
			} else
			{
				return Page.decodeString(bytes, fs, stringend);
			}
		}
	}

	/**
	 * Calls pin and decodes AttributeURI, returning null when flag 4 is set.
	 */
	@Override
	public String getAttributeURI()
	{
		pin();
		return readAttributeURI();
	}

	/**
	 * Rewrites the trailing AttributeURI. oldlen is everything from the field start to the slot
	 * end, and the new size is just the UTF-8 length or 8, with no varint. Replacing "ab" by
	 * "abcd" therefore grows the slot by 2 at fo.
	 */
	private void writeAttributeURI(String value)
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getDataForWrite();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		long wasBigString = 0L;
		if((bytes[(start + 1)] & 4) != 0)
			bytes[(start + 1)] &= -5;
		else
		{
			int fs = start;
			fs += 3;
			if((bytes[(start + 1)] & 64) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 128) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varLongSizeAt(bytes, fs);
			fs += varIntSizeAt(bytes, fs);
			if((bytes[(start + 1)] & 32) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 16) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			if((bytes[(start + 1)] & 8) == 0)
				fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
			fo = fs;
			// The old value's size is whatever remains of the slot, so the slot must end exactly
			// where AttributeURI ends.
			int stringlength = end - fo;
			int stringstart = fo;
			oldlen = stringlength;
			assert stringlength >= 0;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				wasBigString = readStringId(bytes, stringstart);
			}
		}
		if(value == null)
		{
			bytes[(start + 1)] |= 4;
			if(oldlen != 0)
				removeBytes(bytes, slot, fo, oldlen);
			if(wasBigString != 0L)
				freeString(getBaseSession(), getOwnerId(), wasBigString);
		} else
		{
			if(fo == 0)
			{
				int fs = start;
				fs += 3;
				if((bytes[(start + 1)] & 64) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 128) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varLongSizeAt(bytes, fs);
				fs += varIntSizeAt(bytes, fs);
				if((bytes[(start + 1)] & 32) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 16) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				if((bytes[(start + 1)] & 8) == 0)
					fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
				fo = fs;
			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			if(len > getPageSize() / 7)
			{
				bigString = true;
				len = 8;
			}
			// The size difference is applied at fo as for the other strings, but both sizes here
			// count payload bytes only, with no prefix.
			if(len < oldlen)
				removeBytes(bytes, slot, fo, oldlen - len);
			else
			if(len > oldlen)
				if(makeRoom(bytes, slot, fo, len - oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					bytes = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(bytes, slot);
					start = Page.readUnsignedShort(bytes, offset);
					end = Page.readUnsignedShort(bytes, offset - 2);
					if(end <= start)
					{
						MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
						throw ex;
					}
					if(bytes[start] <= -127)
					{
						long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
			// Only the payload or the id is written; no length varint precedes it.
			if(bigString)
			{
				if(wasBigString != 0L)
					appendString(getBaseSession(), getOwnerId(), wasBigString, value);
				else
				{
					long stringId = createString(getBaseSession(), getOwnerId(), value);
					bytes = slotpage.getDataForWrite();
					writeStringId(bytes, fo, stringId);
				}
			} else
			{
				if(wasBigString != 0L)
				{
					freeString(getBaseSession(), getOwnerId(), wasBigString);
					bytes = slotpage.getDataForWrite();
				}
				Page.writeString(bytes, fo, value);
			}
		}
	}

	/**
	 * Used by readInto to fill AttributeURI without unpin.
	 */
	private void storeAttributeURI(String value)
	{
		writeAttributeURI(value);
	}

	/**
	 * Walks all six string fields in layout order and frees each one stored out of line, stepping
	 * over the references and options on the way. Inline strings and the two references are left
	 * untouched, and the slot is not resized.
	 */
	@Override
	public void beforeDelete()
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
			slotpage = findPage(refps);
			bytes = slotpage.getData();
			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(bytes, 27) : slot;
			offset = slotOffset(bytes, slot);
			start = Page.readUnsignedShort(bytes, offset);
			end = Page.readUnsignedShort(bytes, offset - 2);
			assert end > start;
		}
		// Each string is checked for an id before the walk moves past it, so the free test and the
		// skip are two separate steps per field.
		int fs = start + 3;
		if((bytes[(start + 1)] & 64) == 0)
		{
			int stringstart = fs;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
		if((bytes[(start + 1)] & 64) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 128) == 0)
		{
			int stringstart = fs;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
		if((bytes[(start + 1)] & 128) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		// The two reference varlongs and the options varint hold no strings and are only skipped.
		fs += varLongSizeAt(bytes, fs);
		fs += varLongSizeAt(bytes, fs);
		fs += varIntSizeAt(bytes, fs);
		if((bytes[(start + 1)] & 32) == 0)
		{
			int stringstart = fs;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
		if((bytes[(start + 1)] & 32) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 16) == 0)
		{
			int stringstart = fs;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
		if((bytes[(start + 1)] & 16) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		if((bytes[(start + 1)] & 8) == 0)
		{
			int stringstart = fs;
			assert fs < end;
			int stringlength = readVarInt(bytes, fs);
			stringstart += varIntSize(stringlength);
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
		if((bytes[(start + 1)] & 8) == 0)
			fs += varIntSizeAt(bytes, fs) + readVarInt(bytes, fs);
		// The trailing AttributeURI takes its length from the slot end rather than from a prefix.
		if((bytes[(start + 1)] & 4) == 0)
		{
			int stringstart = fs;
			int stringlength = end - stringstart;
			assert stringstart <= end;
			if(bytes[stringstart] == 0 && stringlength > 0)
			{
				assert stringlength == 8 : stringlength;
				long stringId = readStringId(bytes, stringstart);
				freeString(getBaseSession(), getOwnerId(), stringId);
			}
		}
	}

	/**
	 * Streams the record field by field: the header bytes as they are, each present string as
	 * length-prefixed bytes or, when out of line, through writeString, the options varint as raw
	 * bytes, then writeExtra. Both references are stepped over, so the stream carries neither, and
	 * readInto reads no value for them.
	 */
	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack)
			throws IOException
	{
		Page slotpage = getPage();
		byte[] bytes = slotpage.getData();
		int slot = getSlot();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		int end = Page.readUnsignedShort(bytes, offset - 2);
		if(end <= start)
		{
			MinetraException ex = new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
			throw ex;
		}
		if(bytes[start] <= -127)
		{
			long refps = bytes[start] != -128 ? getForwardedId() : getObjectId() + zigzagDecode(readVarLong(bytes, start + 1));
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
		// The flags byte goes out unchanged, so readInto can tell which strings follow in the
		// stream.
		int value = bytes[fs];
		serializer.writeByte((byte)value);
		fs++;
		int value1 = bytes[fs];
		serializer.writeByte((byte)value1);
		fs++;
		int value2 = bytes[fs];
		serializer.writeByte((byte)value2);
		fs++;
		if((bytes[(start + 1)] & 64) == 0)
		{
			assert fs < end;
			int len = readVarInt(bytes, fs);
			fs += varIntSize(len);
			assert fs <= end;
			if(bytes[fs] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = readStringId(bytes, fs);
				// Out-of-line strings go through writeString with their id, so the stream gets
				// whatever that call emits rather than the 8 id bytes themselves.
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len);
			}
			fs += len;
		}
		if((bytes[(start + 1)] & 128) == 0)
		{
			assert fs < end;
			int len = readVarInt(bytes, fs);
			fs += varIntSize(len);
			assert fs <= end;
			if(bytes[fs] == 0 && len > 0)
			{
				assert len == 8;
				long stringId = readStringId(bytes, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len);
			}
			fs += len;
		}
		// The two deltas are decoded only to step over them.
		long d = readVarLong(bytes, fs);
		fs += varLongSize(d);
		long d1 = readVarLong(bytes, fs);
		fs += varLongSize(d1);
		assert fs < end;
		// The options varint is copied as its encoded bytes, with its width read from the slot.
		int len = varIntSizeAt(bytes, fs);
		serializer.writeBytes(bytes, fs, len);
		fs += len;
		if((bytes[(start + 1)] & 32) == 0)
		{
			assert fs < end;
			int len1 = readVarInt(bytes, fs);
			fs += varIntSize(len1);
			assert fs <= end;
			if(bytes[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = readStringId(bytes, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len1);
			}
			fs += len1;
		}
		if((bytes[(start + 1)] & 16) == 0)
		{
			assert fs < end;
			int len1 = readVarInt(bytes, fs);
			fs += varIntSize(len1);
			assert fs <= end;
			if(bytes[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = readStringId(bytes, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len1);
			}
			fs += len1;
		}
		if((bytes[(start + 1)] & 8) == 0)
		{
			assert fs < end;
			int len1 = readVarInt(bytes, fs);
			fs += varIntSize(len1);
			assert fs <= end;
			if(bytes[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = readStringId(bytes, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len1);
			}
			fs += len1;
		}
		if((bytes[(start + 1)] & 4) == 0)
		{
			// AttributeURI's length is whatever remains up to the slot end.
			int len1 = end - fs;
			assert fs <= end;
			if(bytes[fs] == 0 && len1 > 0)
			{
				assert len1 == 8;
				long stringId = readStringId(bytes, fs);
				writeString(serializer, getBaseSession(), stringId);
			} else
			{
				serializer.writeLengthPrefixedBytes(bytes, fs, len1);
			}
			fs += len1;
		}
		// Any further data is left to writeExtra after the record's own fields.
		writeExtra(serializer);
		return stack;
	}

	/**
	 * Rebuilds a record from a stream written by writeInto. It reads the three header bytes,
	 * allocates a slot of minimal placeholders and copies the header in. Each unpinned setter then
	 * grows its field to the real value, in layout order.
	 */
	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
	{
		int numflags = 3;
		byte flags[] = new byte[numflags];
		for(int i = 0; i < numflags; i++)
		{
			flags[i] = deserializer.readByte();
		}
		BaseSession session = deserializer.getTypeSystem();
		// Counts one byte per present prefixed string plus three for the two references and
		// options. AttributeURI needs none, since an empty trailing field is zero bytes. With only
		// Name and ElementName present, the slot starts at 3 + 1 + 3 + 1 = 8 bytes.
		int len = 3;
		if((flags[1] & 64) == 0)
			len++;
		if((flags[1] & 128) == 0)
			len++;
		len++;
		len++;
		len++;
		if((flags[1] & 32) == 0)
			len++;
		if((flags[1] & 16) == 0)
			len++;
		if((flags[1] & 8) == 0)
			len++;
		// The owner comes from the deserializer, and its page number is passed to allocate.
		PersistentObject owner = deserializer.peekOwner();
		long ps = allocate(session, owner.getPageNumber(), len);
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte bytes[] = page.getDataForWrite();
		int offset = slotOffset(bytes, slot);
		int start = Page.readUnsignedShort(bytes, offset);
		// The flags are copied before any setter runs, because each setter finds its field by
		// reading the flags of the fields before it.
		for(int i = 0; i < numflags; i++)
		{
			bytes[start + i] = flags[i];
		}
		// The location must be set before the setters run, since they all find the record through
		// getPage and getSlot.
		setLocation(page, slot);
		// Each setter reads its placeholder as an existing field, so a placeholder byte has to
		// decode as a zero length; the setter then grows it to fit the streamed value.
		if((flags[1] & 64) == 0)
		{
			String value = deserializer.readString();
			assignName(value);
		}
		if((flags[1] & 128) == 0)
		{
			String value = deserializer.readString();
			assignDescription(value);
		}
		// Options are always present in the stream, so this read is unconditional.
		int value = deserializer.readInt();
		storeCounter(value);
		if((flags[1] & 32) == 0)
		{
			String value1 = deserializer.readString();
			storeElementName(value1);
		}
		if((flags[1] & 16) == 0)
		{
			String value1 = deserializer.readString();
			storeAttributeName(value1);
		}
		if((flags[1] & 8) == 0)
		{
			String value1 = deserializer.readString();
			storeElementURI(value1);
		}
		if((flags[1] & 4) == 0)
		{
			String value1 = deserializer.readString();
			storeAttributeURI(value1);
		}
		// Reads any trailing data through readExtra, matching the writeExtra call at the end of
		// writeInto.
		readExtra(deserializer);
		return stack;
	}

	/**
	 * Passes both referenced objects, read through the unpinned lookups, to collectObject and then
	 * lets collectChildren add the rest. Either lookup returns null when its stored delta is zero.
	 */
	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
	{
		KeyIndex object = lookupRefDirect();
		collectObject(seen, todo, object);
		ContainerNode object1 = lookupElementDirect();
		collectObject(seen, todo, object1);
		collectChildren(seen, todo);
	}
}
