/*
 * Keeps a remove operation's select string in a page slot. The slot's first byte holds a type in
 * its low seven bits. readValue, writeValue, beforeDelete and writeInto each find the slot's byte
 * range and follow a relocated slot when that first byte is -128 or -127. They then tell an inline
 * string apart from a separate string's id by a zero byte after the first byte. writeValue resizes
 * the slot in place and frees, creates or extends the separate string as the new length requires.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Node whose slot holds a one-byte type followed by a string value. Strings
 * longer than half a page are stored separately; the slot then holds a zero
 * byte followed by an 8-byte reference to the stored string.
 *
 * <h3>Navigation</h3>
 * <STRONG>Methods for serialization :</STRONG><br>
 * There are methods that are overridden to provide fast, type specialized
 * behaviour. There are two of these methods:
 * <code>serializeInto()</code> and <code>readInto()</code>.<br>
 * They write the values directly from the page into the stream, and read
 * values directly from the stream into a new page.
 */
public abstract class RemoveOperationRecord extends NodeOperation {
  public RemoveOperationRecord(Page page, int slot) {
    super(page, slot);
  }

  /*
   * Method for creating and initializing a instance of class RemoveOperation.
   */
  public static RemoveOperation create(DocumentNode owner, int type, String select) {
    BaseSession session = owner.getBaseSession();
    // The slot length starts at 1 for the leading byte, and a select whose UTF-8 length exceeds
    // half the page size takes only 8 bytes for its id. With a 4096-byte page, a 3000-byte select
    // gives a 9-byte slot and a 100-byte select gives 101.
    int len = 1;
    int offsetSelect = len;
    int lenSelect = 0;
    boolean bigSelect = false;
    lenSelect = Page.getUtf8Length(select);
    if (lenSelect > session.getPageSize() / 2) {
      bigSelect = true;
      lenSelect = 8;
    }
    len += lenSelect;
    // The slot is allocated relative to the owner's page number, and its start position is read
    // from the slot's offset entry.
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int pos = Page.readUnsignedShort(data, offset);
    // Clearing the byte and masking the type to seven bits keeps the leading byte in 0..127, so it
    // never equals the -128 or -127 markers that the readers treat as a relocated slot.
    data[pos] = 0;
    data[pos] |= (type & 0x7f) << 0;
    if (bigSelect) {
      long ownerId = owner.getPageNumber();
      long stringId = createString(session, ownerId, select);
      data = page.getDataForWrite();
      writeStringId(data, pos + offsetSelect, stringId);
    } else {
      Page.writeString(data, pos + offsetSelect, select);
    }
    return new RemoveOperation(page, slot);
  }

  /*
   * Helper method that interprets the stored data.
   */
  private String readValue() {
    flushSession();
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    // The slot's data runs from the position stored at its offset entry up to the position stored
    // two bytes before it. An empty or inverted range means the object is dead.
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
          .getName()
          + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    // A leading byte of -128 holds a varint delta, which is zigzag-decoded and added to this
    // object's id, while -127 uses getForwardedId. In both cases the page, slot and range are read
    // again at the target.
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = getForwardedId();
      }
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
    fs++;
    int stringend = end;
    assert fs <= end;
    assert stringend <= end;
    // A zero byte after the leading byte, with bytes left in the slot, marks an 8-byte string id
    // that is resolved through readString. Anything else is decoded as the inline string.
    if (data[fs] == 0 && stringend > fs) {
      assert stringend - fs == 8;
      long stringId = readStringId(data, fs);
      return readString(getBaseSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }
  }

  // Returns the stored string after taking a read lock.
  public String getStringValue() {
    ensureReadLock();
    return readValue();
  }

