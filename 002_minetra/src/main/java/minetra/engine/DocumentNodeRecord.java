/*
 * Reads and writes the fields of a document node kept as one variable-length record in a page
 * slot, and streams that record to and from a serializer. Each accessor finds the record through
 * the slot table, checks that it holds bytes and follows a -128/-127 marker to the real record. It
 * then walks the fields in their fixed order, skipping optional ones by the absent bits in flag
 * bytes two and three. Writers resize a field with removeBytes or makeRoom, and look the record up
 * again when makeRoom reports a move. Serialization and deserialization each run as a chain of
 * continuations, so referenced objects are handled between fields.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Stored record of a document node. The record starts with three flag bytes,
 * followed by the variable length fields in this order: IdInternal, Options,
 * NameInternal, Description, OwnerDomLibrary, ParentLibraryRef,
 * LibraryChildContext, MetadataInternal, PermissionsInternal,
 * NameBaseInternal, FirstChildRef, LastChildRef, IndexListHead, Encoding,
 * ConfigurationSettings, SchemaLocationInternal, SchemaIdInternal,
 * VersionInternal, InputEncodingInternal and DocumentUriInternal. Optional
 * fields take no bytes when their "absent" flag bit is set.
 */
public abstract class DocumentNodeRecord extends ContainerNode
{
   /**
    * Binds this accessor to an existing page and slot. Nothing is read here, so a slot with no
    * bytes or a forwarded record is only noticed by the first accessor that resolves the slot
    * table entry.
    */
   public DocumentNodeRecord(Page page, int slot)
   {
      super(page, slot);
   }

   /**
    * Wraps an existing slot without touching its bytes. The result is a DocumentNode for every
    * value of type; the argument does not select a different class here, and no lock or flush is
    * involved.
    */
   public static DocumentNode newSlotReference(Page page, int slot, int type)
   {
      return new DocumentNode(page, slot);
   }

   /**
    * Allocates a new record on a fresh page of the segment and returns a
    * DocumentNode for it. All optional fields start out as absent.
    */
   public static DocumentNode allocateRecord(AbstractSegment segment, boolean temporary, int Type, int NodeType,
         long IdInternal, int Options, boolean IsVersion10)
   {
      // The session is asked for the page because allocation goes through it. The record is then
      // built in slot 0 of whatever page allocateSegment returns, and that slot is what the
      // returned DocumentNode refers to.
      BaseSession session = segment.getSession();
      // len grows field by field in stored order, and each offset variable is taken before its
      // field's bytes are added. An optional field that starts absent adds no bytes, so its offset
      // equals that of the next field. Only the IdInternal and Options offsets are used for
      // writing below.
      int len = 3;
      int offsetIdInternal = len;
      // IdInternal and Options are the only fields with values at creation, so they are sized from
      // the arguments. If IdInternal needs 2 bytes and Options 1, IdInternal starts at offset 3
      // and Options at offset 5, and the first reference field at offset 6.
      len += ContainerNode.varLongSize(IdInternal);
      int offsetOptions = len;
      len += ContainerNode.varIntSize(Options);
      // NameInternal and Description start absent, so both share the offset of OwnerDomLibrary and
      // take no space in the new record.
      int offsetNameInternal = len;
      int offsetDescription = len;
      int offsetOwnerDomLibrary = len;
      // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext are reserved one byte each, the
      // smallest size a varlong can occupy. Nothing is written into these bytes here; a later
      // write of a longer reference grows its field through makeRoom.
      len++;
      int offsetParentLibraryRef = len;
      len++;
      int offsetLibraryChildContext = len;
      len++;
      // MetadataInternal and PermissionsInternal start absent and share the NameBaseInternal
      // offset. NameBaseInternal gets one byte, like the three references before it.
      int offsetMetadataInternal = len;
      int offsetPermissionsInternal = len;
      int offsetNameBaseInternal = len;
      len++;
      // FirstChildRef, LastChildRef and IndexListHead have no absent bit, so each always has at
      // least one byte and gets exactly one here.
      int offsetFirstChildRef = len;
      len++;
      int offsetLastChildRef = len;
      len++;
      int offsetIndexListHead = len;
      len++;
      // Encoding starts absent and takes nothing. ConfigurationSettings is a varint that is always
      // present and gets one byte.
      int offsetEncoding = len;
      int offsetConfigurationSettings = len;
      len++;
      // SchemaLocationInternal and SchemaIdInternal start absent and share the offset of
      // VersionInternal, which gets one byte.
      int offsetSchemaLocationInternal = len;
      int offsetSchemaIdInternal = len;
      int offsetVersionInternal = len;
      len++;
      // InputEncodingInternal and DocumentUriInternal start absent and add nothing. The total is
      // therefore 3 flag bytes, the IdInternal and Options sizes, and 9 one-byte fields: with
      // sizes 2 and 1 the record is 3 + 2 + 1 + 9 = 15 bytes.
      int offsetInputEncodingInternal = len;
      int offsetDocumentUriInternal = len;

      // Temporary records go on a page of type 1 and all others on type 3. readInto always uses 3,
      // so a deserialized record lands on the same page type as a non-temporary allocation.
      int pageType = (temporary ? 1 : 3);

      Page page = session.allocateSegment(segment, pageType);

      int slot = 0;
      // initOwnerPage is given the exact record size computed above. The slot table entry for slot
      // 0 then yields the record's start as an unsigned short, and every write below is made
      // relative to that start.
      byte[] data = initOwnerPage(page, len, 4);
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);

      // Type hierarchy and node type
      data[start] = 0;
      // Type keeps its low two bits, shifted into the top two bits of the first flag byte, and
      // NodeType keeps its low six bits below them. Type 1 with NodeType 9 gives 0x40 | 9 = 73;
      // Type 3 with NodeType 5 gives 0xC5, which Java stores as the byte -59.
      data[start] |= ((Type & 3) << 6);
      data[start] |= ((NodeType & 0x3f) << 0);

      // The second flag byte starts at 1 and takes bit 1 from IsVersion10, the bit isReserved()
      // reports. The read-only bit, value 4, is never set here, so getReadOnly() is false for
      // every new record.
      data[start + 1] = 1;
      data[start + 1] |= ((IsVersion10 ? 1 : 0) << 1);

      // The third flag byte starts with its low four bits set. The absent markers added below fill
      // bits 0x10 to 0x80, so this byte ends as 0xFF.
      data[start + 2] = 15;

      // IdInternal is written right behind the flags and Options right behind it, at offsets
      // measured from the same two values, so the two writes exactly fill the space reserved for
      // them.
      ContainerNode.writeVarLong(data, start + offsetIdInternal, IdInternal);

      ContainerNode.writeVarInt(data, start + offsetOptions, Options);

      // Mark the optional fields as absent
      data[start + 1] |= 0x40;
      // Second flag byte: 0x40 marks NameInternal absent, 0x20 Description, 0x80 Encoding, 0x10
      // SchemaLocationInternal and 8 SchemaIdInternal. With the start value 1, the byte ends as
      // 0xF9 when IsVersion10 is false and as 0xFB when it is true.
      data[start + 1] |= 0x20;
      // Third flag byte: 0x40 marks MetadataInternal absent, 0x20 PermissionsInternal, 0x80
      // InputEncodingInternal and 0x10 DocumentUriInternal. Every reader tests these bits before
      // computing positions, so they must agree with the size computation above, which reserved
      // nothing for these fields.
      data[start + 2] |= 0x40;
      data[start + 2] |= 0x20;
      data[start + 1] |= 0x80;
      data[start + 1] |= 0x10;
      data[start + 1] |= 8;
      data[start + 2] |= 0x80;
      data[start + 2] |= 0x10;

