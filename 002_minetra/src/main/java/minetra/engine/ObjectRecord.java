/*
 * Stores a record as a variable-length byte entry in a page slot and gives typed access to its
 * fields. The entry starts with a flags byte whose 0x40, 0x20 and 0x10 bits mark an absent next
 * link, key and next checkout. Every reader and writer resolves the slot and follows a forwarding
 * entry if there is one. It then skips the earlier fields according to those bits to reach its own
 * field, and writers resize that field in place. create builds new entries, writeInto and readInto
 * move an entry to and from a serial stream with continuations finishing the tail, and
 * beforeDelete releases an out-of-line key.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Abstract base: the extra content after the fixed fields is handled through readExtra and
 * writeExtra, which the two continuation classes at the end call only after every fixed field has
 * been processed.
 */
public abstract class ObjectRecord extends PersistentObject
{
	public ObjectRecord(Page page, int slot)
	{
		super(page,slot);
	}

	// extra fields are:
	//  1 byte flags
	//  int type
	//  long id
	//  [long next]
	//  [string key]
	//  int checkedoutby
	//  long checkedoutdate
	//  [long nextcheckout]
	//  extra content

	// lifecycle
	public static BranchData forSlot(Page page, int slot)
	{
		// Returns a BranchData over the given page and slot; the entry stored there is not
		// consulted here.
		return new BranchData(page, slot);
	}

	/**
	 * readInto calls this with a null page and slot 0 to make a placeholder for a next checkout
	 * whose location the stream fills in later; the type argument is accepted but the object is
	 * built from page and slot alone.
	 */
	public static BranchData forSlotAndType(Page page, int slot, int type)
	{
		return new BranchData(page, slot);
	}

	/**
	 * Builds a new entry from the given values on space allocated against the owner's page, and
	 * returns a BranchData over it. Offsets are measured from the entry start: byte 0 is the
	 * flags, so the type begins at 1. If Type encodes in 1 byte and Id in 2, offsetId is 2 and the
	 * key length field starts at 4. Key bytes are counted only when a key is given; the next link
	 * and next checkout get no bytes because their absent bits are set.
	 */
	public static BranchData create(LibraryChildNode owner, int Type, long Id, String MetadataKey, int CheckedOutByUserId, long CheckedOutDate)
	{
		// The session supplies the page size for the big-key test and is passed to allocate and
		// createString.
		BaseSession session = owner.getBaseSession();
		// len starts at 1 for the flags byte and ends as the total entry size; each offset
		// variable records len before its field is added.
		int len=1;

		// compute required length
		int offsetType = len;
		len += varIntSize(Type);
		int offsetId = len;
		len += varLongSize(Id);
		int offsetNode = len;
		int offsetMetadataKey = len;
		int lengthMetadataKey = 0;
		boolean bigMetadataKey = false;
		int offsetlengthMetadataKey = len;
		if (MetadataKey!=null)
		{
				lengthMetadataKey = Page.getUtf8Length(MetadataKey);
				// A key longer than half the page is kept as a separate string and the entry holds
				// only an 8-byte string id, so the length field records 8. With a 4096-byte page a
				// 3000-byte key takes this path, while a 2000-byte key stays inline.
				if (lengthMetadataKey>session.getPageSize()/2)
				{
					bigMetadataKey = true;
					lengthMetadataKey = 8;
				}
				len += varIntSize(lengthMetadataKey);
				offsetMetadataKey = len;
				len += lengthMetadataKey;
		}
		int offsetCheckedOutByUserId = len;
		len+=varIntSize(CheckedOutByUserId);
		int offsetCheckedOutDate = len;
		len+=varLongSize(CheckedOutDate);
		int offsetNextCheckoutData = len;
	
		// page,slot of new empty area for data
		long ps = allocate(session,owner.getPageNumber(), len);

		// pin new page
		Page page = getPageOf(session, ps);
		int slot = slotOf(ps);
		byte data[] = page.getDataForWrite();
		int offset = slotOffset(data,slot);
		// The slot's directory entry gives the entry start, where the flags byte goes. It is set
		// to 0x0F and the absent bits are ORed in as each field is decided, so it never exceeds
		// 0x7F. With its top bit clear, a new entry never tests as a forwarding entry, which
		// begins with 0x80 or 0x81.
		int start = Page.readUnsignedShort(data,offset);

		// set fields by offset
		// write state
		data[start] = 0x0F;

		// write type
		writeVarInt(data,start+offsetType, Type);

		// write Id
		writeVarLong(data,start+offsetId, Id);

		// no next link
		data[start]|=0x40;

		// write metadatakey
		if(MetadataKey == null)
			data[start]|=0x20;
		else
		{
			// The length field goes at its own offset and the key content follows at
			// offsetMetadataKey; for a big key the length is 8 and the content is the string id.
			writeVarInt(data,start+offsetlengthMetadataKey,lengthMetadataKey);
			if (bigMetadataKey)
			{
				long ownerId = owner.getPageNumber();
				// The out-of-line string is created with the owner's page number as its owner id.
				long stringId=createString(session,ownerId,MetadataKey);
				// createString runs between getting the write buffer and writing the id, so the
				// buffer is fetched again and the id goes into the page's current write buffer.
				data = page.getDataForWrite();
				writeStringId(data,start+offsetMetadataKey,stringId);
			}
			else
			{
				// The inline key fills the lengthMetadataKey bytes reserved for it behind the
				// length field.
				Page.writeString(data,start+offsetMetadataKey,MetadataKey);
			}
		}
		// write checkedout by userid
		writeVarInt(data,start+offsetCheckedOutByUserId, CheckedOutByUserId);
		// write checked out date
		writeVarLong(data,start+offsetCheckedOutDate, CheckedOutDate);

		// The flags end as 0x5F when a key was given and 0x7F without one (0x0F with 0x40, 0x10
		// and possibly 0x20).
		data[start]|=0x10;
		// nextcheckoutdata are not written because of state

		return new BranchData(page,slot);
	}

