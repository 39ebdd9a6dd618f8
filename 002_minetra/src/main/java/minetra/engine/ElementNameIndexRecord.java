/*
 * Stores an element-name index as one variable-length record in a slotted page. The record holds a
 * three-byte header, optional name and description strings, zigzag-coded references to a KeyIndex
 * and a ContainerNode, an options integer, and a capacity plus root for a tree of ElementNameEntry
 * references. Every accessor first finds the record through its slot, fails with OBJECT_DEAD on an
 * empty slot, follows a forwarding record when the first byte says so, and then walks the fields
 * in order, skipping absent strings by the flags in the second header byte. Writers resize a field
 * in place with removeBytes or makeRoom and, when makeRoom reports that the record moved, locate
 * it again before writing. writeInto and readInto carry names, options and elements through a
 * serializer in the same order, and collectReferences walks the same fields to reach linked
 * objects.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout, in order: type byte, flags byte (0x40 set means no name, 0x80 set means no
 * description), a third header byte, name, description, primary index reference, parent reference,
 * options, capacity, root. A string field is a varint length followed by either UTF-8 bytes or an
 * 8-byte string id, and the id form is recognised by a zero first content byte with a non-zero
 * length. A reference is a varlong holding the zigzag-encoded difference from this object's id,
 * with 0 meaning none.
 */
