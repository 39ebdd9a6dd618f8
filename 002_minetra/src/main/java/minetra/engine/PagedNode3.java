package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * A node whose fields live in a slot on a Page. Every accessor first resolves the slot, following
 * at most one reference. It then walks the fields in order: 3 flag bytes, a varlong id, a varint
 * options value, then the optional string fields.
 */
abstract public class PagedNode3 extends Document2 {
  public PagedNode3(Page page, int slot) {
    super(page, slot);
  }

  public static SchemaDocument forSlot(Page page, int slot) {
    return new SchemaDocument(page, slot);
  }

  static public SchemaDocument forTypedSlot(Page page, int slot, int type) {
    return new SchemaDocument(page, slot);
  }

  /**
   * Builds a node in slot 0 of a freshly created page. Each offset counts bytes from the slot
   * start. Fields with no len increase take no bytes, and fields with len += 1 reserve one byte.
   * With id, options and content type each one byte long, len is 3 + 1 + 1 + 3 + 4 + 1 + 1 + 1 + 1
   * = 16, and ContentType sits at offset 15.
   */
  static public SchemaDocument createNode(
      SegmentRef segment,
      boolean temporary,
      int Type,
      int NodeType,
      long IdInternal,
      int Options,
      int ContentType,
      boolean IsVersion10) {
    final Session session = segment.getSession();

    int len = 3; // three header bytes
    int offsetIdInternal = len; len += varLongSize(IdInternal);
    int offsetOptions = len; len += varIntSize(Options);

    int offsetNameInternal = len;

    int offsetDescription = len;

  int offsetOwnerDomLibrary = len; len += 1;
  int offsetParentLibraryRef = len; len += 1;
  int offsetLibraryChildContext =len; len += 1;


    int offsetMetadataInternal = len;
    int offsetPermissionsInternal = len;

     int offsetNameBaseInternal = len; len += 1;
     int offsetFirstChildRef = len; len += 1;
     int offsetLastChildRef = len; len += 1;
      int offsetIndexListHead = len; len += 1;

    int offsetEncoding = len;
    int offsetConfigurationSettings = len; len += 1;
    int offsetSchemaLocationInternal = len;
    int offsetSchemaIdInternal = len;
    int offsetVersionInternal = len; len += 1;
    int offsetInputEncodingInternal = len;
    int offsetDocumentUriInternal = len;
    int offsetSystemIdInternal = len;
    int offsetDocumentTypeParent = len; len += 1;
    int offsetContentType = len; len += varIntSize(ContentType);
    int offsetCachedDtdString = len;


    int pagetype = temporary ? 1 : 3;
    Page page = session.createSegmentPage(segment, pagetype);
    int slot = 0;
    byte[] bytes = allocateBytes(page, len, 5);

    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);

    // fill in flags:
    bytes[start] = 0;
    // Type keeps only its low 2 bits and NodeType its low 6. For example, Type 5 is stored as 1
    // and NodeType 70 as 6. Larger values are cut off without an error.
    bytes[start] |= (Type & ((1 << 2) - 1)) << 6;

    bytes[start] |= (NodeType & ((1 << 6) - 1)) << 0;
    bytes[start + 1] = 0;
    bytes[start+2]=3;
    bytes[start + 2] |= (((IsVersion10 ? 1 : 0) << 7));

    // write the data:
    writeVarLong(bytes, start + offsetIdInternal, IdInternal);
    writeVarInt(bytes, start + offsetOptions, Options);

    // Both string fields start absent. 0x10 and 8 in flag byte 1 are the null markers read by
    // readDescriptionInternal and readDescriptionValue, which is why no bytes were reserved for
    // them. Bits 0x40 (hidden) and 1 (read-only) are not set, so a new node is neither.
    bytes[start + 1] |= 0x10;

    bytes[start + 1] |= 8;

    bytes[start + 2] |= 0x20;
    bytes[start + 2] |= 0x10;

    bytes[start + 1] |= 0x20;

    bytes[start + 1] |= 4;

    bytes[start + 1] |= 2;
    bytes[start + 2] |= 0x40;
    bytes[start+2] |= 4;

