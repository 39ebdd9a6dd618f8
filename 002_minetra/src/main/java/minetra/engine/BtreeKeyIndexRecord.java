/*
 * Stores the header of a B-tree key index as one variable-length record in a page slot, and
 * exposes each field through a pinned public getter, an unpinning public setter and a private
 * read/write pair. Every access first resolves the slot directory entry to the record's start and
 * end. It throws OBJECT_DEAD when the end does not exceed the start, and follows at most one
 * forward marker to a relocated copy. Fields sit back to back after a class-id byte and a flag
 * byte, and flag bits 0x20, 0x10, 0x40 and 0x80 mark four of them as absent. A field's position is
 * therefore found by skipping the stored widths of everything before it, and writers resize a
 * field in place with removeBytes or makeRoom. writeInto and readInto stream the record through
 * chains of continuation objects, so referenced objects are written or read between the fields
 * that point to them.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Field order inside the record is keyType, valueType, valueSize, depth, rootPage, nextPage,
 * prevPage, numberOfKeys, keyTypeListHead, containingIndex, permissionsInternal. The three
 * reference fields store the zigzag-encoded difference between the target object's id and this
 * object's id.
 */
public abstract class BtreeKeyIndexRecord extends BtreeIndex {

   /**
    * Binds the handle to a home page and slot; every accessor below starts from this location and
    * may then follow a forward marker elsewhere.
    */
   public BtreeKeyIndexRecord(Page page, int slot) {
      super(page, slot);
   }

   /**
    * Wraps an existing slot without touching any page bytes, unlike create, which allocates and
    * formats a new record.
    */
   public static BtreeKeyIndex forSlot(Page page, int slot) {
      return new BtreeKeyIndex(page, slot);
   }

   /**
    * Creates a new btree index.
    */
   public static BtreeKeyIndex create(AbstractSegment segment, boolean temporary, int indexType, int keyType, int valueSize) {
      // The session supplies the page allocator, and the segment is the owner the new page is
      // allocated for.
      BaseSession session = segment.getSession();
      // len accumulates the initial record size: two header bytes (class id and flags), the exact
      // width of keyType, and a single reserved byte for most later fields. Each off_ value is the
      // start of a field relative to the record start.
      int len = 2;
      int off_keyType = len;
      // keyType and valueSize are sized with varIntSize because they are written below. Example:
      // if keyType needs 2 bytes, then valueType is at 4 and valueSize starts at 2 + 2 + 1 = 5.
      len += varIntSize(keyType);
      int off_valueType = len;
      len++;
      int off_valueSize = len;
      len += varIntSize(valueSize);
      int off_depth = len;
      len++;
      int off_rootPage = len;
      len++;
      int off_nextPage = len;
      len++;
      int off_prevPage = len;
      len++;
      int off_numberOfKeys = len;
      len++;
      // keyTypeListHead and containingIndex share an offset because the list head starts out
      // absent (flag 0x40 below). containingIndex therefore sits right after numberOfKeys.
      // permissionsInternal is absent as well and gets no byte in len.
      int off_keyTypeListHead = len;
      int off_containingIndex = len;
      len++;
      int off_permissionsInternal = len;
      // Page type 1 is chosen for temporary indexes and 3 otherwise; readInto always allocates
      // type 3.
      int pagetype = temporary ? 1 : 3;
      Page page = session.allocateSegment(segment, pagetype);
      int slotNum = 0;
      // The new record lives in slot 0 of the freshly allocated page. initOwnerPage returns the
      // page bytes laid out for a record of len bytes, and the slot directory entry then gives
      // where that record starts.
      byte[] data = initOwnerPage(page, len, 8);
      int slotOff = slotOffset(data, slotNum);
      int offset = Page.readUnsignedShort(data, slotOff);
      /* class id */
      data[offset] = 0;
      // Masking with 0x7f keeps the class-id byte between 0 and 127, so it can never equal the
      // forward markers -128 or -127 that every accessor tests for.
      data[offset] |= (indexType & 0x7f) << 0;
      /* flags */
      data[offset + 1] = 15;
      // Only keyType and valueSize are written here. valueType, depth, rootPage, nextPage,
      // prevPage, numberOfKeys and containingIndex keep whatever bytes initOwnerPage left in their
      // one-byte places.
      writeVarInt(data, offset + off_keyType, keyType);
      writeVarInt(data, offset + off_valueSize, valueSize);
      /* keyTypeListHead and permissionsInternal are not set */
      data[offset + 1] |= 0x40;
      data[offset + 1] |= 0x80;
      // The returned handle points at the home slot 0, which holds the record directly rather than
      // a forward marker.
      return new BtreeKeyIndex(page, slotNum);
   }