      // No lock is taken and flushSession is not called. The caller gets a record whose optional
      // fields all read as null and whose always-present references hold whatever their reserved
      // bytes contain.
      return new DocumentNode(page, slot);
   }

   /**
    * Resolves the real record the same way as every field accessor, then tests bit 4 of the second
    * flag byte. Unlike the field readers further down, it calls neither flushSession nor
    * ensureReadLock.
    */
   public boolean getReadOnly()
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      // The slot table holds the record's start at the slot's offset and its end two bytes below
      // it. end is exclusive: DocumentUriInternal is read up to it, and a record of n bytes has
      // end = start + n.
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      // end <= start means the slot holds no bytes. It is reported as MinetraException 104 with the
      // class, page number and slot.
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      // A first byte of -128 or -127 marks a forwarding stub, not the record itself. -128 is
      // followed by a zigzag varlong distance from this object's id to the real record. -127 means
      // the real record is at getForwardedId(). Every accessor repeats this step, so flag and field
      // offsets always refer to the real record.
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         // The target id is split into a page through findPage and a slot through slotOf. From
         // here on data, start and end describe the real record, and every field position in this
         // class is counted from that start, not from the marker's.
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         // The unsigned short at offset 27 of the target page is used as the bound on valid slot
         // numbers. This is an assertion only; with assertions disabled, no check is made before
         // slotOffset is called.
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos++;
      // pos has moved one byte past the start, so this reads the second flag byte. That byte holds
      // the read-only bit next to the Reserved bit and five absent markers.
      return (data[pos] & 4) != 0;
   }

   public void setReadOnly(boolean v)
   {
      Page slotpage = getPage();
      // getDataForWrite is used for the slot page and again for a forwarded page, so the bit is
      // changed through the write path of whichever page holds the real record.
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos++;
      // Only one bit of a flag byte changes, so the record keeps its size and no makeRoom or
      // re-lookup is needed. No write lock is taken here either.
      if (v)
      {
         data[pos] |= 4;
      }
      else
      {
         // Masking with ~4 clears only the read-only bit and keeps the absent markers in the same
         // byte that every field reader depends on.
         data[pos] &= (~4);
      }
   }

   /**
    * Reads bit 1 of the second flag byte, which allocateRecord() sets from
    * IsVersion10.
    */
   public boolean isReserved()
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos++;

      // For a record built by allocateRecord() this is true exactly when IsVersion10 was true,
      // until setReserved() changes it. readInto copies the bit from the stream unchanged.
      return (data[pos] & 2) != 0;
   }

   /**
    * Sets or clears bit 1 (value 2) of the second flag byte in the real record. Like setReadOnly
    * it changes no field size and calls no lock method.
    */
   public void setReserved(boolean v)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos++;
      if (v)
      {
         data[pos] |= 2;
      }
      else
      {
         data[pos] &= (~2);
      }
   }

   /**
    * Reads the IdInternal field.
    */
   private long readIdInternal()
   {
      // flushSession is called before the page data is fetched, so the bytes read below are those
      // present after that call. The field readers in this class all begin this way, while the
      // flag readers above do not.
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      // IdInternal is the first field, three bytes past the start behind the flag bytes, so no
      // earlier field has to be measured.
      pos += 3;
      assert (pos < end);
      return ContainerNode.readVarLong(data, pos);
   }

   /**
    * Delegates without calling ensureReadLock, whereas getOptions takes the read lock first.
    */
   @Override
   public long getIdInternal()
   {
      return readIdInternal();
   }

   /**
    * Writes the IdInternal field, resizing it in place when its encoded length
    * changes.
    */
   private void writeIdInternal(long value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      fieldPos = pos;
      assert (fieldPos < end);
      // oldlen is the size of the varlong now stored, measured from its bytes. Comparing it with
      // the new value's size chooses among shrinking, growing and overwriting in place. A 1-byte
      // field that must hold a 3-byte value asks makeRoom for 2 more bytes at fieldPos.
      oldlen = varLongSizeAt(data, fieldPos);
      int len = ContainerNode.varLongSize(value);
      if (len < oldlen)
      {
         // removeBytes cuts the surplus at fieldPos, so every later field moves down. No new
         // location is reported, and the code goes on using the same data array and fieldPos for
         // the write.
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         // the record may have moved, look it up again
         int relative = fieldPos - start;
         // After a true result from makeRoom the lookup starts again from getPage() and getSlot().
         // If the slot now holds a -128/-127 marker, the step below reaches the record's current
         // copy.
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         // The field keeps its distance from the record start across a move, so fieldPos is
         // rebuilt from that distance. With the field 3 bytes in and the record now starting at
         // 200, the value is written at 203. When makeRoom returns false there is no re-lookup,
         // and the old positions are used.
         fieldPos = start + relative;
      }

      // Written only after the field has exactly the new size, so writeVarLong cannot run into the
      // Options bytes that follow.
      ContainerNode.writeVarLong(data, fieldPos, value);
   }

   /**
    * Takes the write lock, then writes. setIdInternalRaw below does the same write without the
    * lock; readInto uses it while filling the record it has just allocated.
    */
   @Override
   public void setIdInternal(long value)
   {
      ensureWriteLock();
      writeIdInternal(value);
   }

   public void setIdInternalRaw(long value)
   {
      writeIdInternal(value);
   }

   /**
    * Reads the Options field.
    */
   private int readOptionsValue()
   {
      // Reading starts with flushSession. Locking is left to getOptions; getOptionsRaw reads
      // through here without a lock.
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos += 3;
      // Options follows IdInternal, whose size depends on its value, so the IdInternal bytes are
      // measured with varLongSizeAt. A 3-byte IdInternal puts Options at start + 6.
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      return ContainerNode.readVarInt(data, pos);
   }

   /**
    * Takes the read lock before reading.
    */
   public int getOptions()
   {
      ensureReadLock();
      return readOptionsValue();
   }

   /**
    * Reads without the read lock.
    */
   public int getOptionsRaw()
   {
      return readOptionsValue();
   }

   /**
    * Writes the Options field.
    */
   private void writeOptionsValue(int value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      // This field is a varint, so both sizes come from the varint helpers rather than the varlong
      // ones used for IdInternal. The shrink, grow and re-lookup steps are otherwise the same.
      oldlen = ContainerNode.varIntSizeAt(data, fieldPos);
      int len = ContainerNode.varIntSize(value);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         // The distance from the record start is saved before the re-lookup, because only this
         // distance stays valid if makeRoom moved the record.
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         // Rebuilt position of Options in the record's current location.
         fieldPos = start + relative;
      }

      ContainerNode.writeVarInt(data, fieldPos, value);
   }

   /**
    * Takes the write lock. setOptionsRaw below writes the same way without it and is called by
    * readInto.
    */
   @Override
   public void setOptions(int value)
   {
      ensureWriteLock();
      writeOptionsValue(value);
   }

   public void setOptionsRaw(int value)
   {
      writeOptionsValue(value);
   }

   /**
    * Reads the NameInternal string; null when flag 0x40 of the second flag byte
    * is set. Long strings are stored elsewhere and referenced by an 8 byte id
    * that starts with a zero byte.
    */
   private String readNameInternal()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // The absent test comes before any position arithmetic. An absent NameInternal has no bytes,
      // and reading on would decode the next field as a string.
      if ((data[start + 1] & 0x40) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      // NameInternal is the first optional field and sits after IdInternal and Options. Both are
      // measured from their stored bytes, since their sizes vary with their values.
      pos += ContainerNode.varIntSizeAt(data, pos);
      assert (pos < end);
      // The field is a varint byte count followed by that many bytes, and stringend is the first
      // byte after them. A count of 5 held in one byte at pos 20 puts the bytes at 21 to 25 and
      // stringend at 26.
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      // A zero first byte with a non-zero count selects the out-of-line path, and readString
      // resolves the id. A count of 0 takes the inline branch and decodes an empty range, although
      // data[pos] is still examined first.
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         // Inline bytes are decoded from pos up to stringend, exclusive.
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Delegates without calling ensureReadLock.
    */
   @Override
   public String getNameInternal()
   {
      return readNameInternal();
   }

   /**
    * Writes the NameInternal string; null marks the field as absent.
    */
   private void writeNameInternal(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // An absent field has no bytes. Its bit is cleared now, while oldlen and fieldPos stay 0, so
      // the whole new field is inserted below. If value is null the bit is set again further down.
      if ((data[start + 1] & 0x40) != 0)
      {
         data[start + 1] &= ~0x40;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         // oldlen covers the length prefix and the stored bytes, since the whole field is what
         // gets resized. A 1-byte prefix holding 10 gives oldlen 11; an out-of-line value gives
         // its prefix size plus 8.
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         // The id of an out-of-line old value is kept so that the stored string can be passed to
         // appendString or freeString below. wasBigString stays 0 when the old value was inline or
         // absent.
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets the absent bit and cuts out the entire old field. A field that was already
         // absent has oldlen 0, and nothing is removed.
         data[start + 1] |= 0x40;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         // fieldPos is still 0 only when the field was absent, because a located field lies at
         // least three bytes past start. Now that the field will exist, its position is computed
         // here.
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            fieldPos = pos;
         }
         // Strings whose UTF-8 length is above an eighth of the page size go out of line, and the
         // record keeps 8 bytes for their id. If getPageSize() returned 4096 the limit would be
         // 512: a 600-byte name costs the prefix plus 8 bytes, and a 500-byte name the prefix plus
         // 500.
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         // len now includes the prefix, so it compares directly with oldlen, which also counts the
         // prefix.
         len += stringlengthlength;

         // A shorter field is cut down in place, a longer one asks makeRoom for the difference,
         // and one of equal size is simply overwritten.
         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         // The prefix is written after the resize. For an out-of-line value it holds 8, and the
         // readers test this together with the first id byte.
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            // When the old and new values are both out of line, appendString receives the existing
            // id, and the 8 id bytes in the record are left as they were.
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               // A new out-of-line value gets a fresh id from createString. The id is written into
               // the page data fetched again after that call, not into the array held from before
               // it.
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            // Going from out of line to inline frees the stored string first and fetches the page
            // data again, so writeString targets the array current after freeString.
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Delegates after taking the write lock.
    */
   @Override
   public void setNameInternal(String value)
   {
      ensureWriteLock();
      writeNameInternal(value);
   }

   /**
    * Writes without the write lock; readInto calls it while filling the new record.
    */
   private void setNameInternalRaw(String value)
   {
      writeNameInternal(value);
   }

   /**
    * Reads the Description string; null when flag 0x20 of the second flag byte
    * is set.
    */
   private String readDescription()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // Description's own absent bit is tested before the field's position is worked out.
      if ((data[start + 1] & 0x20) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      // A present NameInternal is skipped as its prefix size plus its byte count; with a 1-byte
      // prefix holding 10 the position moves by 11. An absent one is skipped by nothing.
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      assert (pos < end);
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   public String getDescription()
   {
      ensureReadLock();
      return readDescription();
   }

   /**
    * Writes the Description string; null marks the field as absent.
    */
   private void writeDescription(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Same pattern as writeNameInternal, using bit 0x20: clearing the bit first makes an absent
      // Description count as zero bytes long.
      if ((data[start + 1] & 0x20) != 0)
      {
         data[start + 1] &= ~0x20;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         // NameInternal is skipped according to its own bit, which this method never changes,
         // since Description follows it directly.
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 0x20 and removes the whole old field, prefix included.
         data[start + 1] |= 0x20;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            fieldPos = pos;
         }
         // The same size limit as for NameInternal applies: above an eighth of the page size, the
         // value is stored out of line and only an 8-byte id stays in the record.
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         len += stringlengthlength;

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         // The prefix goes first, then either the id or the inline bytes right after it.
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            // A previous out-of-line Description is freed before inline text is written, and data
            // is fetched again after that call.
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setDescription(String value)
   {
      ensureWriteLock();
      writeDescription(value);
   }

   /**
    * Unlocked write, called by readInto for a Description present in the stream.
    */
   private void setDescriptionInternal(String value)
   {
      writeDescription(value);
   }

   /**
    * Reads the OwnerDomLibrary reference, stored as a zigzag encoded distance
    * to this object's id; 0 means null.
    */
   private StoredLibrary readOwnerRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      // Both optional strings ahead of OwnerDomLibrary are skipped by prefix plus count when
      // present. When both are absent, OwnerDomLibrary starts right after Options.
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      assert (pos < end);
      // A stored 0 means no library. Any other value is a zigzag-encoded signed distance from this
      // object's id.
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      // Under the usual zigzag mapping a stored 6 decodes to +3, so with this object's id at 1000
      // the library is object 1003. A stored 3 decodes to -2, giving 998.
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // StoredLibrary.get receives the page and slot derived from the target id.
      return StoredLibrary.get(idpage, idslot);
   }

   /**
    * Delegates without ensureReadLock; collectReferences also reads this field through here.
    */
   @Override
   public StoredLibrary getOwnerDomLibrary()
   {
      return readOwnerRef();
   }

   /**
    * Writes the OwnerDomLibrary reference.
    */
   private void writeOwnerRef(StoredLibrary value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      fieldPos = pos;
      assert (fieldPos < end);
      // OwnerDomLibrary has no absent bit, so its position is always computed. oldlen is the size
      // of the reference stored now, 1 byte right after allocateRecord.
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      // null is stored as 0, the value readOwnerRef turns back into null.
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         // A non-null value becomes its signed distance from this object, zigzag-encoded. A
         // distance of 0 would encode as 0 and read back as null, so the assertion rules out a
         // reference from this object to itself.
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      // Distances far from this object need longer encodings. A change of size goes through
      // removeBytes or makeRoom exactly as for IdInternal.
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   @Override
   public void setOwnerDomLibrary(StoredLibrary value)
   {
      // Takes the write lock, then writes.
      ensureWriteLock();
      writeOwnerRef(value);
   }

   /**
    * Writes without the write lock.
    */
   public void setOwnerDomLibraryRaw(StoredLibrary value)
   {
      writeOwnerRef(value);
   }

   /**
    * Reads the ParentLibraryRef reference; 0 means null.
    */
   private StoredLibrary readParentRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // OwnerDomLibrary is always present and is skipped as one varlong of whatever size it was
      // stored with.
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      // Decoded like OwnerDomLibrary: 0 is null, and any other value is a zigzag distance from
      // this object's id.
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      return StoredLibrary.get(idpage, idslot);
   }

   /**
    * Reads without ensureReadLock.
    */
   @Override
   public StoredLibrary getParentLibraryRef()
   {
      return readParentRef();
   }

   /**
    * Writes the ParentLibraryRef reference.
    */
   private void writeParentRef(StoredLibrary value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // ParentLibraryRef comes right after OwnerDomLibrary, so one extra varlong separates this
      // position from the one writeOwnerRef uses.
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      // Stored as 0 for null, or as the zigzag distance to the library. The assertion again keeps
      // a self reference from turning into 0.
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock; this field has no unlocked setter in this class.
    */
   @Override
   public void setParentLibraryRef(StoredLibrary value)
   {
      ensureWriteLock();
      writeParentRef(value);
   }

   /**
    * Reads the LibraryChildContext reference; 0 means null.
    */
   private PageTreeNode readFirstChildRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // OwnerDomLibrary and ParentLibraryRef, both always present, are skipped as one varlong
      // each.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // PageTreeNode.create builds the result from the page and slot of the decoded id.
      return PageTreeNode.create(idpage, idslot);
   }

   /**
    * Reads without ensureReadLock.
    */
   @Override
   public PageTreeNode getLibraryChildContext()
   {
      return readFirstChildRef();
   }

   /**
    * Writes the LibraryChildContext reference.
    */
   private void writeFirstChildRef(PageTreeNode value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // Two fixed references are stepped over to reach LibraryChildContext, the third reference
      // after the optional strings.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock, then writes.
    */
   @Override
   public void setLibraryChildContext(PageTreeNode value)
   {
      ensureWriteLock();
      writeFirstChildRef(value);
   }

   /**
    * Reads the MetadataInternal reference; null when flag 0x40 of the third
    * flag byte is set.
    */
   private PageHashMap readLastChildRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // MetadataInternal is the first optional field governed by the third flag byte. Absence is
      // shown only by the bit, so unlike the fixed references there is no test for a stored 0.
      if ((data[start + 2] & 0x40) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext are skipped as three varlongs.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      // The stored value is decoded straight into a distance and added to this object's id.
      long ref = ContainerNode.readVarLong(data, pos);
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // PageHashMap.forPage wraps the target page and slot.
      return PageHashMap.forPage(idpage, idslot);
   }

   /**
    * Takes the read lock. readLastChildRefInternal below reads the same field without it, for
    * collectReferences.
    */
   @Override
   public PageHashMap getMetadataInternal()
   {
      ensureReadLock();
      return readLastChildRef();
   }

   private PageHashMap readLastChildRefInternal()
   {
      return readLastChildRef();
   }

   /**
    * Writes the MetadataInternal reference; null marks the field as absent.
    */
   private void writeLastChildRef(PageHashMap value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      // When the bit was set, clearing it first makes the field count as 0 bytes, so it is
      // inserted whole below. Otherwise the reference already stored is measured.
      if ((data[start + 2] & 0x40) != 0)
      {
         data[start + 2] &= (~0x40);
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         fieldPos = pos;
         assert (fieldPos < end);
         // oldlen is the size of the reference stored now.
         oldlen = varLongSizeAt(data, fieldPos);
      }
      // null sets the absent bit at start + 2 and cuts the old reference out. The method returns
      // before any encoding, so no distance is computed for null.
      if (null == value)
      {
         int pos = start;
         pos += 2;
         data[pos] |= 0x40;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
         return;
      }
      // The distance is asserted non-zero, so a present MetadataInternal never points at this
      // object itself.
      long diff = value.getObjectId() - getObjectId();
      assert (diff != 0L) : diff;
      long ref = zigzagEncode(diff);
      // A field that was absent gets its position now, after the three fixed references.
      if (fieldPos == 0)
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         fieldPos = pos;
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   @Override
   public void setMetadataInternal(PageHashMap value)
   {
      ensureWriteLock();
      writeLastChildRef(value);
   }

   /**
    * Unlocked write, used by DeserializerContinuationMetadataInternal once the metadata object is
    * available.
    */
   private void setLastChildRefInternal(PageHashMap value)
   {
      writeLastChildRef(value);
   }

   /**
    * Reads the PermissionsInternal reference; null when flag 0x20 of the third
    * flag byte is set.
    */
   private PageSlotEntry readIndexListHead()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // PermissionsInternal has its own bit, 0x20, in the third flag byte; absence is tested
      // before any skipping.
      if ((data[start + 2] & 0x20) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      // MetadataInternal is skipped only when present, since an absent one occupies no bytes.
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // PageSlotEntry.create wraps the target page and slot.
      return PageSlotEntry.create(idpage, idslot);
   }

   /**
    * Reads without ensureReadLock.
    */
   @Override
   public PageSlotEntry getPermissionsInternal()
   {
      return readIndexListHead();
   }

   /**
    * Writes the PermissionsInternal reference; null marks the field as absent.
    */
   private void writeIndexListHead(PageSlotEntry value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      // Clearing bit 0x20 first turns an absent field into one of zero bytes, which is inserted
      // whole below.
      if ((data[start + 2] & 0x20) != 0)
      {
         data[start + 2] &= (~0x20);
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         // Whether MetadataInternal is present decides whether one varlong is skipped before this
         // field.
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         fieldPos = pos;
         assert (fieldPos < end);
         oldlen = varLongSizeAt(data, fieldPos);
      }
      // null sets bit 0x20 in the third flag byte, removes the old reference bytes and returns.
      if (null == value)
      {
         int pos = start;
         pos += 2;
         data[pos] |= 0x20;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
         return;
      }
      // The reference is stored as the zigzag distance to the entry. A field that was absent is
      // located below, before the size comparison.
      long diff = value.getObjectId() - getObjectId();
      assert (diff != 0L) : diff;
      long ref = zigzagEncode(diff);
      if (fieldPos == 0)
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         fieldPos = pos;
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Writes without calling ensureWriteLock. DeserializerContinuationPermissionsInternal also
    * calls it while rebuilding a record.
    */
   @Override
   public void setPermissionsInternal(PageSlotEntry value)
   {
      writeIndexListHead(value);
   }

   /**
    * Reads the NameBaseInternal reference; 0 means null.
    */
   private NameBase readLibraryChildRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // Both optional references are skipped only when present; NameBaseInternal itself is always
      // present.
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      // A stored 0 means null; otherwise the zigzag distance from this object's id gives the
      // target.
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // NameBase.wrapPage wraps the target page and slot.
      return NameBase.wrapPage(idpage, idslot);
   }

   /**
    * Reads without ensureReadLock.
    */
   @Override
   public NameBase getNamebase()
   {
      return readLibraryChildRef();
   }

   /**
    * Writes the NameBaseInternal reference.
    */
   private void writeLibraryChildRef(NameBase value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // This position is the same one readLibraryChildRef reads from, so a write and a later read
      // agree on the field.
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         // Stored as the zigzag distance to the NameBase; 0 is kept for null.
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock, then writes.
    */
   @Override
   public void setNamebase(NameBase value)
   {
      ensureWriteLock();
      writeLibraryChildRef(value);
   }

   /**
    * Reads the FirstChildRef reference; 0 means null.
    */
   private PersistentNode readEncodingRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // NameBaseInternal, always present, is skipped as one more varlong.
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // PersistentNode.forSlot wraps the target page and slot.
      return PersistentNode.forSlot(idpage, idslot);
   }

   /**
    * Takes the read lock. readEncodingRefInternal below reads the same field without it, for
    * collectReferences.
    */
   public PersistentNode getFirstChild()
   {
      ensureReadLock();
      return readEncodingRef();
   }

   private PersistentNode readEncodingRefInternal()
   {
      return readEncodingRef();
   }

   /**
    * Writes the FirstChildRef reference.
    */
   private void writeEncodingRef(PersistentNode value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // NameBaseInternal is stepped over to reach FirstChildRef.
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setFirstChild(PersistentNode value)
   {
      ensureWriteLock();
      writeEncodingRef(value);
   }

   /**
    * Reads the LastChildRef reference; 0 means null.
    */
   private PersistentNode readSchemaRef()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // NameBaseInternal and FirstChildRef are skipped, one varlong each.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      return PersistentNode.forSlot(idpage, idslot);
   }

   /**
    * Takes the read lock; readSchemaRefInternal reads without it.
    */
   public PersistentNode getLastChild()
   {
      ensureReadLock();
      return readSchemaRef();
   }

   private PersistentNode readSchemaRefInternal()
   {
      return readSchemaRef();
   }

   /**
    * Writes the LastChildRef reference.
    */
   private void writeSchemaRef(PersistentNode value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // LastChildRef lies after NameBaseInternal and FirstChildRef, both always present.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setLastChild(PersistentNode value)
   {
      ensureWriteLock();
      writeSchemaRef(value);
   }

   /**
    * Reads the IndexListHead reference; 0 means null.
    */
   private IndexListEntry readIndexListNode()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // NameBaseInternal, FirstChildRef and LastChildRef are skipped. IndexListHead is the last
      // reference before Encoding.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // IndexListEntry.of wraps the target page and slot.
      return IndexListEntry.of(idpage, idslot);
   }

   /**
    * Takes the read lock; readIndexListNodeInternal reads without it.
    */
   @Override
   public IndexListEntry getIndexStore()
   {
      ensureReadLock();
      return readIndexListNode();
   }

   private IndexListEntry readIndexListNodeInternal()
   {
      return readIndexListNode();
   }

   /**
    * Writes the IndexListHead reference.
    */
   private void writeIndexListNode(IndexListEntry value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // Three fixed references are stepped over to reach IndexListHead.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   @Override
   public void setIndexStore(IndexListEntry value)
   {
      ensureWriteLock();
      writeIndexListNode(value);
   }

   /**
    * Unlocked write, used by DeserializerContinuationIndexListHead.
    */
   private void setIndexListNodeInternal(IndexListEntry value)
   {
      writeIndexListNode(value);
   }

   /**
    * Reads the Encoding string; null when flag 0x80 of the second flag byte is
    * set.
    */
   private String readEncoding()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // Encoding's absent bit is 0x80 of the second flag byte, tested before any skipping.
      if ((data[start + 1] & 0x80) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      // NameBaseInternal, FirstChildRef, LastChildRef and IndexListHead are four always-present
      // varlongs between the optional references and Encoding.
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      // Same string layout as NameInternal: a varint count, then inline bytes or an 8-byte
      // out-of-line id.
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   @Override
   public String getEncoding()
   {
      ensureReadLock();
      return readEncoding();
   }

   /**
    * Writes the Encoding string; null marks the field as absent.
    */
   private void writeEncoding(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Clearing bit 0x80 first makes an absent Encoding count as zero bytes, so the new field is
      // inserted whole.
      if ((data[start + 1] & 0x80) != 0)
      {
         data[start + 1] &= ~0x80;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         if ((data[start + 2] & 0x20) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         // The last of the four fixed references before Encoding is skipped here.
         pos += varLongSizeAt(data, pos);
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 0x80 again and removes the old prefix and bytes.
         data[start + 1] |= 0x80;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x40) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 2] & 0x20) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            fieldPos = pos;
         }
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         // Same limit as for the other strings: above getPageSize() / 8 UTF-8 bytes, only an
         // 8-byte id is kept in the record.
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         len += stringlengthlength;

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setEncoding(String value)
   {
      ensureWriteLock();
      writeEncoding(value);
   }

   /**
    * Unlocked write, called from DeserializerContinuationIndexListHead.
    */
   private void setEncodingInternal(String value)
   {
      writeEncoding(value);
   }

   /**
    * Reads the ConfigurationSettings field.
    */
   private int readConfigurationSettings()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      // Encoding is the only optional field between IndexListHead and ConfigurationSettings; a
      // present one is skipped by prefix plus count.
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      assert (pos < end);
      // ConfigurationSettings is a plain varint and is always present.
      return ContainerNode.readVarInt(data, pos);
   }

   /**
    * Takes the read lock before reading.
    */
   public int getConfigurationSettings()
   {
      ensureReadLock();
      return readConfigurationSettings();
   }

   /**
    * Writes the ConfigurationSettings field.
    */
   private void writeConfigurationSettings(int value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      // ConfigurationSettings follows Encoding directly, so a present Encoding is skipped first.
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      fieldPos = pos;
      assert (fieldPos < end);
      // Resized the same way as Options, using varint sizes.
      oldlen = ContainerNode.varIntSizeAt(data, fieldPos);
      int len = ContainerNode.varIntSize(value);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarInt(data, fieldPos, value);
   }

   /**
    * Takes the write lock. setConfigurationSettingsInternal below writes without it, for the
    * deserializer.
    */
   public void setConfigurationSettings(int value)
   {
      ensureWriteLock();
      writeConfigurationSettings(value);
   }

   private void setConfigurationSettingsInternal(int value)
   {
      writeConfigurationSettings(value);
   }

   /**
    * Reads the SchemaLocationInternal string; null when flag 0x10 of the second
    * flag byte is set.
    */
   private String readSchemaLocation()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // SchemaLocationInternal's absent bit is 0x10 of the second flag byte.
      if ((data[start + 1] & 0x10) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // ConfigurationSettings is skipped by its stored varint size.
      pos += ContainerNode.varIntSizeAt(data, pos);
      assert (pos < end);
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   public String getSchemaLocation()
   {
      ensureReadLock();
      return readSchemaLocation();
   }

   /**
    * Writes the SchemaLocationInternal string; null marks the field as absent.
    */
   private void writeSchemaLocation(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Clearing bit 0x10 makes an absent field count as zero bytes before it is inserted.
      if ((data[start + 1] & 0x10) != 0)
      {
         data[start + 1] &= ~0x10;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         if ((data[start + 2] & 0x20) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 1] & 0x80) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         // ConfigurationSettings is skipped to reach the field.
         pos += ContainerNode.varIntSizeAt(data, pos);
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 0x10 and removes the old field.
         data[start + 1] |= 0x10;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x40) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 2] & 0x20) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += ContainerNode.varIntSizeAt(data, pos);
            fieldPos = pos;
         }
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         // The out-of-line threshold is the same as for the other strings.
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         len += stringlengthlength;

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setSchemaLocation(String value)
   {
      ensureWriteLock();
      writeSchemaLocation(value);
   }

   private void setSchemaLocationInternal(String value)
   {
      writeSchemaLocation(value);
   }

   /**
    * Reads the SchemaIdInternal string; null when flag 8 of the second flag
    * byte is set.
    */
   private String readSchemaId()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // SchemaIdInternal's absent bit is 8 in the second flag byte.
      if ((data[start + 1] & 8) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += ContainerNode.varIntSizeAt(data, pos);
      // A present SchemaLocationInternal is skipped as prefix plus count; SchemaIdInternal
      // directly follows it.
      if ((data[start + 1] & 0x10) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      assert (pos < end);
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   public String getSchemaId()
   {
      ensureReadLock();
      return readSchemaId();
   }

   /**
    * Writes the SchemaIdInternal string; null marks the field as absent.
    */
   private void writeSchemaId(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Clearing bit 8 turns an absent field into a zero-length one.
      if ((data[start + 1] & 8) != 0)
      {
         data[start + 1] &= ~8;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         if ((data[start + 2] & 0x20) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 1] & 0x80) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x10) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 8 and removes the old field.
         data[start + 1] |= 8;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x40) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 2] & 0x20) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x10) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            fieldPos = pos;
         }
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         len += stringlengthlength;

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setSchemaId(String value)
   {
      ensureWriteLock();
      writeSchemaId(value);
   }

   private void setSchemaIdInternal(String value)
   {
      writeSchemaId(value);
   }

   /**
    * Reads the VersionInternal reference; 0 means null.
    */
   private VersionImpl readVersion()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x10) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // SchemaIdInternal is skipped when present. VersionInternal is the always-present reference
      // after it.
      if ((data[start + 1] & 8) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      assert (pos < end);
      // 0 is null; other values are the zigzag distance to the version object.
      long ref = ContainerNode.readVarLong(data, pos);
      if (ref == 0L)
      {
         return null;
      }
      long diff = ContainerNode.zigzagDecode(ref);
      long id = getObjectId() + diff;
      Page idpage = findPage(id);
      int idslot = slotOf(id);
      // The result is constructed directly from the page and slot instead of through a static
      // factory as for the other references.
      return new VersionImpl(idpage, idslot);
   }

   /**
    * Takes the read lock; readVersionInternal reads without it.
    */
   @Override
   public VersionImpl getMinetraVersion()
   {
      ensureReadLock();
      return readVersion();
   }

   private VersionImpl readVersionInternal()
   {
      return readVersion();
   }

   /**
    * Writes the VersionInternal reference.
    */
   private void writeVersion(VersionImpl value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x10) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // Both optional strings after ConfigurationSettings are skipped when present.
      if ((data[start + 1] & 8) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      fieldPos = pos;
      assert (fieldPos < end);
      oldlen = varLongSizeAt(data, fieldPos);
      long ref;
      if (null == value)
      {
         ref = 0L;
      }
      else
      {
         // Stored as the zigzag distance, asserted non-zero so it cannot be taken for the 0 used
         // for null.
         long diff = value.getObjectId() - getObjectId();
         assert (diff != 0L) : diff;
         ref = zigzagEncode(diff);
      }
      int len = ContainerNode.varLongSize(ref);
      if (len < oldlen)
      {
         removeBytes(data, slot, fieldPos, oldlen - len);
      }
      else if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
      {
         int relative = fieldPos - start;
         slotpage = getPage();
         data = slotpage.getDataForWrite();
         slot = getSlot();
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         if (end <= start)
         {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                  + getPageNumber() + ", " + getSlot() + ")");
         }
         if (data[start] <= -127)
         {
            long refps = (data[start] == -128 ? getObjectId()
                  + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = ContainerNode.slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
         }
         fieldPos = start + relative;
      }

      ContainerNode.writeVarLong(data, fieldPos, ref);
   }

   /**
    * Takes the write lock; setMinetraVersionRaw writes without it.
    */
   @Override
   public void setMinetraVersion(VersionImpl value)
   {
      ensureWriteLock();
      writeVersion(value);
   }

   public void setMinetraVersionRaw(VersionImpl value)
   {
      writeVersion(value);
   }

   /**
    * Reads the InputEncodingInternal string; null when flag 0x80 of the third
    * flag byte is set.
    */
   private String readInputEncoding()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // InputEncodingInternal's absent bit is 0x80 of the third flag byte.
      if ((data[start + 2] & 0x80) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x10) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 8) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // VersionInternal, always present, is skipped as one varlong.
      pos += varLongSizeAt(data, pos);
      assert (pos < end);
      int stringlength = ContainerNode.readVarInt(data, pos);
      pos += ContainerNode.varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert (pos <= end);
      assert (stringend <= end);
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   public String getInputEncoding()
   {
      ensureReadLock();
      return readInputEncoding();
   }

   /**
    * Writes the InputEncodingInternal string; null marks the field as absent.
    */
   private void writeInputEncoding(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Clearing bit 0x80 of the third byte turns an absent field into a zero-length one.
      if ((data[start + 2] & 0x80) != 0)
      {
         data[start + 2] &= ~0x80;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         if ((data[start + 2] & 0x20) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 1] & 0x80) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x10) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 8) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         // VersionInternal is stepped over to reach the field.
         pos += varLongSizeAt(data, pos);
         fieldPos = pos;
         assert (fieldPos < end);
         int stringlength = ContainerNode.readVarInt(data, fieldPos);
         int stringlengthlength = ContainerNode.varIntSize(stringlength);
         int stringstart = fieldPos + stringlengthlength;
         oldlen = stringlengthlength + stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 0x80 of the third byte and removes the old field.
         data[start + 2] |= 0x80;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x40) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 2] & 0x20) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x10) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            fieldPos = pos;
         }
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }
         int stringlength = len;
         int stringlengthlength = ContainerNode.varIntSize(stringlength);

         len += stringlengthlength;

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         ContainerNode.writeVarInt(data, fieldPos, stringlength);
         fieldPos += stringlengthlength;
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setInputEncoding(String value)
   {
      ensureWriteLock();
      writeInputEncoding(value);
   }

   /**
    * Unlocked write, called from DeserializerContinuationIndexListHead.
    */
   private void setInputEncodingInternal(String value)
   {
      writeInputEncoding(value);
   }

   /**
    * Reads the DocumentUriInternal string, which takes the rest of the record
    * without a length prefix; null when flag 0x10 of the third flag byte is
    * set.
    */
   private String readDocumentUri()
   {
      flushSession();

      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }

      // DocumentUriInternal's absent bit is 0x10 of the third flag byte.
      if ((data[start + 2] & 0x10) != 0)
      {
         return null;
      }

      int pos = start;
      pos += 3;
      pos += varLongSizeAt(data, pos);
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x40) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 0x20) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 2] & 0x40) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      if ((data[start + 2] & 0x20) == 0)
      {
         pos += varLongSizeAt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      pos += varLongSizeAt(data, pos);
      if ((data[start + 1] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += ContainerNode.varIntSizeAt(data, pos);
      if ((data[start + 1] & 0x10) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      if ((data[start + 1] & 8) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      pos += varLongSizeAt(data, pos);
      // InputEncodingInternal is the last field before DocumentUriInternal and is skipped only
      // when present.
      if ((data[start + 2] & 0x80) == 0)
      {
         pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
      }
      // The text ends where the record ends. A record ending at 240 with the field starting at 228
      // holds 12 bytes of text.
      int stringend = end;
      assert (pos <= end);
      assert (stringend <= end);
      // The out-of-line test still applies here, and an id fills exactly the 8 remaining bytes.
      if ((0 == data[pos]) && (stringend > pos))
      {
         assert (stringend - pos == 8);
         long stringId = ContainerNode.readStringId(data, pos);
         return readString(getSession(), stringId);
      }
      else
      {
         return Page.decodeString(data, pos, stringend);
      }
   }

   /**
    * Takes the read lock before reading.
    */
   public String getDocumentUri()
   {
      ensureReadLock();
      return readDocumentUri();
   }

   /**
    * Writes the DocumentUriInternal string; null marks the field as absent.
    */
   private void writeDocumentUri(String value)
   {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getDataForWrite();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      int oldlen = 0;
      int fieldPos = 0;
      long wasBigString = 0L;
      // Clearing bit 0x10 of the third byte makes an absent field count as zero bytes.
      if ((data[start + 2] & 0x10) != 0)
      {
         data[start + 2] &= ~0x10;
      }
      else
      {
         int pos = start;
         pos += 3;
         pos += varLongSizeAt(data, pos);
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x40) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 0x20) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x40) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         if ((data[start + 2] & 0x20) == 0)
         {
            pos += varLongSizeAt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         pos += varLongSizeAt(data, pos);
         if ((data[start + 1] & 0x80) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += ContainerNode.varIntSizeAt(data, pos);
         if ((data[start + 1] & 0x10) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         if ((data[start + 1] & 8) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         pos += varLongSizeAt(data, pos);
         if ((data[start + 2] & 0x80) == 0)
         {
            pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
         }
         fieldPos = pos;
         // With no prefix, the old field size is simply the bytes between fieldPos and the record
         // end.
         int stringlength = end - fieldPos;
         int stringstart = fieldPos;
         oldlen = stringlength;
         assert ((stringlength >= 0));
         assert (stringstart <= end);
         if ((0 == data[stringstart]) && (stringlength > 0))
         {
            assert (stringlength == 8) : stringlength;
            wasBigString = ContainerNode.readStringId(data, stringstart);
         }
      }
      if (null == value)
      {
         // null sets bit 0x10 and removes every byte from fieldPos to the record end.
         data[start + 2] |= 0x10;

         if (oldlen != 0)
         {
            removeBytes(data, slot, fieldPos, oldlen);
         }
      }
      else
      {
         if (fieldPos == 0)
         {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x40) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 0x20) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x40) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            if ((data[start + 2] & 0x20) == 0)
            {
               pos += varLongSizeAt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & 0x80) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += ContainerNode.varIntSizeAt(data, pos);
            if ((data[start + 1] & 0x10) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 0x80) == 0)
            {
               pos += ContainerNode.varIntSizeAt(data, pos) + ContainerNode.readVarInt(data, pos);
            }
            fieldPos = pos;
         }
         // len has no prefix added, since only the text or the id is stored. Replacing a 12-byte
         // URI with a 20-byte one asks makeRoom for 8 bytes at fieldPos, which lies at the record
         // end.
         int len = Page.getUtf8Length(value);
         boolean bigString = false;
         if (len > (getPageSize() / 8))
         {
            bigString = true;
            len = 8;
         }

         if (len < oldlen)
         {
            removeBytes(data, slot, fieldPos, oldlen - len);
         }
         else
         {
            if ((len > oldlen) && makeRoom(data, slot, fieldPos, len - oldlen))
            {
               int relative = fieldPos - start;
               slotpage = getPage();
               data = slotpage.getDataForWrite();
               slot = getSlot();
               offset = ContainerNode.slotOffset(data, slot);
               start = Page.readUnsignedShort(data, offset);
               end = Page.readUnsignedShort(data, offset - 2);
               if (end <= start)
               {
                  throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
                        + getPageNumber() + ", " + getSlot() + ")");
               }
               if (data[start] <= -127)
               {
                  long refps = (data[start] == -128 ? getObjectId()
                        + ContainerNode.zigzagDecode(ContainerNode.readVarLong(data, start + 1)) : getForwardedId());
                  slotpage = findPage(refps);
                  data = slotpage.getDataForWrite();
                  slot = slotOf(refps);
                  assert slot < Page.readUnsignedShort(data, 27) : slot;
                  offset = ContainerNode.slotOffset(data, slot);
                  start = Page.readUnsignedShort(data, offset);
                  end = Page.readUnsignedShort(data, offset - 2);
                  assert end > start;
               }
               fieldPos = start + relative;
            }
         }
         // Only the text or the id is written; the record end marks where the field stops.
         if (bigString)
         {
            if (wasBigString != 0L)
            {
               appendString(getSession(), getOwnerId(), wasBigString, value);
            }
            else
            {
               long stringId = createString(getSession(), getOwnerId(), value);
               writeStringId(slotpage.getDataForWrite(), fieldPos, stringId);
            }
         }
         else
         {
            if (wasBigString != 0L)
            {
               freeString(getSession(), getOwnerId(), wasBigString);
               data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fieldPos, value);
         }
      }
   }

   /**
    * Takes the write lock, then writes.
    */
   public void setDocumentUri(String value)
   {
      ensureWriteLock();
      writeDocumentUri(value);
   }

   /**
    * Unlocked write, called from DeserializerContinuationIndexListHead.
    */
   private void setDocumentUriInternal(String value)
   {
      writeDocumentUri(value);
   }

   /**
    * Writes the segment id, the flag bytes and the fields up to
    * LibraryChildContext; the remaining fields are written by the pushed
    * continuations.
    */
   @Override
   public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
   {
      // The segment id goes first; readInto reads it back to find the segment in which to allocate
      // the copy.
      serializer.writeString(getSegment().getId());
      Page slotpage = getPage();
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start)
      {
         throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "("
               + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127)
      {
         long refps = (data[start] == -128 ? getObjectId() + ContainerNode.zigzagDecode(ContainerNode.readVarLong(
               data, start + 1)) : getForwardedId());
         slotpage = findPage(refps);
         data = slotpage.getData();
         slot = slotOf(refps);
         assert slot < Page.readUnsignedShort(data, 27) : slot;
         offset = ContainerNode.slotOffset(data, slot);
         start = Page.readUnsignedShort(data, offset);
         end = Page.readUnsignedShort(data, offset - 2);
         assert end > start;
      }
      // The three flag bytes are copied unchanged. The reader uses them both to size the new
      // record and to decide which optional fields follow in the stream.
      int pos = start;
      int value = data[pos];
      serializer.writeByte((byte) value);
      pos++;
      int value1 = data[pos];
      serializer.writeByte((byte) value1);
      pos++;
      int value2 = data[pos];
      serializer.writeByte((byte) value2);
      pos++;
      assert (pos < end);
      // IdInternal and Options are copied as their raw stored bytes, measured with varLongSizeAt
      // and varIntSizeAt.
      int len = varLongSizeAt(data, pos);
      serializer.writeBytes(data, pos, len);
      pos += len;
      assert (pos < end);
      int len1 = ContainerNode.varIntSizeAt(data, pos);
      serializer.writeBytes(data, pos, len1);
      pos += len1;
      // A present NameInternal is written either as the out-of-line string resolved through its
      // id, or as its inline bytes with a length prefix. pos moves past the stored form in both
      // cases.
      if ((data[start + 1] & 0x40) == 0)
      {
         assert (pos < end);
         int len2 = ContainerNode.readVarInt(data, pos);
         pos += ContainerNode.varIntSize(len2);
         assert (pos <= end);
         if ((data[pos] == 0) && (len2 > 0))
         {
            assert (len2 == 8);
            long stringId = ContainerNode.readStringId(data, pos);
            ContainerNode.writeString(serializer, getSession(), stringId);
         }
         else
         {
            serializer.writeLengthPrefixedBytes(data, pos, len2);
         }
         pos += len2;
      }
      // Description is handled exactly like NameInternal, using its own bit 0x20.
      if ((data[start + 1] & 0x20) == 0)
      {
         assert (pos < end);
         int len2 = ContainerNode.readVarInt(data, pos);
         pos += ContainerNode.varIntSize(len2);
         assert (pos <= end);
         if ((data[pos] == 0) && (len2 > 0))
         {
            assert (len2 == 8);
            long stringId = ContainerNode.readStringId(data, pos);
            ContainerNode.writeString(serializer, getSession(), stringId);
         }
         else
         {
            serializer.writeLengthPrefixedBytes(data, pos, len2);
         }
         pos += len2;
      }
      // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext are stepped over and not
      // written; readInto reads nothing for them either.
      long ref = ContainerNode.readVarLong(data, pos);
      pos += ContainerNode.varLongSize(ref);
      long ref1 = ContainerNode.readVarLong(data, pos);
      pos += ContainerNode.varLongSize(ref1);
      long ref2 = ContainerNode.readVarLong(data, pos);
      pos += ContainerNode.varLongSize(ref2);
      // A present MetadataInternal is decoded to its PageHashMap. pos is left just past the
      // reference, so the continuation resumes the walk there.
      if ((data[start + 2] & 0x40) == 0)
      {
         long ref3 = ContainerNode.readVarLong(data, pos);
         pos += ContainerNode.varLongSize(ref3);
         long diff = ContainerNode.zigzagDecode(ref3);
         long id = getObjectId() + diff;
         Page idpage = findPage(id);
         int idslot = slotOf(id);
         PageHashMap value3 = PageHashMap.forPage(idpage, idslot);
         // The ObjectTypeWriter is linked in front of the continuation, so the returned stack
         // starts with the metadata writer, followed by the rest of this record.
         stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
         stack = new ObjectTypeWriter(value3, stack);
      }
      else
      {
         // With metadata absent, no type byte is queued. This matches readInto, which reads one
         // only when bit 0x40 of the third flag byte is clear.
         stack = new SerializerContinuationMetadataInternal(slotpage, start, end, pos, stack);
      }
      return stack;
   }

   /**
    * Creates the record on a new page of the segment named in the stream and
    * reads the fields up to Description; the remaining fields are read by the
    * pushed continuations.
    */
   @Override
   public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
   {
      // getNodeById resolves the segment id that writeInto wrote first.
      String segmentId = deserializer.readString();
      AbstractSegment segment = deserializer.getNodeById(segmentId);
      // All three flag bytes are read before anything is allocated, since they decide the record's
      // size.
      int numflags = 3;
      byte[] flags = new byte[numflags];
      for (int i = 0; i < numflags; i++)
      {
         flags[i] = deserializer.readByte();
      }
      // The session comes from the deserializer's type system and is used to allocate the page.
      BaseSession session = deserializer.getTypeSystem();
      // one byte for each field that will be present
      int len = 3;
      // IdInternal and Options get a byte each here, and every present optional field gets one
      // below. The Raw setters resize these placeholders; with every optional field absent the
      // record starts at 14 bytes, and with every one present at 22.
      len++;
      len++;
      if ((flags[1] & 0x40) == 0)
      {
         len++;
      }
      if ((flags[1] & 0x20) == 0)
      {
         len++;
      }
      // OwnerDomLibrary, ParentLibraryRef and LibraryChildContext each get one byte even though
      // the stream carries no value for them.
      len++;
      len++;
      len++;
      if ((flags[2] & 0x40) == 0)
      {
         len++;
      }
      if ((flags[2] & 0x20) == 0)
      {
         len++;
      }
      // NameBaseInternal, FirstChildRef, LastChildRef and IndexListHead get one byte each.
      len++;
      len++;
      len++;
      len++;
      if ((flags[1] & 0x80) == 0)
      {
         len++;
      }
      // ConfigurationSettings is always present and gets one byte.
      len++;
      if ((flags[1] & 0x10) == 0)
      {
         len++;
      }
      if ((flags[1] & 8) == 0)
      {
         len++;
      }
      // VersionInternal gets one byte; like the other skipped references, it is not in the stream.
      len++;
      if ((flags[2] & 0x80) == 0)
      {
         len++;
      }
      // DocumentUriInternal gets no byte even when present, since it has no prefix and zero bytes
      // is its empty form until setDocumentUriInternal inserts the text. Page type 3 matches a
      // non-temporary allocateRecord.
      int pageType = 3;
      Page page = session.allocateSegment(segment, pageType);
      int slot = 0;
      byte[] data = initOwnerPage(page, len, 4);
      int offset = ContainerNode.slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      // The flags go in before any field is set, because the setters after Options find their
      // field by walking the presence bits.
      for (int i = 0; i < numflags; i++)
      {
         data[start + i] = flags[i];
      }
      // setLocation must come before the setters, which resolve their position through getPage and
      // getSlot.
      setLocation(page, slot);
      // pushOwner is matched by popOwner at the end of
      // DeserializerContinuationIndexListHead.resume, after every field and the referenced objects
      // read in between.
      deserializer.pushOwner(this);
      // The Raw setters skip the write lock. Each resizes its one-byte placeholder to fit the
      // value read.
      long value = deserializer.readLong();
      setIdInternalRaw(value);
      int value1 = deserializer.readInt();
      setOptionsRaw(value1);
      // Strings are read only for fields whose absent bit is clear, in the order writeInto wrote
      // them.
      if ((flags[1] & 0x40) == 0)
      {
         String value2 = deserializer.readString();
         setNameInternalRaw(value2);
      }
      if ((flags[1] & 0x20) == 0)
      {
         String value2 = deserializer.readString();
         setDescriptionInternal(value2);
      }
      if ((flags[2] & 0x40) == 0)
      {
         // A type byte of -128 means no object follows. Otherwise bindPage creates a PageHashMap
         // of that type, passing a null page and slot 0.
         int type = deserializer.readByte();
         if (type == -128)
         {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
         }
         else
         {
            PageHashMap value2 = PageHashMap.bindPage(null, 0, type);
            stack = new DeserializerContinuationMetadataInternal(value2, flags, stack);
            // A SerializedStackEntry for the new map is linked in front of the continuation that
            // stores it, so the returned stack starts with the map's entry.
            stack = new SerializedStackEntry(value2, stack);
         }
      }
      else
      {
         // An absent MetadataInternal still gets the continuation, which goes on to
         // PermissionsInternal.
         stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
      }
      return stack;
   }

   @Override
   public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
   {
      // Collects this record's pages first, then each reference. No read here calls
      // ensureReadLock: the public getters used take no lock, and for the fields whose getter
      // locks, the private Internal reader is used instead.
      collectAllPages(seen);
      StoredLibrary object = getOwnerDomLibrary();
      collectObject(seen, todo, object);
      StoredLibrary object1 = getParentLibraryRef();
      collectObject(seen, todo, object1);
      PageTreeNode object2 = getLibraryChildContext();
      collectObject(seen, todo, object2);
      // MetadataInternal returns null when absent, like PermissionsInternal below; the other
      // references return null for a stored 0.
      PageHashMap object3 = readLastChildRefInternal();
      collectObject(seen, todo, object3);
      PageSlotEntry object4 = getPermissionsInternal();
      collectObject(seen, todo, object4);
      NameBase object5 = getNamebase();
      collectObject(seen, todo, object5);
      PersistentNode object6 = readEncodingRefInternal();
      collectObject(seen, todo, object6);
      PersistentNode object7 = readSchemaRefInternal();
      collectObject(seen, todo, object7);
      IndexListEntry object8 = readIndexListNodeInternal();
      collectObject(seen, todo, object8);
      VersionImpl object9 = readVersionInternal();
      collectObject(seen, todo, object9);
      // Children are collected last, after every direct reference.
      collectChildren(seen, todo);
   }

   /**
    * Stores the IndexListHead reference and reads the remaining fields.
    */
   private class DeserializerContinuationIndexListHead extends Continuation
   {
      /**
       * The IndexListHead object decoded from the stream, or null when its type byte was -128.
       */
      private final IndexListEntry indexList;
      /**
       * The flag bytes read in readInto, passed along the chain so that each continuation knows
       * which fields are present.
       */
      private final byte[] flags;

      public DeserializerContinuationIndexListHead(IndexListEntry value, byte[] flags, Continuation stack)
      {
         super(stack);
         indexList = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
      {
         // A null value leaves the field as readInto's placeholder.
         if (indexList != null)
         {
            DocumentNodeRecord.this.setIndexListNodeInternal(indexList);
         }
         // Encoding, ConfigurationSettings, SchemaLocationInternal, SchemaIdInternal,
         // InputEncodingInternal and DocumentUriInternal are read in the order
         // SerializerContinuationIndexListHead writes them. VersionInternal is neither written nor
         // read.
         if ((flags[1] & 0x80) == 0)
         {
            String value = deserializer.readString();
            DocumentNodeRecord.this.setEncodingInternal(value);
         }
         // ConfigurationSettings is always present, so it is read with no flag test.
         int value = deserializer.readInt();
         DocumentNodeRecord.this.setConfigurationSettingsInternal(value);
         if ((flags[1] & 0x10) == 0)
         {
            String value1 = deserializer.readString();
            DocumentNodeRecord.this.setSchemaLocationInternal(value1);
         }
         if ((flags[1] & 8) == 0)
         {
            String value1 = deserializer.readString();
            DocumentNodeRecord.this.setSchemaIdInternal(value1);
         }
         if ((flags[2] & 0x80) == 0)
         {
            String value1 = deserializer.readString();
            DocumentNodeRecord.this.setInputEncodingInternal(value1);
         }
         if ((flags[2] & 0x10) == 0)
         {
            String value1 = deserializer.readString();
            DocumentNodeRecord.this.setDocumentUriInternal(value1);
         }
         // Attributes and extra data follow the last field, matching writeAttributes and
         // writeExtra on the writing side. popOwner then closes the pushOwner from readInto.
         DocumentNodeRecord.this.readAttributes(deserializer);
         DocumentNodeRecord.this.readExtra(deserializer);
         deserializer.popOwner();
         return stack;
      }
   }

   /**
    * Stores the PermissionsInternal reference and reads the IndexListHead
    * reference type.
    */
   private class DeserializerContinuationPermissionsInternal extends Continuation
   {
      /**
       * The PermissionsInternal object decoded from the stream, or null.
       */
      private final PageSlotEntry permissions;
      private final byte[] flags;

      public DeserializerContinuationPermissionsInternal(PageSlotEntry value, byte[] flags, Continuation stack)
      {
         super(stack);
         permissions = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
      {
         // Stored through the public setPermissionsInternal, which takes no lock.
         if (permissions != null)
         {
            DocumentNodeRecord.this.setPermissionsInternal(permissions);
         }
         // IndexListHead always has a type byte in the stream, because the writer queues an
         // ObjectTypeWriter for it even when the reference is null.
         int type = deserializer.readByte();
         if (type == -128)
         {
            stack = new DeserializerContinuationIndexListHead(null, flags, stack);
         }
         else
         {
            // A placeholder entry of the given type. Its SerializedStackEntry is linked in front
            // of the next continuation.
            IndexListEntry value = IndexListEntry.ofTyped(null, 0, type);
            stack = new DeserializerContinuationIndexListHead(value, flags, stack);
            stack = new SerializedStackEntry(value, stack);
         }
         return stack;
      }
   }

   /**
    * Stores the MetadataInternal reference and reads the PermissionsInternal
    * reference type if present.
    */
   private class DeserializerContinuationMetadataInternal extends Continuation
   {
      /**
       * The MetadataInternal object decoded from the stream, or null.
       */
      private final PageHashMap metadata;
      private final byte[] flags;

      public DeserializerContinuationMetadataInternal(PageHashMap value, byte[] flags, Continuation stack)
      {
         super(stack);
         metadata = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
      {
         // Stored only when an object was decoded.
         if (metadata != null)
         {
            DocumentNodeRecord.this.setLastChildRefInternal(metadata);
         }
         // A PermissionsInternal type byte is read only when bit 0x20 of the third flag byte is
         // clear, matching SerializerContinuationMetadataInternal.
         if ((flags[2] & 0x20) == 0)
         {
            int type = deserializer.readByte();
            if (type == -128)
            {
               stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            else
            {
               // The cast gives null the Page type, so overload resolution picks create by that
               // argument type.
               PageSlotEntry value = PageSlotEntry.create((Page) null, 0, type);
               stack = new DeserializerContinuationPermissionsInternal(value, flags, stack);
               stack = new SerializedStackEntry(value, stack);
            }
         }
         else
         {
            // Without PermissionsInternal, the next continuation is linked directly.
            stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
         }
         return stack;
      }
   }

   /**
    * Writes the fields from Encoding to the end of the record.
    */
   private class SerializerContinuationIndexListHead extends SerializerContinuation
   {
      /**
       * start and end bound the record as found in writeInto, and fs is where the previous
       * continuation stopped, kept in freeSpace as the cursor.
       */
      public SerializerContinuationIndexListHead(Page slotpage, int start, int end, int fs, SerializeStack next)
      {
         super(slotpage, start, end, fs, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
      {
         // The data is fetched again from the same page. The stored positions assume the record
         // has not been resized or moved since writeInto captured them.
         byte[] data = slotPage.getData();
         // Encoding is written like NameInternal in writeInto: out-of-line strings through their
         // id, inline ones as length-prefixed bytes.
         if ((data[start + 1] & 0x80) == 0)
         {
            assert (freeSpace < end);
            int len = DocumentNodeRecord.readVarInt(data, freeSpace);
            freeSpace += DocumentNodeRecord.varIntSize(len);
            assert (freeSpace <= end);
            if ((data[freeSpace] == 0) && (len > 0))
            {
               assert (len == 8);
               long stringId = DocumentNodeRecord.readStringId(data, freeSpace);
               DocumentNodeRecord.writeString(serializer, DocumentNodeRecord.this.getSession(), stringId);
            }
            else
            {
               serializer.writeLengthPrefixedBytes(data, freeSpace, len);
            }
            freeSpace += len;
         }
         // ConfigurationSettings is copied as raw varint bytes.
         assert (freeSpace < end);
         int len = DocumentNodeRecord.varIntSizeAt(data, freeSpace);
         serializer.writeBytes(data, freeSpace, len);
         freeSpace += len;
         // SchemaLocationInternal and then SchemaIdInternal are written the same way, each only
         // when its bit is clear.
         if ((data[start + 1] & 0x10) == 0)
         {
            assert (freeSpace < end);
            int len1 = DocumentNodeRecord.readVarInt(data, freeSpace);
            freeSpace += DocumentNodeRecord.varIntSize(len1);
            assert (freeSpace <= end);
            if ((data[freeSpace] == 0) && (len1 > 0))
            {
               assert (len1 == 8);
               long stringId = DocumentNodeRecord.readStringId(data, freeSpace);
               DocumentNodeRecord.writeString(serializer, DocumentNodeRecord.this.getSession(), stringId);
            }
            else
            {
               serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
            }
            freeSpace += len1;
         }
         if ((data[start + 1] & 8) == 0)
         {
            assert (freeSpace < end);
            int len1 = DocumentNodeRecord.readVarInt(data, freeSpace);
            freeSpace += DocumentNodeRecord.varIntSize(len1);
            assert (freeSpace <= end);
            if ((data[freeSpace] == 0) && (len1 > 0))
            {
               assert (len1 == 8);
               long stringId = DocumentNodeRecord.readStringId(data, freeSpace);
               DocumentNodeRecord.writeString(serializer, DocumentNodeRecord.this.getSession(), stringId);
            }
            else
            {
               serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
            }
            freeSpace += len1;
         }
         // VersionInternal is skipped; it is not part of the stream.
         long ref = DocumentNodeRecord.readVarLong(data, freeSpace);
         freeSpace += DocumentNodeRecord.varLongSize(ref);
         if ((data[start + 2] & 0x80) == 0)
         {
            assert (freeSpace < end);
            int len1 = DocumentNodeRecord.readVarInt(data, freeSpace);
            freeSpace += DocumentNodeRecord.varIntSize(len1);
            assert (freeSpace <= end);
            if ((data[freeSpace] == 0) && (len1 > 0))
            {
               assert (len1 == 8);
               long stringId = DocumentNodeRecord.readStringId(data, freeSpace);
               DocumentNodeRecord.writeString(serializer, DocumentNodeRecord.this.getSession(), stringId);
            }
            else
            {
               serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
            }
            freeSpace += len1;
         }
         // DocumentUriInternal takes the rest of the record. In the stream it carries a length
         // prefix even though the record stores none.
         if ((data[start + 2] & 0x10) == 0)
         {
            int len1 = end - freeSpace;
            assert (freeSpace <= end);
            if ((data[freeSpace] == 0) && (len1 > 0))
            {
               assert (len1 == 8);
               long stringId = DocumentNodeRecord.readStringId(data, freeSpace);
               DocumentNodeRecord.writeString(serializer, DocumentNodeRecord.this.getSession(), stringId);
            }
            else
            {
               serializer.writeLengthPrefixedBytes(data, freeSpace, len1);
            }
            freeSpace += len1;
         }
         // Attributes and extra data come last; DeserializerContinuationIndexListHead reads them
         // back in the same order.
         DocumentNodeRecord.this.writeAttributes(serializer);
         DocumentNodeRecord.this.writeExtra(serializer);
         return stack;
      }
   }

   /**
    * Skips NameBaseInternal, FirstChildRef and LastChildRef and pushes the
    * IndexListHead reference.
    */
   private class SerializerContinuationPermissionsInternal extends SerializerContinuation
   {
      public SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int fs,
            SerializeStack next)
      {
         super(slotpage, start, end, fs, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
      {
         byte[] data = slotPage.getData();
         // NameBaseInternal, FirstChildRef and LastChildRef are stepped over; ref3 is
         // IndexListHead.
         long ref = DocumentNodeRecord.readVarLong(data, freeSpace);
         freeSpace += DocumentNodeRecord.varLongSize(ref);
         long ref1 = DocumentNodeRecord.readVarLong(data, freeSpace);
         freeSpace += DocumentNodeRecord.varLongSize(ref1);
         long ref2 = DocumentNodeRecord.readVarLong(data, freeSpace);
         freeSpace += DocumentNodeRecord.varLongSize(ref2);
         long ref3 = DocumentNodeRecord.readVarLong(data, freeSpace);
         freeSpace += DocumentNodeRecord.varLongSize(ref3);
         IndexListEntry value;
         // A stored 0 gives null, which is still passed to ObjectTypeWriter because the reader
         // always expects a type byte for this field.
         if (ref3 == 0L)
         {
            value = null;
         }
         else
         {
            long diff = DocumentNodeRecord.zigzagDecode(ref3);
            long id = DocumentNodeRecord.this.getObjectId() + diff;
            Page idpage = DocumentNodeRecord.this.findPage(id);
            int idslot = DocumentNodeRecord.slotOf(id);
            value = IndexListEntry.of(idpage, idslot);
         }
         // The continuation for the remaining fields is linked first and the writer in front of
         // it, so the writer is the head of the returned stack.
         stack = new SerializerContinuationIndexListHead(slotPage, start, end, freeSpace, stack);
         stack = new ObjectTypeWriter(value, stack);
         return stack;
      }
   }

   /**
    * Pushes the PermissionsInternal reference if present.
    */
   private class SerializerContinuationMetadataInternal extends SerializerContinuation
   {
      public SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int fs, SerializeStack next)
      {
         super(slotpage, start, end, fs, next);
      }

      @Override
      public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
      {
         byte[] data = slotPage.getData();
         // PermissionsInternal is handled only when bit 0x20 of the third flag byte is clear.
         // Otherwise the next continuation is linked without a type byte.
         if ((data[start + 2] & 0x20) == 0)
         {
            long ref = DocumentNodeRecord.readVarLong(data, freeSpace);
            freeSpace += DocumentNodeRecord.varLongSize(ref);
            long diff = DocumentNodeRecord.zigzagDecode(ref);
            long id = DocumentNodeRecord.this.getObjectId() + diff;
            Page idpage = DocumentNodeRecord.this.findPage(id);
            int idslot = DocumentNodeRecord.slotOf(id);
            // The reference is decoded as the zigzag distance from this object's id. There is no 0
            // test, because the flag already showed the field is present.
            PageSlotEntry value = PageSlotEntry.create(idpage, idslot);
            stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(value, stack);
         }
         else
         {
            stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
         }
         return stack;
      }
   }
}
