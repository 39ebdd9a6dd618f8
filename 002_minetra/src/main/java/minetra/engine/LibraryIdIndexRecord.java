/*
 * Stores a library index entry as one variable-length record in a page slot, and reads and
 * rewrites its fields in place. The record begins with three flag bytes: a 7-bit type, a byte
 * whose 0x40 and 0x80 bits mark a null name and a null description, and a third byte. After them
 * come, in fixed order, the optional name, the optional description, two links stored as zigzag
 * deltas from this object's id, and a varint options value. Each field reader and writer first
 * resolves the slot, following a merge or forward marker in the first byte, then walks past the
 * earlier fields to reach its own. Writers resize their field with removeBytes or makeRoom and
 * look the record up again when makeRoom reports that it moved. A string longer than a third of
 * the page is kept out of line, and the record holds only its 8-byte string id.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Each field accessor reads the record's start and end from the slot header on every call rather
 * than caching them, because a write that grows a field can move the record.
 */
public abstract class LibraryIdIndexRecord extends AbstractLibraryIndex {

  public LibraryIdIndexRecord(Page page, int slot) {
    super(page,slot);
  }

  /**
   * Allocates and fills a new record near the owner's page. The length is summed before
   * allocating: 3 flag bytes, then for a non-null name a varint length prefix plus its UTF-8
   * bytes, then one byte for each of the two links, then the options varint. A name whose UTF-8
   * length exceeds a third of the page size is counted as 8 bytes, room for an out-of-line string
   * id; with a 4096-byte page, a 2000-byte name takes that path. The description always starts out
   * null.
   */
  public static LibraryIdIndex create(ContainerNode pOwner, int Type, String NameInternal, int OptionsInternal) {
    BaseSession session = pOwner.getBaseSession();

    final int FIXED_SIZE = 3;

    int len = FIXED_SIZE;

    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    // The name's length prefix sits right after the three flag bytes; offsetNameInternal is moved
    // past the prefix once the prefix size is known.
    int offsetlengthNameInternal = len;
    if (NameInternal != null) {
      lengthNameInternal = Page.getUtf8Length(NameInternal);

      if (lengthNameInternal > (session.getPageSize() / 3)) {
        bigNameInternal = true;
        // The stored length becomes 8, so the prefix and every reader see an 8-byte id in place of
        // the text.
        lengthNameInternal = 8;
      }

      len += varIntSize(lengthNameInternal); offsetNameInternal = len; len += lengthNameInternal;
    }

    int offsetDescription = len;
    // Each link gets a single byte here; the readers treat a stored zero as a null link.
    int offsetIndexImpl = len;
    len++;
    int offsetDomContext = len;
    len++;
    int offsetOptionsInternal = len;
    len += varIntSize(OptionsInternal);

    // allocate returns a packed pointer from which the page and slot are derived; the slot header
    // then gives the record's start within the page buffer.
    long ptr = allocate(session, pOwner.getPageNumber(), len);
    Page page = getPageOf(session,ptr);
    int slot = slotOf(ptr);

    byte[] bytes = page.getDataForWrite();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);

    // Type:
    bytes[start] = 0;
    // Masking to 7 bits keeps this byte between 0 and 127, so it can never equal -128 or -127, the
    // values the accessors treat as merge and forward markers.
    bytes[start] |= (((Type & 0x7f)) << 0);

    // NameInternal:
    bytes[start + 1] = 0x3F; // turn on the low six bits.
    bytes[start + 2] = -1;

    if (NameInternal==null) {
      // A null name occupies no bytes at all; only the flag records its absence, so the next field
      // starts directly at start + 3.
      bytes[start + 1] |= 0x40;
    } else {
      writeVarInt(bytes, start + (offsetlengthNameInternal), lengthNameInternal);
      if (bigNameInternal) {
        long ownerId = pOwner.getPageNumber();
        // The text goes to a separate string store under the owner's page id; the page buffer is
        // fetched again afterwards, before the id is written into it.
        long stringId = createString(session, ownerId, NameInternal);
        bytes = page.getDataForWrite();
        writeStringId(bytes, start + (offsetNameInternal), stringId);
      } else {
        Page.writeString(bytes, start + (offsetNameInternal), NameInternal);
      }
    }