    bytes[start + 1] |= 0x80;

    writeVarInt(bytes, start + offsetContentType, ContentType);

    bytes[start+2] |= 8;

    return new SchemaDocument(page, slot);
  }

  /**
   * Hidden is bit 0x40 of flag byte 1 in the resolved slot. Getters use getData and setters use
   * getDataForWrite, on the referenced page too, since the bit lives there. None of the flag
   * accessors take a lock.
   */
  public boolean isHidden() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    // end is read two bytes before the start entry. An empty or inverted range means the slot is
    // not usable and fails with error 104, naming the class, page and slot.
    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    // A flag byte of -128 or -127 (0x80 or 0x81) marks a slot that only holds a reference to where
    // the node's bytes live. With -128 the target is this object's id plus the zigzag-decoded
    // varlong that follows. For example, id 1000 and a stored 5 give 1000 + (-3) = 997. With -127
    // the target comes from getPageNumberRef(). Only one hop is followed: the target is asserted
    // non-empty but is not checked for being a reference itself.
    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                                              : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // The unsigned short at byte 27 of the referenced page bounds the slot index.
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs++;
    return ((data[fs] & 0x40) != 0);
  }

  public void setHidden(boolean hidden) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs++;
    // Only the hidden bit changes; the other bits in the byte are kept.
    if (hidden) {
      data[fs] |= 0x40;
    } else {
      data[fs] &= ~0x40;
    }
  }

  @Override
  public boolean isReadOnly() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs++;
    // Read-only is the lowest bit (value 1) of flag byte 1.
    return ((data[fs] & 1) != 0);

  }

  @Override
  public void setReadOnly(boolean readOnly) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs++;

    if (readOnly) {
      data[fs] |= 1;
    } else {
      data[fs] &= ~1;
    }
  }


  @Override
  public boolean isSystem() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // System is bit 0x80 of flag byte 2.
    int fs = start; // filestart
    fs += 2;

    return ((data[fs] & 0x80) != 0);
  }

  @Override
  public void setSystem(boolean system) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs += 2;
    if (system) {
      data[fs] |= 0x80;
    } else {
      data[fs] &= ~0x80;
    }
  }



  private long readIdInternal() {
      // Readers flush the session before reading the page bytes; the writers here do not.
      flushSession();
      Page slotPage = getPage();
      byte[] data = slotPage.getData();
      int slot = getSlot();

      int offset = slotOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);


      if (end <= start) {
        throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }


      if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
        long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
            : getPageNumberRef();


        slotPage = findPage(refps);
        data = slotPage.getData();
        slot = slotOf(refps);
        assert (slot < Page.readUnsignedShort(data, 27)) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert (end > start);
      }

      int fs = start; // filestart
      // The id varlong starts right after the 3 flag bytes.
      fs += 3;

      assert (fs < end);
      long result = readVarLong(data, fs);
      return result;
  }

  /**
   * No lock is taken here. setIdInternal takes the write lock, while setIdUnchecked writes without
   * it.
   */
  @Override
  public long getIdInternal() {
    return readIdInternal();
  }

  private void writeIdInternal(long value) {

    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);


    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = 0; // field start
    int fo = 0; // field offset
    int oldlen = 0;

        int fs1 = start; // filestart
        fs1 += 3;
    fs=fs1;
      fo = fs;
      assert (fo < end);
      oldlen = readVarLongSizeAt(data, fo);


    // The varlong is resized in place. Shrinking removes the surplus bytes at fo, and growing
    // inserts the difference; for example, 1 old byte and 3 new ones inserts 2.
    int len = varLongSize(value);
    if (len < oldlen) {
      removeBytes(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // When makeRoom returns true, the slot was moved to make space, so data, start and fo are
      // stale. The field is found again by its distance from the slot start. The search starts
      // over from this node's own page and slot, because the home slot may now hold a reference.
      // removeBytes shrinks in place, so fo stays valid in that branch.
      if (makeRoom(data, slot, fo, len - oldlen)) {
        // the slot may have moved, find the fields again
        int relative = fo - start;
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }


        if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
          long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getPageNumberRef();


          slotPage = findPage(refps);
          data = slotPage.getDataForWrite();
          slot = slotOf(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }

        fo = start + relative;
      }
    }

    writeVarLong(data, fo, value);
  }

  @Override
  public void setIdInternal(long value) {
    ensureWriteLock();
    writeIdInternal(value);
  }

  @Override
  public void setIdUnchecked(long value) {
    writeIdInternal(value);
  }

  private int readOptionsInternal() {
    flushSession();

    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = start; // filestart
    fs += 3;

    // Options follow the id, whose length is read from the stored varlong rather than assumed.
    fs+= readVarLongSizeAt(data, fs);
    assert (fs < end);
    return readVarInt(data, fs);
  }

  /**
   * getOptions takes the read lock; readOptions reads without it.
   */
  @Override
  public int getOptions() {
    ensureReadLock();
    return readOptionsInternal();
  }

  @Override
  public int readOptions() {
    return readOptionsInternal();
  }

  private void writeOptionsInternal(int value) {

    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);


    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    int fs = 0; // field start
    int fo = 0; // field offset
    int oldlen = 0;

    int fs1 = start; // filestart
    fs1 += 3;
    fs1 += readVarLongSizeAt(data, fs1);

    fs = fs1;


      fo = fs;
      assert (fo < end);
      oldlen = readVarIntSizeAt(data, fo);
    int len = varIntSize(value);
    if (len < oldlen) {
      removeBytes(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // Same re-resolution after a move as in writeIdInternal.
      if (makeRoom(data, slot, fo, len - oldlen)) {
        // the slot may have moved, find the fields again
        int relative = fo - start;
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
          throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }


        if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
          long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getPageNumberRef();


          slotPage = findPage(refps);
          data = slotPage.getDataForWrite();
          slot = slotOf(refps);
          assert (slot < Page.readUnsignedShort(data, 27)) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert (end > start);
        }

        fo = start + relative;
      }
    }

    writeVarInt(data, fo, value);
  }

  @Override
  public void setOptionsInternal(int value) {
    ensureWriteLock();
    writeOptionsInternal(value);
  }

  @Override
  public void setOptionsUnchecked(int value) {
    writeOptionsInternal(value);
  }

  @Override
  public String getDescriptionValue() {
    return readDescriptionInternal();
  }

  private String readDescriptionInternal() {
    flushSession();

    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    if ((data[start + 1/*FLAGS*/] & 0x10) != 0) {
      return null;
    }

    int fs = start; // filestart
    fs += 3;

    {
      fs += readVarLongSizeAt(data, fs);
      fs += readVarIntSizeAt(data, fs);
    }
    assert (fs < end);

    int stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;

    // a zero first byte marks a string stored outside the slot, referenced by its id
    if (data[fs] == 0 && stringend > fs) {
      // The stringend > fs test keeps an empty string from being read as an id, since its data[fs]
      // is already the next field's byte. An external string always has length 8.
      assert (stringend - fs == 8);
      long stringId = readStringId(data, fs);
      return readString(getSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }
  }


  private void writeDescriptionInternal(final String value) {
    int offset;
    int start;
    int end;
    int slot;
    byte[] data;
    Page slotPage;
    slotPage = getPage();
    data = slotPage.getDataForWrite();
    slot = getSlot();

    offset = slotOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);


    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }


    int oldlen = 0;
    int fo = 0; // field offset
    long wasBigString = 0;
    // A set 0x10 bit in flag byte 1 means the field is absent and takes no bytes. The bit is
    // cleared here and set again below if value is null. oldlen and fo stay 0 in that case, and fo
    // 0 then means "insert at the computed position". That is unambiguous because a field never
    // starts before start + 3.
    if ((data[start + 1/*FLAGS*/] & 0x10) != 0) {
      data[start + 1/*FLAGS*/] &= ~0x10;
    } else {
      int fs = start; // filestart
      fs += 3;

      {
        fs += readVarLongSizeAt(data, fs);
        fs += readVarIntSizeAt(data, fs);
      }

      fo = fs;
      assert (fo < end);
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;

      // Only a non-empty field with a zero first byte holds an external id. That id is kept so the
      // external string can be reused or freed below.
      if ((data[stringstart] == 0) && (stringlength > 0)) {
        assert stringlength == 8 : stringlength;
        wasBigString = readStringId(data, stringstart);
      }
    }
    if (value == null) {
      data[start + 1/*FLAGS*/] |= 0x10;
      // oldlen is 0 when the field was already absent, so nothing is removed.
      if (oldlen != 0) {
        removeBytes(data, slot, fo, oldlen);
      }
    } else {
      // The field was absent, so it goes right after the id and options, where the reader looks
      // for it.
      if (fo == 0) {
        int fs = start; // filestart
        fs += 3;

        {
          fs += readVarLongSizeAt(data, fs);
          fs += readVarIntSizeAt(data, fs);
        }
        fo = fs;
      }
      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      // long strings are stored outside the slot; the slot keeps an 8-byte id
      if (len > getPageSize() / 10) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);

      len += stringlengthlength;
      if (len < oldlen) {
        removeBytes(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
        // Same re-resolution after a move as in writeIdInternal.
        if (makeRoom(data, slot, fo, len - oldlen)) {
          // the slot may have moved, find the fields again
          int relative = fo - start;
          slotPage = getPage();
          data = slotPage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);

          if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
          }


          if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
            long refps = (data[start] == -(1 << 7)) ? getObjectId()
                + zigzagDecode(readVarLong(data, start + 1))
                : getPageNumberRef();


            slotPage = findPage(refps);
            data = slotPage.getDataForWrite();
            slot = slotOf(refps);
            assert (slot < Page.readUnsignedShort(data, 27)) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert (end > start);
          }
          fo = start + relative;
        }
      }

      // The length prefix is written first, then fo moves past it to where the string bytes or the
      // id go.
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;

      if (bigString) {
        // The slot already holds an external id of the same 8-byte length, so nothing moves. The
        // id bytes are left as they are, and appendString gets the existing id together with the
        // new value.
        if (wasBigString != 0) {
          appendString(getSession(),
                  getOwnerId(),
                  wasBigString, value);
        } else {
          long stringId = createString(getSession(), getOwnerId(), value);
          // The id is written into a freshly fetched byte array rather than data, after
          // createString has run.
          writeStringId(slotPage.getDataForWrite(), fo, stringId);
        }
      } else {
        // Going from an external string to an inline one frees the old string. The byte array is
        // fetched again after that call, before the inline bytes are written.
        if (wasBigString != 0) {
          freeString(getSession(), getOwnerId(),
              wasBigString);
          data = slotPage.getDataForWrite();
        }
        Page.writeString(data, fo, value);
      }
    }
  }

  /**
   * Takes the write lock first; setDescriptionUnchecked skips it.
   */
  @Override
  public void setDescription2(String value) {
    ensureWriteLock();
    writeDescriptionInternal(value);
  }

  private void setDescriptionUnchecked(String value) {
    writeDescriptionInternal(value);
  }

  private String readDescriptionValue() {
    flushSession();

    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(104, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getPageNumberRef();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // Bit 8 of flag byte 1 marks this second string field absent. It lies after the id, the
    // options and the 0x10-flagged string, so its offset depends on all three.
    if ((data[start + 1/*FLAGS*/] & 8) != 0) {
      return null;
    }

    int fs = start; // filestart
    fs += 3;

    {
      fs += readVarLongSizeAt(data, fs);
      fs += readVarIntSizeAt(data, fs);
    }

    // skip the preceding string field if it is present
    if ((data[start+1/*FLAGS*/] & 0x10) == 0) {
      fs += readVarIntSizeAt(data, fs) + readVarInt(data, fs);
    }

    assert (fs < end);

    int stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;

    // Same rule as the first string field: only a non-empty value with a zero first byte is an
    // external id.
    if (data[fs] == 0 && stringend > fs) {
      assert (stringend - fs == 8);
      long stringId = readStringId(data, fs);
      return readString(getSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }

  }

  /**
   * getDescription takes the read lock and reads the second string field. getDescriptionValue
   * takes no lock and reads the first.
   */
  @Override
  public String getDescription() {
    ensureReadLock();
    return readDescriptionValue();
  }

}
