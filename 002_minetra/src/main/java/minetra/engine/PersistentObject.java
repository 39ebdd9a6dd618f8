/*
 * Stores objects as variable-length slots in database pages and supplies the machinery they share:
 * page/slot id arithmetic, varint and varlong codecs, and slot allocation on an owner's pages. It
 * also moves objects that outgrow their page and reads and writes the owner page header that holds
 * permissions, owner, group and timestamps. An owner page tracks an allocation page, a page list
 * tree of its pages and an object map of moved objects; allocate, growField and freeObject keep
 * the three in step. A moved object leaves a forward record in its old slot, either inline (type
 * byte -128) or through the object map (-127), which readers such as typeAt and getChild follow.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is a handle on one slot of one page; the static helpers work on raw page bytes and
 * sessions without needing an instance.
 */
public abstract class PersistentObject {
	/**
	 * Page holding this object's slot; null for a handle not yet placed, a case only
	 * getSequenceId, lockPage, unlockPage, getSegmentOfPage and equals check for.
	 */
	private Page page;
	/**
	 * Slot number within the page, 0 to 1023, since object ids keep only the low 10 bits for it;
	 * slot 0 of the owner's own page is the owner root, see isRootPage.
	 */
	private int slot;
	public PersistentObject(Page page, int slot) {
		this.page = page;
		this.slot = slot;
	}
	/**
	 * Re-points the handle after its record is placed or relocated; getObjectId and equals combine
	 * both values, so they must change together.
	 */
	public final void setLocation(Page page, int slot) {
		this.page = page;
		this.slot = slot;
	}
	/**
	 * Object ids pack a page id above a 10-bit slot number; for example id 5*1024+3 = 5123 gives
	 * page 5 here and slot 3 from slotOf.
	 */
	public static final long pageIdOf(long pageSlot) {
		return pageSlot >>> 10;
	}
	public static final Page getPageOf(BaseSession session, long pageSlot) {
		return session.getPage(pageIdOf(pageSlot));
	}
	/**
	 * Resolves the page of any object id through this object's session, the usual way to reach
	 * tree nodes and forward targets.
	 */
	public final Page findPage(long pageSlot) {
		return getPageOf(getBaseSession(), pageSlot);
	}
	/**
	 * Keeps only the low 10 bits, so slots range 0 to 1023; allocate stops filling a page once its
	 * slot count reaches 1024.
	 */
	public static final int slotOf(long pageSlot) {
		return (int)pageSlot & 0x3FF;
	}
	/**
	 * Bumps the session's rollback counter only while this handle has a page; each call should be
	 * matched by unlockPage so the counter returns to its earlier value.
	 */
	public final void lockPage() {
		if (page != null) {
			getBaseSession().incrementRollbackCounter();
		}
	}
	public final void unlockPage() {
		if (page != null) {
			getBaseSession().decrementRollbackCounter();
		}
	}
	/**
	 * Read-only view of the page bytes; code that changes bytes goes through getWritableData and
	 * re-fetches the array after allocating, as growField and setChild do.
	 */
	public final byte [] getPageData() {
		return page.getData();
	}
	public final byte [] getWritableData() {
		return page.getDataForWrite();
	}
	public final long getPageNumber() {
		return page.getPageId();
	}
	public final Page getPage() {
		return page;
	}
	public final int getSlot() {
		return slot;
	}
	/**
	 * Inverse of pageIdOf and slotOf; the slot must be below 1024 or it spills into the page bits.
	 * Example: page 2, slot 7 gives 2*1024+7 = 2055.
	 */
	public static long makeObjectId(long pageid, int slot) {
		return (pageid << 10 | slot);
	}
	/**
	 * Built from the current page and slot, so the id changes if setLocation moves the handle.
	 */
	public final long getObjectId() {
		return makeObjectId(page.getPageId(), slot);
	}
	/**
	 * The entry for slot k holds its start and the entry for k+1 its end, while the entry at the
	 * slot count holds where free space begins; on a 4096-byte page slot 0's start is stored at
	 * 4094 and slot 1's at 4092.
	 */
	public static final int slotOffset(byte [] data, int slot) {
		// slots grow downward, slot zero has highest offset
		return data.length - 2*(slot+1);
	}
	/**
	 * The end of slot k is slotStart(data, k+1), which is how findUnreferencedSlot and toHex
	 * measure a slot.
	 */
	public static final int slotStart(byte [] data, int slot) {
		return Page.readUnsignedShort(data, slotOffset(data, slot));
	}
	/**
	 * Extracts the 5-bit digit of an index at a tree level, giving 32 children per node; for index
	 * 100, digit 0 is 100 & 31 = 4 and digit 1 is (100 >>> 5) & 31 = 3.
	 */
	private static int digitAt(int index, int digit) {
		return (index >>> (5*digit)) & 0x1F;
	}
	public BaseSession getBaseSession() {
		return page.getSession();
	}
	public final int getPageSize() {
		return getBaseSession().getPageSize();
	}
	/**
	 * Id of the owner page of this object's page; the allocation, page list and object map helpers
	 * all take it as ownerId.
	 */
	public final long getOwnerId() {
		return page.getOwnerId();
	}
	/** Read access before a record read: the page's read lock. */
	public final void pin() {
		page.ensureReadLock();
	}
	/** Write access before a record write: the page's write lock. */
	public final void unpin() {
		page.ensureWriteLock();
	}
	/** Takes the read lock of the page, as the readers of a record do. */
	public final void ensureReadLock() {
		page.ensureReadLock();
	}
	/** Takes the write lock of the page, as the writers of a record do. */
	public final void ensureWriteLock() {
		page.ensureWriteLock();
	}
	/**
	 * Only asks the session to check for an interruption; no page data is touched.
	 */
	public final void flushSession() {
		getBaseSession().checkInterrupted();
	}
	/**
	 * Maps signed values to unsigned ones so small magnitudes of either sign stay short as
	 * varlongs: 3 becomes 6 and -3 becomes (-6) ^ -1 = 5, so backward forward deltas and tree
	 * deltas still fit in one byte.
	 */
	public static final long zigzagEncode(long value) {
		long diff = value << 1;
		if (value < 0L) {
			// flip all bits
			diff ^= -1L;
		}
		return diff;
	}
	/**
	 * Reverses zigzagEncode with the low bit as sign: for 5, 5 >>> 1 = 2 and the set low bit flips
	 * it to -3; 6 gives 3.
	 */
	public static final long zigzagDecode(long value) {
		long diff = value >>> 1;
		if ((((int)value) & 0x01) != 0) {
			// flip all bits
			diff ^= -1L;
		}
		return diff;
	}
	/* Serialization format for VarInt
	* VarInt is encoded in 1, 2, 3, 4, or 5 bytes, big endian.
	* The leading one bits of the first byte give the number of
	* following bytes, the other bits of the first byte are the high
	* order bits of the value.
	*
	* 1-byte: 0 - 127                0nnnnnnn
	* 2-byte: 128 - 16383            10nnnnnn
	* 3-byte: 16384 - 2097151        110nnnnn
	* 4-byte: 2097152 - 268435455    1110nnnn
	* 5-byte: all other values       0xF0 followed by 4 bytes
	*/
	public static final int readVarInt(byte[] data, int index) {
		// The signed first byte selects the length: 0..127 is one byte, -128..-65 (0x80..0xBF)
		// two, -64..-33 three, -32..-17 four, and -16..-1 five, whose first byte carries no value
		// bits. Example: 0x81 0x2C gives b1 = -127, so (0x81 & 0x3F) << 8 | 0x2C = 300.
		int b1 = data[index];
		if (b1 >= 0) {
			return b1;
		}
		int b2 = Page.readUnsignedByte(data, index+1);
		if (b1 < -64) {
			return (b1 & 0x3F) << 8 | b2;
		}
		int b3 = Page.readUnsignedByte(data, index+2);
		if (b1 < -32) {
			return (b1 & 0x1F) << 16 | b2 << 8 | b3;
		}
		int b4 = Page.readUnsignedByte(data, index+3);
		if (b1 < -16) {
			return (b1 & 0x0F) << 24 | b2 << 16 | b3 << 8 | b4;
		}
		// we have 5 bytes.
		int b5 = Page.readUnsignedByte(data, index+4);
		return b2 << 24 | b3 << 16 | b4 << 8 | b5;
	}
	/**
	 * Must agree with writeVarInt and varIntSizeAt; negative values take five bytes because they
	 * skip every range test, so -1 needs 5 while 200 needs 2.
	 */
	public static final int varIntSize(int value) {
		if (value >= 0) {
			if (value < 128) {
				return 1;
			}
			if (value < 16384) {
				return 2;
			}
			if (value < 2097152) {
				return 3;
			}
			if (value < 268435456) {
				return 4;
			}
		}
		return 5;
	}
	/**
	 * Reads the length from the first byte alone, without decoding, so callers can step over
	 * encoded values; the thresholds match readVarInt.
	 */
	public static final int varIntSizeAt(byte [] data, int index) {
		int result = data[index];
		return (result >= 0 ? 1 : (result < -64 ? 2 : (result < -32 ? 3 : (result < -16 ? 4 : 5))));
	}
	/**
	 * Writes big endian with the length marker OR-ed into the first byte; the caller must have
	 * varIntSize(value) bytes free at index. Example: 300 is below 16384, so it writes (300 >>> 8)
	 * | 0x80 = 0x81, then 0x2C.
	 */
	public static final void writeVarInt(byte[] data, int index, int value) {
		int unsigned = value; // logical shifts are unsigned
		if (value >= 0) {
			if (value < 128) {
				data[index] = (byte)value;
				return;
			}
			if (value < 16384) {
				data[index++] = (byte)((unsigned >>> 8) | 0x80);
				data[index]   = (byte)value;
				return;
			}
			if (value < 2097152) {
				data[index++] = (byte)((unsigned >>> 16) | 0xC0);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			if (value < 268435456) {
				data[index++] = (byte)((unsigned >>> 24) | 0xE0);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
		}
		// we have 5 bytes.
		data[index++] = (byte)0xF0;
		data[index++] = (byte)(unsigned >>> 24);
		data[index++] = (byte)(unsigned >>> 16);
		data[index++] = (byte)(unsigned >>> 8);
		data[index]   = (byte)value;
	}
	/* Serialization format for VarLong
	* VarLong is encoded in 1 to 9 bytes, big endian.
	* The leading one bits of the first byte give the number of
	* following bytes, the other bits of the first byte are the high
	* order bits of the value.
	*
	* 1-byte: 0 - 127                     0nnnnnnn
	* 2-byte: below 2^14                  10nnnnnn
	* 3-byte: below 2^21                  110nnnnn
	* 4-byte: below 2^28                  1110nnnn
	* 5-byte: below 2^35                  11110nnn
	* 6-byte: below 2^42                  111110nn
	* 7-byte: below 2^49                  1111110n
	* 8-byte: below 2^56                  0xFE
	* 9-byte: all other values            0xFF
	*/
	public static final long readVarLong(byte[] data, int index) {
		// Same scheme as readVarInt stretched to nine bytes: first bytes -16..-9 mean five bytes,
		// -8..-5 six, -4..-3 seven, -2 (0xFE) eight and -1 (0xFF) nine. The long casts keep high
		// bytes from sign-extending in int arithmetic. Example: 0xF1 0 0 0 0x05 gives b1 = -15, so
		// (0xF1 & 0x07) << 32 | 5 = 4294967301.
		int b1 = data[index];
		if (b1 >= 0) {
			return b1;
		}
		int b2 = Page.readUnsignedByte(data, index+1);
		if (b1 < -64) {
			return (b1 & 0x3F) << 8 | b2;
		}
		int b3 = Page.readUnsignedByte(data, index+2);
		if (b1 < -32) {
			return (b1 & 0x1F) << 16 | b2 << 8 | b3;
		}
		int b4 = Page.readUnsignedByte(data, index+3);
		if (b1 < -16) {
			return (b1 & 0x0F) << 24 | b2 << 16 | b3 << 8 | b4;
		}
		int b5 = Page.readUnsignedByte(data, index+4);
		if (b1 < -8) {
			return (long)(b1 & 0x07) << 32 | (long)b2 << 24 | b3 << 16 | b4 << 8 | b5;
		}
		int b6 = Page.readUnsignedByte(data, index+5);
		if (b1 < -4) {
			return (long)(b1 & 0x03) << 40 | (long)b2 << 32 | (long)b3 << 24 | b4 << 16 | b5 << 8 | b6;
		}
		int b7 = Page.readUnsignedByte(data, index+6);
		if (b1 < -2) {
			return (long)(b1 & 0x01) << 48 | (long)b2 << 40 | (long)b3 << 32 | (long)b4 << 24 | b5 << 16 | b6 << 8 | b7;
		}
		int b8 = Page.readUnsignedByte(data, index+7);
		if (b1 < -1) {
			return (long)b2 << 48 | (long)b3 << 40 | (long)b4 << 32 | (long)b5 << 24 | b6 << 16 | b7 << 8 | b8;
		}
		// we have 9 bytes.
		int b9 = Page.readUnsignedByte(data, index+8);
		return (long)b2 << 56 | (long)b3 << 48 | (long)b4 << 40 | (long)b5 << 32 | (long)b6 << 24 | b7 << 16
				| b8 << 8 | b9;
	}
	/**
	 * Chooses sizes exactly as writeVarLong chooses its form, each extra byte adding 7 value bits:
	 * 2^35 - 1 needs 5 bytes and 2^35 needs 6. Negative values fall through to 9, which is why
	 * deltas are zigzag encoded first.
	 */
	public static final int varLongSize(long value) {
		if (value >= 0) {
			if (value < 128) {
				return 1;
			}
			if (value < 16384) {
				return 2;
			}
			if (value < 2097152) {
				return 3;
			}
			if (value < 268435456) {
				return 4;
			}
			if (value < 34359738368L) {
				return 5;
			}
			if (value < 4398046511104L) {
				return 6;
			}
			if (value < 562949953421312L) {
				return 7;
			}
			if (value < 72057594037927936L) {
				return 8;
			}
		}
		return 9;
	}
	/**
	 * Length from the first byte only, matching what readVarLong consumes; getChild and setChild
	 * use it to skip earlier entries of a tree node.
	 */
	public static final int varLongSizeAt(byte [] data, int index) {
		int result = data[index];
		return (result >= 0 ? 1 : (result < -64 ? 2 : (result < -32 ? 3 : (result < -16 ? 4 : (result < -8 ? 5 : (result < -4 ? 6 : (result < -2 ? 7 : (result < -1 ? 8 : 9))))))));
	}
	/**
	 * The caller must reserve varLongSize(value) bytes at index; only Java's array bounds checks
	 * guard the writes.
	 */
	public static final void writeVarLong(byte[] data, int index, long value) {
		long unsigned = value; // logical shifts are unsigned
		if (value >= 0) {
			if (value < 128) {
				data[index] = (byte)value;
				return;
			}
			if (value < 16384) {
				data[index++] = (byte)((unsigned >>> 8) | 0x80);
				data[index]   = (byte)value;
				return;
			}
			if (value < 2097152) {
				data[index++] = (byte)((unsigned >>> 16) | 0xC0);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			if (value < 268435456) {
				data[index++] = (byte)((unsigned >>> 24) | 0xE0);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			if (value < 34359738368L) {
				data[index++] = (byte)((unsigned >>> 32) | 0xF0);
				data[index++] = (byte)(unsigned >>> 24);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			if (value < 4398046511104L) {
				data[index++] = (byte)((unsigned >>> 40) | 0xF8);
				data[index++] = (byte)(unsigned >>> 32);
				data[index++] = (byte)(unsigned >>> 24);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			if (value < 562949953421312L) {
				data[index++] = (byte)((unsigned >>> 48) | 0xFC);
				data[index++] = (byte)(unsigned >>> 40);
				data[index++] = (byte)(unsigned >>> 32);
				data[index++] = (byte)(unsigned >>> 24);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
			// Eight-byte form: the marker 0xFE carries no value bits and the next seven bytes hold
			// values below 2^56.
			if (value < 72057594037927936L) {
				data[index++] = (byte)0xFE;
				data[index++] = (byte)(unsigned >>> 48);
				data[index++] = (byte)(unsigned >>> 40);
				data[index++] = (byte)(unsigned >>> 32);
				data[index++] = (byte)(unsigned >>> 24);
				data[index++] = (byte)(unsigned >>> 16);
				data[index++] = (byte)(unsigned >>> 8);
				data[index]   = (byte)value;
				return;
			}
		}
		// we have 9 bytes.
		data[index++] = (byte)0xFF;
		data[index++] = (byte)(unsigned >>> 56);
		data[index++] = (byte)(unsigned >>> 48);
		data[index++] = (byte)(unsigned >>> 40);
		data[index++] = (byte)(unsigned >>> 32);
		data[index++] = (byte)(unsigned >>> 24);
		data[index++] = (byte)(unsigned >>> 16);
		data[index++] = (byte)(unsigned >>> 8);
		data[index]   = (byte)value;
	}
	/**
	 * Closes a gap of movelen bytes at offset inside the given slot by sliding everything up to
	 * the free-space start down, then lowers the starts of all later slots and the free-space
	 * pointer, so the slot's end shrinks while its start stays. Example: removing 2 bytes at 150
	 * with free space at 300 moves bytes 152..299 to 150 and free space then starts at 298.
	 */
	public static void removeBytes(byte[] data, int slot, int offset, int movelen) {
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = slotOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		// remove bytes that need to be moved
		int end = offset+movelen;
		System.arraycopy(data, end, data, offset, freespace-end);
		// decrement slot starts above selected slot
		int slotoffset = slotOffset(data, slot);
		for (int k = endoffset; k < slotoffset; k+=2) {
			Page.writeShort(data, k, Page.readUnsignedShort(data, k)-movelen);
		}
	}
	/**
	 * Opens movelen bytes at offset within the given slot, the inverse of removeBytes, when the
	 * page has room. Otherwise growField copies the object to a new slot with the gap already in
	 * place and leaves a forward behind; a true result tells the caller that its byte array and
	 * offsets no longer describe the object, so it must resolve the object again before writing.
	 */
	public final boolean makeRoom(byte[] data, int slot, int offset, int movelen) {
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = slotOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		// Free bytes lie between the free-space start and the lowest directory entry; growing in
		// place adds no directory entry, so movelen is the whole requirement.
		if ((endoffset-freespace) < movelen) {
			// not enough free space on this page: move the object elsewhere
			growField(getBaseSession(), getOwnerId(), getObjectId(), movelen, offset);
			return true;
		}
		// move bytes that need to be moved
		int end = offset+movelen;
		System.arraycopy(data, offset, data, end, freespace-offset);
		// increment slot starts above selected slot
		int slotoffset = slotOffset(data, slot);
		for (int k = endoffset; k < slotoffset; k+=2) {
			Page.writeShort(data, k, Page.readUnsignedShort(data, k)+movelen);
		}
		return false;
	}
	/**
	 * Number of 5-bit digits needed for bucket numbers below length, which is the object map tree
	 * depth: 1 gives 0 (the owner holds a single chain head), 32 gives 1, and 33 or 64 give 2.
	 * Length must be positive.
	 */
	private static int levelsFor(int length) {
		assert (length > 0);
		length--;
		int d = 0;
		while (length != 0) {
			length >>>= 5;
			d++;
		}
		return d;
	}
	/**
	* Initializes the header of a new owner page and its first slot.
	*/
	public static final byte[] initOwnerPage(Page page, int len, int ownertype) {
		// The header is laid out as follows: owner type at byte 33, packed default authorities at
		// 34, the creating user at 36, and creation and modification times at 44 and 52. The page
		// names itself as allocation page at 60, and the sequence at 67, page-list length at 75
		// and object-map bucket count at 91 all start at 1. Slot 0 spans 103 to 103+len; for len
		// 20 it covers 103..123 and free space starts at 123.
		byte[] data = page.getDataForWrite();
		Page.writeShort(data, 27, 1);
		Page.writeByte(data, 33, ownertype);
		int userId = page.getSession().getUserIdNumber();
		// Each default occupies its own 4-bit field, owner in bits 0-3, group in 4-7 and other in
		// 8-11, and the masks drop anything wider; a configured 5, 4, 4 packs to 0x445.
		int auth = DatabaseConfig.getInt("com.minetra.core.defaultownerauthority") << 0 & 0xF;
		auth |= DatabaseConfig.getInt("com.minetra.core.defaultgroupauthority") << 4 & 0xF0;
		auth |= DatabaseConfig.getInt("com.minetra.core.defaultotherauthority") << 8 & 0xF00;
		Page.writeShort(data, 34, auth);
		Page.writeInt(data, 36, userId);
		long now = System.currentTimeMillis();
		Page.writeLong(data, 44, now);
		Page.writeLong(data, 52, now);
		Page.writeLong48(data, 60, page.getPageId());
		Page.writeInt(data, 67, 1);
		Page.writeInt(data, 75, 1);
		Page.writeInt(data, 91, 1);
		int start = 103;
		int end = start+len;
		Page.writeShort(data, data.length-2, start);
		Page.writeShort(data, data.length-4, end);
		return data;
	}
	/**
	* Allocates a new slot of the given length in a page of the owner
	* and returns its id.
	*/
	public static final long allocate(BaseSession session, long ownerId, int len) {
		// Retries until the current allocation page has a free slot number and len+2 bytes of
		// room, len for the record and 2 for the new directory entry; otherwise addPageToOwner
		// installs a new allocation page and the loop starts over. The slot handed out is number
		// nslots, zero-filled. Example: free space at 200 and lowest entry at 4000 with len 24
		// gives 3800 >= 26, so the slot spans 200..224.
		for (;;) {
			Page ownerPage = session.getPage(ownerId);
			byte[] ownerData = ownerPage.getData();
			long allocationPage = Page.readLong48(ownerData, 60);
			// Zero means there is no allocation page, which is the state freePage leaves after
			// releasing it.
			if (allocationPage != 0) {
				Page page = session.getPage(allocationPage);
				byte[] data = page.getDataForWrite();
				int slot = Page.readUnsignedShort(data, 27);
				// A page holding 1024 slots is full whatever its free bytes, since slot numbers
				// only have 10 bits.
				if (slot != 1024) {
					assert (slot < 1024) : slot;
					int endoffset = slotOffset(data, slot);
					int freespace = Page.readUnsignedShort(data, endoffset);
					if (endoffset-freespace >= len+2) {
						int end = freespace+len;
						Arrays.fill(data, freespace, end, (byte)0);
						// The entry for slot+1 becomes the new free-space pointer; the old
						// free-space entry turns into this slot's start without being rewritten.
						Page.writeShort(data, endoffset-2, end);
						Page.writeShort(data, 27, slot+1);
						long pageSlot = makeObjectId(allocationPage, slot);
						return pageSlot;
					}
					assert (len <= data.length-41) : len;
				}
			}
			// no room on the current allocation page, add a new page
			addPageToOwner(session, ownerId);
		}
	}
	/* Page list
	* The page list stores the page ids of all pages owned by an owner page,
	* indexed by page index. With a single entry, the page id is stored in the
	* owner page itself; otherwise the entries are stored in a tree whose nodes
	* have 32 children each.
	*/
	private static int depthForCount(int nodecount) {
		// Smallest depth whose page list tree holds nodecount entries, taking 32^d - d as the
		// capacity of depth d: 1 gives 0 (stored in the owner page), 2..31 give 1, and 32..1022
		// give 2.
		int d = 0;
		int lim = 0;
		while ((1L << lim) - d < nodecount) {
			d++;
			lim += 5;
		}
		return d;
	}
	/**
	 * Follows the page list from its root at owner byte 79 down depth levels, taking child
	 * digitAt(index, level) at each node; at depth 0 the root value is itself the page id. Nodes
	 * are 32 longs of 8 bytes, hence start+8*n.
	 */
	private static long lookupPageListPage(BaseSession session, long ownerId, int index) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int pllen = Page.readInt(ownerData, 75);
		assert(index < pllen);
		int depth = depthForCount(pllen);
		// Find id of leaf node
		long ref = Page.readLong(ownerData, 79);
		for (int level = depth-1; level >= 0; level--) {
			Page refPage = getPageOf(session, ref);
			byte [] refData = refPage.getData();
			int refSlot = slotOf(ref);
			int start = slotStart(refData, refSlot);
			int n = digitAt(index, level);
			ref = Page.readLong(refData, start+8*n);
		}
		return ref;
	}
	/**
	 * Same descent as lookupPageListPage, but writes into the leaf, or into the owner page when
	 * the list has a single entry; writing 0 clears an entry, as freePage does for the last index.
	 */
	private static void setPageListEntry(BaseSession session, long ownerId, int index, long pageno) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int pllen = Page.readInt(ownerData, 75);
		assert(index < pllen);
		// When there is just one page, it is stored in the root page
		if (pllen == 1) {
			ownerData = ownerPage.getDataForWrite();
			Page.writeLong(ownerData, 79, pageno);
		} else {
			// otherwise, the pagelist is a nodes based structure
			int depth = depthForCount(pllen);
			// Find id of leaf node
			long ref = Page.readLong(ownerData, 79);
			for (int level = depth-1; level >= 0; level--) {
				Page refPage = getPageOf(session, ref);
				byte [] refData = refPage.getData();
				int refSlot = slotOf(ref);
				int start = slotStart(refData, refSlot);
				int n = digitAt(index, level);
				// store the pageno in leaf, otherwise continue to the following child
				if (level == 0) {
					Page.writeLong(refPage.getDataForWrite(), start+8*n, pageno); 
				} else {
					ref = Page.readLong(refData, start+8*n);
				}
			}
		}
	}
	/**
	 * Adds one 256-byte node (32 eight-byte children) to the page list tree and stores the new
	 * length at owner byte 75. The node is allocated before the header is read, because allocate
	 * can reach addPageToOwner, which rewrites these header fields.
	 */
	private static void growPageList(BaseSession session, long ownerId) {
		// allocate the new tree node
		long id = allocate(session, ownerId, 256);
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getDataForWrite();
		int pllen = Page.readInt(ownerData, 75);
		// Determine current number of levels and root
		int depth = depthForCount(pllen);
		long root = Page.readLong(ownerData, 79);
		// When the tree is full, the new node becomes the root with the old root as child 0. Going
		// from a single entry to depth 1 sets the length to 31, which depthForCount still maps to
		// depth 1.
		if (pllen == (1L << 5*depth) - depth) {
			// the tree is full: the new node becomes the root,
			// with the old root as its first child
			Page.writeLong(ownerData, 79, id);
			Page page = getPageOf(session, id);
			byte[] data = page.getDataForWrite();
			int slot = slotOf(id);
			int nodestart = slotStart(data, slot);
			Page.writeLong(data, nodestart, root);
			if (pllen == 1) {
				pllen = 32-1;
			} else {
				pllen++;
			}
		} else {
			// hang the new node into the existing tree
			int height = -pllen & 0x1F;
			int index = pllen+height;
			int level = 1;
			for (int d = depth-1; d > height; d--) {
				Page rootPage = getPageOf(session, root);
				byte [] rootData = rootPage.getData();
				int rootSlot = slotOf(root);
				int start = slotStart(rootData, rootSlot);
				int n = digitAt(index, d);
				if (d == height+1) {
					Page.writeLong(rootPage.getDataForWrite(), start+8*n, id);
				} else {
					// Fetch the root of the next sub-tree.
					root = Page.readLong(rootData, start+8*n);
				}
				if (n == 0x1F) {
					level++;
				} else {
					level = 0;
				}
			}
			if (height > 0) {
				pllen++;
			} else {
				pllen += 32-level;
			}
		}
		ownerData = ownerPage.getDataForWrite();
		Page.writeInt(ownerData, 75, pllen);
	}
	/**
	 * Creates a new owned page with an empty slot directory (count 0, free space from byte 37) and
	 * copies the owner's sequence number and page-list index into bytes 29 and 33. That page then
	 * becomes the owner's allocation page. The owner's sequence at 67 and page count at 71 both
	 * advance.
	 */
	private static void addPageToOwner(BaseSession session, long ownerId) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int ownerPagetype = Page.readPageType(ownerData);
		// init new page
		int sequence = Page.readInt(ownerData, 67);
		int index = Page.readInt(ownerData, 71);
		int pllen = Page.readInt(ownerData, 75);
		// An owner of page type 1 gets type 1 pages; every other owner gets type 4 pages.
		boolean temporary = (ownerPagetype == 1);
		int pagetype = (temporary ? 1 : 4);
		Page page = session.createOwnedPage(ownerId, pagetype);
		long pageno = page.getPageId();
		byte [] data = page.getDataForWrite();
		Page.writeShort(data, 27, 0);
		Page.writeShort(data, data.length-2, 37);
		Page.writeInt(data, 29, sequence);
		Page.writeInt(data, 33, index);
		// update page header on owner
		ownerData = ownerPage.getDataForWrite();
		Page.writeLong48(ownerData, 60, pageno);
		Page.writeInt(ownerData, 67, sequence+1);
		Page.writeInt(ownerData, 71, index+1);
		// store pageno in the page list
		if (index == pllen) {
			growPageList(session, ownerId);
		}
		setPageListEntry(session, ownerId, index, pageno);
	}
	/* Object map
	* The object map stores the current location of objects that have been
	* moved. Each entry of 24 bytes holds the old id, the new id and the next
	* entry in the same hash bucket. The buckets hang in a tree whose nodes
	* have 32 children each.
	*/
	private static int bucketFor(int hash, int length) {
		// Linear-hash bucket choice: mask the hash with the next power of two above length (at
		// least 63), and if that bucket does not exist yet use one bit less. Example: length 96
		// masks with 127, so hash 100 gives 100, which is >= 96, and 100 & 63 = 36 is used
		// instead.
		if (length == 1) {
			// only one slot, return 0
			return 0;
		}
		// mask with hashbits containing the next highest power of two of length
		int mask = 32;
		int nextmask;
		while ((nextmask = (mask << 1)) < length) {
			mask = nextmask;
		}
		int code = hash & (nextmask-1);
		if (code >= length) {
			// use the previous power of two for the index
			code = hash & (mask-1);
		}
		return code;
	}
	/**
	 * Hashes an id as page id plus slot, truncated to int; page 3, slot 5 hashes to 8.
	 */
	private static int bucketOf(long oid, int length) {
		int hash = (int)(pageIdOf(oid)+slotOf(oid));
		return bucketFor(hash, length);
	}
	/**
	 * Removes the map entry for oid and returns the id it forwarded to. The walk keeps the
	 * location of the pointer to the current entry (first a bucket head in a tree node or at owner
	 * byte 95, later an entry's next field at start+16), so unlinking takes a single write. The
	 * entry's slot is freed without forward checks, and the count at 87 is lowered before the
	 * search; a missing entry raises INTERNAL_ERROR.
	 */
	private static long removeEntry(BaseSession session, long ownerId, long oid) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getDataForWrite();
		Page.writeInt(ownerData, 87, Page.readInt(ownerData, 87)-1);
		int length = Page.readInt(ownerData, 91);
		int bucket = bucketOf(oid, length);
		int depth = levelsFor(length);
		Page mapPage = ownerPage;
		byte[] mapData = mapPage.getData();
		int offset = 95;
		for (int d = depth; d > 0; d--) {
			long entryId = Page.readLong(mapData, offset);
			mapPage = getPageOf(session, entryId);
			mapData = mapPage.getData();
			int entryslot = slotOf(entryId);
			int start = slotStart(mapData, entryslot);
			int n = digitAt(bucket, d-1);
			offset = start+8*n;
		}
		for (;;) {
			long entryId = Page.readLong(mapData, offset);
			if (entryId == 0) {
				break;
			}
			Page entryPage = getPageOf(session, entryId);
			byte[] entryData = entryPage.getData();
			int entryslot = slotOf(entryId);
			int start = slotStart(entryData, entryslot);
			if (oid == Page.readLong(entryData, start)) {
				long forwardId = Page.readLong(entryData, start+8);
				long next = Page.readLong(entryData, start+16);
				// unlink the entry from its predecessor
				Page.writeLong(mapPage.getDataForWrite(), offset, next);
				freeObject(session, ownerId, entryId, false);
				return forwardId;
			}
			mapPage = entryPage;
			mapData = entryData;
			offset = start+16;
		}
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id "+oid+" not found in owner "+ownerId);
	}
	/**
	 * Descends depth levels by the bucket's digits and returns the head of that bucket's entry
	 * chain; at depth 0 the root itself is the chain head.
	 */
	private static long findBucketRoot(BaseSession session, int bucket, long root, int depth) {
		long ref = root;
		for (int level = depth-1; level >= 0; level--) {
			Page refPage = getPageOf(session, ref);
			byte [] refData = refPage.getData();
			int refSlot = slotOf(ref);
			int start = slotStart(refData, refSlot);
			int n = digitAt(bucket, level);
			ref = Page.readLong(refData, start+8*n);
		}
		return ref;
	}
	/**
	 * Resolves a -127 forward: finds oid's bucket chain and scans it for the entry whose first
	 * long equals oid, returning its second long. Throws INTERNAL_ERROR when oid has no entry.
	 */
	private static long getEntryTarget(BaseSession session, long ownerId, long oid) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int length = Page.readInt(ownerData, 91);
		int bucket = bucketOf(oid, length);
		long root = Page.readLong(ownerData, 95);
		int depth = levelsFor(length);
		long entryId = findBucketRoot(session, bucket, root, depth);
		while (entryId != 0) {
			Page entryPage = getPageOf(session, entryId);
			byte [] entryData = entryPage.getData();
			int entryslot = slotOf(entryId);
			int start = slotStart(entryData, entryslot);
			if (oid == Page.readLong(entryData, start)) {
				return Page.readLong(entryData, start+8);
			}
			entryId = Page.readLong(entryData, start+16);
		}
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id "+oid+" not found in owner "+ownerId);
	}
	/**
	 * Applies only to objects forwarded through the object map; for any other object the lookup
	 * throws.
	 */
	public final long getForwardedId() {
		long pageSlot = getObjectId();
		return getEntryTarget(getBaseSession(), getOwnerId(), pageSlot);
	}
	/**
	 * Retargets an existing map entry in place when a map-forwarded object moves again; the bucket
	 * stays the same because it depends only on oid.
	 */
	private static void updateEntry(BaseSession session, long ownerId, long oid, long newoid) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int length = Page.readInt(ownerData, 91);
		int bucket = bucketOf(oid, length);
		long root = Page.readLong(ownerData, 95);
		int depth = levelsFor(length);
		long entryId = findBucketRoot(session, bucket, root, depth);
		while (entryId != 0) {
			Page entryPage = getPageOf(session, entryId);
			byte [] entryData = entryPage.getData();
			int entryslot = slotOf(entryId);
			int start = slotStart(entryData, entryslot);
			if (oid == Page.readLong(entryData, start)) {
				entryData = entryPage.getDataForWrite();
				Page.writeLong(entryData, start+8, newoid);
				return;
			}
			entryId = Page.readLong(entryData, start+16);
		}
		throw new MinetraException(MinetraException.INTERNAL_ERROR, "Object id "+oid+" not found in owner "+ownerId);
	}
	/**
	* Detaches the entry chain of a bucket and returns its first entry.
	*/
	private static long clearBucket(BaseSession session, int index, long root, int depth) {
		// Only the leaf-level pointer is zeroed; the entries stay linked through their next fields
		// so rehashBuckets can walk them. At depth 0 nothing is cleared and the root is returned
		// as it is.
		for (int level = depth-1; level >= 0; level--) {
			Page refPage = getPageOf(session, root);
			byte [] refData = refPage.getData();
			int refSlot = slotOf(root);
			int start = slotStart(refData, refSlot);
			int n = digitAt(index, level);
			int offset = start+8*n;
			root = Page.readLong(refData, offset);
			if (level == 0) {
				Page.writeLong(refPage.getDataForWrite(), offset, 0L);
			}
		}
		return root;
	}
	/**
	 * After growth, redistributes the old buckets that now share low bits with new ones:
	 * bucketFor(oldlength, oldlength) through bucketFor(length-1, oldlength). Going from 64 to 96
	 * these are buckets 0..31, whose entries land either back in their bucket b or in b+64. Each
	 * entry is pushed onto the front of its new chain, so chain order may change.
	 */
	private static void rehashBuckets(BaseSession session, long root, int depth, int oldlength, int length) {
		int startbucket = bucketFor(oldlength, oldlength);
		int endbucket = bucketFor(length-1, oldlength);
		for (int bucket = startbucket; bucket <= endbucket; bucket++) {
			long entryId = clearBucket(session, bucket, root, depth);
			while (entryId != 0) {
				Page entryPage = getPageOf(session, entryId);
				byte[] entryData = entryPage.getData();
				int entryslot = slotOf(entryId);
				int entrystart = slotStart(entryData, entryslot);
				long oid = Page.readLong(entryData, entrystart);
				long nextEntry = Page.readLong(entryData, entrystart+16);
				int index = bucketOf(oid, length);
				long ref = root;
				for (int level = depth-1; level >= 0; level--) {
					Page refPage = getPageOf(session, ref);
					byte [] refData = refPage.getData();
					int refSlot = slotOf(ref);
					int rstart = slotStart(refData, refSlot);
					int n = digitAt(index, level);
					int offset = rstart+(8*n);
					if (level == 0) {
						long next = Page.readLong(refData, offset);
						Page.writeLong(refPage.getDataForWrite(), offset, entryId);
						Page.writeLong(entryPage.getDataForWrite(), entrystart+16, next);
					} else {
						ref = Page.readLong(refData, offset);
					}
				}
				entryId = nextEntry;
			}
		}
	}
	/**
	 * Adds 32 buckets, or goes from 1 to 32, and returns the new bucket count. When the tree is
	 * exactly full, a new root node takes the old root as child 0 and depth grows; then a new node
	 * is allocated at each level where the digit of length differs from that of length-1. Example:
	 * length 32 at depth 1 gets a new root, digitAt(31,1)=0 against digitAt(32,1)=1 allocates
	 * child 1, and the count becomes 64.
	 */
	private static int growHashTable(BaseSession session, long ownerId) {
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getData();
		int length = Page.readInt(ownerData, 91);
		int depth = levelsFor(length);
		long root = Page.readLong(ownerData, 95);
		// With a single bucket this also holds (1 == 1 << 0), so the bare chain head at owner byte
		// 95 becomes child 0 of the first node, which is bucket 0's position for the rehash that
		// follows.
		if (length == 1L << (5*depth)) {
			// nodes are full, add a new root
			long id = allocate(session, ownerId, 256);
			Page page = getPageOf(session, id);
			byte[] data = page.getDataForWrite();
			int slot = slotOf(id);
			int nodestart = slotStart(data, slot);
			Page.writeLong(data, nodestart, root);
			root = id;
			// increase depth as well
			depth++;
			Page.writeLong(ownerPage.getDataForWrite(), 95, id);
		}
		long ref = root;
		for (int level = depth-1; level > 0; level--) {
			Page page = getPageOf(session, ref);
			int slot = slotOf(ref);
			int oldindex = digitAt(length-1, level);
			int newindex = digitAt(length, level);
			if (oldindex != newindex) {
				int nodestart = slotStart(page.getData(), slot);
				long id = allocate(session, ownerId, 256);
				Page.writeLong(page.getDataForWrite(), nodestart+8*newindex, id);
				ref = id;
			} else {
				byte[] data = page.getData();
				int nodestart = slotStart(data, slot);
				// propagate
				ref = Page.readLong(data, nodestart+8*newindex);
			}
		}
		// From 1 the count jumps to 32; from 64 it becomes 96.
		int oldlength = length;
		length = (length == 1 ? 32 : length+32);
		Page.writeInt(ownerPage.getDataForWrite(), 91, length);
		rehashBuckets(session, root, depth, oldlength, length);
		return length;
	}
	/**
	 * Each map entry is a 24-byte slot holding the moved object's old id, its current id, and the
	 * id of the next entry in its bucket, with 0 ending the chain. The entry is allocated before
	 * the header is read, because allocate may change the owner page. The table grows once the
	 * count at 87 exceeds the bucket count at 91, so entries never outnumber buckets, and the new
	 * entry goes onto the front of its bucket.
	 */
	private static void insertEntry(BaseSession session, long ownerId, long oid, long newoid) {
		long entryId = allocate(session, ownerId, 24);
		Page entryPage = getPageOf(session, entryId);
		byte [] entryData = entryPage.getDataForWrite();
		int entryslot = slotOf(entryId);
		int entrystart = slotStart(entryData, entryslot);
		Page.writeLong(entryData, entrystart, oid);
		Page.writeLong(entryData, entrystart+8, newoid);
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getDataForWrite();
		int size = Page.readInt(ownerData, 87)+1;
		Page.writeInt(ownerData, 87, size);
		int length = Page.readInt(ownerData, 91);
		if (size > length) {
			length = growHashTable(session, ownerId);
			ownerData = ownerPage.getData();
		}
		int bucket = bucketOf(oid, length);
		long root = Page.readLong(ownerData, 95);
		// With one bucket the chain head lives directly at owner byte 95 and no tree exists.
		if (length == 1) {
			// next entry is the root
			Page.writeLong(entryPage.getDataForWrite(), entrystart+16, root);
			Page.writeLong(ownerPage.getDataForWrite(), 95, entryId);
		} else {
			int depth = levelsFor(length);
			for (int level = depth-1; level >= 0; level--) {
				Page rootPage = getPageOf(session, root);
				byte [] rootData = rootPage.getData();
				int rootSlot = slotOf(root);
				int rstart = slotStart(rootData, rootSlot);
				int n = digitAt(bucket, level);
				int offset = rstart+(8*n);
				if (level == 0) {
					long next = Page.readLong(rootData, offset);
					Page.writeLong(rootPage.getDataForWrite(), rstart+(8*n), entryId);
					Page.writeLong(entryPage.getDataForWrite(), entrystart+16, next);
				} else {
					// Fetch the root of the next sub-tree.
					root = Page.readLong(rootData, offset);
				}
			}
		}
	}
	/**
	* Moves an object to a new slot with movelen extra bytes at fieldoffset
	* and leaves a forward reference at the old location.
	*/
	private static void growField(BaseSession session, long ownerId, long oid, int movelen, int fieldoffset) {
		// If the object is already forwarded, the live copy is what gets copied and afterwards
		// freed, so the old slot keeps a single forward. The new slot holds the bytes before
		// fieldoffset, a zero-filled gap of movelen, then the rest; fieldoffset must lie inside
		// the live copy. The old slot then shrinks or grows to the forward record, -128 plus the
		// zigzag delta when that fits on the old page, otherwise a lone -127 with the target kept
		// in the object map.
		Page page = getPageOf(session, oid);
		byte[] data = page.getData();
		int slot = slotOf(oid);
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		int oldlen = end-start;
		int type = data[start];
		long refps;
		byte[] refData;
		int refstart;
		int refend;
		int reflen;
		if (type <= -127) {
			if (type == -128) {
				refps = oid+zigzagDecode(readVarLong(data, start+1));
			} else {
				// forwarded through the object map
				refps = getEntryTarget(session, ownerId, oid);
			}
			Page refpage = getPageOf(session, refps);
			assert (refpage.getPageId() != page.getPageId());   // Make sure the page is different
			int refslot = slotOf(refps);
			refData = refpage.getData();
			int refoffset = slotOffset(refData, refslot);
			refstart = Page.readUnsignedShort(refData, refoffset);
			refend = Page.readUnsignedShort(refData, refoffset-2);
			reflen = refend-refstart;
		} else {
			refps = 0;
			refData = data;
			refstart = start;
			refend = end;
			reflen = oldlen;
		}
		// Example: a 40-byte live copy grown by 3 gets a 43-byte slot; with fieldoffset 10 bytes
		// past its start, bytes 0..9 go to 0..9, bytes 10..39 go to 13..42, and 10..12 stay zero.
		int newlen = reflen+movelen;
		long newoid = allocate(session, ownerId, newlen);
		Page newpage = getPageOf(session, newoid);
		assert (newpage.getPageId() != page.getPageId());   // Make sure the page is different
		byte [] newdata = newpage.getDataForWrite();
		int newslot = slotOf(newoid);
		int newoffset = slotOffset(newdata, newslot);
		int newstart = Page.readUnsignedShort(newdata, newoffset);
		int before = fieldoffset-refstart;
		System.arraycopy(refData, refstart, newdata, newstart, before);
		System.arraycopy(refData, fieldoffset, newdata, newstart+before+movelen, refend-fieldoffset);
		// re-read the old page after the allocation
		data = page.getDataForWrite();
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = slotOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		// Example: new id 2055 from old id 2050 encodes as 10, one varlong byte, so the inline
		// forward needs 2 bytes.
		long diff = zigzagEncode(newoid-oid);
		int fwlen = 1+varLongSize(diff);
		// An object already forwarded through the map stays in the map, and a forward needing more
		// bytes than the page has free falls back to the one-byte marker.
		if (type == -127 || (fwlen-oldlen) > (endoffset-freespace)) {
			// already in the object map or old page too full: use the object map
			fwlen = 1;
		}
		// The old slot is resized to exactly fwlen bytes; later slots' starts and the free-space
		// pointer shift by the same amount, as in makeRoom.
		int fwmove = fwlen-oldlen;
		if (fwmove != 0) {
			// resize the old slot to the length of the forward reference
			System.arraycopy(data, end, data, end+fwmove, freespace-end);
			// adjust slot starts above selected slot
			for (int k = endoffset; k < offset; k+=2) {
				Page.writeShort(data, k, Page.readUnsignedShort(data, k)+fwmove);
			}
		}
		if (fwlen == 1) {
			// forward through the object map
			if (type == -127) {
				// old forward exists, change it
				updateEntry(session, ownerId, oid, newoid);
			} else {
				data[start] = -127;
				insertEntry(session, ownerId, oid, newoid);
			}
		} else {
			// place new forward
			data[start] = -128;
			writeVarLong(data, start+1, diff);
		}
		if (refps != 0) {
			// free the previous moved copy
			freeObject(session, ownerId, refps, false);
		}
	}
	/**
	 * Returns an owned page to the session and keeps page-list indexes dense: the last listed page
	 * takes the freed index, with its byte 33 updated, and the last entry is cleared. If the page
	 * was the allocation page, owner byte 60 is zeroed so the next allocate adds a new page.
	 * Example: with 5 pages, freeing index 1 moves index 4's page to 1 and the count at 71 becomes
	 * 4.
	 */
	private static void freePage(BaseSession session, long ownerId, Page page) {
		byte[] data = page.getData();
		int index = Page.readInt(data, 33);
		Page ownerPage = session.getPage(ownerId);
		byte[] ownerData = ownerPage.getDataForWrite();
		long allocationPage = Page.readLong48(ownerData, 60);
		if (page.getPageId() == allocationPage) {
			Page.writeLong48(ownerData, 60, 0);
		}
		// Byte 71 counts listed pages, so plsize is both the new count and the index of the last
		// entry.
		int plsize = Page.readInt(ownerData, 71)-1;
		Page.writeInt(ownerData, 71, plsize);
		if (index != plsize) {
			// move the last page of the pagelist into the freed index
			long pageno = lookupPageListPage(session, ownerId, plsize);
			Page movepage = session.getPage(pageno);
			byte[] moveData = movepage.getDataForWrite();
			Page.writeInt(moveData, 33, index);
			setPageListEntry(session, ownerId, index, pageno);
		}
		// zero out the last entry in the pagelist
		setPageListEntry(session, ownerId, plsize, 0);
		session.releasePage(page);
	}
	/**
	 * Removes a slot's bytes and compacts the page. With checkforward, a forwarded object's live
	 * copy is freed first, without further forward checks, and its map entry is removed when it
	 * has one. The directory is then read again because those frees may change this page. Freeing
	 * the top slot also drops empty slots directly below it, and a page left with no slots goes to
	 * freePage.
	 */
	private static void freeObject(BaseSession session, long ownerId, long id, boolean checkforward) {
		Page page = getPageOf(session, id);
		byte[] data = page.getDataForWrite();
		int slot = slotOf(id);
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		if (checkforward && (data[start] <= -127)) {
			long forwardId;
			if (data[start] == -128) {
				forwardId = id+zigzagDecode(readVarLong(data, start+1));
			} else {
				// forwarded through the object map
				forwardId = removeEntry(session, ownerId, id);
			}
			freeObject(session, ownerId, forwardId, false);
			// fetch updated start
			data = page.getDataForWrite();
			offset = slotOffset(data, slot);
			start = Page.readUnsignedShort(data, offset);
		}
		int end = Page.readUnsignedShort(data, offset-2);
		int movelen = end-start;
		assert (movelen > 0);
		int nslots = Page.readUnsignedShort(data, 27);
		int endoffset = slotOffset(data, nslots);
		int freespace = Page.readUnsignedShort(data, endoffset);
		// remove bytes that need to be moved
		System.arraycopy(data, end, data, start, freespace-end);
		// decrement slot starts above selected slot
		for (int k = endoffset; k < offset; k+=2) {
			Page.writeShort(data, k, Page.readUnsignedShort(data, k)-movelen);
		}
		// Empty slots are those whose start equals the next slot's start. Example: with 3 slots
		// and slot 1 empty, freeing slot 2 drops the count to 2, finds slot 1 starting at the same
		// place, and stops at 1 because slot 0 is not empty.
		if (slot == nslots-1) {
			// remove the top slot and any empty slots directly below it
			do {
				nslots--;
				offset += 2;
			} while (nslots > 0 && Page.readUnsignedShort(data, offset) == start);
			Page.writeShort(data, 27, nslots);
			if (nslots == 0) {
				// if this page is empty, return it to the page allocator
				freePage(session, ownerId, page);
			}
		}
	}
	// default implementation
	public void beforeDelete() {}
	/**
	 * Hooks that deleteObject runs, beforeDelete first, while the slot is still intact; both are
	 * empty here.
	 */
	public void afterDelete() {}
	/**
	 * Growable array of page ids, doubling from 16, filled before any page is released; freePages
	 * then sorts the ids and releases them in ascending order.
	 */
	private final static class PageList {
		private long[] pageIds;
		private int size;
		private PageList() {
			pageIds = new long[16];
		}
		public void addPage(long id) {
			if (size == pageIds.length) {
				long[] newpage = new long[size*2];
				System.arraycopy(pageIds, 0, newpage, 0, size);
				pageIds = newpage;
			}
			pageIds[size++] = id;
		}
		public void freePages(BaseSession session) {
			Arrays.sort(pageIds, 0, size);
			for (int i = 0; i < size; i++) {
				session.releasePageById(pageIds[i]);
			}
		}
	}
	/**
	 * Walks page list nodes down to depth 0, where each value reached is a page id rather than a
	 * node; zero entries are skipped. Nodes are slots inside pages, not pages, so only leaf values
	 * are added.
	 */
	private void collectPages(PageList list, long root, int depth) {
		if (depth == 0) {
			// Add leaf node
			list.addPage(root);
			return ; 
		}
		Page rootPage = findPage(root);
		byte [] data = rootPage.getData();
		int rootSlot = slotOf(root);
		int start = slotStart(data, rootSlot);
		for (int i = 0; i < 32; i++) {
			long oid = Page.readLong(data, start+8*i);
			if (oid != 0) {
				collectPages(list, oid, depth-1);
			}
		}
	}
	/**
	* free all pages in possession of this owner
	*/
	public final void freeAllPages() {
		// Frees the owner page and every page in its page list in one sorted batch, without
		// visiting individual objects; it must be called on the owner root. With a single listed
		// page depth is 0 and the value at byte 79 is that page's id.
		assert(isRootPage());
		
		PageList list = new PageList();
		
		long ownerId = getPageNumber();
		list.addPage(ownerId);
		byte[] data = getPageData();
		
		// Collect pagelist pages
		long pagelistRoot = Page.readLong(data, 79);
		if (pagelistRoot != 0) {
			int pagelistLength = Page.readInt(data, 75);
			int pagelistDepth = depthForCount(pagelistLength);
			collectPages(list, pagelistRoot, pagelistDepth);
		}
		
		list.freePages(getBaseSession());
	}
	/**
	Run the delete hooks, then free this object.
	*/
	public final void deleteObject() {
		// The hooks run before freeObject so they can still read the record, and checkforward true
		// also frees a moved object's live copy and map entry.
		assert(!isRootPage());
		beforeDelete();
		afterDelete();
		freeObject(getBaseSession(), getOwnerId(), getObjectId(), true);
	}
	/**
	 * Depth of an entry tree for a capacity, at least 1: capacities 1..32 give 1 and 33..1024 give
	 * 2. Unlike levelsFor, capacity 1 still gets a node.
	 */
	private int depthForCapacity(int capacity) {
		assert (capacity != 0);
		int depth = 0;
		int c = capacity-1;
		do {
			depth++;
			c = c >>> 5;
		} while (c != 0);
		return depth;
	}
	/**
	 * A node here is a slot holding one type byte followed by 32 varlongs, where a 0 byte means no
	 * child. After the node's forward is followed, the n-th value is reached by skipping n earlier
	 * varlongs. Non-zero values are zigzag deltas from this object's id, not the node's; with this
	 * object at 2050, a stored 10 gives child 2055.
	 */
	private long getChild(long root, int n) {
		Page rootPage = findPage(root);
		byte [] data = rootPage.getData();
		int rootSlot = slotOf(root);
		int start = slotStart(data, rootSlot);
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) { 
				refps = root+zigzagDecode(readVarLong(data, start+1));
			} else {
				// forwarded through the object map
				refps = getEntryTarget(getBaseSession(), getOwnerId(), root);
			}
			Page refpage = findPage(refps);
			int refslot = slotOf(refps);
			data = refpage.getData();
			start = slotStart(data, refslot);
		}
		// Skips the node's type byte; the children start right after it.
		start++;
		for (int i = 0; i < n; i++) {
			start += varLongSizeAt(data, start);
		}
		if (data[start] == 0) {
			// empty entry
			return 0;
		}
		long diff = readVarLong(data, start);
		if (diff == 0) {
			return 0;
		}
		return getObjectId()+zigzagDecode(diff);
	}
	/**
	 * Walks depth levels taking digitAt(index, level) at each node. Example: capacity 100 has
	 * depth 2, so index 37 takes child 1 of the root, then child 5 of that node. Out-of-range
	 * indexes throw ArrayIndexOutOfBoundsException.
	 */
	public final long getEntry(int capacity, long root, int index) {
		if (index < 0 || index >= capacity) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		int depth = depthForCapacity(capacity);
		long ref = root;
		for (int level = depth-1; level >= 0; level--) {
			int n = digitAt(index, level);
			ref = getChild(ref, n);
		}
		return ref;
	}
	/**
	 * Rewrites the n-th varlong of a node, following the node's forward if it has one. Because the
	 * new value can differ in size, the node is shrunk with removeBytes, grown in place, or moved
	 * by growField. After a move, page, slot and field offset are rebuilt from the new forward
	 * using the field's distance from the slot start.
	 */
	private void setChild(long root, int n, long id) {
		Page rootPage = findPage(root);
		byte[] data = rootPage.getDataForWrite();
		int rootSlot = slotOf(root);
		int start = slotStart(data, rootSlot);
		if (data[start] <= -127) {
			long refps;
			if (data[start] == -128) {
				refps = root+zigzagDecode(readVarLong(data, start+1));
			} else {
				// forwarded through the object map
				refps = getEntryTarget(getBaseSession(), getOwnerId(), root);
			}
			Page refpage = findPage(refps);
			data = refpage.getDataForWrite();
			rootSlot = slotOf(refps);
			start = slotStart(data, rootSlot);
		}
		int fo = start+1;
		for (int i = 0; i < n; i++) {
			fo += varLongSizeAt(data, fo);
		}
		int oldlen = varLongSizeAt(data, fo);
		// Zero stays zero so it keeps meaning an empty child.
		long diff = (id == 0 ? id : zigzagEncode(id-getObjectId()));
		int newlen = varLongSize(diff);
		if (newlen < oldlen) {
			removeBytes(data, rootSlot, fo, oldlen-newlen);
		} else if (newlen > oldlen) {
			int relative = fo-start;
			int movelen = newlen-oldlen;
			// determine position at which bytes can be moved between
			int nslots = Page.readUnsignedShort(data, 27);
			int endoffset = slotOffset(data, nslots);
			int freespace = Page.readUnsignedShort(data, endoffset);
			// Too little room: growField copies the node with a gap at fo, so afterwards the root
			// slot must hold a forward and the field sits at the same distance from the new copy's
			// start.
			if ((endoffset-freespace) < movelen) {
				// not enough free space: move the node elsewhere with room for the field
				growField(getBaseSession(), getOwnerId(), root, movelen, fo);
				// recompute page and slot from updated root
				rootPage = findPage(root);
				data = rootPage.getDataForWrite();
				rootSlot = slotOf(root);
				int offset = slotOffset(data, rootSlot);
				start = Page.readUnsignedShort(data, offset);
				assert (data[start] <= -127);
				long refps;
				if (data[start] == -128) {
					refps = root+zigzagDecode(readVarLong(data, start+1));
				} else {
					// forwarded through the object map
					refps = getEntryTarget(getBaseSession(), getOwnerId(), root);
				}
				Page refpage = findPage(refps);
				int refslot = slotOf(refps);
				data = refpage.getDataForWrite();
				offset = slotOffset(data, refslot);
				start = Page.readUnsignedShort(data, offset);
				// restore offset
				fo = start+relative;
			} else {
				// shift part above field to the right to make room
				System.arraycopy(data, fo, data, fo+movelen, freespace-fo);
				// increment slot starts above selected slot
				int slotoffset = slotOffset(data, rootSlot);
				for (int k = endoffset; k < slotoffset; k+=2) {
					Page.writeShort(data, k, Page.readUnsignedShort(data, k)+movelen);
				}
			}
		}
		writeVarLong(data, fo, diff);
	}
	/**
	 * Walks like getEntry but writes at level 0 through setChild; intermediate nodes are only read
	 * here, never created, since extendRoot is what creates them.
	 */
	public final void setEntry(int capacity, long root, int index, long oid) {
		if (index < 0 || index >= capacity) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		int depth = depthForCapacity(capacity);
		long ref = root;
		for (int level = depth-1; level >= 0; level--) {
			int n = digitAt(index, level);
			if (level == 0) {
				setChild(ref, n, oid);
			} else {
				ref = getChild(ref, n);
			}
		}
	}
	/**
	 * Prepares the tree for one more entry at index capacity and returns the root, which may be
	 * new. At capacity 0 or an exact power of 32, a new root of varLongSize(diff)+32 bytes is
	 * made: the type byte, the old root's delta as child 0, and 31 zero bytes for empty children.
	 * Example: capacity 32 gets a new root, and its child 1 becomes a new node for index 32.
	 */
	public final long extendRoot(int capacity, long root) {
		BaseSession session = getBaseSession();
		long ownerId = getOwnerId();
		// Capacity 0 means no tree yet: the new root then has an empty child 0 (delta 0) at depth
		// 1, so that node is itself the leaf for index 0.
		int depth = (capacity == 0 ? 0 : depthForCapacity(capacity));
		if (capacity == 0 || capacity == 1L << (5*depth)) {
			// nodes are full, add a new root
			long diff = (capacity == 0 ? 0 : zigzagEncode(root-getObjectId()));
			int length = varLongSize(diff)+32;
			long id = allocate(session, ownerId, length);
			Page nodepage = findPage(id);
			byte[] data = nodepage.getDataForWrite();
			int nodeslot = slotOf(id);
			int nodestart = slotStart(data, nodeslot);
			writeVarLong(data, nodestart+1, diff);
			root = id;
			// increase depth as well
			depth++;
		}
		long ref = root;
		// Below the root, a node is needed wherever the new index starts a new subtree, that is
		// where its digit differs from that of capacity-1.
		for (int level = depth-1; level > 0; level--) {
			int oldindex = digitAt(capacity-1, level);
			int newindex = digitAt(capacity, level);
			if (oldindex != newindex) {
				// 33 bytes is one type byte plus 32 zero varlongs, an empty node.
				long id = allocate(session, ownerId, 33);
				setChild(ref, newindex, id);
				ref = id;
			} else {
				// propagate
				ref = getChild(ref, newindex);
			}
		}
		return root;
	}
	/**
	 * Frees children before their parent and recurses only above level 1, because level-1 nodes
	 * hold leaf values rather than nodes.
	 */
	private void freeNodes(long root, int level, long ownerId) {
		if (level > 1) {
			for (int i = 0; i < 32; i++) {
				long ref = getChild(root, i);
				if (ref != 0) {
					freeNodes(ref, level-1, ownerId);
				}
			}
		}
		// Freed with checkforward so a node that setChild moved also loses its live copy and any
		// map entry.
		freeObject(getBaseSession(), ownerId, root, true);
	}
	/**Frees all resources allocated to this tree.
	* @param capacity the capacity of the tree
	* @param root the root id of the tree
	*/
	public final void freeTree(int capacity, long root) {
		// Capacity 0 must come with root 0 and frees nothing; the values stored in the leaves are
		// not freed.
		if (capacity == 0) {
			assert (root == 0);
			return ;
		}
		int depth = depthForCapacity(capacity);
		long ownerId = getOwnerId();
		freeNodes(root, depth, ownerId);
	}
	/**
	 * Returns the type byte of a slot's object, following a forward to the live copy; an empty
	 * slot raises OBJECT_DEAD. The asserts check that the target slot exists and is non-empty.
	 */
	public static final int typeAt(Page page, int slot) {
		byte[] data = page.getData();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int end = Page.readUnsignedShort(data, offset-2);
		if (end <= start) {
			throw new MinetraException(MinetraException.OBJECT_DEAD, "unknown");
		}
		int type = data[start];
		if (type <= -127) {
			long pageSlot = makeObjectId(page.getPageId(), slot);
			long refps;
			if (data[start] == -128) {
				refps = pageSlot+zigzagDecode(readVarLong(data, start+1));
			} else {
				refps = getEntryTarget(page.getSession(), page.getOwnerId(), pageSlot);
			}
			Page refpage = getPageOf(page.getSession(), refps);
			data = refpage.getData();
			int refslot = slotOf(refps);
			assert (refslot < Page.readUnsignedShort(data, 27));
			start = PersistentObject.slotStart(data, refslot);
			assert (PersistentObject.slotStart(data, refslot+1) > start);
			type = data[start];
		}
		return type;
	}
	public final int getTypeByte() {
		return typeAt(page, slot);
	}
	/**
	 * Combines the page's sequence number at byte 29, read as unsigned, with the slot in the
	 * 10-bit layout of object ids; a handle without a page gives -1.
	 */
	public final long getSequenceId() {
		if (page == null) {
			return -1;
		}
		byte[]data = getPageData();
		int sequence = Page.readInt(data, 29);
		long longseq = sequence&0xFFFFFFFFL;
		return makeObjectId(longseq, slot);
	}
	/**
	 * A string reference is a 0 byte followed by a 48-bit value. writeStringId stores the id
	 * negated, which reads back negative and is negated again, so id 5 is stored as -5 and read as
	 * 5; a non-negative stored value is shifted right by 8 bits instead.
	 */
	public static final long readStringId(byte[] data, int offset) {
		assert (data[offset] == 0) : data[offset];
		long stringId = Page.readLong48(data, offset+1);
		if (stringId < 0) {
			stringId = -stringId;
		} else {
			stringId >>>= 8;
		}
		return stringId;
	}
	public static final void writeStringId(byte[] data, int offset, long stringId) {
		assert (stringId >= 0) : stringId;
		data[offset] = 0;
		Page.writeLong48(data, offset+1, -stringId);
	}
	/**
	 * Strings live on whole pages chained through a 48-bit next-page id at byte 37, each holding
	 * its encoded byte count at 27 and the bytes from 44. Pages are decoded one at a time and
	 * concatenated until the next id is 0, which works because writeChars never splits a character
	 * across pages.
	 */
	public static final String readString(BaseSession session, long stringId) {
		StringBuilder buf = new StringBuilder();
		while (stringId != 0) {
			Page page = session.getPage(stringId);
			byte[] data = page.getData();
			int length = Page.readUnsignedShort(data, 27);
			int end = 44+length;
			String part = Page.decodeString(data, 44, end);
			buf.append(part);
			stringId = Page.readLong48(data, 37);
		}
		return buf.toString();
	}
	/**
	 * Two passes: the first counts characters across the chain and the second copies the raw
	 * encoded bytes, so the count can be written ahead of them. The count written is one more than
	 * the characters found.
	 */
	public static final void writeString(Serializer serializer, BaseSession session, long stringId) throws IOException {
		ArrayList<Page> pagelist = new ArrayList<Page>();
		int n = 1;
		while (stringId != 0) {
			Page page = session.getPage(stringId);
			pagelist.add(page);
			byte[] data = page.getData();
			int length = Page.readUnsignedShort(data, 27);
			n += Serializer.countChars(data, 44, length);
			stringId = Page.readLong48(data, 37);
		}
		serializer.writeInt(n);
		for (Page page : pagelist) {
			byte[] pageData = page.getData();
			int length = Page.readUnsignedShort(pageData, 27);
			serializer.writeBytes(pageData, 44, length);
		}
	}
	/**
	 * Encodes characters from index i onto a string page from byte 44 and returns the index of the
	 * first one that did not fit; i must be below the length on entry. Below 127 a character is
	 * one byte holding c+1, so 'A' (65) is stored as 66. Below 16384 it takes two bytes with 0x80
	 * in the high bits, otherwise 0xC0 plus two bytes, and a character is written only if all its
	 * bytes fit.
	 */
	private static int writeChars(byte[] data, String value, int i) {
		int offset = 44;
		int len = value.length();
		int pagelen = data.length;

		do {
			int c = value.charAt(i);
			if (c < 127) {
				if (offset >= pagelen) {
					break;
				}
				// one byte: char + 1
				data[offset++] = (byte)(c+1);
			} else if (c < 16384) {
				if ((offset+1) >= pagelen) {
					break;
				}
				// two bytes: 10xxxxxx xxxxxxxx
				data[offset++] = (byte)((c >>> 8)|0x80);
				data[offset++] = (byte)c;
			} else {
				if ((offset+2) >= pagelen) {
					break;
				}
				// three bytes: 0xC0 xxxxxxxx xxxxxxxx
				data[offset++] = (byte)0xC0;
				data[offset++] = (byte)(c >>> 8);
				data[offset++] = (byte)c;
			}
			i++;
		} while (i < len);
		Page.writeShort(data, 27, offset-44);
		return i;
	}
	/**
	 * Gets a whole page for string data outside the slot allocator: takes the next page-list
	 * index, creates a page of type 7 (type 1 under a type 1 owner), and records the index at the
	 * page's byte 33 and its id in the page list. The allocation page at owner byte 60 is left
	 * unchanged.
	 */
	private static Page allocateStringPage(BaseSession session, long ownerId) {
		for (;;) {
			Page ownerPage = session.getPage(ownerId);
			byte[] ownerData = ownerPage.getData();
			// If a page list entry is available, use it.
			int index = Page.readInt(ownerData, 71);
			// Indexes below the page-list length at 75 still have a list entry; otherwise the list
			// grows and the loop retries.
			if (index < Page.readInt(ownerData, 75)) {
				int ownerPagetype = Page.readPageType(ownerData);
				boolean temporary = (ownerPagetype == 1);
				int pagetype = (temporary ? 1 : 7);
				Page page = session.createOwnedPage(ownerId, pagetype);
				// update page header on owner
				Page.writeInt(ownerPage.getDataForWrite(), 71, index+1);
				// store page number in object pagelist
				byte[] data = page.getDataForWrite();
				Page.writeInt(data, 33, index);
				setPageListEntry(session, ownerId, index, page.getPageId());
				return page;
			}
			// otherwise, grow the page list first.
			growPageList(session, ownerId);
		}
	}
	/**
	 * Writes value across as many new pages as needed, linking each from the previous one at byte
	 * 37; the first page's id is the string id.
	 */
	public static final long createString(BaseSession session, long ownerId, String value) {
		int i = 0;
		Page prevpage = null;
		long stringId = 0;
		do {
			Page page = allocateStringPage(session, ownerId);
			// Set id of the string
			if (prevpage == null) {
				stringId = page.getPageId();
			} else {
				// update link from previous page on string
				Page.writeLong48(prevpage.getDataForWrite(), 37, page.getPageId());
			}
			byte[] data = page.getDataForWrite();
			i = writeChars(data, value, i);
			prevpage = page;
		} while (i < value.length());
		assert (stringId != 0);
		return stringId;
	}
	/**
	 * Rewrites the chain at stringId from its first character, reusing its pages in order and
	 * adding pages when the chain runs out; stringId must be non-zero, as a new page needs a
	 * previous page to link from. Pages left over from a longer old value are freed at the end.
	 */
	public static final void appendString(BaseSession session, long ownerId, long stringId, String value) {
		int i = 0;
		Page prevpage = null;
		do {
			Page page;
			if (stringId == 0) {
				page = allocateStringPage(session, ownerId);
				// update link from previous page on string
				Page.writeLong48(prevpage.getDataForWrite(), 37, page.getPageId());
			} else {
				page = session.getPage(stringId);
			}
			byte[] data = page.getDataForWrite();
			i = writeChars(data, value, i);
			// The old link is read before the chain is cut, so leftover pages stay known.
			stringId = Page.readLong48(data, 37);
			prevpage = page;
		} while (i < value.length());
		// The last page written ends the chain; whatever it linked to before is freed below.
		Page.writeLong48(prevpage.getDataForWrite(), 37, 0);
		if (stringId != 0) {
			// free the pages that are no longer used
			freeString(session, ownerId, stringId);
		}
	}
	/**
	 * Frees each page of a chain through freePage, reading the next link before releasing the
	 * page; stringId must be non-zero.
	 */
	public static final void freeString(BaseSession session, long ownerId, long stringId) {
		for (;;) {
			Page page = session.getPage(stringId);
			byte[] data = page.getData();
			stringId = Page.readLong48(data, 37);
			freePage(session, ownerId, page);
			if (stringId == 0) {
				break;
			}
		}
	}
	/**
	 * Counts the owner page plus the pages listed at byte 71.
	 */
	public final int getPageCount() {
		assert(isRootPage());
		byte[] data = getPageData();
		return Page.readInt(data, 71)+1;
	}
	/**
	 * Consistent with equals, since equal handles share page id and slot; page must be non-null
	 * here.
	 */
	@Override
	public int hashCode() {
		return (int)page.getPageId()+slot;
	}
	public String toDebugString() {
		return getClass().getName()+"("+page.getPageId()+", "+slot+")";
	}
	@Override
	public String toString() {
		return toDebugString();
	}
	/**
	 * Handles are equal when they name the same slot on the same page id, even as distinct
	 * instances or subclasses; handles without a page equal only themselves.
	 */
	@Override
	public boolean equals(Object b) {
		if (!(b instanceof PersistentObject)) {
			return false;
		}
		PersistentObject node = (PersistentObject) b;
		if (slot != node.slot) {
			return false;
		}
		if (page == null || node.page == null) {
			return this == node;
		}
		return page.getPageId() == node.page.getPageId();
	}
	/**
	 * The owner root is slot 0 of the owner page itself; the header accessors below assert this.
	 */
	private boolean isRootPage() {
		return slot == 0 && getPageNumber() == getOwnerId();
	}
	//
	// RO/RW rights
	//
	private static int readAuthorityBits(byte[] data) {
		return Page.readUnsignedShort(data, 34);
	}
	private int readAuthority() {
		byte[] data = getPageData();
		return readAuthorityBits(data);
	}
	/**
	 * Lets user 0 and the owner stored at byte 36 through; anyone else gets ACCESS_DENIED.
	 */
	private void checkOwnerAccess() {
		assert(isRootPage());
		int current = getBaseSession().getUserIdNumber();
		// root does what he wants
		if (current == 0) {
			return ;
		}
		int userId = Page.readInt(getPageData(), 36);
		if (current != userId) {
			throw new MinetraException(MinetraException.ACCESS_DENIED);
		}
	}
	/**
	 * Replaces one 4-bit field of the authority word after the owner check. Accepted values are 0
	 * and 4..7, so every non-zero setting includes the read bit 4; value 6 with shift 4 and mask
	 * 0xF0 sets the group field to 6 and keeps the others.
	 */
	private void setAuthorityBits(int value, int shift, int mask) {
		checkOwnerAccess();
		if (value != 0 && (value < 4 || value > 7)) {
			throw new MinetraException(MinetraException.INVALID_AUTHORITYVALUE, Integer.toString(value));
		}
		int authority = readAuthority();
		// clear and set permission value
		authority = (authority & ~mask);
		authority = (authority & ~mask)|((value << shift) & mask);
		Page.writeShort(getWritableData(), 34, authority);
	}
	/**
	 * Builds the typed root object from the owner-type byte at 33 so checkPermission can ask it
	 * for extra permission entries; unknown types raise INTERNAL_ERROR.
	 */
	private static PersistentObject wrapOwner(Page page) {
		int ownertype = Page.readUnsignedByte(page.getData(), 33);
		switch (ownertype) {
			case 1:
				return StoredDatabase.getDatabase(page, 0);
			case 2:
				return StoredLibrary.get(page, 0);
			case 3:
				return Catalog.of(page, 0);
			case 4:
				return DocumentNode.get(page, 0);
			case 5:
				return SchemaDocument.forSlot(page, 0);
			case 6:
				return BlobNode.newHandle(page, 0);
			case 7:
				return NameBase.wrapPage(page, 0);
			case 8:
				return BtreeKeyIndex.forSlot(page, 0);
			default:
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unkown owner type " + ownertype);
		}
	}
	/**
	 * Field extractors for the authority word: owner in bits 0-3, group in 4-7, other in 8-11.
	 */
	private static final int otherAuthorityBits(int authority) {
		return ((authority & 0xF00) >>> 8);
	}
	private static final int ownerAuthorityBits(int authority) {
		return ((authority & 0x0F) >>> 0);
	}
	private static final int groupAuthorityBits(int authority) {
		return ((authority & 0xF0) >>> 4);
	}
	/**
	 * Grants an action when all bits of actionMask (4 read, 2 write, 1 execute) appear in the
	 * first matching grant, tried in this order: user 0, the other field, the owner field for the
	 * user at byte 36, the group field for a member of the group at byte 40 (0 means none), then
	 * the extra entries when flag 0x1000 is set. Example: authority 0x046 lets the owner read and
	 * write, group members only read, and others nothing.
	 */
	private static boolean checkPermission(Page page, int actionMask) {
		BaseSession session = page.getSession();
		int userId = session.getUserIdNumber();
		// everything goes for the root
		if (userId == 0) {
			return true;
		}
		byte[] data = page.getData();
		int auth = readAuthorityBits(data);
		if ((otherAuthorityBits(auth)&actionMask) == actionMask) {
			return true;
		}
		// user is owner ?
		// ownerid, byte offset 36
		if ((ownerAuthorityBits(auth)&actionMask) == actionMask && userId == Page.readInt(data, 36)) {
			return true;
		}
		// user in group ?
		if ((groupAuthorityBits(auth)&actionMask) == actionMask) {
			int groupId = Page.readInt(data, 40);
			if (groupId != 0 && session.isInGroup(groupId)) {
				return true;
			}
		}
		// try the additional permissions
		if ((auth&0x1000) != 0) {
			PersistentObject owner = wrapOwner(page);
			PageSlotEntry entry = owner.getExtraPermissions();
			while (entry != null) {
				int id = entry.getIntValue();
				if (entry.isUser() ? id == userId : session.isInGroup(id)) {
					int access = entry.getAccessValue();
					if ((access&actionMask) == actionMask) {
						return true;
					}
				}
				entry = entry.getNextSlotEntry();
			}
		}
		return false;
	}
	/**
	 * canRead and canWrite apply checkPermission to any page with actions 4 and 2; hasPermission
	 * does the same for this object's owner root.
	 */
	public static boolean canRead(Page page) {
		return checkPermission(page, 4);
	}
	public static boolean canWrite(Page page) {
		return checkPermission(page, 2);
	}
	private boolean hasPermission(int actionMask) {
		assert(isRootPage());
		return checkPermission(page, actionMask);
	}
	//
	// additional permissions
	//
	public PageSlotEntry getExtraPermissions() {
		// Subclasses that keep extra permission entries override this and setExtraPermission; here
		// both fail with INTERNAL_ERROR.
		throw new MinetraException(MinetraException.INTERNAL_ERROR, getClass().getName()+" has no additional permissions");
	}
	/**
	 * Returns null when flag 0x1000 in the authority word is clear, so objects without the flag
	 * never reach getExtraPermissions.
	 */
	public final PageSlotEntry findExtraPermissions() {
		int auth = readAuthority();
		if ((auth&0x1000) == 0) {
			return null;
		}
		return getExtraPermissions();
	}
	public void setExtraPermission(PageSlotEntry entry) {
		throw new MinetraException(MinetraException.INTERNAL_ERROR, getClass().getName()+" has no additional permissions");
	}
	/**
	 * Keeps flag 0x1000 in step with the entry list: a non-null entry sets it and null clears it.
	 * Clearing an already clear flag returns early; in every other case setExtraPermission
	 * receives the entry, including null when the flag was set.
	 */
	public final void updateExtraPermission(PageSlotEntry entry) {
		int auth = readAuthority();
		int newauth = (entry == null ?
			(auth&~0x1000) :
			(auth|0x1000));
		if (newauth == auth) {
			if (entry == null) {
				// nothing to do
				return ;
			}
		} else {
			// flag needs to be changed
			byte[] data = getWritableData();
			Page.writeShort(data, 34, newauth);
		}
		setExtraPermission(entry);
	}
	/**
	 * The masks 15, 240 and 3840 are 0xF, 0xF0 and 0xF00, matching the field layout used by
	 * initOwnerPage and the bit extractors.
	 */
	public void setOwnerAuthority(int authority) {
		setAuthorityBits(authority, 0, 15);
	}
	public void setGroupAuthority(int authority) {
		setAuthorityBits(authority, 4, 240);
	}
	public void setOtherAuthority(int authority) {
		setAuthorityBits(authority, 8, 3840);
	}
	public int getOwnerAuthority() {
		int authority = readAuthority();
		return ownerAuthorityBits(authority);
	}
	public int getGroupAuthority() {
		int authority = readAuthority();
		return groupAuthorityBits(authority);
	}
	public int getOtherAuthority() {
		int authority = readAuthority();
		return otherAuthorityBits(authority);
	}
	/**
	 * Stores the group's id at byte 40, or 0 to clear it, which checkPermission treats as no
	 * group; the group must be a DatabaseGroup.
	 */
	public void setGroup(MinetraGroupIf group) {
		checkOwnerAccess();
		int id = (group == null ? 0 : ((DatabaseGroup) group).getId());
		Page.writeInt(getWritableData(), 40, id);
	}
	public void setOwner(MinetraUserIf owner) {
		assert(isRootPage());
		checkOwnerAccess();
		int id = ((AbstractUser) owner).getId();
		Page.writeInt(getWritableData(), 36, id);
	}
	public int readOwnerId() {
		assert(isRootPage());
		return Page.readInt(getPageData(), 36);
	}
	/**
	 * Resolves the owner id at byte 36 through the current database's user list.
	 */
	public MinetraUserIf getOwner() {
		int id = readOwnerId();
		return ((UserList) getBaseSession().getCurrentDatabase().getUserList()).getUserById(id);
	}
	public MinetraGroupIf getGroup() {
		assert(isRootPage());
		int id = Page.readInt(getPageData(), 40);
		if (id == 0) {
			return null;
		}
		return ((GroupList) getBaseSession().getCurrentDatabase().getGroupList()).getGroupById(id);
	}
	/**
	 * Execute, write and read map to action bits 1, 2 and 4 of each authority field.
	 */
	public boolean isExecutable() {
		return hasPermission(1);
	}
	public boolean isWritable() {
		return hasPermission(2);
	}
	public boolean isReadable() {
		return hasPermission(4);
	}
	/**
	* Return a map of users and groups and their permission masks.
	* The map is read-only unless the current user is root or the owner.
	*/
	public Map<Object, Short> getAdditionalPermissions() {
		assert(isRootPage());
		PermissionMap perms = new PermissionMap(this);
		int current = getBaseSession().getUserIdNumber();
		if (current != 0 && current != Page.readInt(getPageData(), 36)) {
			return Collections.unmodifiableMap(perms);
		}
		return perms;
	}
	//
	// timestamps
	//
	/**
	* Return creation date of this data page.
	* @return the creation date.
	*/
	public Date getCreated() {
		// Both timestamps are milliseconds since the epoch, written by initOwnerPage and
		// setModifiedNow or restored by readAttributes.
		assert(isRootPage());
		return new Date(Page.readLong(getPageData(), 44));
	}
	/**
	* Return last modified date of this data page.
	* @return the last modified date.
	*/
	public Date getLastModified() {
		assert( isRootPage());
		return new Date(Page.readLong(getPageData(), 52));
	}
	/**
	* Set lastModified date of this data page to the current time.
	*/
	public static final void setModifiedNow(byte [] data) {
		// Works on raw owner page bytes; the caller passes writable data of an owner page (owner
		// id equal to page id), which the assert checks.
		assert(Page.readOwnerId(data) == Page.readPageId(data));
		long now = System.currentTimeMillis();
		Page.writeLong(data, 52, now);
	}
	//
	// page lock mode control
	//
	/**
	* Applies the given lock mode to the owner page of this object.
	* @param l the locking mode
	*/
	public void setLockMode(int l) {
		// Hands the owner page id and the mode to the session; the boolean result is not used.
		BaseSession session = getBaseSession();
		session.isPageLoaded(getOwnerId(), l);
	}
	/**
	* @return null if this node has no segment
	*/
	public AbstractSegment getSegmentOfPage() {
		// Any handle with a page yields a cursor from it; only handles without a page return null.
		return (page == null ? null : page.createCursor());
	}
	/**
	* @return null if this node has no segment
	*/
	public MinetraSegmentIf getSegment() {
		return getSegmentOfPage();
	}
	//
	// Serialization
	//
	/**
	* Serialize this object node.
	* @param serializer the serializing engine
	* @param stack the serialization stack
	*/
	public abstract SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException;
	/**
	* Write the access attributes and timestamps to the serializer.
	*/
	public final void writeAttributes(Serializer serializer) throws IOException {
		// Writes authority, owner name, group name, creation time and modification time in that
		// order, the order readAttributes expects, so both must change together. A missing owner
		// or group is written as a null string.
		assert(isRootPage());
		byte[] data = getPageData();
		// writeAuthority
		int authority = readAuthorityBits(data);
		serializer.writeInt(authority);
		// save owner name
		MinetraUserIf user = getOwner();
		String username = (user == null ? null : user.getName());
		serializer.writeString(username);
		// save group name
		MinetraGroupIf group = getGroup();
		String groupname = (group == null ? null : group.getName());
		serializer.writeString(groupname);
		// save timestamps
		long creation = Page.readLong(data, 44);
		serializer.writeLong(creation);
		long modification = Page.readLong(data, 52);
		serializer.writeLong(modification);
	}
	public void writeExtra(Serializer serializer) throws IOException {
		// Default implementation of writeExtra (no action)
	}
	//
	// Deserialization
	//
	public abstract Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException;
	public final void readAttributes(BinaryDeserializer deserializer) throws IOException {
		assert(isRootPage());
		// A user name not in the user list falls back to the session's current user, and an
		// unknown group becomes 0 (no group); the authority word, flag 0x1000 included, is stored
		// as read.
		int authority = deserializer.readInt();
		// get owner
		String username = deserializer.readString();
		AbstractUser user = ((UserList) getBaseSession().getCurrentDatabase().getUserList()).getUserByName(username);
		int userid = (user == null ? getBaseSession().getUserIdNumber() : user.getId());
		// get group
		String groupname = deserializer.readString();
		DatabaseGroup group = ((GroupList) getBaseSession().getCurrentDatabase().getGroupList()).getGroupByName(groupname);
		int groupid = (group == null ? 0 : group.getId());
		long creation = deserializer.readLong();
		long modification = deserializer.readLong();
		byte[] data = getWritableData();
		Page.writeShort(data, 34, authority);
		Page.writeInt(data, 36, userid);
		Page.writeInt(data, 40, groupid);
		Page.writeLong(data, 44, creation);
		Page.writeLong(data, 52, modification);
	}
	public void readExtra(BinaryDeserializer deserializer) throws IOException {
		// Default implementation of readExtra (no action)
	}
	// Prints a short description of the owner object stored on a page.
	public static void describePage(PrintWriter pw, Page page) {
		// have a look at its type
		int datatype = page.getPageType();
		// Does this page even correspond to an Object ?
		if (datatype != 3) {
			pw.print("<page not yet initialized>");
			return ;
		}
		// Past this check the owner-type byte at 33 picks the wrapper with the same codes as
		// wrapOwner; unknown codes print the same placeholder as uninitialized pages.
		byte[] data = page.getData();
		// find out real type
		int type = Page.readUnsignedByte(data, 33);
		switch (type) {
			case 8: {
				// describe Index
				BtreeKeyIndex bti = BtreeKeyIndex.forSlot(page, 0);
				describeIndex(pw, bti);
				break;
			}
			case 1: {
				// describe Database
				StoredDatabase db = StoredDatabase.getDatabase(page, 0);
				pw.print("Database ");
				pw.print(db.getName());
				break;
			}
			case 2: {
				// describe Library
				StoredLibrary lib = StoredLibrary.get(page, 0);
				pw.print("Library ");
				pw.print(lib.getFullPath());
				break;
			}
			case 3: {
				// describe Catalog
				Catalog catalog = Catalog.of(page, 0);
				StoredLibrary ownerLib = catalog.getOwnerLibrary();
				pw.print("Catalog of ");
				pw.print(ownerLib.getFullPath());
				break;
			}
			case 4: {
				// describe Document
				DocumentNode doc = DocumentNode.get(page, 0);
				pw.print("Document ");
				pw.print(doc.getFullPath());
				break;
			}
			case 5: {
				// describe schema document
				SchemaDocument schemaDoc = SchemaDocument.forSlot(page, 0);
				pw.print((schemaDoc.isDtd() ? "DTD " : "XML Schema "));
				pw.print(schemaDoc.getPublicId());
				break;
			}
			case 6: {
				// describe blob
				BlobNode blob = BlobNode.newHandle(page, 0);
				pw.print("Blob ");
				pw.print(blob.getFullPath());
				break;
			}
			case 7: {
				// describe Namebase
				NameBase namebase = NameBase.wrapPage(page, 0);
				ContainerNode parent = namebase.getOwnerContainer();
				pw.print("Namebase of ");
				pw.print(parent == null ? "<null>" : parent.getFullPath());
				break;
			}
			default:
				pw.print("<page not yet initialized>");
				break;
		}
	}
	/**
	 * Prints the index name and the full path of its owning document, or <null> when it has none.
	 */
	private static void describeIndex(PrintWriter pw, BtreeIndex bti) {
		IndexBase index = bti.getCursor();
		ContainerNode context = index.getOwnerDocument();
		pw.print("Index ");
		pw.print(index.getName());
		pw.print(" on ");
		pw.print(context == null ? "<null>" : context.getFullPath());
	}
	/**
	* Collects the objects and pages of this object; the default does nothing.
	*/
	public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {}
	/**
	 * Queues an object the first time its id enters seen, and in every case also marks its forward
	 * target, if any, so the moved copy counts as reachable.
	 */
	public static final void collectObject(Set<Long> seen, Collection<PersistentObject> todo, PersistentObject object) {
		if (object != null) {
			long oid = object.getObjectId();
			if (seen.add(oid)) {
				todo.add(object);
			}
			collectReferencedPage(seen, object.getPage(), object.getSlot());
		}
	}
	private static void collectReferencedPage(Set<Long> seen, Page page, int slot) {
		byte[] data = page.getData();
		int offset = slotOffset(data, slot);
		int start = Page.readUnsignedShort(data, offset);
		int type = data[start];
		// Records that are not forwards add nothing.
		if (type <= -127) {
			long pageSlot = makeObjectId(page.getPageId(), slot);
			long refps;
			if (data[start] == -128) {
				refps = pageSlot+zigzagDecode(readVarLong(data, start+1));
			} else {
				refps = getEntryTarget(page.getSession(), page.getOwnerId(), pageSlot);
			}
			seen.add(refps);
		}
	}
	/**
	 * Marks each node of an entry tree and its forward target as seen, recursing until depth
	 * reaches 0; leaf values are not added.
	 */
	private void collectTree(Set<Long> seen, long root, int depth) {
		if (depth > 0) {
			seen.add(root);
			collectReferencedPage(seen, findPage(root), slotOf(root));
			for (int i = 0; i < 32; i++) {
				long child = getChild(root, i);
				if (child != 0) {
					collectTree(seen, child, depth-1);
				}
			}
		}
	}
	public final void collectTreeRoot(Set<Long> seen, int capacity, long root) {
		if (capacity > 0) {
			int depth = depthForCapacity(capacity);
			collectTree(seen, root, depth);
		}
	}

	/**
	 * Marks the owner's internal slots as reachable: page list nodes only when depth exceeds 0,
	 * since at depth 0 the root value is a page id, and for the object map either the tree nodes
	 * with their entry chains or, with one bucket, the single chain at byte 95.
	 */
	public final void collectAllPages(Set<Long> seen) {
		assert(isRootPage());
		byte[] data = getPageData();
		// Collect pagelist pages
		long pagelistRoot = Page.readLong(data, 79);
		if (pagelistRoot != 0) {
			int pagelistLength = Page.readInt(data, 75);
			int pagelistDepth = depthForCount(pagelistLength);
			if (pagelistDepth > 0) {
				collectTreeNodes(seen, pagelistRoot, pagelistDepth, false);
			}
		}
		// Collect objectmap pages
		long objectMapRoot = Page.readLong(data, 95);
		if (objectMapRoot != 0) {
			int objectMapLength = Page.readInt(data, 91);
			int objectMapDepth = levelsFor(objectMapLength);
			if (objectMapDepth > 0) {	
				collectTreeNodes(seen, objectMapRoot, objectMapDepth, true);
			} else {
				collectEntries(seen, objectMapRoot);
			}
		}
	}
	/**
	 * Page list nodes at depth 1 are added but not opened because their children are page ids;
	 * object map nodes are always opened, and at the last level their children are chain heads
	 * walked by collectEntries.
	 */
	private void collectTreeNodes(Set<Long> seen, long root, int depth, boolean isObjectMap) {
		seen.add(root);
		if (isObjectMap || depth > 1) {
			Page rootPage = findPage(root);
			byte [] data = rootPage.getData();
			int rootSlot = slotOf(root);
			int start = slotStart(data, rootSlot);
			int childDepth = depth-1;
			for (int i = 0; i < 32; i++) {
				long oid = Page.readLong(data, start+8*i);
				if (oid != 0) {
					if (childDepth > 0) {
						collectTreeNodes(seen, oid, childDepth, isObjectMap);
					} else {
						assert(isObjectMap);
						collectEntries(seen, oid);
					}
				}
			}
		}
	}
	/**
	 * Adds every entry of a chain, following the next id at start+16 until 0; the first id must be
	 * non-zero.
	 */
	private void collectEntries(Set<Long> seen, long entryId) {
		for (;;) {
			seen.add(entryId);
			Page entryPage = findPage(entryId);
			byte [] entryData = entryPage.getData();
			int entryslot = slotOf(entryId);
			int start = slotStart(entryData, entryslot);
			entryId = Page.readLong(entryData, start+16);
			if (entryId == 0) {
				break;
			}
		}
	}
	/**
	* Collects the child objects of this object; the default does nothing.
	*/
	public void collectChildren(Set<Long> seen, Collection<PersistentObject> todo) {}
	/** find a used slot in page whose object is not in objects
	* @param objects all reachable objects
	* @return slot number of the first such slot,
	*  -1 if all used slots are reachable.
	*/
	public static final int findUnreferencedSlot(Page page, Set<Long> objects) {
		// A slot counts as used when its start differs from the next slot's start; returns the
		// first used slot whose id is missing from objects, or -1.
		long pageid = page.getPageId();
		byte[] data = page.getData();
		int nslots = Page.readUnsignedShort(data, 27);
		for (int i = 0; i < nslots; i++) {
			int start = slotStart(data, i);
			int end = slotStart(data, i+1);
			if (end != start) {
				long oid = makeObjectId(pageid, i);
				if (!objects.contains(oid)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Dumps a slot's bytes as lowercase hex, two digits per byte padded with a leading 0; bytes
	 * 0x05 0xAB give 05ab.
	 */
	public static final String toHex(byte[] data, int slot) {
		int start = slotStart(data, slot);
		int end = slotStart(data, slot+1);
		StringBuilder buf = new StringBuilder();
		for (int i = start; i < end; i++) {
			String s = Integer.toHexString(Page.readUnsignedByte(data, i));
			if (s.length() == 1) {
				buf.append('0');
			}
			buf.append(s);
		}
		return buf.toString();
	}
}