public abstract class ElementNameIndexRecord extends AllElementNameIndex {
  public ElementNameIndexRecord(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Sizes and allocates a new record near the owner's page, then fills the header, the optional
   * name and the options. Only one byte each is reserved for index, parent, capacity and root, and
   * the description starts out absent, so later setters grow the record through makeRoom. Example
   * with one-byte varints: name "abc" and options 5 give len 3 + 1 + 3 + 1 + 1 + 1 + 2 = 12.
   */
  public static ElementNameIndex createRecord(ContainerNode owner, int type, String name, int options) {
    BaseSession session = owner.getBaseSession();
    // The first three bytes are the type, flags and third header bytes, so every field offset
    // starts at 3.
    int len = 3;
    int offsetName = len;
    int nameLength = 0;
    boolean bigName = false;
    int offsetNameLength = len;
    if (name != null) {
      nameLength = Page.getUtf8Length(name);
      // Names whose UTF-8 length exceeds a third of the page size are stored out of line, and the
      // field then holds only an 8-byte string id, so the recorded length becomes 8. With a
      // 4096-byte page the cutoff is 1365 bytes, so a 1366-byte name goes out of line.
      if (nameLength > session.getPageSize() / 3) {
        bigName = true;
        nameLength = 8;
      }
      len += varIntSize(nameLength);
      offsetName = len;
      len += nameLength;
    }
    // The description gets no bytes at creation, so its offset equals the index offset. The flags
    // byte written below marks it absent.
    int offsetDescription = len;
    int offsetIndex = len;
    len++;
    int offsetDomContext = len;
    len++;
    int offsetOptions = len;
    len += varIntSize(options);
    len += 2;
    // allocate returns a combined page-and-slot value. getPageOf and slotOf split it, and the
    // record's start offset is then read from the slot table.
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // Only the low seven bits of type are kept, so byte 0 stays in 0..127 and can never equal the
    // forwarding markers -128 or -127.
    data[start] = 0;
    data[start] |= (type & 0x7f) << 0;
    // 0x3f leaves bits 0x40 and 0x80 clear. 0x40 is set below only when there is no name, and 0x80
    // is always set, marking the description absent.
    data[start + 1] = 0x3f;
    data[start + 2] = -1;
    if (name == null) {
      data[start + 1] |= 0x40;
    } else {
      // For an out-of-line name the length written here is 8, which is how readers know the field
      // holds a string id.
      writeVarInt(data, start + offsetNameLength, nameLength);
      if (bigName) {
        long ownerId = owner.getPageNumber();
        // The writable array is fetched again after createString, so the id goes into the buffer
        // that is current after that call.
        long stringId = createString(session, ownerId, name);
        data = page.getDataForWrite();
        writeStringId(data, start + offsetName, stringId);
      } else {
        Page.writeString(data, start + offsetName, name);
      }
    }
    data[start + 1] |= 0x80;
    writeVarInt(data, start + offsetOptions, options);
    // The object returned is the concrete ElementNameIndex bound to the new slot.
    return new ElementNameIndex(page, slot);
  }

  @Override
  public ContainerNode getStoredLibraryNode() {
    // Loads slot 0 of the page numbered by the owner id, so the owner node is taken from the first
    // slot of that page.
    long id = getOwnerId();
    Page page = getBaseSession().getPage(id);
    return ContainerNode.loadNode(page, 0);
  }

  /**
   * Returns the name field, which directly follows the three-byte header, or null when flag 0x40
   * marks it absent. flushSession is called before the page is read, as it is in the other
   * single-field readers.
   */
  private String readName() {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The slot table stores the record's start at offset and its end two bytes before it.
    int end = Page.readUnsignedShort(data, offset - 2);
    // An end that is not past the start means the slot holds no record, so the call fails with
    // OBJECT_DEAD naming this class, page and slot.
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    // A first byte of -128 or -127 marks a forwarded record. With -128 the target is a zigzag
    // varlong offset from this object's id, and with -127 it comes from getForwardedId(). Every
    // accessor below repeats this lookup before touching any field.
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      // After the forward is followed, page, data, slot, start and end all describe the target
      // record, and every field offset below is taken from it.
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if ((data[start + 1] & 0x40) != 0) {
      // absent (optional field)
      return null;
    }
    int pos = start;
    // there is a length-prefixed variable-sized field
    pos += 3;
    assert pos < end;
    // strLen is the stored byte count, which is 8 for an out-of-line name regardless of how long
    // the text is.
    int strLen = readVarInt(data, pos);
    pos += varIntSize(strLen);
    // end of string
    int strEnd = pos + strLen;
    assert pos <= end;
    assert strEnd <= end;
    // A non-empty field whose first byte is 0 holds an 8-byte string id, and the text comes from
    // readString rather than from this page.
    if (data[pos] == 0 && strEnd > pos) {
      // reference to a separately stored string
      assert strEnd - pos == 8;
      long stringId = readStringId(data, pos);
      return readString(getBaseSession(), stringId);
    }
    // inline string
    return Page.decodeString(data, pos, strEnd);
  }

  @Override
  public String getStoredName() {
    // getDescription, primaryIndex, getOwnerDocument and readOptions follow the same pin-then-read
    // pattern; secondaryIndex does not pin.
    pin();
    return readName();
  }

  /**
   * Rewrites the name in place. It first measures the old field (oldLen is the varint size plus
   * the stored length) and notes any out-of-line string id. It then clears or sets flag 0x40,
   * resizes the field to the new size, and writes the length and the content. fieldPos stays 0
   * when the name was absent, which tells the code below that no old bytes exist.
   */
  private void writeName(String value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fieldPos = 0;
    long wasBigString = 0L;
    // An absent name has no bytes to measure, so the flag is simply cleared here; if value is null
    // it is set again below.
    if ((data[start + 1] & 0x40) != 0) {
      data[start + 1] &= ~0x40;
    } else {
      int pos = start;
      pos += 3;
      fieldPos = pos;
      // value present
      assert fieldPos < end;
      int strLen = readVarInt(data, fieldPos);
      int lenSize = varIntSize(strLen);
      int strStart = fieldPos + lenSize;
      oldLen = lenSize + strLen;
      assert strLen >= 0;
      assert strStart <= end;
      // An old out-of-line string is remembered so that it can be freed or reused once the new
      // value is known.
      if (data[strStart] == 0 && strLen > 0) {
        // reference to a string
        assert strLen == 8 : strLen;
        wasBigString = readStringId(data, strStart);
      }
    }
    // A null value sets flag 0x40, drops every byte of the old field, and then frees the old
    // out-of-line string if there was one.
    if (value == null) {
      data[start + 1] |= (1) << 6;
      if (oldLen != 0) {
        // shrink
        removeBytes(data, slot, fieldPos, oldLen);
      }
      if (wasBigString != 0) {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
      }
    } else {
      // The name always starts right after the header, so an absent name is inserted at start + 3.
      if (fieldPos == 0) {
        int pos = start;
        pos += 3;
        fieldPos = pos;
      }
      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      // The cutoff is the same as in createRecord: a value over a third of the page keeps only its
      // 8-byte id inline.
      if (len > getPageSize() / 3) {
        bigString = true;
        len = 8;
      }
      int strLen = len;
      int lenSize = varIntSize(strLen);
      // len is now the size of the whole field. Example: a 20-byte name replacing a 5-byte one
      // gives len 21 against oldLen 6, so makeRoom is asked for 15 more bytes.
      len += lenSize;
      if (len < oldLen) {
        // shrink
        removeBytes(data, slot, fieldPos, oldLen - len);
      } else if (len > oldLen) {
        // expand
        if (makeRoom(data, slot, fieldPos, len - oldLen)) {
          // the record may have moved; locate it again
          int relative = fieldPos - start;
          // makeRoom returned true, so the cached data, slot and start no longer describe the
          // record. fieldPos is kept as an offset from start, the slot is resolved again including
          // any new forward, and fieldPos is rebuilt from the fresh start.
          slotPage = getPage();
          data = slotPage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
          fieldPos = start + relative;
        }
      }
      // The length prefix is written first and fieldPos is moved past it, so the content follows
      // immediately.
      writeVarInt(data, fieldPos, strLen);
      fieldPos += lenSize;
      if (bigString) {
        // When the value is out of line both before and after, appendString is called with the
        // existing id and the new value, and the inline 8-byte id is left as it was.
        if (wasBigString != 0) {
          appendString(getBaseSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = createString(getBaseSession(), getOwnerId(), value);
          // A value newly moved out of line gets a fresh id, written through a writable array
          // fetched after createString.
          writeStringId(slotPage.getDataForWrite(), fieldPos, stringId);
        }
      } else {
        // When the old value was out of line and the new one is inline, the old string is freed
        // and the writable array fetched again before the text is copied in.
        if (wasBigString != 0) {
          freeString(getBaseSession(), getOwnerId(), wasBigString);
          data = slotPage.getDataForWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  @Override
  public void setStoredName(String value) {
    // The session's writability check comes before any change to the record.
    getBaseSession().checkWritable();
    writeName(value);
  }

  // WRAPPER
  private void storeName(String value) {
    // Skips the checkWritable call that setStoredName makes. readInto uses this path while
    // restoring a record.
    writeName(value);
  }

  /**
   * Returns the description, which follows the name, or null when flag 0x80 marks it absent. When
   * a name is present, its varint length and content are skipped to reach the description.
   */
  private String readDescription() {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    if ((data[start + 1] & 0x80) != 0) {
      // absent (optional field)
      return null;
    }
    int pos = start;
    pos += 3;
    // Skipping a field advances pos by the size of its length varint plus the length itself; for
    // example, a 5-byte name advances pos by 6.
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // there is a length-prefixed variable-sized field
    assert pos < end;
    int strLen = readVarInt(data, pos);
    pos += varIntSize(strLen);
    // end of string
    int strEnd = pos + strLen;
    assert pos <= end;
    assert strEnd <= end;
    if (data[pos] == 0 && strEnd > pos) {
      // reference to a separately stored string
      assert strEnd - pos == 8;
      long stringId = readStringId(data, pos);
      return readString(getBaseSession(), stringId);
    }
    // inline string
    return Page.decodeString(data, pos, strEnd);
  }

  @Override
  public String getDescription() {
    pin();
    return readDescription();
  }

  /**
   * Works like writeName but on flag 0x80 and at the position after the name. Because that
   * position depends on the current name length, it is recomputed from the flags on every call.
   */
  private void writeDescription(String value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fieldPos = 0;
    long wasBigString = 0L;
    if ((data[start + 1] & 0x80) != 0) {
      data[start + 1] &= ~0x80;
    } else {
      int pos = start;
      pos += 3;
      if ((data[start + 1] & 0x40) == 0) {
        // field Name is present
        pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
      }
      fieldPos = pos;
      // value present
      assert fieldPos < end;
      int strLen = readVarInt(data, fieldPos);
      int lenSize = varIntSize(strLen);
      int strStart = fieldPos + lenSize;
      oldLen = lenSize + strLen;
      assert strLen >= 0;
      assert strStart <= end;
      if (data[strStart] == 0 && strLen > 0) {
        // reference to a string
        assert strLen == 8 : strLen;
        wasBigString = readStringId(data, strStart);
      }
    }
    if (value == null) {
      // (1) << 7 is 0x80, the description-absent bit.
      data[start + 1] |= (1) << 7;
      if (oldLen != 0) {
        // shrink
        removeBytes(data, slot, fieldPos, oldLen);
      }
      if (wasBigString != 0) {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
      }
    } else {
      // When the description was absent, its insertion point is right after the name, or start + 3
      // if there is no name.
      if (fieldPos == 0) {
        int pos = start;
        pos += 3;
        if ((data[start + 1] & 0x40) == 0) {
          // field Name is present
          pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        fieldPos = pos;
      }
      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      if (len > getPageSize() / 3) {
        bigString = true;
        len = 8;
      }
      int strLen = len;
      int lenSize = varIntSize(strLen);
      len += lenSize;
      if (len < oldLen) {
        // shrink
        removeBytes(data, slot, fieldPos, oldLen - len);
      } else if (len > oldLen) {
        // expand
        if (makeRoom(data, slot, fieldPos, len - oldLen)) {
          // the record may have moved; locate it again
          int relative = fieldPos - start;
          slotPage = getPage();
          data = slotPage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
          fieldPos = start + relative;
        }
      }
      // From here on the steps match writeName: the length is written first, then the inline text
      // or the string id.
      writeVarInt(data, fieldPos, strLen);
      fieldPos += lenSize;
      if (bigString) {
        if (wasBigString != 0) {
          appendString(getBaseSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = createString(getBaseSession(), getOwnerId(), value);
          writeStringId(slotPage.getDataForWrite(), fieldPos, stringId);
        }
      } else {
        if (wasBigString != 0) {
          freeString(getBaseSession(), getOwnerId(), wasBigString);
          data = slotPage.getDataForWrite();
        }
        Page.writeString(data, fieldPos, value);
      }
    }
  }

  @Override
  public void setDescription(String value) {
    getBaseSession().checkWritable();
    writeDescription(value);
  }

  // WRAPPER
  private void storeDescription(String value) {
    writeDescription(value);
  }

  /**
   * Reads the primary index reference with lock type 0.
   */
  private KeyIndex readLink() {
    return readLinkLocked(0);
  }

  /**
   * Skips both optional strings, then reads the reference varlong, where 0 means no index. Any
   * other value is zigzag-decoded and added to this object's id. Example: with this id at 1000, a
   * stored 19 decodes to -10, giving id 990. The target page's data is requested with lockType
   * before the KeyIndex is built.
   */
  private KeyIndex readLinkLocked(int lockType) {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // Flag 0x80 clear means a description field sits between the name and the reference and must
    // be skipped too.
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    assert pos < end;
    long d = readVarLong(data, pos);
    if (d == 0) {
      return null;
    }
    long diff = zigzagDecode(d);
    long id = getObjectId() + diff;
    Page idPage = findPage(id);
    int idSlot = slotOf(id);
    // The result of this call is discarded; it is made only to pass lockType to the target page.
    idPage.getDataWithLock(lockType);
    return KeyIndex.forPage(idPage, idSlot);
  }

  @Override
  public KeyIndex primaryIndex() {
    pin();
    return readLink();
  }

  // WRAPPER
  private KeyIndex readLinkPlain() {
    // Reads the index without pin; collectReferences uses it.
    return readLink();
  }

  @Override
  public KeyIndex secondaryIndex() {
    // Reads the same stored reference as primaryIndex, but with lock type 2 and without pin.
    return readLinkLocked(2);
  }

  /**
   * Replaces the primary index reference. The varlong is resized when the new encoding is longer
   * or shorter than the old one.
   */
  private void writeLink(KeyIndex value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // The reference begins right after the optional strings, whichever of them are present.
    fieldPos = pos;
    assert fieldPos < end;
    oldLen = varLongSizeAt(data, fieldPos);
    long d;
    if (value == null) {
      d = 0;
    } else {
      // The difference must be non-zero because zigzag 0 is reserved for null; a target with this
      // object's own id would read back as no index.
      long diff = value.getObjectId() - getObjectId();
      assert diff != 0 : diff;
      d = zigzagEncode(diff);
    }
    // field PrimaryIndex
    int len = varLongSize(d);
    if (len < oldLen) {
      // shrink
      removeBytes(data, slot, fieldPos, oldLen - len);
    } else if (len > oldLen) {
      // expand
      if (makeRoom(data, slot, fieldPos, len - oldLen)) {
        // the record may have moved; locate it again
        int relative = fieldPos - start;
        // This is the same relocation as in writeName: resolve the slot again, follow any new
        // forward, then restore fieldPos from its offset to start.
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
        fieldPos = start + relative;
      }
    }
    // The encoding fits exactly, because the field was resized to varLongSize(d) bytes just above.
    writeVarLong(data, fieldPos, d);
  }

  @Override
  public void setIndex(KeyIndex value) {
    getBaseSession().checkWritable();
    writeLink(value);
  }

  /**
   * Reads the parent reference, which comes after the index varlong. The index is skipped by its
   * encoded size without being decoded.
   */
  private ContainerNode readParent() {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // Steps over the index reference to reach the parent.
    pos += varLongSizeAt(data, pos);
    assert pos < end;
    long d = readVarLong(data, pos);
    if (d == 0) {
      return null;
    }
    long diff = zigzagDecode(d);
    long id = getObjectId() + diff;
    Page idPage = findPage(id);
    int idSlot = slotOf(id);
    // A stored 0 gives null; any other value gives the node at the decoded id's page and slot.
    return ContainerNode.loadNode(idPage, idSlot);
  }

  @Override
  public ContainerNode getOwnerDocument() {
    pin();
    return readParent();
  }

  // WRAPPER
  private ContainerNode readParentPlain() {
    return readParent();
  }

  /**
   * Works like writeLink but on the second reference, found by also skipping the index varlong.
   * The node's id is stored relative to this object's id.
   */
  private void writeParent(ContainerNode value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // The parent field starts after the index varlong.
    pos += varLongSizeAt(data, pos);
    fieldPos = pos;
    assert fieldPos < end;
    oldLen = varLongSizeAt(data, fieldPos);
    long d;
    if (value == null) {
      d = 0;
    } else {
      long diff = value.getObjectId() - getObjectId();
      // 0 stands for no parent, so a zero difference cannot be encoded.
      assert diff != 0 : diff;
      d = zigzagEncode(diff);
    }
    // field Parent
    int len = varLongSize(d);
    if (len < oldLen) {
      // shrink
      removeBytes(data, slot, fieldPos, oldLen - len);
    } else if (len > oldLen) {
      // expand
      if (makeRoom(data, slot, fieldPos, len - oldLen)) {
        // the record may have moved; locate it again
        int relative = fieldPos - start;
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
        fieldPos = start + relative;
      }
    }
    writeVarLong(data, fieldPos, d);
  }

  @Override
  public void setOwnerDocument(ContainerNode value) {
    getBaseSession().checkWritable();
    writeParent(value);
  }

  /**
   * Reads the options varint that follows both references; readOptions returns it.
   */
  private int readCount() {
    flushSession();
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // Steps over the two reference varlongs, index then parent.
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    assert pos < end;
    return readVarInt(data, pos);
  }

  @Override
  public int readOptions() {
    pin();
    return readCount();
  }

  /**
   * Rewrites the options varint in place, resizing it when its encoded size changes. readInto
   * reaches it through storeCount.
   */
  private void writeCount(int value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int oldLen = 0;
    int fieldPos = 0;
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    fieldPos = pos;
    assert fieldPos < end;
    // oldLen is the encoded size of the current options value, so only the size difference is
    // inserted or removed.
    oldLen = varIntSizeAt(data, fieldPos);
    // field Options
    int len = varIntSize(value);
    if (len < oldLen) {
      // shrink
      removeBytes(data, slot, fieldPos, oldLen - len);
    } else if (len > oldLen) {
      // expand
      if (makeRoom(data, slot, fieldPos, len - oldLen)) {
        // the record may have moved; locate it again
        int relative = fieldPos - start;
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
        fieldPos = start + relative;
      }
    }
    writeVarInt(data, fieldPos, value);
  }

  // WRAPPER
  private void storeCount(int value) {
    writeCount(value);
  }

  /**
   * Returns the capacity varint that follows options. Unlike the single-field getters, it calls
   * neither flushSession nor pin.
   */
  public int getCapacity() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    // Steps over options to reach capacity.
    pos += varIntSizeAt(data, pos);
    return readVarInt(data, pos);
  }

  // grows the capacity by 32 and stores the new root
  private void grow() {
    // extendRoot receives the old capacity and root and returns the root for the larger tree. It
    // runs before this record is resized, so the record is looked up again afterwards and pos is
    // restored from rel.
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    pos += varIntSizeAt(data, pos);
    // capacity
    int capacity = readVarInt(data, pos);
    int capLen = varIntSizeAt(data, pos);
    // root (reference)
    long rootDiff = readVarLong(data, pos + capLen);
    // A root of 0 means an empty tree and is passed on as 0 rather than decoded.
    long root = rootDiff == 0 ? 0 : getObjectId() + zigzagDecode(rootDiff);
    // Example: capacity 64 becomes 96.
    int newCapacity = capacity + 32;
    int rel = pos - start;
    long newRoot = extendRoot(capacity, root);
    slotPage = getPage();
    data = slotPage.getDataForWrite();
    slot = getSlot();
    offset = slotOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
    pos = start + rel;
    long newRootDiff = zigzagEncode(newRoot - getObjectId());
    // capacity and root
    int oldLen = capLen + varLongSize(rootDiff);
    // Capacity and root are resized together as one span starting at pos: oldLen covers both old
    // encodings and len covers both new ones.
    int newCapacityLen = varLongSize(newCapacity);
    int len = newCapacityLen + varLongSize(newRootDiff);
    if (len < oldLen) {
      // shrink
      removeBytes(data, slot, pos, oldLen - len);
    } else if (len > oldLen) {
      // expand
      if (makeRoom(data, slot, pos, len - oldLen)) {
        // the record may have moved; locate it again
        int relative = pos - start;
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
      }
      if (data[start] <= -127) {
        // transfer
        long refps = data[start] == -128
                ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();
        slotPage = findPage(refps);
        data = slotPage.getDataForWrite();
        slot = slotOf(refps);
        // check slot valid
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }
        pos = start + relative;
      }
    }
    // Capacity is written first, and the root follows right after its encoding.
    writeVarInt(data, pos, newCapacity);
    // root
    writeVarLong(data, pos + newCapacityLen, newRootDiff);
  }

  /**
   * Grows in steps of 32 until the capacity reaches the request, rereading the record through
   * getCapacity on each round. Example: from 0, a request for 70 runs grow three times and ends at
   * 96. A request at or below the current capacity changes nothing.
   */
  public void ensureCapacity(int capacity) {
    while (getCapacity() < capacity) {
      grow();
    }
  }

  /**
   * Looks up element index in the tree given by capacity and root. getEntry returns an object id,
   * and 0 for an empty entry, which maps to null.
   */
  public ElementNameEntry getElement(int index) {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    pos += varIntSizeAt(data, pos);
    // capacity
    int capacity = readVarInt(data, pos);
    pos += varIntSizeAt(data, pos);
    // root (reference)
    assert pos < end;
    // The stored root is relative like the other references, and 0 is kept as 0.
    long root = readVarLong(data, pos);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    long id = getEntry(capacity, root, index);
    if (id == 0) {
      return null;
    }
    Page idPage = findPage(id);
    int idSlot = slotOf(id);
    return ElementNameEntry.forSlot(idPage, idSlot);
  }

  /**
   * Reads only capacity and root from this record; the change is made by setEntry in the tree, so
   * the record is read through getData. A null value stores id 0, which getElement reads back as
   * null.
   */
  public void setElement(int index, ElementNameEntry value) {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    pos += varIntSizeAt(data, pos);
    // capacity
    int capacity = readVarInt(data, pos);
    pos += varIntSizeAt(data, pos);
    // root (reference)
    assert pos < end;
    long root = readVarLong(data, pos);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    // The element's absolute object id is passed to the tree, not a difference.
    long id = value == null ? 0 : value.getObjectId();
    setEntry(capacity, root, index, id);
  }

  /**
   * Frees the element tree given by capacity and root; release() is its public entry.
   */
  private void releaseStorage() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    pos += varIntSizeAt(data, pos);
    // capacity
    int capacity = readVarInt(data, pos);
    pos += varIntSizeAt(data, pos);
    // root (reference)
    assert pos < end;
    long root = readVarLong(data, pos);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    // freeTree receives the decoded root, or 0 for an empty tree.
    freeTree(capacity, root);
  }

  @Override
  public void beforeDelete() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // pos still points at the name here. It is advanced past the name only after the name's string
    // has been checked, so the description check below starts at the right field.
    int pos = start + 3;
    // there is a length-prefixed variable-sized field
    if ((data[start + 1] & 0x40) == 0) {
    int strStart = pos;
    assert pos < end;
    int strLen = readVarInt(data, pos);
    strStart += varIntSize(strLen);
    assert strStart <= end;
    // Only the 8-byte id form owns separate storage to free.
    if (data[strStart] == 0 && strLen > 0) {
      // reference to a string
      assert strLen == 8 : strLen;
      long stringId = readStringId(data, strStart);
      freeString(getBaseSession(), getOwnerId(), stringId);
    }
    }
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    // The description lies at pos once a present name has been skipped.
    if ((data[start + 1] & 0x80) == 0) {
      // there is a length-prefixed variable-sized field
    int strStart = pos;
    assert pos < end;
    int strLen = readVarInt(data, pos);
    strStart += varIntSize(strLen);
    assert strStart <= end;
    if (data[strStart] == 0 && strLen > 0) {
      // reference to a string
      assert strLen == 8 : strLen;
      long stringId = readStringId(data, strStart);
      freeString(getBaseSession(), getOwnerId(), stringId);
    }
    }
  }

  /**
   * Releases the element tree. This is separate from beforeDelete, which handles only the strings.
   */
  public void release() {
    releaseStorage();
  }

  @Override
  public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    // type byte
    int byte0 = data[pos];
    // The flags byte is copied as it is, so the reader learns from it which strings follow.
    serializer.writeByte((byte) byte0);
    pos += 1;
    // flags byte
    int byte1 = data[pos];
    serializer.writeByte((byte) byte1);
    pos += 1;
    // third header byte
    int byte2 = data[pos];
    serializer.writeByte((byte) byte2);
    pos += 1;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      // there is a length-prefixed variable-sized field
      assert pos < end;
      // len is the stored byte count; for an out-of-line string it is 8, and pos moves past those
      // 8 bytes after the string is written.
      int len = readVarInt(data, pos);
      pos += varIntSize(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        // reference to a string
        assert len == 8;
        long stringId = readStringId(data, pos);
        writeString(serializer, getBaseSession(), stringId);
      } else {
        serializer.writeLengthPrefixedBytes(data, pos, len);
      }
      pos += len;
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      // there is a length-prefixed variable-sized field
      assert pos < end;
      int len = readVarInt(data, pos);
      pos += varIntSize(len);
      assert pos <= end;
      if (data[pos] == 0 && len > 0) {
        // reference to a string
        assert len == 8;
        long stringId = readStringId(data, pos);
        writeString(serializer, getBaseSession(), stringId);
      } else {
        serializer.writeLengthPrefixedBytes(data, pos, len);
      }
      pos += len;
    }
    // field PrimaryIndex (reference)
    long d = readVarLong(data, pos);
    // The reference values are read only to step over them.
    pos += varLongSize(d);
    // field ParentNode (reference)
    long d1 = readVarLong(data, pos);
    pos += varLongSize(d1);
    // field Options
    assert pos < end;
    // Options are copied as their encoded varint bytes.
    int len = varIntSizeAt(data, pos);
    serializer.writeBytes(data, pos, len);
    pos += len;
    // capacity
    int capacity = readVarInt(data, pos);
    pos += varIntSize(capacity);
    // root (reference)
    long rootDiff = readVarLong(data, pos);
    pos += varLongSize(rootDiff);
    // The root is decoded so that getEntry can walk the tree for each index.
    long root = rootDiff == 0 ? 0 : getObjectId() + zigzagDecode(rootDiff);
    // Capacity goes out before the elements, so the reader knows how many element entries follow.
    serializer.writeInt(capacity);
    for (int i = 0; i < capacity; i++) {
      long id = getEntry(capacity, root, i);
      ElementNameEntry segment;
      if (id == 0) {
        segment = null;
      } else {
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        segment = ElementNameEntry.forSlot(idPage, idSlot);
      }
      serializer.writeNode(segment);
    }
    // Extra data comes last, matching readExtra at the end of readInto.
    writeExtra(serializer);
    return stack;
  }

  @Override
  public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException {
    int flagCount = 3;
    byte[] flags = new byte[flagCount];
    for (int i = 0; i < flagCount; i++) {
      flags[i] = deserializer.readByte();
    }
    BaseSession session = deserializer.getTypeSystem();
    int len = 3;
    if ((flags[1] & 0x40) == 0) {
      len += 1;
    }
    if ((flags[1] & 0x80) == 0) {
      len += 1;
    }
    len += 1;
    len += 1;
    len += 1;
    len += 2;
    PersistentObject owner = deserializer.peekOwner();
    // The new record is placed near the owner returned by peekOwner.
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    for (int i = 0; i < flagCount; i++) {
      data[start + i] = flags[i];
    }
    // setLocation must come before the store calls, because they find the record through this
    // object's page and slot.
    setLocation(page, slot);
    if ((flags[1] & 0x40) == 0) {
      String value = deserializer.readString();
      storeName(value);
    }
    if ((flags[1] & 0x80) == 0) {
      String value = deserializer.readString();
      storeDescription(value);
    }
    // Options arrive as an int and are stored through the unchecked writer.
    int value = deserializer.readInt();
    storeCount(value);
    int capacity = deserializer.readInt();
      // Capacity is grown in steps of 32 to at least the value read before elements are placed, so
      // the tree may end up larger than the one written.
      ensureCapacity(capacity);
    for (int i = 0; i < capacity; i++) {
      int type = deserializer.readByte();
      // A type byte of -128 leaves entry i empty. Any other type creates an entry with no page and
      // slot 0, which readObject fills before setElement stores its id.
      if (type == -128) {
        // skip
      } else {
        ElementNameEntry object = ElementNameEntry.forSlotTyped(null, 0, type);
        deserializer.readObject(object);
        setElement(i, object);
      }
    }
    // Extra data is read after all elements, matching writeInto.
    readExtra(deserializer);
    return stack;
  }

  @Override
  public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
    KeyIndex keyIndex = readLinkPlain();
    collectObject(seen, todo, keyIndex);
    ContainerNode storedNode = readParentPlain();
    collectObject(seen, todo, storedNode);
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      // transfer
      long refps = data[start] == -128
              ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();
      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // check slot valid
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int pos = start;
    pos += 3;
    if ((data[start + 1] & 0x40) == 0) {
      // field Name is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    if ((data[start + 1] & 0x80) == 0) {
      // field Description is present
      pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
    }
    pos += varLongSizeAt(data, pos);
    pos += varLongSizeAt(data, pos);
    pos += varIntSizeAt(data, pos);
    // capacity
    int capacity = readVarInt(data, pos);
    pos += varIntSizeAt(data, pos);
    // root (reference)
    assert pos < end;
    long root = readVarLong(data, pos);
    if (root != 0) {
      root = getObjectId() + zigzagDecode(root);
    }
    collectTreeRoot(seen, capacity, root);
    // getElement resolves the record again for each index, so this loop reads the slot capacity
    // times.
    for (int i = 0; i < capacity; i++) {
      ElementNameEntry segment = getElement(i);
      collectObject(seen, todo, segment);
    }
    collectChildren(seen, todo);
  }
}