    // Description:

    bytes[start + 1] |= 0x80;
    // Note: it's null

    // OptionsInternal:
    writeVarInt(bytes, start + (offsetOptionsInternal), (OptionsInternal));

    return new LibraryIdIndex(page,slot);
  }

  @Override
  public ContainerNode getStoredLibraryNode() {
    // The owner id is used as a page number, and the node is loaded from slot 0 of that page.
    long id = getOwnerId();
    Page page = getBaseSession().getPage(id);
    return ContainerNode.loadNode(page,0);
  }

  // Field NameInternal
  private String readName() {
    // flushSession runs before the buffer is read. The slot header holds the record's start at
    // offset and its end two bytes earlier; an end at or before start means the record is gone,
    // which is reported as OBJECT_DEAD with the class, page and slot.
    flushSession();
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    // A first byte of -128 or -127 means the fields live in another slot: after -128 comes a
    // zigzag varlong delta added to this object's id, while -127 uses the forwarded id. The record
    // found there is read with the same layout.
    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      // The unsigned short at byte 27 of the page bounds the valid slot numbers for this
      // assertion.
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    // Bit 0x40 of the second flag byte marks a null name; no name bytes exist in the record then.
    if ((bytes[start + 1] & 0x40) != 0) {
      return null; // bit is set, return null.
    }

    // The name, when present, is the first variable field, directly after the three flag bytes.
    int pos = start + (3);
    assert pos < end;

      int stringlength = readVarInt(bytes, pos);
      pos += varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert pos <= end;
      assert stringend <= end;
      // A big string is recognised by a zero first byte together with a nonzero length; its 8
      // bytes are a string id resolved through the session. An empty inline string has length zero
      // and goes to decodeString even when the next byte is zero.
      if (bytes[pos] == 0 && stringend > pos) { // if big string..
        assert (stringend - pos) == 8;
        long stringId = readStringId(bytes, pos);
        return readString(getBaseSession(), stringId);
      } else {
        return Page.decodeString(bytes, pos, stringend);
      }

  }

      @Override
      public String getStoredName() {
    // The public getter takes the read lock; readName itself takes none.
    ensureReadLock();

    return readName();
  }

  /**
   * Rewrites the name field in place. It first measures the old field (oldlen, prefix plus bytes)
   * and notes any old out-of-line string id, then frees, shrinks or grows the field to fit the new
   * value. fo stays 0 while the old name was null and is set to start + 3 later.
   */
  private void writeName(String value) {
    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataForWrite();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // The same dead-record check as the readers, done before any byte is changed.
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    int slot = getSlot();

    if (bytes[start] <= -127) { // Field is merged index
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getDataForWrite();
      slot = slotOf(refPtr);
      assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // Clearing the null flag makes the name count as present; its bytes are inserted below with
    // oldlen 0.
    if ((bytes[start + 1] & 0x40) != 0) {
      bytes[start + 1] &= ~0x40;
    } else {
      int pos = start + (3);
      int stringlength, stringlengthlength, stringstart;

      fo = pos;
      assert fo < end;

        stringlength = readVarInt(bytes, fo);
        stringlengthlength = varIntSize(stringlength);
        stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert stringstart<=end;
        // The old out-of-line id is kept so it can be reused, freed or replaced according to the
        // new value.
        if (bytes[stringstart]==0 && stringlength>0) {
          assert stringlength==8 : stringlength;
          wasBigString = readStringId(bytes,stringstart);
        }
    }

    // Setting the name to null frees any out-of-line string, sets the null flag and removes the
    // whole old field, prefix included.
    if (value==null) {
      if (wasBigString != 0) {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
        bytes = slotPage.getDataForWrite();
      }
      bytes[start + 1] |= 0x40;
      if (oldlen != 0) {
        removeBytes(bytes, slot, fo, oldlen);
      }
    } else {
      if (fo == 0) {
        int pos = start + (3);
        fo = pos;
      }

      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      // This is the same threshold as in create: above a third of the page size the field holds an
      // 8-byte id. The new size is that length plus its varint prefix. Replacing a 10-byte inline
      // name (oldlen 11 with a one-byte prefix) by an out-of-line one gives 9 bytes, so 2 are
      // removed.
      if (len > getPageSize()/3) {
        bigString = true;
        len = 8;
      } 

      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
        
      // Only the difference between the new and old sizes is removed or inserted at fo.
      if (len < oldlen) {
        removeBytes(bytes, slot, fo, oldlen - len);
      } else if (len > oldlen) {
        // makeRoom returning true means the record was relocated. The page, slot and start are
        // looked up again, merge marker included, and fo is rebased by its saved distance from
        // start so it points at the same field.
        if (makeRoom(bytes, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotPage = getPage();
          bytes = slotPage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
          }

          if (bytes[start] <= -127) {
            // Field is merged, consult merged index.
            long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
            slotPage = findPage(refPtr);
            bytes = slotPage.getDataForWrite();
            slot = slotOf(refPtr);
            assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
          }

          fo = start + relative;
        }
      }

      // The length prefix is written first; fo then points at the payload.
      writeVarInt(bytes, fo, stringlength); fo += stringlengthlength;
      if (bigString) {
        // An existing out-of-line string keeps its id, which is already in the record, and
        // appendString is given the new value; otherwise a new string is created and its id
        // written.
        if (wasBigString != 0) {
          appendString(getBaseSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = createString(getBaseSession(), getOwnerId(), value);
          writeStringId(slotPage.getDataForWrite(), fo, stringId);
        }
      } else {
        // A previously out-of-line string is freed before the new text is written inline.
        if (wasBigString != 0) {
          freeString(getBaseSession(), getOwnerId(), wasBigString);
          bytes = slotPage.getDataForWrite();
        }
        Page.writeString(bytes, fo, value);
      }
    }
  
  }

    @Override
    public void setStoredName(String Name) {
    // unpin runs before the write; storeName, used by readInto, calls writeName without it.
    unpin();
    writeName(Name);
  }

  private void storeName(String NameInternal) {
    writeName(NameInternal) ;
  }

  private String readDescription() {
    // Works like readName but for the description, whose null flag is bit 0x80 and whose field
    // follows the name.
    flushSession();
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    if ((bytes[start + 1] & 0x80) != 0) {
      return null; // bit is set, return null.
    }

    int pos = start + (3);
    // A present name is skipped whole, prefix size plus length. For a 5-byte name with a one-byte
    // prefix, pos moves from start + 3 to start + 9.
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    assert pos < end;

      int stringlength = readVarInt(bytes, pos);
      pos += varIntSize(stringlength);
      int stringend = pos + stringlength;
      assert pos <= end;
      assert stringend<= end;
      if (bytes[pos] == 0 && stringend>pos) { // if big string..
        assert (stringend - pos) == 8;
        long stringId = readStringId(bytes, pos);
        return readString(getBaseSession(), stringId);
      } else {
        return Page.decodeString(bytes, pos, stringend);
      }
  }

      public String getDescription() {
    ensureReadLock();

    return readDescription();
  }

  private void writeDescription(String value) {
    // Mirrors writeName for the description field; the difference is that fo is placed after the
    // name field whenever the name is present.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataForWrite();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    int slot = getSlot();

    if (bytes[start] <= -127) { // Field is merged index
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getDataForWrite();
      slot = slotOf(refPtr);
      assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    long wasBigString = 0;
    // A null description is made present by clearing 0x80; fo stays 0 and is computed below, after
    // the name.
    if ((bytes[start + 1] & 0x80) != 0) {
      bytes[start + 1] &= ~0x80;
    } else {
      int pos = start + (3);
      int stringlength, stringlengthlength, stringstart;

      if ((bytes[start + 1] & 0x40) == 0) {
        pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
      }
      fo = pos;
      assert fo < end;

        stringlength = readVarInt(bytes, fo);
        stringlengthlength = varIntSize(stringlength);
        stringstart = fo + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength>=0;
        assert stringstart<=end;
        if (bytes[stringstart]==0 && stringlength>0) {
          assert stringlength==8 : stringlength;
          wasBigString = readStringId(bytes,stringstart);
        }
    }

    if (value==null) {
      if (wasBigString != 0) {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
        bytes = slotPage.getDataForWrite();
      }
      bytes[start + 1] |= 0x80;
      if (oldlen != 0) {
        removeBytes(bytes, slot, fo, oldlen);
      }
    } else {
      // fo is still 0 only when the old description was null; the new field then goes right after
      // the name, or at start + 3 if the name is null.
      if (fo == 0) {
        int pos = start + (3);
        if ((bytes[start + 1] & 0x40) == 0) {
          pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
        }
        fo = pos;
      }

      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      if (len > getPageSize()/3) {
        bigString = true;
        len = 8;
      } 

      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);
      len += stringlengthlength;
        
      if (len < oldlen) {
        removeBytes(bytes, slot, fo, oldlen - len);
      } else if (len > oldlen) {
        if (makeRoom(bytes, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotPage = getPage();
          bytes = slotPage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
          }

          if (bytes[start] <= -127) {
            // Field is merged, consult merged index.
            long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
            slotPage = findPage(refPtr);
            bytes = slotPage.getDataForWrite();
            slot = slotOf(refPtr);
            assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readUnsignedShort(bytes, offset);
            end = Page.readUnsignedShort(bytes, offset - 2);
            assert end > start;
          }

          fo = start + relative;
        }
      }

      writeVarInt(bytes, fo, stringlength); fo += stringlengthlength;
      if (bigString) {
        if (wasBigString != 0) {
          appendString(getBaseSession(), getOwnerId(), wasBigString, value);
        } else {
          long stringId = createString(getBaseSession(), getOwnerId(), value);
          writeStringId(slotPage.getDataForWrite(), fo, stringId);
        }
      } else {
        if (wasBigString != 0) {
          freeString(getBaseSession(), getOwnerId(), wasBigString);
          bytes = slotPage.getDataForWrite();
        }
        Page.writeString(bytes, fo, value);
      }
    }
  
  }

  public void setDescription(String Description) {
    unpin();
    writeDescription(Description);
  }

  private void storeDescription(String Description) {
    writeDescription(Description) ;
  }

  // Field IndexImpl
  private KeyIndex readLink() {
    // Reads the index link with lock type 0.
    return loadLink(0);
  }

  private KeyIndex loadLink(int lockType) {
    // The name and description fields are skipped, each only when its null bit is clear, to reach
    // the first link. The link is a zigzag varlong of the target id minus this object's id, and 0
    // means null. The target page is read through getDataWithLock with the given lock type before
    // the KeyIndex is bound to its slot.
    flushSession();
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }

    assert pos < end;

      long skipped = readVarLong(bytes, pos);
      if (skipped==0) {
        return null;
      }
      // For an object id of 1000 and a delta that decodes to -3, the target id is 997, and the
      // page and slot are both derived from that id.
      long diff = zigzagDecode(skipped);
      long id = getObjectId() + diff;
      Page idPage = findPage(id);
      int idSlot = slotOf(id);
      idPage.getDataWithLock(lockType);
      return KeyIndex.forPage(idPage,idSlot);

  }

      @Override
      public KeyIndex primaryIndex() {
    // The public getter takes the read lock before reading the link.
    ensureReadLock();

    return readLink();
  }

  private KeyIndex peekLink() {
    return readLink();
  }

    @Override
    public KeyIndex secondaryIndex() {
    // Unlike primaryIndex, this reads with lock type 2 and does not call ensureReadLock.
    return loadLink(2);
  }

  private void writeLink(KeyIndex value) {
    // Stores the link as a zigzag delta between the target's id and this object's id, resizing the
    // varlong field when its encoded length changes. A null value is stored as 0. The assertion
    // rejects a link to this object itself, because that delta would encode as 0 and read back as
    // null.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataForWrite();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    int slot = getSlot();

    if (bytes[start] <= -127) { // Field is merged index
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getDataForWrite();
      slot = slotOf(refPtr);
      assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    int pos;
    pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
      fo = pos;
      assert fo < end;

        // Unlike the string fields, a link field is always present, so its current size is read
        // straight from the encoding.
        oldlen = varLongSizeAt(bytes, fo);

      
    long encoded;
    if (value==null) {
      encoded = 0;
    } else {
      long diff = value.getObjectId() - getObjectId();
      assert diff!=0 : diff;
      encoded = zigzagEncode(diff);
    }

    int len = varLongSize(encoded);
   
    // A small delta encodes in fewer bytes, so pointing the link at an object whose id is further
    // away can need makeRoom, and the reverse can free bytes.
    if (len < oldlen) {
      removeBytes(bytes, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // Relocation is handled as in writeName: the record is looked up again and fo is rebased
      // from start.
      if (makeRoom(bytes, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotPage = getPage();
        bytes = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
          // Field is merged, consult merged index.
          long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
          slotPage = findPage(refPtr);
          bytes = slotPage.getDataForWrite();
          slot = slotOf(refPtr);
          assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
          offset = slotOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }

        fo = start + relative;
      }
    }

    
      
      writeVarLong(bytes, fo, encoded);
    
  
  }

  @Override
  public void setIndex(KeyIndex value) {
    // unpin runs before the link is rewritten.
    unpin();
    writeLink(value);
  }

  // Field DomContext
  private ContainerNode readElement() {
    // Reads the second link, which lies after the name, description and first link. It uses the
    // same delta encoding as loadLink but loads a ContainerNode and takes no page lock.
    flushSession();
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }

    // The first link is skipped by the size of its varlong, whatever its value.
    pos += varLongSizeAt(bytes, pos);

    assert pos < end;

      long skipped = readVarLong(bytes, pos);
      if (skipped==0) {
        return null;
      }
      long diff = zigzagDecode(skipped);
      long id = getObjectId() + diff;
      Page idPage = findPage(id);
      int idSlot = slotOf(id);
      return ContainerNode.loadNode(idPage,idSlot);

  }

      @Override
      public ContainerNode getOwnerDocument() {
    ensureReadLock();

    return readElement();
  }

  private ContainerNode peekElement() {
    return readElement();
  }

  private void writeElement(ContainerNode value) {
    // Works like writeLink for the second link; fo lies after the first link's varlong.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataForWrite();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    int slot = getSlot();

    if (bytes[start] <= -127) { // Field is merged index
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getDataForWrite();
      slot = slotOf(refPtr);
      assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    int pos;
    pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    pos += varLongSizeAt(bytes, pos);

      fo = pos;
      assert fo < end;

        oldlen = varLongSizeAt(bytes, fo);

      
    long encoded;
    if (value==null) {
      encoded = 0;
    } else {
      long diff = value.getObjectId() - getObjectId();
      assert diff!=0 : diff;
      encoded = zigzagEncode(diff);
    }

    int len = varLongSize(encoded);
   
    if (len < oldlen) {
      removeBytes(bytes, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (makeRoom(bytes, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotPage = getPage();
        bytes = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
          // Field is merged, consult merged index.
          long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
          slotPage = findPage(refPtr);
          bytes = slotPage.getDataForWrite();
          slot = slotOf(refPtr);
          assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
          offset = slotOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }

        fo = start + relative;
      }
    }

    
      
      writeVarLong(bytes, fo, encoded);
    
  
  }

  @Override
  public void setOwnerDocument(ContainerNode value) {
    // unpin runs before the owner document link is rewritten.
    unpin();
    writeElement(value);
  }

  // Field OptionsInternal
  private int readCount() {
    // The options varint is the last field: the name and description are skipped when present,
    // then the varlongs of both links.
    flushSession();
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }

    pos += varLongSizeAt(bytes, pos);

    pos += varLongSizeAt(bytes, pos);

    assert pos < end;

      return readVarInt(bytes, pos);
    
  }

      @Override
      public int readOptions() {
    ensureReadLock();

    return readCount();
  }

  private void writeCount(int value) {
    // Rewrites the options varint, growing or shrinking the field when the encoded size of the new
    // value differs from the old one.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getDataForWrite();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    int slot = getSlot();

    if (bytes[start] <= -127) { // Field is merged index
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getDataForWrite();
      slot = slotOf(refPtr);
      assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    int pos;
    pos = start + (3);
    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    pos += varLongSizeAt(bytes, pos);

    pos += varLongSizeAt(bytes, pos);

      fo = pos;
      assert fo < end;

        oldlen = varIntSizeAt(bytes, fo);

      
    int len = varIntSize(value);

    if (len < oldlen) {
      removeBytes(bytes, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // If the record moved while growing, it is looked up again and fo rebased, as in the other
      // writers.
      if (makeRoom(bytes, slot, fo, len - oldlen)) {
        int relative = fo - start;
        slotPage = getPage();
        bytes = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        if (bytes[start] <= -127) {
          // Field is merged, consult merged index.
          long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
          slotPage = findPage(refPtr);
          bytes = slotPage.getDataForWrite();
          slot = slotOf(refPtr);
          assert slot<Page.readUnsignedShort(bytes, 22+5) : slot;
          offset = slotOffset(bytes, slot);
          start = Page.readUnsignedShort(bytes, offset);
          end = Page.readUnsignedShort(bytes, offset - 2);
          assert end > start;
        }

        fo = start + relative;
      }
    }

    
      
      writeVarInt(bytes, fo, value);
    

  
  }

  private void storeCount(int Count) {
    // Used by readInto; unlike the public setters, no unpin call precedes the write.
    writeCount(Count) ;
  }

  @Override
  public void beforeDelete() {

    // Frees the out-of-line strings of the name and description, if any, before the record is
    // deleted; inline strings, links and options need no cleanup. It reads with getData and takes
    // no lock.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int stringlength;

    // pos stays at the name field while its string is checked, and only afterwards advances past
    // it to the description.
    int pos = start + 3;
    if ((bytes[start + 1] & 0x40) == 0) {
      int stringstart = pos;
      assert stringstart < end;

        stringlength = readVarInt(bytes, stringstart);
        stringstart += varIntSize(stringlength);
        assert stringstart <= end;
        if (bytes[stringstart]==0 && stringlength>0) {
          assert stringlength==8 : stringlength;
          long stringId = readStringId(bytes,stringstart);
          freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    if ((bytes[start + 1] & 0x40) == 0) {
      pos += varIntSizeAt(bytes, pos) + readVarInt(bytes, pos);
    }
    // The description test uses the same zero-first-byte rule to find an 8-byte string id.
    if ((bytes[start + 1] & 0x80) == 0) {
      int stringstart = pos;
      assert stringstart < end;

        stringlength = readVarInt(bytes, stringstart);
        stringstart += varIntSize(stringlength);
        assert stringstart <= end;
        if (bytes[stringstart]==0 && stringlength>0) {
          assert stringlength==8 : stringlength;
          long stringId = readStringId(bytes,stringstart);
          freeString(getBaseSession(), getOwnerId(), stringId);
        }
    }

    }

  @Override
  public SerializeStack writeInto(Serializer s, SerializeStack stack) throws IOException {

    // Serialises the record: the three flag bytes unchanged, then each present string, big ones
    // through writeString and inline ones as length-prefixed bytes, then the raw varint bytes of
    // options, and finally writeExtra. The two link fields are stepped over and not written.
    Page slotPage = getPage();
    byte[] bytes = slotPage.getData();
    int offset = slotOffset(bytes, getSlot());
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (bytes[start] <= -127) {
      // Field is merged, consult merged index.
      long refPtr = bytes[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(bytes,start+1)) : getForwardedId();
      slotPage = findPage(refPtr);
      bytes = slotPage.getData();
      int slot = slotOf(refPtr);
      assert slot < Page.readUnsignedShort(bytes, 22+5) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }

    int pos = start;

    int flag = bytes[pos];
    s.writeByte((byte)flag);
    pos++;
    flag = bytes[pos];
    s.writeByte((byte)flag);
    pos++;
    flag = bytes[pos];
    s.writeByte((byte)flag);
    pos++;
    int len;
    if ((bytes[start + 1] & 0x40) == 0) {
      assert pos < end;

        len = readVarInt(bytes, pos);
        pos += varIntSize(len);
        assert pos <= end;
        // The same zero-first-byte test as readName picks out an 8-byte string id.
        if (bytes[pos] == 0 && len > 0) { // big string..
          assert (len) == 8;
          long stringId = readStringId(bytes, pos);
          writeString(s, getBaseSession(), stringId);
        } else {
          s.writeLengthPrefixedBytes(bytes, pos, len);
        }
        pos += len;
    }
    if ((bytes[start + 1] & 0x80) == 0) {
      assert pos < end;

        len = readVarInt(bytes, pos);
        pos += varIntSize(len);
        assert pos <= end;
        if (bytes[pos] == 0 && len > 0) { // big string..
          assert (len) == 8;
          long stringId = readStringId(bytes, pos);
          writeString(s, getBaseSession(), stringId);
        } else {
          s.writeLengthPrefixedBytes(bytes, pos, len);
        }
        pos += len;
    }

    // Each link's varlong is read only to learn its size and step past it.
    long delta = readVarLong(bytes, pos);
    pos += varLongSize(delta);
    delta = readVarLong(bytes, pos);
    pos += varLongSize(delta);

    assert pos < end;
      // The options value is copied as its raw varint bytes, their count taken from the encoding
      // itself.
      len = varIntSizeAt(bytes, pos);
      s.writeBytes(bytes, pos, len);
      pos += len;
    

    writeExtra(s);
    return stack;

  }

  @Override
  public Continuation readInto(BinaryDeserializer s, Continuation stack) throws IOException {
    // Rebuilds a record from the stream written by writeInto, whose three flag bytes decide which
    // strings follow. The record is first allocated at a minimum size: 3 flag bytes, one byte per
    // present string, and one byte each for the two links and options. storeName, storeDescription
    // and storeCount then resize their fields to the real values.
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i=0;i<numflags;i++) {
      flags[i]=s.readByte();
    }

    BaseSession session = s.getTypeSystem();
    int len = 3;

    if ((flags[1] & 0x40) == 0) {
      len++;
    }
    if ((flags[1] & 0x80) == 0) {
      len++;
    }
    len++;
    len++;
    len++;
    PersistentObject owner = s.peekOwner();
    // The new record is placed near the page of the owner that the deserializer reports.
    long ptr = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session,ptr);
    int slot = slotOf(ptr);

    byte[] bytes = page.getDataForWrite();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);

    for (int i=0;i<numflags;i++) {
      bytes[start+i]=flags[i];
    }
    // setLocation must come before the store calls, since writeName and the others locate the
    // record through getPage and getSlot.
    setLocation(page, slot);
    // The name comes before the description because the description's offset depends on the name
    // field's final size. With the null bit clear in the copied flags, writeName reads the
    // reserved byte as the old field and resizes it.
    if ((flags[1] & 0x40) == 0) {
      String value = s.readString();
      storeName(value);
    }
    if ((flags[1] & 0x80) == 0) {
      String value = s.readString();
      storeDescription(value);
    }
    // The options value is read as an int and stored through storeCount, after which readExtra
    // consumes whatever writeExtra added.
    int value = s.readInt();

    storeCount(value);
    readExtra(s);

    return stack;
  }
  
  @Override
  public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo) {
    KeyIndex ref = peekLink();
    collectObject(seen,todo,ref);

    ContainerNode ref2 = peekElement();
    collectObject(seen,todo,ref2);
    collectChildren(seen,todo);
  }

  
}