  /*
   * Helper method. Writes back a serialized representation of the string into
   * the page.
   */
  private void writeValue(String value) {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
          .getName()
          + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = getForwardedId();
      }
      slotpage = findPage(refps);
      data = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    // oldlen is the number of string bytes now in the slot, and wasBigString holds the old
    // separate string id, or 0 when the string was inline.
    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    int fs = start;
    fs++;
    fo = fs;
    int stringlength = end - fo;
    int stringstart = fo;
    oldlen = stringlength;
    assert stringlength >= 0;
    assert stringstart <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringlength == 8 : stringlength;
      wasBigString = readStringId(data, stringstart);
    }
    int len = Page.getUtf8Length(value);
    boolean bigString = false;
    if (len > getPageSize() / 2) {
      bigString = true;
      len = 8;
    }
    // The slot shrinks or grows by the difference between the old and new lengths. Replacing an
    // 8-byte id with a 5-byte inline string removes 3 bytes, and growing a 10-byte inline string
    // to 25 bytes asks makeRoom for 15.
    if (len < oldlen) {
      removeBytes(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (makeRoom(data, slot, fo, len - oldlen)) {
        // When makeRoom returns true, the page, slot, range and any relocation are resolved again,
        // and fo is set at the same distance from the new start as before.
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
              .getName()
              + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
          long refps;
          if (data[start] == -128) {
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          } else {
            refps = getForwardedId();
          }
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
    }
    // There are four cases. Separate to separate passes the old id and the new value to
    // appendString and leaves the id in the slot. Inline to separate creates a string and writes
    // its id. Separate to inline frees the old string before writing the text. Inline to inline
    // just writes the text.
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

  /*
   * The new node's value is stored in the page.
   */
  private void setValue(String value) {
    // readInto uses this to store the string, so the same resizing and separate-string rules apply
    // to deserialized slots.
    writeValue(value);
  }

  /**
   * Before the slot is deleted, any separate string it references is freed; an inline string needs
   * no extra work.
   */
  @Override
  public void beforeDelete() {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
          .getName()
          + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = getForwardedId();
      }
      slotpage = findPage(refps);
      data = slotpage.getData();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    int fs = start + 1;
    int stringstart = fs;
    int stringlength = end - stringstart;
    assert stringstart <= end;
    if (data[stringstart] == 0 && stringlength > 0) {
      assert stringlength == 8 : stringlength;
      long stringId = readStringId(data, stringstart);
      freeString(getBaseSession(), getOwnerId(), stringId);
    }
  }

  //
  // Data type specialized methods for serialization
  //
  @Override
  public SerializeStack writeInto(Serializer serializer,
      SerializeStack stack) throws IOException {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass()
          .getName()
          + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (data[start] <= -127) {
      long refps;
      if (data[start] == -128) {
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      } else {
        refps = getForwardedId();
      }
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
    // The leading byte is written unchanged, so the stream keeps the type bits.
    int value = data[fs];
    serializer.writeByte((byte) value);
    fs++;
    int len = end - fs;
    assert fs <= end;
    // A separate string is streamed through writeString from its id, while an inline string is
    // copied as raw bytes from the page.
    if (data[fs] == 0 && len > 0) {
      assert len == 8;
      long stringId = readStringId(data, fs);
      writeString(serializer, getBaseSession(), stringId);
    } else {
      serializer.writeBytes(data, fs, len);
    }
    fs += len;
    // writeExtra comes after the string, the same order in which readInto calls readExtra.
    writeExtra(serializer);
    return stack;
  }

  /**
   * Reads a node of this type from the binary representation and stores it
   * in a newly allocated slot. <BR>
   * It is specialized for this type of Node.
   */
  @Override
  public Continuation readInto(BinaryDeserializer deserializer,
      Continuation stack) throws IOException {
    int len;
    // Only one flag byte is read, matching the single leading byte that writeInto emits.
    int numflags = 1;
    byte flags[] = new byte[numflags];
    for (int idx = 0; idx < numflags; idx++) {
      flags[idx] = deserializer.readByte();
    }
    BaseSession session = deserializer.getTypeSystem();
    // The new slot holds only the flag byte. setValue then finds an empty string with no old id
    // and grows the slot by the string's length, or by 8 for a long string.
    len = 1;
    PersistentObject owner = deserializer.peekOwner();
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    for (int idx = 0; idx < numflags; idx++) {
      data[start + idx] = flags[idx];
    }
    // setLocation must run before setValue, because writeValue finds the slot through getPage and
    // getSlot.
    setLocation(page, slot);
    String value = deserializer.readString();
    setValue(value);
    readExtra(deserializer);
    return stack;
  }

  /**
   * References are gathered only through collectChildren.
   */
  @Override
  public void collectReferences(Set<Long> seen,
      Collection<PersistentObject> todo) {
    collectChildren(seen, todo);
  }

}