	// Type
	private int readType()
	{
		// Every read method calls flushSession before touching the page; the write methods do not.
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		// The slot directory holds the entry's start at offset and its end two bytes earlier. An
		// end at or before the start means the slot holds no live entry, reported as OBJECT_DEAD
		// with class, page and slot.
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		// A first byte at or below 0x81 (signed, so negative values included) marks a forwarding
		// entry rather than the record itself; every accessor must follow it before reading
		// fields. 0x80 stores a zigzag varlong delta from this object's id at start+1; otherwise
		// the reference id comes from getForwardedId().
		if (data[start]<=(byte)0x81)
		{

			// As signed bytes, only 0x80 and 0x81 pass the test above. For 0x80 the target id is
			// this object's id plus the decoded delta, so id 1000 with a delta of -3 gives 997.
			// The result is used like any object id: findPage gives its page and slotOf its slot,
			// whose start and end are then read by the same rule.
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		// The type is the first field, directly after the single flags byte.
		int fo = start+1;
		assert fo<end;

		// read in type.
		return readVarInt(data, fo );

	}

	public int getType()
	{
		// The public getters pin before reading, and the Direct variants used by collectReferences
		// call the read method without pinning.
		pin();
		return readType();
	}

	// Type
	private void writeType(int value)
	{
		// Writers take the write buffer from the start, and the forwarding branch also takes the
		// target page's write buffer, so the change lands in the entry that holds the fields.
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		int fs = start+1;
		fo = fs;
		assert fo<end;

		// oldlen is the size of the varint already stored, and comparing it with the new value's
		// size decides whether to shrink, grow or overwrite. An old 1-byte type replaced by a
		// 3-byte one asks makeRoom for 2 more bytes.
		oldlen = varIntSizeAt(data,fo);

		int len = varIntSize(value);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				// A true result from makeRoom is treated as making the buffer and offsets stale.
				// The field's distance from the entry start is kept, the slot is resolved again
				// from scratch including forwarding, and fo is rebuilt from the new start.
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		// With equal sizes the varint is overwritten in place with no resize.
		writeVarInt(data,fo, value);
	}

	/**
	 * readInto sends each decoded value through an update method like this one, which only
	 * delegates to the writer.
	 */
	private void updateType(int value)
	{
		writeType(value);

	}
	// Id
	private long readId()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int fo = start+1;
		// The id follows the type, so its offset is found by skipping the type varint's current
		// size.
		fo += varIntSizeAt(data, fo );
		assert fo<end;

		// read in value.
		return readVarLong(data, fo );

	}

	public long getId()
	{
		pin();
		return readId();
	}