   /**
    * Get value of attribute keyType.
    */
   private int readKeyType() {
      // Readers call flushSession before looking at page bytes. Writers do not; they obtain the
      // bytes through getDataForWrite instead.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      // slotOffset gives the directory entry for this slot. The unsigned short at slotOff is the
      // record's start offset, and the one two bytes before it is the record's end.
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      // An end that is not beyond the start means the slot holds no live record. The lookup then
      // fails with OBJECT_DEAD, naming the class, page number and slot.
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      // A first byte of -128 or -127 means the record was relocated. With -128, the new id is
      // stored after the marker as a zigzag delta from this object's id. With -127, it comes from
      // getForwardedId(). The lookup follows only one hop.
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         // From here on, page, bytes, slot and the start/end pair all refer to the relocated copy,
         // and the field parsing below reads that copy. Example: own id 1000 with a stored delta
         // decoding to -4 targets id 996, whose page and slot come from findPage and slotOf.
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         // The unsigned short at byte 27 of the page bounds the valid slot numbers; the assertion
         // checks the forwarded slot against it.
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // keyType is the first field, so its position is the record start plus the two header bytes,
      // and no width needs to be skipped.
      int pos = offset;
      pos += 2; // class id and flags
      assert pos < len;
      return readVarInt(data, pos);
   }
   /**
    * Get value of property keyType.
    */
   @Override
   public int keyType() {
      // Every public getter here calls pin before reading; the public setters call unpin before
      // writing.
      pin();
      return readKeyType();
   }
   /**
    * Set value of attribute keyType.
    */
   private void writeKeyType(int newKeyType) {
      // Writers locate the record exactly like readers, including the dead-record check and the
      // one-hop forward. Unlike readers, they take writable page bytes and skip flushSession.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // oldlen will hold the field's current encoded width and offset2 its absolute position in
      // data; both drive the resize below.
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      offset2 = pos;
      assert offset2 < len;
      // The field is resized before it is written. Shrinking drops the surplus bytes, growing asks
      // for the missing ones, and equal widths overwrite in place. Example: an old width of 1 and
      // a new width of 3 ask makeRoom for 2 bytes.
      oldlen = varIntSizeAt(data, offset2);
      int newlen = varIntSize(newKeyType);
      if (newlen < oldlen) {
         // Narrowing the field first keeps the following fields adjacent once the shorter encoding
         // is written at offset2.
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         // A true result from makeRoom means the record may now sit elsewhere, so the cached
         // bytes, slot and offsets can be stale and are recomputed from the home slot. On false,
         // the current array and offset2 are still used.
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            // The home slot may itself now hold a forward marker, so the same one-hop resolution
            // is repeated before the field offset is rebuilt.
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      // The value is written only after the field has exactly newlen bytes, so the encoding ends
      // where the next field begins.
      writeVarInt(data, offset2, newKeyType);
   }
   /**
    * Used by readInto to fill the field on a freshly built record, without the unpin step a public
    * setter performs.
    */
   private void setKeyTypeInternal(int value) {
      writeKeyType(value);
   }


   /**
    * Set value of attribute valueType.
    */
   private void writeValueType(int newValueType) {
      // valueType has no public getter or setter here. It is set only through setValueTypeInternal
      // while readInto rebuilds a record.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      // The skip uses the stored width of keyType, so a wider keyType pushes valueType further
      // into the record.
      pos += varIntSizeAt(data, pos); // keyType
      offset2 = pos;
      assert offset2 < len;
      oldlen = varIntSizeAt(data, offset2);
      // Both widths come from the varint helpers. Example: a stored width of 2 and a new width of
      // 1 remove 1 byte before the write.
      int newlen = varIntSize(newValueType);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         // Relocation follows the same rebuild as in writeKeyType; deltaOffset here spans the two
         // header bytes plus keyType.
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarInt(data, offset2, newValueType);
   }
   /**
    * Called from readInto right after setKeyTypeInternal, so keyType already has its final width
    * when valueType is located.
    */
   private void setValueTypeInternal(int value) {
      writeValueType(value);
   }


   /**
    * Get value of attribute valueSize.
    */
   private int readValueSize() {
      // valueSize is the third field; its position is found by skipping the stored widths of
      // keyType and valueType.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      assert pos < len;
      // Example: if keyType takes 1 byte and valueType 2, valueSize is read at start + 2 + 1 + 2 =
      // start + 5.
      return readVarInt(data, pos);
   }
   public int getValueSize() {
      pin();
      return readValueSize();
   }
   /**
    * Set value of attribute valueSize.
    */
   private void writeValueSize(int newValueSize) {
      // Writes the field that create sizes exactly. Later rewrites may still widen or narrow it
      // through the resize logic below.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      offset2 = pos;
      assert offset2 < len;
      oldlen = varIntSizeAt(data, offset2);
      // A value whose encoding is as wide as the stored one takes neither branch and is
      // overwritten in place at offset2.
      int newlen = varIntSize(newValueSize);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarInt(data, offset2, newValueSize);
   }
   /**
    * Used by readInto, which reserves one byte for valueSize; a wider value grows that byte here.
    */
   private void setValueSizeInternal(int value) {
      writeValueSize(value);
   }


   /**
    * Get value of attribute depth.
    */
   private int readDepth() {
      // depth is the fourth varint, found after skipping keyType, valueType and valueSize.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      assert pos < len;
      // Returns the decoded varint; a record created by create holds whatever byte initOwnerPage
      // left here until a depth is written.
      return readVarInt(data, pos);
   }
   /**
    * Get value of property depth.
    */
   @Override
   public int getDepth() {
      // Pins, then returns the depth stored in the resolved record.
      pin();
      return readDepth();
   }
   /**
    * Set value of attribute depth.
    */
   private void writeDepth(int newDepth) {
      // Resizes and rewrites depth in the resolved record; every field after it shifts when its
      // width changes.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      offset2 = pos;
      assert offset2 < len;
      oldlen = varIntSizeAt(data, offset2);
      // newlen comes from the value about to be written, while oldlen came from the bytes already
      // stored at offset2.
      int newlen = varIntSize(newDepth);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         // Relocation rebuilds offset2 from deltaOffset, which here covers the header and the
         // first three varints.
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarInt(data, offset2, newDepth);
   }
   /**
    * Unpins, then stores the new depth through writeDepth.
    */
   @Override
   public void setTreeDepth(int newDepth) {
      unpin();
      writeDepth(newDepth);
   }
   /**
    * Used by readInto after valueSize has been written, so the skip in writeDepth lands on depth's
    * reserved byte.
    */
   private void setDepthInternal(int value) {
      writeDepth(value);
   }


   /**
    * Get value of attribute rootPage.
    */
   private long readRootPage() {
      // rootPage is the first long field, located after the four leading varints.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      assert pos < len;
      // rootPage is read with readVarLong rather than readVarInt because it holds a long.
      return readVarLong(data, pos);
   }
   @Override
   public long getRootPage() {
      // Returns the root page stored in the resolved record, after pin.
      pin();
      return readRootPage();
   }
   /**
    * Set value of attribute rootPage.
    */
   private void writeRootPage(long newRootPage) {
      // Rewrites rootPage; width measurements switch to varLongSizeAt and varLongSize for this
      // long field.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      offset2 = pos;
      assert offset2 < len;
      // Example: a stored width of 1 and a new page number needing 4 bytes ask makeRoom for 3
      // bytes at offset2.
      oldlen = varLongSizeAt(data, offset2);
      int newlen = varLongSize(newRootPage);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         // After a move, offset2 is rebuilt from the field's distance to the record start, not
         // from the old absolute position.
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarLong(data, offset2, newRootPage);
   }
   @Override
   public void setTreeRootPage(long newRootPage) {
      // Unpins, then stores the new root page number.
      unpin();
      writeRootPage(newRootPage);
   }
   /**
    * Used by readInto, which reads rootPage with readLong before passing it here.
    */
   private void setRootPageInternal(long value) {
      writeRootPage(value);
   }

   /**
    * Get value of attribute nextPage; -1 when the flag 0x20 marks it as unset.
    */
   private long readNextPage() {
      // nextPage is optional: flag 0x20 marks it as having no bytes in the record.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // The flag is taken from the resolved record, after any forward, because the target copy
      // carries its own flag byte. writeNextPage turns -1 into this flag, so a stored -1 never
      // appears.
      if ((data[offset + 1] & 0x20) != 0) {
         return -1L;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      // When present, nextPage sits directly after rootPage.
      pos += varLongSizeAt(data, pos); // rootPage
      assert pos < len;
      return readVarLong(data, pos);
   }
   @Override
   public long getStorageSize() {
      // Returns the stored nextPage field as readNextPage produces it, including -1 when flag 0x20
      // is set.
      pin();
      return readNextPage();
   }
   /**
    * Set value of attribute nextPage; -1 marks it as unset.
    */
   private void writeNextPage(long newNextPage) {
      // Handles three cases: adding a value to an absent field, resizing a present one, and
      // removing it when the new value is -1.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // offset2 stays 0 while the field has no bytes. A real position is at least the record start
      // plus 2, so 0 cannot be confused with one.
      int oldlen = 0;
      int offset2 = 0;
      // If the field is absent, its flag is cleared at once and oldlen stays 0. If it is present,
      // its position and current width are measured instead.
      if ((data[offset + 1] & 0x20) != 0) {
         data[offset + 1] &= ~0x20;
      } else {
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         offset2 = pos;
         assert offset2 < len;
         oldlen = varLongSizeAt(data, offset2);
      }
      // -1 sets the flag again and drops any stored bytes. If the field was already absent, oldlen
      // is 0, nothing is removed, and the flag ends where it started.
      if (newNextPage == -1L) {
         data[offset + 1] |= 0x20;
         if (oldlen != 0) {
            removeBytes(data, slot, offset2, oldlen);
         }
      } else {
         // The position of nextPage depends only on the five leading fields, so clearing 0x20
         // earlier does not affect it.
         if (offset2 == 0) {
            /* the field was unset before; compute where it goes */
            int pos = offset;
            pos += 2; // class id and flags
            pos += varIntSizeAt(data, pos); // keyType
            pos += varIntSizeAt(data, pos); // valueType
            pos += varIntSizeAt(data, pos); // valueSize
            pos += varIntSizeAt(data, pos); // depth
            pos += varLongSizeAt(data, pos); // rootPage
            offset2 = pos;
         }
         // When the field was absent, oldlen is 0. Example: a value needing 2 bytes then asks
         // makeRoom for 2 bytes at the computed position.
         int newlen = varLongSize(newNextPage);
         if (newlen < oldlen) {
            removeBytes(data, slot, offset2, oldlen - newlen);
         } else if (newlen > oldlen) {
            if (makeRoom(data, slot, offset2, newlen - oldlen)) {
               // the record may have moved; locate it again
               final int deltaOffset = offset2 - offset;
               slotPage = getPage();
               data = slotPage.getDataForWrite();
               slot = getSlot();
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               if (len <= offset) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD,
                       getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[offset] <= -127) {
                  long refPageId = data[offset] == -128
                       ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                       : getForwardedId();
                  slotPage = findPage(refPageId);
                  data = slotPage.getDataForWrite();
                  slot = slotOf(refPageId);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  slotOff = slotOffset(data, slot);
                  offset = Page.readUnsignedShort(data, slotOff);
                  len = Page.readUnsignedShort(data, slotOff - 2);
                  assert len > offset;
               }
               offset2 = offset + deltaOffset;
            }
         }
         // The flag is already clear at this point, so a reader reaching this position will decode
         // the value just written.
         writeVarLong(data, offset2, newNextPage);
      }
   }
   @Override
   public void setEntryCount(long newNextPage) {
      // Unpins, then stores the value as the record's nextPage field; -1 makes the field absent.
      unpin();
      writeNextPage(newNextPage);
   }
   /**
    * readInto calls this only when the streamed flags have 0x20 clear, so one byte was reserved
    * for it.
    */
   private void setNextPageInternal(long value) {
      writeNextPage(value);
   }


   /**
    * Get value of attribute prevPage; -1 when the flag 0x10 marks it as unset.
    */
   private long readPrevPage() {
      // prevPage is optional, governed by flag 0x10, and follows nextPage.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // Flag 0x10 set means no bytes are stored, and the reader reports -1.
      if ((data[offset + 1] & 0x10) != 0) {
         return -1L;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      // nextPage's bytes are skipped only when present, so prevPage's position depends on flag
      // 0x20 as well as on the leading fields.
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      assert pos < len;
      return readVarLong(data, pos);
   }
   @Override
   public long getStorageCount() {
      // Returns the stored prevPage field, or -1 when flag 0x10 is set.
      pin();
      return readPrevPage();
   }
   /**
    * Set value of attribute prevPage; -1 marks it as unset.
    */
   private void writePrevPage(long newPrevPage) {
      // Mirrors writeNextPage for flag 0x10; the position also depends on whether nextPage
      // currently has bytes.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      // Clearing 0x10 affects neither the skip over nextPage nor any earlier field, so the
      // position computed later is unchanged by it.
      if ((data[offset + 1] & 0x10) != 0) {
         data[offset + 1] &= ~0x10;
      } else {
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         if ((data[offset + 1] & 0x20) == 0) {
            pos += varLongSizeAt(data, pos); // nextPage
         }
         offset2 = pos;
         assert offset2 < len;
         oldlen = varLongSizeAt(data, offset2);
      }
      // Example: a present prevPage of width 2 set to -1 gets flag 0x10, and both bytes are
      // removed, so numberOfKeys moves 2 bytes closer to the start.
      if (newPrevPage == -1L) {
         data[offset + 1] |= 0x10;
         if (oldlen != 0) {
            removeBytes(data, slot, offset2, oldlen);
         }
      } else {
         // Reached only when the field was absent; the position is computed with the current 0x20
         // flag, since nextPage may or may not precede it.
         if (offset2 == 0) {
            /* the field was unset before; compute where it goes */
            int pos = offset;
            pos += 2; // class id and flags
            pos += varIntSizeAt(data, pos); // keyType
            pos += varIntSizeAt(data, pos); // valueType
            pos += varIntSizeAt(data, pos); // valueSize
            pos += varIntSizeAt(data, pos); // depth
            pos += varLongSizeAt(data, pos); // rootPage
            if ((data[offset + 1] & 0x20) == 0) {
               pos += varLongSizeAt(data, pos); // nextPage
            }
            offset2 = pos;
         }
         // With an absent field, oldlen is 0, so any nonzero newlen goes through makeRoom.
         int newlen = varLongSize(newPrevPage);
         if (newlen < oldlen) {
            removeBytes(data, slot, offset2, oldlen - newlen);
         } else if (newlen > oldlen) {
            if (makeRoom(data, slot, offset2, newlen - oldlen)) {
               // the record may have moved; locate it again
               final int deltaOffset = offset2 - offset;
               slotPage = getPage();
               data = slotPage.getDataForWrite();
               slot = getSlot();
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               if (len <= offset) {
                  throw new MinetraException(MinetraException.OBJECT_DEAD,
                       getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[offset] <= -127) {
                  long refPageId = data[offset] == -128
                       ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                       : getForwardedId();
                  slotPage = findPage(refPageId);
                  data = slotPage.getDataForWrite();
                  slot = slotOf(refPageId);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  slotOff = slotOffset(data, slot);
                  offset = Page.readUnsignedShort(data, slotOff);
                  len = Page.readUnsignedShort(data, slotOff - 2);
                  assert len > offset;
               }
               offset2 = offset + deltaOffset;
            }
         }
         // The write lands after the resize and any relocation, at offset2 relative to the current
         // record start.
         writeVarLong(data, offset2, newPrevPage);
      }
   }
   @Override
   public void setPageCount(long newPrevPage) {
      // Unpins, then stores the value as prevPage; -1 makes the field absent.
      unpin();
      writePrevPage(newPrevPage);
   }
   /**
    * readInto calls this only when flag 0x10 was clear in the stream.
    */
   private void setPrevPageInternal(long value) {
      writePrevPage(value);
   }

   /**
    * Get value of attribute numberOfKeys.
    */
   private int readNumberOfKeys() {
      // numberOfKeys is always present; its position depends on the 0x20 and 0x10 flags.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      // prevPage's bytes are skipped only when flag 0x10 is clear, matching the layout that
      // writePrevPage maintains.
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      assert pos < len;
      // Example: with both optional page links absent, numberOfKeys follows rootPage directly.
      return readVarInt(data, pos);
   }
   public int getNumberOfKeys() {
      // Pins, then returns the key count stored in the resolved record.
      pin();
      return readNumberOfKeys();
   }
   /**
    * Set value of attribute numberOfKeys.
    */
   private void writeNumberOfKeys(int newNumberOfKeys) {
      // Rewrites numberOfKeys as a varint; both optional page links are skipped according to their
      // flags.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      offset2 = pos;
      assert offset2 < len;
      oldlen = varIntSizeAt(data, offset2);
      // Growing the count across a width boundary shifts keyTypeListHead, containingIndex and
      // permissionsInternal by the extra bytes.
      int newlen = varIntSize(newNumberOfKeys);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarInt(data, offset2, newNumberOfKeys);
   }
   public void setNumberOfKeys(int newNumberOfKeys) {
      // Unpins, then stores the new key count.
      unpin();
      writeNumberOfKeys(newNumberOfKeys);
   }
   /**
    * Used by readInto after the optional page links, so their widths are final when numberOfKeys
    * is located.
    */
   private void setNumberOfKeysInternal(int value) {
      writeNumberOfKeys(value);
   }

   /**
    * Get value of attribute keyTypeListHead; null when the flag 0x40 marks it as unset.
    */
   private KeyTypeEntry readKeyTypeListHead() {
      // keyTypeListHead is an optional reference guarded by flag 0x40; the stored bytes are a
      // relative id, not a page number.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // Flag 0x40 set means no reference is stored, and null is returned without decoding
      // anything.
      if ((data[offset + 1] & 0x40) != 0) {
         return null;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      // The list head follows numberOfKeys, whose current width is skipped here.
      pos += varIntSizeAt(data, pos); // numberOfKeys
      assert pos < len;
      // The stored varlong is zigzag-decoded into a signed difference from this object's id, and
      // their sum is the target id. Example: own id 500 and a decoded difference of 7 give id 507,
      // whose page and slot build the entry.
      final long value = readVarLong(data, pos);
      final long diff = zigzagDecode(value);
      final long objectId = getObjectId() + diff;
      Page idPage = findPage(objectId);
      int slotNum = slotOf(objectId);
      return KeyTypeEntry.create(idPage, slotNum);
   }
   /**
    * Get value of property rootNode.
    */
   @Override
   public KeyTypeEntry getRootNode() {
      // Pins, then returns the keyTypeListHead entry, or null when flag 0x40 is set.
      pin();
      return readKeyTypeListHead();
   }
   /**
    * Read without pin, used by collectReferences.
    */
   private KeyTypeEntry loadKeyTypeListHead() {
      return readKeyTypeListHead();
   }
   /**
    * Set value of attribute keyTypeListHead; null marks it as unset.
    */
   private void writeKeyTypeListHead(KeyTypeEntry newKeyTypeListHead) {
      // Stores or clears the list-head reference; the handling of the 0x40 flag follows the same
      // pattern as the optional page links.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      // Clearing 0x40 comes first; if the new value is null, the branch below sets the flag again.
      if ((data[offset + 1] & 0x40) != 0) {
         data[offset + 1] &= ~0x40;
      } else {
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         if ((data[offset + 1] & 0x20) == 0) {
            pos += varLongSizeAt(data, pos); // nextPage
         }
         if ((data[offset + 1] & 0x10) == 0) {
            pos += varLongSizeAt(data, pos); // prevPage
         }
         pos += varIntSizeAt(data, pos); // numberOfKeys
         offset2 = pos;
         assert offset2 < len;
         oldlen = varLongSizeAt(data, offset2);
      }
      // null restores flag 0x40 and removes any stored bytes. Returning early means no id
      // difference is computed.
      if (newKeyTypeListHead == null) {
         data[offset + 1] |= 0x40;
         if (oldlen != 0) {
            removeBytes(data, slot, offset2, oldlen);
         }
         return;
      }
      // The reference is stored as the zigzag-encoded difference between the target's id and this
      // object's id. The assertion forbids a self-reference; a difference of 0 would encode as 0,
      // the value containingIndex uses for null.
      long diff = newKeyTypeListHead.getObjectId() - getObjectId();
      assert diff != 0L : diff;
      long newValue = zigzagEncode(diff);
      // Reached when the field had no bytes: the position after numberOfKeys is computed now, with
      // 0x40 already cleared.
      if (offset2 == 0) {
         /* the field was unset before; compute where it goes */
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         if ((data[offset + 1] & 0x20) == 0) {
            pos += varLongSizeAt(data, pos); // nextPage
         }
         if ((data[offset + 1] & 0x10) == 0) {
            pos += varLongSizeAt(data, pos); // prevPage
         }
         pos += varIntSizeAt(data, pos); // numberOfKeys
         offset2 = pos;
      }
      // The width is measured on the encoded difference, not on the raw target id.
      int newlen = varLongSize(newValue);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarLong(data, offset2, newValue);
   }
   @Override
   public void attachBtreeNode(KeyTypeEntry newKeyTypeListHead) {
      // Unpins, then stores the entry as the keyTypeListHead reference; null makes the field
      // absent.
      unpin();
      writeKeyTypeListHead(newKeyTypeListHead);
   }
   /**
    * Used by readInto and by the deserializer continuation through storeKeyTypeListHeadOf, without
    * an unpin call.
    */
   private void storeKeyTypeListHead(KeyTypeEntry newKeyTypeListHead) {
      writeKeyTypeListHead(newKeyTypeListHead);
   }

   /**
    * Get value of attribute containingIndex; a stored 0 means null.
    */
   private IndexBase readContainingIndex() {
      // containingIndex has no flag bit and always occupies bytes after the optional list head.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      pos += varIntSizeAt(data, pos); // numberOfKeys
      // The list head is skipped only when 0x40 is clear, so containingIndex's position follows
      // whether a reference is stored.
      if ((data[offset + 1] & 0x40) == 0) {
         pos += varLongSizeAt(data, pos); // keyTypeListHead
      }
      assert pos < len;
      final long value = readVarLong(data, pos);
      // Stored 0 is the null encoding. Writers assert a nonzero difference, so a real reference
      // never encodes to 0.
      if (value == 0L) {
         return null;
      }
      final long diff = zigzagDecode(value);
      final long objectId = getObjectId() + diff;
      Page idPage = findPage(objectId);
      int slotNum = slotOf(objectId);
      // IndexBase.open builds the handle at the target's page and slot.
      return IndexBase.open(idPage, slotNum);
   }
   /**
    * Get value of property cursor.
    */
   @Override
   public IndexBase getCursor() {
      // Pins, then returns the containingIndex reference, or null when 0 is stored.
      pin();
      return readContainingIndex();
   }
   /**
    * Read without pin, used by collectReferences.
    */
   private IndexBase loadContainingIndex() {
      return readContainingIndex();
   }
   /**
    * Set value of attribute containingIndex; null is stored as 0.
    */
   private void writeContainingIndex(IndexBase newContainingIndex) {
      // Unlike the optional references, null does not change any flag here; it writes the value 0
      // into the field.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      pos += varIntSizeAt(data, pos); // numberOfKeys
      if ((data[offset + 1] & 0x40) == 0) {
         pos += varLongSizeAt(data, pos); // keyTypeListHead
      }
      offset2 = pos;
      assert offset2 < len;
      oldlen = varLongSizeAt(data, offset2);
      // Example: own id 200 and target id 197 give a difference of -3, which is zigzag-encoded
      // before it is stored; null always gives 0.
      long newValue;
      if (newContainingIndex == null) {
         newValue = 0L;
      } else {
         long diff = newContainingIndex.getObjectId() - getObjectId();
         assert diff != 0L : diff;
         newValue = zigzagEncode(diff);
      }
      // A change between null and a reference can change the field's width, which goes through the
      // same resize and relocation path.
      int newlen = varLongSize(newValue);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarLong(data, offset2, newValue);
   }
   public void setContainingIndex(IndexBase newContainingIndex) {
      // Unpins, then stores the reference; null is written as 0.
      unpin();
      writeContainingIndex(newContainingIndex);
   }
   /**
    * Used by storeContainingIndexOf from the deserializer continuation, without the unpin call.
    */
   private void storeContainingIndex(IndexBase newContainingIndex) {
      writeContainingIndex(newContainingIndex);
   }

   /**
    * Get value of attribute permissionsInternal; null when the flag 0x80 marks it as unset.
    */
   private PageSlotEntry readPermissionsInternal() {
      // permissionsInternal is the last field, optional under flag 0x80.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // Flag 0x80 set means no reference is stored, and null is returned.
      if ((data[offset + 1] & 0x80) != 0) {
         return null;
      }
      int pos = offset;
      pos += 2; // class id and flags
      pos += varIntSizeAt(data, pos); // keyType
      pos += varIntSizeAt(data, pos); // valueType
      pos += varIntSizeAt(data, pos); // valueSize
      pos += varIntSizeAt(data, pos); // depth
      pos += varLongSizeAt(data, pos); // rootPage
      if ((data[offset + 1] & 0x20) == 0) {
         pos += varLongSizeAt(data, pos); // nextPage
      }
      if ((data[offset + 1] & 0x10) == 0) {
         pos += varLongSizeAt(data, pos); // prevPage
      }
      pos += varIntSizeAt(data, pos); // numberOfKeys
      if ((data[offset + 1] & 0x40) == 0) {
         pos += varLongSizeAt(data, pos); // keyTypeListHead
      }
      // containingIndex is always skipped, since it always has bytes.
      pos += varLongSizeAt(data, pos); // containingIndex
      assert pos < len;
      // Unlike containingIndex, a stored value here has no 0 case; it is always decoded into a
      // relative id and an entry.
      final long value = readVarLong(data, pos);
      final long diff = zigzagDecode(value);
      final long objectId = getObjectId() + diff;
      Page idPage = findPage(objectId);
      int slotNum = slotOf(objectId);
      return PageSlotEntry.create(idPage, slotNum);
   }
   @Override
   public PageSlotEntry getExtraPermissions() {
      // Calls readPermissionsInternal directly, with no pin call before it.
      return readPermissionsInternal();
   }

   /**
    * Set value of attribute permissionsInternal; null marks it as unset.
    */
   private void writePermissionsInternal(PageSlotEntry newPermissionsInternal) {
      // Stores or clears the trailing permissions reference, using flag 0x80 the same way
      // writeKeyTypeListHead uses 0x40.
      Page slotPage = getPage();
      byte[] data = slotPage.getDataForWrite();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getDataForWrite();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      int oldlen = 0;
      int offset2 = 0;
      // If the field was absent, 0x80 is cleared now; otherwise its current position and width are
      // measured after every earlier field.
      if ((data[offset + 1] & 0x80) != 0) {
         data[offset + 1] &= ~0x80;
      } else {
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         if ((data[offset + 1] & 0x20) == 0) {
            pos += varLongSizeAt(data, pos); // nextPage
         }
         if ((data[offset + 1] & 0x10) == 0) {
            pos += varLongSizeAt(data, pos); // prevPage
         }
         pos += varIntSizeAt(data, pos); // numberOfKeys
         if ((data[offset + 1] & 0x40) == 0) {
            pos += varLongSizeAt(data, pos); // keyTypeListHead
         }
         pos += varLongSizeAt(data, pos); // containingIndex
         offset2 = pos;
         assert offset2 < len;
         oldlen = varLongSizeAt(data, offset2);
      }
      // null sets 0x80 and removes the stored bytes; since this is the last field, no later field
      // shifts.
      if (newPermissionsInternal == null) {
         data[offset + 1] |= 0x80;
         if (oldlen != 0) {
            removeBytes(data, slot, offset2, oldlen);
         }
         return;
      }
      // The same self-reference assertion and zigzag encoding as for the list head.
      long diff = newPermissionsInternal.getObjectId() - getObjectId();
      assert diff != 0L : diff;
      long newValue = zigzagEncode(diff);
      if (offset2 == 0) {
         /* the field was unset before; compute where it goes */
         int pos = offset;
         pos += 2; // class id and flags
         pos += varIntSizeAt(data, pos); // keyType
         pos += varIntSizeAt(data, pos); // valueType
         pos += varIntSizeAt(data, pos); // valueSize
         pos += varIntSizeAt(data, pos); // depth
         pos += varLongSizeAt(data, pos); // rootPage
         if ((data[offset + 1] & 0x20) == 0) {
            pos += varLongSizeAt(data, pos); // nextPage
         }
         if ((data[offset + 1] & 0x10) == 0) {
            pos += varLongSizeAt(data, pos); // prevPage
         }
         pos += varIntSizeAt(data, pos); // numberOfKeys
         if ((data[offset + 1] & 0x40) == 0) {
            pos += varLongSizeAt(data, pos); // keyTypeListHead
         }
         // The position always skips containingIndex, and skips the list head only when 0x40 is
         // clear.
         pos += varLongSizeAt(data, pos); // containingIndex
         offset2 = pos;
      }
      int newlen = varLongSize(newValue);
      if (newlen < oldlen) {
         removeBytes(data, slot, offset2, oldlen - newlen);
      } else if (newlen > oldlen) {
         if (makeRoom(data, slot, offset2, newlen - oldlen)) {
            // the record may have moved; locate it again
            final int deltaOffset = offset2 - offset;
            slotPage = getPage();
            data = slotPage.getDataForWrite();
            slot = getSlot();
            slotOff = slotOffset(data, slot);
            offset = Page.readUnsignedShort(data, slotOff);
            len = Page.readUnsignedShort(data, slotOff - 2);
            if (len <= offset) {
               throw new MinetraException(MinetraException.OBJECT_DEAD,
                    getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (data[offset] <= -127) {
               long refPageId = data[offset] == -128
                    ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
                    : getForwardedId();
               slotPage = findPage(refPageId);
               data = slotPage.getDataForWrite();
               slot = slotOf(refPageId);
               assert slot < Page.readUnsignedShort(data, 27) : slot;
               slotOff = slotOffset(data, slot);
               offset = Page.readUnsignedShort(data, slotOff);
               len = Page.readUnsignedShort(data, slotOff - 2);
               assert len > offset;
            }
            offset2 = offset + deltaOffset;
         }
      }
      writeVarLong(data, offset2, newValue);
   }
   @Override
   public void setExtraPermission(PageSlotEntry newPermissionsInternal) {
      // Writes without an unpin call; the permissions deserializer continuation also calls this.
      writePermissionsInternal(newPermissionsInternal);
   }

   /**
    * Serializes the fields of this instance up to the keyTypeListHead and pushes
    * continuations for the referenced objects and the remaining fields.
    */
   @Override
   public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
      // The owning segment's id goes first, so readInto can resolve the segment with getNodeById
      // before allocating a page.
      serializer.writeString(getSegment().getId());
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      int len = Page.readUnsignedShort(data, slotOff - 2);
      if (len <= offset) {
         throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      // writeInto resolves forwards like the accessors, but reads page bytes without a
      // flushSession call.
      if (data[offset] <= -127) {
         // the record has been moved to another slot
         long refPageId = data[offset] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, offset + 1))
              : getForwardedId();
         slotPage = findPage(refPageId);
         data = slotPage.getData();
         slot = slotOf(refPageId);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         slotOff = slotOffset(data, slot);
         offset = Page.readUnsignedShort(data, slotOff);
         len = Page.readUnsignedShort(data, slotOff - 2);
         assert len > offset;
      }
      // The class-id and flag bytes go out verbatim; readInto copies both straight into the new
      // record header.
      int pos = offset;
      int classId = data[pos];
      serializer.writeByte((byte) classId);
      pos++;
      int flagBits = data[pos];
      serializer.writeByte((byte) flagBits);
      pos++;
      assert pos < len;
      // Scalar fields are copied as their stored bytes, measured with varIntSizeAt or
      // varLongSizeAt, without decoding.
      int keyTypeLen = varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, keyTypeLen);
      pos += keyTypeLen;
      assert pos < len;
      int valueTypeLen = varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, valueTypeLen);
      pos += valueTypeLen;
      assert pos < len;
      int valueSizeLen = varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, valueSizeLen);
      pos += valueSizeLen;
      assert pos < len;
      int depthLen = varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, depthLen);
      pos += depthLen;
      assert pos < len;
      int rootPageLen = varLongSizeAt(data, pos);
      serializer.writeBytes(data, pos, rootPageLen);
      pos += rootPageLen;
      // An optional field is emitted only when its flag is clear; readInto checks the same flags
      // in the same order.
      if ((data[offset + 1] & 0x20) == 0) {
         assert pos < len;
         int nextPageLen = varLongSizeAt(data, pos);
         serializer.writeBytes(data, pos, nextPageLen);
         pos += nextPageLen;
      }
      if ((data[offset + 1] & 0x10) == 0) {
         assert pos < len;
         int prevPageLen = varLongSizeAt(data, pos);
         serializer.writeBytes(data, pos, prevPageLen);
         pos += prevPageLen;
      }
      assert pos < len;
      int numberOfKeysLen = varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, numberOfKeysLen);
      pos += numberOfKeysLen;
      // When the list head is present, its relative reference is decoded to an entry. The
      // continuation that resumes past it is pushed first, and the ObjectTypeWriter for the entry
      // is pushed on top of it. On the reading side, readInto likewise pushes a
      // SerializedStackEntry above its continuation.
      if ((data[offset + 1] & 0x40) == 0) {
         final long value = readVarLong(data, pos);
         pos += varLongSize(value);
         final long diff = zigzagDecode(value);
         final long id = getObjectId() + diff;
         Page idPage = findPage(id);
         int slotNum = slotOf(id);
         KeyTypeEntry keyTypeListHead = KeyTypeEntry.create(idPage, slotNum);
         stack = new SerializerContinuationKeyTypeListHead(slotPage, offset, len, pos, stack);
         stack = new ObjectTypeWriter(keyTypeListHead, stack);
      } else {
         // With the list head absent, the continuation is seeded with pos, which then points at
         // containingIndex.
         stack = new SerializerContinuationKeyTypeListHead(slotPage, offset, len, pos, stack);
      }
      // Fields after numberOfKeys are handled by the returned continuations rather than in this
      // call.
      return stack;
   }

   /**
    * Creates a new record from the stream and pushes continuations that read
    * the referenced objects and the remaining fields.
    */
   @Override
   public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
      // Resolves the segment id written by writeInto back to the segment that will own the new
      // page.
      String segmentId = deserializer.readString();
      AbstractSegment segment = deserializer.getNodeById(segmentId);
      // Two header bytes are read: flags[0] is the class-id byte and flags[1] the flag byte. Both
      // are copied verbatim into the new record.
      int numflags = 2;
      byte[] flags = new byte[numflags];
      for (int i = 0; i < numflags; i++) {
         flags[i] = deserializer.readByte();
      }
      BaseSession session = deserializer.getTypeSystem();
      /* one byte per present field; the setters below grow the fields as needed */
      int len = 2;
      // One byte is reserved for each present field. Example: with all four optional flags clear
      // the record starts at 2 + 11 = 13 bytes; with 0x20 and 0x40 set it starts at 11.
      len++; // keyType
      len++; // valueType
      len++; // valueSize
      len++; // depth
      len++; // rootPage
      if ((flags[1] & 0x20) == 0) {
         len++; // nextPage
      }
      if ((flags[1] & 0x10) == 0) {
         len++; // prevPage
      }
      len++; // numberOfKeys
      if ((flags[1] & 0x40) == 0) {
         len++; // keyTypeListHead
      }
      len++; // containingIndex
      if ((flags[1] & 0x80) == 0) {
         len++; // permissionsInternal
      }
      // The page type is always 3 here, whatever the streamed index was.
      int pagetype = 3;
      Page page = session.allocateSegment(segment, pagetype);
      int slot = 0;
      byte[] data = initOwnerPage(page, len, 8);
      int slotOff = slotOffset(data, slot);
      int offset = Page.readUnsignedShort(data, slotOff);
      // The header bytes are placed before any setter runs, because every setter reads the flag
      // bits at offset + 1 to find its field.
      for (int i = 0; i < numflags; i++) {
         data[offset + i] = flags[i];
      }
      // setLocation binds this instance to the new slot, so the private setters, which start from
      // getPage and getSlot, address the new record.
      setLocation(page, slot);
      // pushOwner is matched by popOwner in the last deserializer continuation, after all
      // references and extras have been read.
      deserializer.pushOwner(this);
      // Values arrive in field order, and each setter grows its single reserved byte as needed.
      // Every field therefore has its final width before the next one is located.
      int keyType = deserializer.readInt();
      setKeyTypeInternal(keyType);
      int valueType = deserializer.readInt();
      setValueTypeInternal(valueType);
      int valueSize = deserializer.readInt();
      setValueSizeInternal(valueSize);
      int depth = deserializer.readInt();
      setDepthInternal(depth);
      long rootPage = deserializer.readLong();
      setRootPageInternal(rootPage);
      if ((flags[1] & 0x20) == 0) {
         long nextPage = deserializer.readLong();
         setNextPageInternal(nextPage);
      }
      if ((flags[1] & 0x10) == 0) {
         long prevPage = deserializer.readLong();
         setPrevPageInternal(prevPage);
      }
      int numberOfKeys = deserializer.readInt();
      setNumberOfKeysInternal(numberOfKeys);
      // A marker of -128 means no list head, so storeKeyTypeListHead(null) turns the flag-clear
      // field into an absent one. Any other byte is a type for an unplaced entry (null page, slot
      // 0), which the SerializedStackEntry pushed above the continuation fills.
      if ((flags[1] & 0x40) == 0) {
         int type = deserializer.readByte();
         if (type == -128) {
            storeKeyTypeListHead(null);
            stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
         } else {
            KeyTypeEntry keyTypeListHead = KeyTypeEntry.createTyped(null, 0, type);
            stack = new DeserializerContinuationKeyTypeListHead(keyTypeListHead, flags, stack);
            stack = new SerializedStackEntry(keyTypeListHead, stack);
         }
      } else {
         // With 0x40 set the stream carries no list-head marker, and the continuation moves
         // straight on to containingIndex.
         stack = new DeserializerContinuationKeyTypeListHead(null, flags, stack);
      }
      // Reading resumes from the returned chain; containingIndex and permissionsInternal are still
      // unwritten at this point.
      return stack;
   }

   /**
    * Collect references in this instance.
    *@param toBeVisited ids of the objects already visited
    *@param objects collection that receives children and attached objects
    */
   @Override
   public void collectReferences(Set<Long> toBeVisited, Collection<PersistentObject> objects) {
      // Pages are collected first, then the three references, each passed to collectObject as
      // returned, even when null; collectChildren runs last.
      collectAllPages(toBeVisited);
      KeyTypeEntry keyTypeListHead = loadKeyTypeListHead();
      collectObject(toBeVisited, objects, keyTypeListHead);
      IndexBase containingIndex = loadContainingIndex();
      collectObject(toBeVisited, objects, containingIndex);
      // Goes through the public getter, which does not pin, to reach the permissions reference.
      PageSlotEntry permissions = getExtraPermissions();
      collectObject(toBeVisited, objects, permissions);
      collectChildren(toBeVisited, objects);
   }

   /**
    * Static forwards to base-class helpers, called from the inner continuation classes.
    * readLong/readLongFrom, encodedLength/encodedSize, decodeDelta/decodeRelative, pageOf/pageAt
    * and slotOfId/slotAt each forward to the same helper.
    */
   public static long readLong(byte[] data, int offset) {
      return readVarLong(data, offset);
   }

   public static int encodedLength(long value) {
      return varLongSize(value);
   }

   public static long decodeDelta(long diff) {
      return zigzagDecode(diff);
   }

   /**
    * findPage is an instance method, so the page lookup needs the record instance as well as the
    * id.
    */
   public static Page pageOf(BtreeKeyIndexRecord instance, long id) {
      return instance.findPage(id);
   }

   public static int slotOfId(long id) {
      return slotOf(id);
   }

   public static long readLongFrom(byte[] data, int position) {
      return readVarLong(data, position);
   }

   public static int encodedSize(long value) {
      return varLongSize(value);
   }

   public static long decodeRelative(long diff) {
      return zigzagDecode(diff);
   }

   public static Page pageAt(BtreeKeyIndexRecord instance, long id) {
      return instance.findPage(id);
   }

   public static int slotAt(long id) {
      return slotOf(id);
   }

   /**
    * writeNode and readNode run writeAttributes and readAttributes at the end of the two
    * continuation chains, after writeExtra and readExtra.
    */
   public static void writeNode(BtreeKeyIndexRecord instance, Serializer serializer) throws IOException {
      instance.writeAttributes(serializer);
   }

   /**
    * These let the continuations store references through the private setters, without the unpin
    * call of the public ones.
    */
   public static void storeKeyTypeListHeadOf(BtreeKeyIndexRecord o, KeyTypeEntry keyTypeListHead) {
      o.storeKeyTypeListHead(keyTypeListHead);
   }

   public static void storeContainingIndexOf(BtreeKeyIndexRecord o, IndexBase containingIndex) {
      o.storeContainingIndex(containingIndex);
   }

   public static void readNode(BtreeKeyIndexRecord instance, BinaryDeserializer deserializer) throws IOException {
      instance.readAttributes(deserializer);
   }

   /**
    * Last deserializer step: it stores the permissions entry if one was read, then reads extras
    * and attributes, and pops the owner that readInto pushed.
    */
   private class DeserializerContinuationPermissionsInternal extends Continuation {
      private final PageSlotEntry permissionsInternal;
      private final byte[] flags;

      public DeserializerContinuationPermissionsInternal(PageSlotEntry value, byte[] flags, Continuation stack) {
         super(stack);
         this.permissionsInternal = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
         // Only an entry that was read is stored; with null, nothing is written to the permissions
         // field.
         if (permissionsInternal != null) {
            BtreeKeyIndexRecord.this.setExtraPermission(permissionsInternal);
         }
         // readExtra comes before readNode, matching writeExtra before writeNode on the
         // serializing side.
         BtreeKeyIndexRecord.this.readExtra(deserializer);
         BtreeKeyIndexRecord.readNode(BtreeKeyIndexRecord.this, deserializer);
         deserializer.popOwner();
         return stack;
      }
   }

   /**
    * Second deserializer step: it stores containingIndex, then reads the permissions marker when
    * flag 0x80 is clear.
    */
   private class DeserializerContinuationContainingIndex extends Continuation {
      private final IndexBase containingIndex;
      private final byte[] flags;

      public DeserializerContinuationContainingIndex(IndexBase value, byte[] flags, Continuation stack) {
         super(stack);
         this.containingIndex = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
         // A null here comes from a -128 marker; the field then keeps the byte readInto reserved
         // for it.
         if (containingIndex != null) {
            BtreeKeyIndexRecord.storeContainingIndexOf(BtreeKeyIndexRecord.this, containingIndex);
         }
         // The permissions marker is in the stream only when 0x80 is clear; -128 means no entry.
         if ((flags[1] & 0x80) == 0) {
            int type = deserializer.readByte();
            if (type == -128) {
               stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            } else {
               // The entry is created without a page (null, slot 0) and with the streamed type;
               // the SerializedStackEntry pushed above the continuation fills it.
               PageSlotEntry permissions = PageSlotEntry.create((Page) null, 0, type);
               stack = new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
               stack = new SerializedStackEntry(permissions, stack);
            }
         } else {
            stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
         }
         return stack;
      }
   }

   /**
    * First deserializer step after readInto: it stores the list head, then reads the
    * containingIndex marker, which is always present because that field has no flag.
    */
   private class DeserializerContinuationKeyTypeListHead extends Continuation {
      private final KeyTypeEntry keyTypeListHead;
      private final byte[] flags;

      public DeserializerContinuationKeyTypeListHead(KeyTypeEntry value, byte[] flags, Continuation stack) {
         super(stack);
         this.keyTypeListHead = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException {
         if (keyTypeListHead != null) {
            BtreeKeyIndexRecord.storeKeyTypeListHeadOf(BtreeKeyIndexRecord.this, keyTypeListHead);
         }
         int type = deserializer.readByte();
         if (type == -128) {
            stack = new DeserializerContinuationContainingIndex(null, flags, stack);
         } else {
            // IndexBase.create builds an unplaced object of the streamed type for the
            // SerializedStackEntry to fill.
            IndexBase containingIndex = IndexBase.create(null, 0, type);
            stack = new DeserializerContinuationContainingIndex(containingIndex, flags, stack);
            stack = new SerializedStackEntry(containingIndex, stack);
         }
         return stack;
      }
   }

   /**
    * Final serializing step: it writes extras and then the attributes through writeNode, after the
    * permissions object has been handled by the writer pushed above it.
    */
   private class SerializerContinuationPermissionsInternal extends SerializerContinuation {
      public SerializerContinuationPermissionsInternal(Page page, int start, int end, int position, SerializeStack next) {
         super(page, start, end, position, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
         slotPage.getData();
         BtreeKeyIndexRecord.this.writeExtra(serializer);
         BtreeKeyIndexRecord.writeNode(BtreeKeyIndexRecord.this, serializer);
         return stack;
      }
   }

   /**
    * Handles the permissions field, reading it at the freeSpace cursor only when flag 0x80 is
    * clear.
    */
   private class SerializerContinuationContainingIndex extends SerializerContinuation {
      public SerializerContinuationContainingIndex(Page page, int start, int end, int position, SerializeStack next) {
         super(page, start, end, position, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
         final byte[] data = slotPage.getData();
         // start is the record's start offset, so start + 1 is its flag byte.
         if ((data[start + 1] & 0x80) == 0) {
            final long value = BtreeKeyIndexRecord.readLongFrom(data, freeSpace);
            // The cursor moves past the stored reference before the continuation for the next step
            // is built with it.
            freeSpace += BtreeKeyIndexRecord.encodedSize(value);
            final long diff = BtreeKeyIndexRecord.decodeRelative(value);
            final long id = BtreeKeyIndexRecord.this.getObjectId() + diff;
            Page idPage = BtreeKeyIndexRecord.pageAt(BtreeKeyIndexRecord.this, id);
            int slotNum = BtreeKeyIndexRecord.slotAt(id);
            PageSlotEntry permissions = PageSlotEntry.create(idPage, slotNum);
            stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(permissions, stack);
         } else {
            stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
         }
         return stack;
      }
   }

   /**
    * Reads the containingIndex field at the freeSpace cursor, continuing where writeInto stopped
    * after numberOfKeys or the list head.
    */
   private class SerializerContinuationKeyTypeListHead extends SerializerContinuation {
      public SerializerContinuationKeyTypeListHead(Page page, int start, int end, int position, SerializeStack next) {
         super(page, start, end, position, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException {
         final byte[] data = slotPage.getData();
         final long value = BtreeKeyIndexRecord.readLong(data, freeSpace);
         freeSpace += BtreeKeyIndexRecord.encodedLength(value);
         IndexBase containingIndex;
         // A stored 0 yields null, matching readContainingIndex.
         if (value == 0L) {
            containingIndex = null;
         } else {
            final long diff = BtreeKeyIndexRecord.decodeDelta(value);
            final long id = BtreeKeyIndexRecord.this.getObjectId() + diff;
            Page idPage = BtreeKeyIndexRecord.pageOf(BtreeKeyIndexRecord.this, id);
            int slotNum = BtreeKeyIndexRecord.slotOfId(id);
            containingIndex = IndexBase.open(idPage, slotNum);
         }
         // The ObjectTypeWriter is pushed even for a null containingIndex; the next step continues
         // from the advanced cursor.
         stack = new SerializerContinuationContainingIndex(slotPage, start, end, freeSpace, stack);
         stack = new ObjectTypeWriter(containingIndex, stack);
         return stack;
      }
   }
}