	// Id
	private void writeId(long value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		int fs = start+1;
		// Locating the id needs the type varint as it is now stored, so a type rewrite must finish
		// before this runs; readInto keeps that order by updating the type first.
		fs += varIntSizeAt(data, fs );
		fo = fs;
		assert fo<end;

		oldlen = varLongSizeAt(data,fo);

		int len = varLongSize(value);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		writeVarLong(data,fo, value);
	}

	private void updateId(long value)
	{
		writeId(value);

	}
	// next
	private PersistentNode readNextLink()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		// Bit 0x40 set means no next-link bytes exist, so null is returned before any offset is
		// computed.
		if ((data[start] & 0x40) != 0) return null;
		int fo = start+1;
		fo += varIntSizeAt(data, fo );
		fo += varLongSizeAt(data, fo );
		assert fo<end;

		// read in vluh diff from current id
		long d=readVarLong(data, fo);
		// The stored value is a zigzag-coded difference from this object's id. With this id 1000
		// and a decoded difference of 5 the link points to 1005, whose page and slot come from
		// findPage and slotOf.
		long diff=zigzagDecode(d);

		// add to current id
		long id=getObjectId()+diff;

		// create temp PersistentNode for the other vluh side.
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return PersistentNode.forSlot(idpage,idslot);
	}

	public PersistentNode getNextLink()
	{
		pin();
		return readNextLink();
	}

	/**
	 * Same as getNextLink without the pin; collectReferences reads through it.
	 */
	private PersistentNode readNextLinkDirect()
	{
		return readNextLink();
	}

	// next
	private void writeNextLink(PersistentNode value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		// If the link was absent its flag is cleared first, and fo stays 0 with oldlen 0 to mean
		// no bytes exist yet. Otherwise fo points past type and id at the current link, and oldlen
		// is its size.
		if ((data[start] & 0x40) != 0)
			// remove flag for not available.
			data[start]&=~0x40;
		else
		{
			int fs = start+1;
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			fo = fs;
			assert fo<end;

			oldlen = varLongSizeAt(data,fo);
		}
		// A null value sets 0x40 again and deletes the old link bytes if there were any. When the
		// link was already absent, this only restores the bit.
		if (value==null)
		{
			int fs = start;
			data[fs]|=0x40;
			if (oldlen!=0)  removeBytes(data, slot, fo, oldlen);

			return;
		}
		// A link to this same object would give a difference of 0, which the assert rejects;
		// zigzag coding keeps small negative differences as short as small positive ones.
		long diff=value.getObjectId()-getObjectId();
		assert diff!=0:diff;
		long d=zigzagEncode(diff);


		// fo can still be 0 only when the link was absent, since a real field starts at least one
		// byte after start. The offset is computed now, and with oldlen 0 the whole encoded length
		// is inserted through makeRoom.
		if (fo==0)
		{
			int fs = start+1;
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			fo = fs;

		}
		int len = varLongSize(d);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		writeVarLong(data,fo, d);
	}

	/**
	 * Calls unpin before writing, where the getters pin.
	 */
	public void setNextLink(PersistentNode value)
	{
		unpin();
		writeNextLink(value);
	}

	private String readMetadataKey()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		// Bit 0x20 set means the entry has no key.
		if ((data[start] & 0x20) != 0) return null;
		int fo = start+1;
		fo += varIntSizeAt(data, fo );
		fo += varLongSizeAt(data, fo );
		// The key sits after the next link, which is skipped only when 0x40 is clear, so the flag
		// bits must match the bytes actually present.
		if ((data[start] & 0x40)==0)
			fo += varLongSizeAt(data, fo );

		assert fo<end;

		// read in utf8 length.
		int stringlength = readVarInt(data, fo );
		fo += varIntSize(stringlength);
		int stringend=fo+stringlength;
		assert fo<=end;
		assert stringend<=end;

		// copy utf8 to string.
		if (data[fo]==0 && stringend>fo)
		{
			// big string: only its id is stored here
			assert stringend-fo==8;
			long stringId=readStringId(data,fo);
			return readString(getBaseSession(),stringId);
		}
		else
			return Page.decodeString(data, fo, stringend);

	}

	public String getMetadataKey()
	{
		pin();
		return readMetadataKey();
	}

	private void writeMetadataKey(String value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;

		// wasBigString holds the id of an existing out-of-line key, or 0 when there is none. It
		// decides below whether that string is freed, passed to appendString or left alone.
		long wasBigString=0;

		if ((data[start] & 0x20) != 0) // does it exist
			// remove flag for not available.
			data[start]&=~0x20;
		else
		{
			// For an existing key, oldlen covers both the length varint and the key bytes, so a
			// resize replaces the whole field at once.
			int fs = start+1;
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			if ((data[start] & 0x40)==0)
				fs += varLongSizeAt(data, fs );
			fo = fs;
			assert fo<end;
			// read in utf8 length.
			int stringlength = readVarInt(data, fo);
			int stringlengthlength = varIntSize(stringlength);
			int stringstart=fo+stringlengthlength;
			oldlen = stringlengthlength+stringlength;
			assert(stringlength>=0);
			assert stringstart<=end;
			if (data[stringstart]==0  && stringlength>0)
			{
				assert stringlength==8:stringlength;
				wasBigString = readStringId(data,stringstart);
			}
		}
		// Removing the key sets 0x20, deletes the old bytes and passes any out-of-line string id
		// to freeString.
		if (value==null)
		{
			data[start]|=0x20;
			if (oldlen!=0) removeBytes(data, slot, fo, oldlen);
			if (wasBigString!=0)
				freeString(getBaseSession(),getOwnerId(),wasBigString);

		}
		else
		{
			if (fo==0)
			{
				int fs = start+1;
				fs += varIntSizeAt(data, fs );
				fs += varLongSizeAt(data, fs );
				if ((data[start] & 0x40)==0)
					fs += varLongSizeAt(data, fs );
				fo = fs;

			}
			int len = Page.getUtf8Length(value);
			boolean bigString = false;
			// The same half-page rule as create picks the form: a big key reserves 8 bytes for a
			// string id. len then adds the length varint, so it compares directly with oldlen.
			if (len>getPageSize()/2)
			{
				bigString = true;
				len = 8;
			}
			int stringlength = len;
			int stringlengthlength = varIntSize(stringlength);
			len += stringlengthlength;

			if (len<oldlen)
				removeBytes(data, slot, fo, oldlen-len);
			else if (len>oldlen)
				if (makeRoom(data, slot, fo, len-oldlen))
				{
					int relative = fo - start;
					slotpage = getPage();
					data = slotpage.getDataForWrite();
					slot = getSlot();
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
					if (data[start]<=(byte)0x81)
					{
						long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
						slotpage = findPage(refps);
						// set page data and data offset to be the referenced data entry
						data = slotpage.getDataForWrite();

						slot = slotOf(refps);
						assert slot < Page.readUnsignedShort(data, 27) : slot;
						offset = slotOffset(data,slot);
						start = Page.readUnsignedShort(data,offset);
						end = Page.readUnsignedShort(data,offset-2);
						assert end > start;


					}
					fo = start + relative;
				}
				// The length varint is written even when the field kept its size, and the new
				// content follows right after it.
				writeVarInt(data,fo, stringlength);
				fo+=stringlengthlength;
				if (bigString)
				{
					// With an old out-of-line key, appendString gets that id and the value, and
					// the id bytes already in the entry stay as they are. Otherwise a new string
					// is created and its id is written at fo.
					if (wasBigString!=0)
						appendString(getBaseSession(),getOwnerId(),wasBigString,value);
					else
					{
						long stringId=createString(getBaseSession(),getOwnerId(),value);
						data = slotpage.getDataForWrite(); // refetch page data after creating the string
						writeStringId(data,fo,stringId);
					}
				}
				else{
					// non big string
					if (wasBigString!=0) {
						// remove old big string.
						freeString(getBaseSession(),getOwnerId(),wasBigString);
						data = slotpage.getDataForWrite(); // refetch page data after freeing the old string
					}
					// copy utf8 to string.
					Page.writeString(data,fo, value);
				}

		}
							}

	private void updateMetadataKey(String value)
	{
		writeMetadataKey(value);

	}
	// checkedoutby
	private int readCheckedOutByUserId()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int fs = start+1;
		fs += varIntSizeAt(data, fs );
		fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x40)==0)
			fs += varLongSizeAt(data, fs );
		// A present key is skipped by adding the size of its length varint plus the length it
		// holds. Length 12 in a 1-byte varint skips 13 bytes, and an out-of-line key skips its
		// 8-byte id the same way.
		if ((data[start] & 0x20)==0)
			fs += varIntSizeAt(data, fs )+readVarInt(data, fs );

		assert fs<end;

		// read in value.
		return readVarInt(data, fs );

	}

	public int getCheckedOutByUserId()
	{
		pin();
		return readCheckedOutByUserId();
	}

	// checkedoutby
	private void writeCheckedOutByUserId(int value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		int fs = start+1;
		fs += varIntSizeAt(data, fs );
		fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x40)==0)
			fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x20)==0)
			fs += varIntSizeAt(data, fs )+readVarInt(data, fs );

		// For this offset to be right, all earlier fields and the 0x40 and 0x20 bits must already
		// describe the bytes present.
		fo = fs;
		assert fo<end;

		oldlen = varIntSizeAt(data,fo);

		int len = varIntSize(value);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		writeVarInt(data,fo, value);
	}

	private void updateCheckedOutByUserId(int value)
	{
		writeCheckedOutByUserId(value);

	}
	// checkedoutdate
	private long readCheckedOutDate()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int fs = start+1;
		fs += varIntSizeAt(data, fs );
		fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x40)==0)
			fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x20)==0)
			fs += varIntSizeAt(data, fs )+readVarInt(data, fs );
		// The date follows the checked-out-by varint, which is skipped by its size.
		fs += varIntSizeAt(data, fs );

		assert fs<end;

		// read in value.
		return readVarLong(data, fs );

	}

	public long getCheckedOutDate()
	{
		pin();
		return readCheckedOutDate();
	}

	// checkedoutdate
	private void writeCheckedOutDate(long value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		int fs = start+1;
		fs += varIntSizeAt(data, fs );
		fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x40)==0)
			fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x20)==0)
			fs += varIntSizeAt(data, fs )+readVarInt(data, fs );
		fs += varIntSizeAt(data, fs );

		fo = fs;
		assert fo<end;

		oldlen = varLongSizeAt(data,fo);

		int len = varLongSize(value);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		writeVarLong(data,fo, value);
	}

	private void updateCheckedOutDate(long value)
	{
		writeCheckedOutDate(value);

	}
	// nextcheckout
	private BranchData readNextCheckout()
	{
		flushSession();
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		// Bit 0x10 set means there is no next checkout, so null is returned.
		if ((data[start] & 0x10) != 0) return null;
		int fo = start+1;
		fo += varIntSizeAt(data, fo );
		fo += varLongSizeAt(data, fo );
		if ((data[start] & 0x40)==0)
			fo += varLongSizeAt(data, fo );
		if ((data[start] & 0x20)==0)
			fo += varIntSizeAt(data, fo )+readVarInt(data, fo );
		fo += varIntSizeAt(data, fo );
		// The next checkout is the last fixed field, after the date. Like the next link, it is
		// stored as a zigzag difference from this object's id.
		fo += varLongSizeAt(data, fo );
		assert fo<end;

		// read in vluh diff from current id
		long d=readVarLong(data, fo);
		long diff=zigzagDecode(d);

		// add to current id
		long id=getObjectId()+diff;

		// create temp BranchData for the other vluh side.
		Page idpage = findPage(id);
		int idslot = slotOf(id);
		return BranchData.forSlot(idpage,idslot);
	}

	public BranchData getNextCheckout()
	{
		pin();
		return readNextCheckout();
	}

	private BranchData readNextCheckoutDirect()
	{
		return readNextCheckout();
	}

	// nextcheckout
	private void writeNextCheckout(BranchData value)
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getDataForWrite();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
		if (data[start]<=(byte)0x81)
		{
			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getDataForWrite();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int oldlen=0;
		int fo=0;


		// Same pattern as writeNextLink but with bit 0x10. An absent field has its flag cleared
		// and fo left 0, and a null value sets the bit back and removes any old bytes.
		if ((data[start] & 0x10) != 0)
			// remove flag for not available.
			data[start]&=~0x10;
		else
		{
			int fs = start+1;
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			if ((data[start] & 0x40)==0)
				fs += varLongSizeAt(data, fs );
			if ((data[start] & 0x20)==0)
				fs += varIntSizeAt(data, fs )+readVarInt(data, fs );
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			fo = fs;
			assert fo<end;

			oldlen = varLongSizeAt(data,fo);
		}
		if (value==null)
		{
			int fs = start;
			data[fs]|=0x10;
			if (oldlen!=0)  removeBytes(data, slot, fo, oldlen);

			return;
		}
		// A target equal to this object gives a zero difference, which the assert rejects.
		long diff=value.getObjectId()-getObjectId();
		assert diff!=0:diff;
		long d=zigzagEncode(diff);


		if (fo==0)
		{
			int fs = start+1;
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			if ((data[start] & 0x40)==0)
				fs += varLongSizeAt(data, fs );
			if ((data[start] & 0x20)==0)
				fs += varIntSizeAt(data, fs )+readVarInt(data, fs );
			fs += varIntSizeAt(data, fs );
			fs += varLongSizeAt(data, fs );
			fo = fs;

		}
		int len = varLongSize(d);

		if (len<oldlen)
			removeBytes(data, slot, fo, oldlen-len);
		else if (len>oldlen)
			if (makeRoom(data, slot, fo, len-oldlen))
			{
				int relative = fo - start;
				slotpage = getPage();
				data = slotpage.getDataForWrite();
				slot = getSlot();
				offset = slotOffset(data,slot);
				start = Page.readUnsignedShort(data,offset);
				end = Page.readUnsignedShort(data,offset-2);
				if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
				if (data[start]<=(byte)0x81)
				{
					long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
					slotpage = findPage(refps);
					// set page data and data offset to be the referenced data entry
					data = slotpage.getDataForWrite();

					slot = slotOf(refps);
					assert slot < Page.readUnsignedShort(data, 27) : slot;
					offset = slotOffset(data,slot);
					start = Page.readUnsignedShort(data,offset);
					end = Page.readUnsignedShort(data,offset-2);
					assert end > start;


				}
				fo = start + relative;
			}
		writeVarLong(data,fo, d);
	}

	/**
	 * Unpins before writing, as setNextLink does.
	 */
	public void setNextCheckout(BranchData value)
	{
		unpin();
		writeNextCheckout(value);
	}

	/**
	 * Called by the deserializer continuation, which may pass null to drop the byte readInto
	 * reserved.
	 */
	private void updateNextCheckout(BranchData value)
	{
		writeNextCheckout(value);

	}

	// Frees the big string of the key, if any.
	@Override
	public void beforeDelete()
	{
		Page slotpage = getPage();
		// Only getData is used, since this method reads the entry to find a string id and does not
		// change the entry bytes.
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		int fs = start+1;
		// Only a key with big string encoding has a separate
		// string that must be freed.

		fs += varIntSizeAt(data, fs );
		fs += varLongSizeAt(data, fs );
		if ((data[start] & 0x40)==0)
			fs += varLongSizeAt(data, fs );
		// The key is examined only when 0x20 is clear. Inline or zero-length keys need no work,
		// because only a first byte of 0 with a nonzero length carries a string id.
		if ((data[start] & 0x20)==0)
		{
			int stringstart=fs;
			assert fs<end;
			int stringlength = readVarInt(data, fs );
			stringstart+=varIntSize(stringlength);
			assert stringstart<=end;

			if (data[stringstart]==0  && stringlength>0)
			{
				assert stringlength==8:stringlength;
				long stringId=readStringId(data, stringstart);
				// The string is freed with the same session and getOwnerId arguments that
				// writeMetadataKey uses when it frees a key.
				freeString(getBaseSession(),getOwnerId(),stringId);
			}
		}

	}

	@Override
	public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
	{
		Page slotpage = getPage();
		byte data[] = slotpage.getData();
		int slot  = getSlot();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);
		int end = Page.readUnsignedShort(data,offset-2);
		if(end<=start) throw new MinetraException(MinetraException.OBJECT_DEAD,getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");

		if (data[start]<=(byte)0x81)
		{

			long refps = ((data[start]==(byte)0x80)?(getObjectId()+zigzagDecode(readVarLong(data, start+1))):getForwardedId());
			slotpage = findPage(refps);
			// set page data and data offset to be the referenced data entry
			data = slotpage.getData();

			slot = slotOf(refps);
			assert slot < Page.readUnsignedShort(data, 27) : slot;
			offset = slotOffset(data,slot);
			start = Page.readUnsignedShort(data,offset);
			end = Page.readUnsignedShort(data,offset-2);
			assert end > start;


		}
		// The stream starts with the flags byte copied from the entry, with 0x40 forced on so no
		// next link is expected when the stream is read back.
		int fs = start;

		// extract flags
		int value=data[fs];

		// the next link is not serialized
		value|=0x40;
		serializer.writeByte((byte)value);
		fs+=1;
		assert fs<end;


		// read in type.

		// Read in varint size
		int len=varIntSizeAt(data,fs);
		// copy bytes
		serializer.writeBytes(data,fs,len);
		// skip bytes
		fs+=len;
		// Type and id are copied as their raw varint bytes, so the stream holds them in the page
		// encoding.
		assert fs<end;

		// read in Long.

		// Read in varlong size
		len = varLongSizeAt(data,fs);
		// copy bytes
		serializer.writeBytes(data,fs,len);
		// skip bytes
		fs+=len;

		// A stored next link is decoded only to learn its size; its bytes are not written.
		if ((data[start] & 0x40)==0)
		{
			// skip the next link.

			// read in the vluh.
			long d=readVarLong(data,fs);
			// add length to be skipped
			fs+=varLongSize(d);


		}
		// decode key
		if ((data[start] & 0x20)==0)
		{
			// read in vluh utf8 length
			assert fs<end;

			int stringlength=readVarInt(data, fs );
			fs+=varIntSize(stringlength);
			assert fs<=end;

			// Out-of-line keys are expanded to their full text in the output; inline keys are
			// copied raw behind their length, as readString reads them.
			if (data[fs]==0 && stringlength>0)
			{
				assert stringlength==8;
				long stringId = readStringId(data,fs);
				writeString(serializer,getBaseSession(),stringId);
			}
			else
				serializer.writeLengthPrefixedBytes(data,fs,stringlength);
			// fs moves past the stored key bytes either way: 8 for an out-of-line id, or the
			// inline length.
			fs+=stringlength;

		}


		// read in checkedoutby value.

		// Read in varint size
		assert fs<end;

		// Checked-out-by and date are copied raw, like type and id.
		int len2=varIntSizeAt(data,fs);
		// copy bytes
		serializer.writeBytes(data,fs,len2);
		// skip bytes
		fs+=len2;


		// read in checkedoutdate value.

		// Read in varlong size
		assert fs<end;

		int len3 = varLongSizeAt(data,fs);
		// copy bytes
		serializer.writeBytes(data,fs,len3);
		// skip bytes
		fs+=len3;


		// With a next checkout, its target is wrapped as a BranchData and an ObjectTypeWriter for
		// it is pushed after the continuation, so it sits above the continuation on the stack.
		// Without one, only the continuation is pushed. The continuation keeps page, start, end
		// and the position after the fixed fields.
		if ((data[start] & 0x10)==0)
		{
			// decode vluh
			long d=readVarLong(data, fs);
			fs+=varLongSize(d);
			long diff=zigzagDecode(d);
			long id=getObjectId()+diff;

			Page idpage = findPage(id);
			int idslot = slotOf(id);

			BranchData value2 =  BranchData.forSlot(idpage,idslot);

			stack = new SerializerContinuationNextCheckoutData(slotpage, start, end, fs, stack);
			stack = new ObjectTypeWriter(value2,stack);
		}
		else
			stack = new SerializerContinuationNextCheckoutData(slotpage, start, end, fs, stack);

		return stack;
	}


	@Override
	public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
	{
		// read in the flag bytes:
		int numflags = 1;
		// The record has a single flags byte, so numflags is 1.
		byte[] flags = new byte[numflags];
		for (int i=0;i<numflags;i++)
			flags[i] = deserializer.readByte();


		// get current session.
		BaseSession session = deserializer.getTypeSystem();
		// The new entry reserves one byte for the flags and one for each field the flags mark
		// present. Flags 0x5F (key present, no next link, no next checkout) give 6 bytes. The
		// update calls below then resize each placeholder to the real encoded size.
		int len=1;
		++len; /* type */

		
		++len; /* id */

		
		if ((flags[0] & 0x40) == 0) len += 1;
		
		if ((flags[0] & 0x20) == 0) len += 1; 

		
		++len; /* checkedoutby */

		
		++len; /* checkedoutdate */

		
		if ((flags[0] & 0x10) == 0) len += 1; 

		// allocate space near the owner as page/slot
		PersistentObject owner=deserializer.peekOwner();
		// The owner comes from peekOwner on the deserializer, and only its page number is used for
		// the allocation.
		long ps = allocate(session,owner.getPageNumber(),len);
		// pin using page/slot

		Page page = getPageOf(session,ps);
		int slot=slotOf(ps);

		// The flags go in before any field because every update below reads them to find its
		// field.
		byte data[] = page.getDataForWrite();
		int offset = slotOffset(data,slot);
		int start = Page.readUnsignedShort(data,offset);

		// copy flags
		for (int i=0;i<numflags;i++)
			data[start+i]=flags[i];


		// setLocation binds this object to the new slot, so getPage and getSlot in the write
		// methods refer to it.
		setLocation(page, slot);

		// read in Type.
		int value= deserializer.readInt();

		// copy decoded element to data.
		updateType(value);

		// read in Id.
		long value1= deserializer.readLong();

		// copy decoded element to data.
		updateId(value1);

		
		// Fields are updated in layout order: type, id, key, checked-out-by, then date. Each
		// writer finds its field by skipping the earlier ones as they now stand. The key is read
		// from the stream only when 0x20 is clear, matching writeInto, which writes key data only
		// then.
		if ((flags[0] & 0x20) == 0)
		{

			// decode MetadataKey
			String value2 = deserializer.readString();

			// copy decoded element to data.
			updateMetadataKey(value2);
		}

		// read in CheckedOutByUserId.
		int value2=deserializer.readInt();

		// copy decoded element to data.
		updateCheckedOutByUserId(value2);

		// read in CheckedOutDate.
		long value3= deserializer.readLong();

		// copy decoded element to data.
		updateCheckedOutDate(value3);

		
		// When 0x10 is clear, the stream carries a type byte for the next checkout ahead of its
		// record.
		if ((flags[0] & 0x10)==0)
		{
			// decode NextCheckout
			int type=deserializer.readByte();
			// A byte 0x80 in place of the type means no record follows, so the next checkout is
			// set to null, which removes the reserved byte and sets 0x10.
			if (type==(byte)0x80)
				stack = new DeserializerContinuationNextCheckoutData(null,flags,stack);
			else
			{
				Page idpage = null; // set null, to be filled in by deserialization of nextcheckout
				int idslot = 0;
				BranchData value4 = BranchData.forSlotAndType(idpage,idslot,type);

				// The continuation is pushed before the SerializedStackEntry, so the entry that
				// reads the next checkout record sits on top and the continuation below it holds
				// the same placeholder.
				stack = new DeserializerContinuationNextCheckoutData(value4, flags, stack);
				stack = new SerializedStackEntry(value4,stack);
				
			}
		}
		else
			stack = new DeserializerContinuationNextCheckoutData(null,flags,stack);

		return stack;
	}

	@Override
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
	{
		// collect contained Node.
		PersistentNode object=readNextLinkDirect();
		// Both links are read without pinning, and either may be null when its absent bit is set;
		// collectChildren runs after the two links.
		collectObject(seen,todo,object);

		// collect contained BranchData.
		BranchData object1=readNextCheckoutDirect();
		collectObject(seen,todo,object1);
		collectChildren(seen,todo);
	}

	/* classes for continuations. */
	private class DeserializerContinuationNextCheckoutData extends Continuation
	{
		/**
		 * Null when the stream had no next checkout or marked it with 0x80.
		 */
		private final BranchData nextCheckout;
		private final byte[] flags;

		public DeserializerContinuationNextCheckoutData(BranchData value, byte[] flags, Continuation stack)
		{
			super(stack);
			nextCheckout = value;
			this.flags = flags;
		}

		@Override
		public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
		{

			// The update runs when there is a target, or when 0x10 was clear in the flags. In the
			// latter case readInto reserved a byte, and writing null removes it and sets 0x10
			// again. With 0x10 set and no target, nothing changes. The extra content is read last,
			// after every fixed field is in place.
			if (nextCheckout != null || (flags[0] & 0x10) == 0)
				updateNextCheckout(nextCheckout);
			readExtra(deserializer);

			return stack;
		}
	}

	private class SerializerContinuationNextCheckoutData extends SerializerContinuation
	{
		public SerializerContinuationNextCheckoutData(Page slotpage, int start, int end, int fs, SerializeStack next)
		{
			super(slotpage, start, end, fs, next);
		}

		@Override
		public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
		{
			// The page data is requested again before writeExtra writes the extra content that
			// follows the fixed fields.
			slotPage.getData();


			writeExtra(serializer);

			return stack;
		}
	}
	// end of classes for continuations.

}
