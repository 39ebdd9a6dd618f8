/*
 * Keeps a processing-instruction node as one variable-length record in a slotted page, and reads
 * and rewrites its fields in place. create lays out a new record. Each find/read method finds the
 * record, following a forward if the slot was moved, then walks past the optional reference fields
 * using bits of the second flags byte and decodes its own field. Each store method does the same
 * walk, then grows or shrinks the field with makeRoom or removeBytes before writing. Public
 * getters call pin and setters call unpin before delegating. Strings longer than a third of a page
 * are kept apart and referenced by an 8-byte id, which beforeDelete releases.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout from the slot's start offset. Byte 0 holds Type in bits 6-7 and NodeType in bits
 * 0-5. Byte 1 holds read-only (bit 7), next sibling null (bit 6), next sibling is id+1 (bit 5),
 * previous sibling null (bit 4) and parent is id-1 (bit 3). Next come the parent, next sibling and
 * previous sibling, each only when its flags leave it present, as zigzag varlong differences from
 * this object's id. Then Target as a varint length plus bytes, then Value, which has no length and
 * runs to the slot's end. Field offsets depend on the flags, so every accessor recomputes them.
 */
public abstract class ProcessingInstructionNode extends PersistentNode
{
  public ProcessingInstructionNode(Page page, int slot)
  {
    super(page, slot);
  }

  // <editor-fold defaultstate="collapsed" desc=" Create ">
  public static StoredProcessingInstruction create(
    DocumentNode owner,
    int Type,
    int NodeType,
    String Target,
    String Value)
  {
    // Computes the record size by the same layout the accessors walk, allocates a slot near the
    // owner's page, and writes the flags, Target and Value. The new node starts with both siblings
    // null. One byte at offset 2 is reserved for the parent field, because the flags leave the
    // parent-adjacent bit clear.
    BaseSession session = owner.getSession();
    // calculate size
    int len = 2;
    // parent
    int offsetParentRef = len;
    len += 1;
    int offsetNextSiblingRef = len;
    int offsetPrevSiblingRef = len;
    // Target
    int offsetTarget = len;
    int lengthTarget = 0;
    boolean bigTarget = false;
    int offsetlengthTarget = len;
    // A string whose UTF-8 length exceeds a third of the page size is stored apart, and only its
    // 8-byte id goes in the record. With a 4096-byte page the limit is 1365, so a 1365-byte Target
    // stays inline and a 1366-byte one does not.
    lengthTarget = Page.getUtf8Length(Target);
    if (lengthTarget > session.getPageSize() / 3)
    {
      bigTarget = true;
      lengthTarget = 8;
    }
    // Target is prefixed by its varint length, which for a big string is 8, the size of the id.
    len += varIntSize(lengthTarget);
    offsetTarget = len;
    len += lengthTarget;
    // Value
    int offsetValue = len;
    int lengthValue = 0;
    boolean bigValue = false;
    lengthValue = Page.getUtf8Length(Value);
    if (lengthValue > session.getPageSize() / 3)
    {
      bigValue = true;
      lengthValue = 8;
    }
    // Value gets no length prefix, because readers take it to run to the end of the slot.
    len += lengthValue;
    // allocate a slot
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] bytes = page.getDataForWrite();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    // flags
    bytes[start] = 0;
    // Type is masked to two bits and NodeType to six; for example, Type 1 with NodeType 7 gives
    // 0x47.
    bytes[start] |= (0x03 & Type) << 6;
    bytes[start] |= (0x3F & NodeType) << 0;
    // default values
    bytes[start + 1] =
      0
      | 7
      | (0x01 << 6) //NextSibling == null
      | (0x00 << 5) //isNextSiblingAdj
      | (0x01 << 4) //PrevSibling == null
      | (0x00 << 3) //isParentAdj.
;
    // Target
    writeVarInt(bytes, start + offsetlengthTarget, lengthTarget);
    // For a big Target the length written just above is 8, matching the id written here. Page data
    // is fetched again after createString, before the id goes in.
    if (bigTarget)
    {
      long ownerId = owner.getPageNumber();
      long stringId = createString(session, ownerId, Target);
      bytes = page.getDataForWrite();
      writeStringId(bytes, start + offsetTarget, stringId);
    }
    else
    {
      Page.writeString(bytes, start + offsetTarget, Target);
    }
    // Value
    if (bigValue)
    {
      long ownerId = owner.getPageNumber();
      long stringId = createString(session, ownerId, Value);
      bytes = page.getDataForWrite();
      writeStringId(bytes, start + offsetValue, stringId);
    }
    else
    {
      Page.writeString(bytes, start + offsetValue, Value);
    }
    return new StoredProcessingInstruction(page, slot);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Owner ">
  public DocumentNode getDocument()
  {
    // The owner id is used as a page number, and the document node is taken from slot 0 of that
    // page.
    long id = getOwnerId();
    Page page = getBaseSession().getPage(id);
    return DocumentNode.get(page, 0);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" ReadOnly ">
  @Override
  public boolean getReadOnly()
  {
    // Read-only is bit 7 of the second flags byte, taken from the resolved record.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    // The directory entry at offset holds the record start, and the two bytes before it hold the
    // end. An empty or inverted range marks a freed slot, so a dead node throws OBJECT_DEAD rather
    // than reading stale bytes.
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    // A first byte of -128 or -127 means the record was moved. With -128 the new location is this
    // object id plus the zigzag-decoded varlong that follows. With -127 it comes from
    // getForwardedId(). Every later offset is taken from the resolved record.
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      // From here on the page, slot, start and end all describe the record the forward points to,
      // not the original slot.
      slotpage = findPage(refps);
      bytes = slotpage.getData();
      slot = slotOf(refps);
      // The unsigned short at byte 27 of the page bounds valid slot numbers.
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // main flags byte
    int fs = start;
    // fs1 byte
    fs += 1;
    return (bytes[fs] & 0x80) != 0;
  }

  @Override
  public void setReadOnly(boolean v)
  {
    Page slotpage = getPage();
    // Both the original and the forwarded page are fetched with getDataForWrite, because the flag
    // bit is changed in place.
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      slotpage = findPage(refps);
      bytes = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // main flags byte
    int fs = start;
    // fs1 byte
    fs += 1;
    // bit 7 (read-only)
    if (v)
    {
      bytes[fs] |= 0x80;
    }
    else
    {
      bytes[fs] &= ~0x80;
    }
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Parent ">
  private PersistentNode findParent()
  {
    // Reads begin with flushSession. When present, the parent field sits directly after the two
    // flags bytes.
    flushSession();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      slotpage = findPage(refps);
      bytes = slotpage.getData();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // If bit 3 is set, the parent is the object whose id is one lower and no bytes are stored.
    // Otherwise a varlong follows the flags, where 0 means no parent and any other value is a
    // zigzag-encoded difference.
    long diff;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) != 0)
    {
      // diff is -1
      diff = -1;
    }
    else
    {
      int fs = start;
      fs += 2;
      assert fs < end;
      long d = readVarLong(bytes, fs);
      if (d == 0)
      {
        return null;
      }
      diff = zigzagDecode(d);
    }
    // For example, with this node at id 1000 and a decoded difference of -10, the parent is found
    // at id 990.
    long id = getObjectId() + diff;
    Page idpage = findPage(id);
    int idslot = slotOf(id);
    return PersistentNode.forSlot(idpage, idslot);
  }

  public PersistentNode getParent()
  {
    // getParent pins before reading.
    pin();
    return findParent();
  }

  private PersistentNode peekParent()
  {
    // Reads without pinning; collectReferences uses it.
    return findParent();
  }

  private void storeParent(PersistentNode value)
  {
    // Rewrites the parent field in place. It first takes down the old form: a set adjacency bit is
    // cleared (no bytes to remove), otherwise fo and oldlen mark the existing varlong. The new
    // value is then stored as the adjacency bit, as 0 for null, or as a zigzag difference, and the
    // record is resized to fit.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) != 0)
    {
      // adjacent
      bytes[start + 1] &= ~(1 << 3);
      // diff is -1
    }
    else
    {
      int fs = start;
      fs += 2;
      fo = fs;
      assert fo < end;
      oldlen = varLongSizeAt(bytes, fo);
    }
    long d;
    if (value == null)
    {
      d = 0;
    }
    else
    {
      long diff = value.getObjectId() - getObjectId();
      assert diff != 0 : diff;
      // A parent exactly one id below is recorded by bit 3 alone, and any old varlong is cut out.
      // For example, node 1000 with parent 999 stores no parent bytes.
      if (diff == -1)
      {
        // main flags byte
        // fs1 byte
        // bit 3 (adjacent)
        int fs = start;
        fs += 1;
        bytes[fs] |= (1 << 3);
        if (oldlen != 0)
        {
          removeBytes(bytes, slot, fo, oldlen);
        }
        return;
      }
      d = zigzagEncode(diff);
    }
    // fo is still 0 when the adjacency bit was set, so the field position is computed here; the
    // parent field always starts right after the flags bytes.
    if (fo == 0)
    {
      int fs = start;
      fs += 2;
      fo = fs;
    }
    // The record is resized by the difference between the new and old varlong sizes; oldlen is 0
    // when no bytes were present.
    int len = varLongSize(d);
    if (len < oldlen)
    {
      removeBytes(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      if (makeRoom(bytes, slot, fo, len - oldlen))
      {
        // A true result from makeRoom means the record may have moved. The slot is resolved again
        // from getPage, following any new forward, and fo is rebased by its distance from the old
        // start.
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
        {
          // slot is free
          throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
          // slot forwards to another location
          long refps = (bytes[start] == -128)
            ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
            : getForwardedId();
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
    }
    writeVarLong(bytes, fo, d);
  }

  public void setParent(PersistentNode value)
  {
    // setParent unpins before storing.
    unpin();
    storeParent(value);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" NextSibling ">
  private PersistentNode findNextSibling()
  {
    // The next-sibling field follows the parent field. The parent varlong is skipped only when bit
    // 3 shows that it is stored.
    flushSession();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      slotpage = findPage(refps);
      bytes = slotpage.getData();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 6)) != 0)
    {
      // diff is null pointer
      return null;
    }
    // Bit 6 (null) is checked before bit 5 (id+1); a varlong is read only when both are clear.
    long diff;
    // fs1 byte
    if ((bytes[start + 1] & (1 << 5)) != 0)
    {
      // diff is 1
      diff = 1;
    }
    else
    {
      int fs = start;
      fs += 2;
      // main flags byte
      // fs1 byte
      if ((bytes[start + 1] & (1 << 3)) == 0)
      {
        fs += varLongSizeAt(bytes, fs);
      }
      assert fs < end;
      long d = readVarLong(bytes, fs);
      diff = zigzagDecode(d);
    }
    long id = getObjectId() + diff;
    Page idpage = findPage(id);
    int idslot = slotOf(id);
    return PersistentNode.forSlot(idpage, idslot);
  }

  public PersistentNode getNextSibling()
  {
    pin();
    return findNextSibling();
  }

  private PersistentNode peekNextSibling()
  {
    return findNextSibling();
  }

  private void storeNextSibling(PersistentNode value)
  {
    // Same pattern as storeParent, applied to the next sibling. Bit 6 marks null and bit 5 marks
    // an id one above this node; in either case no bytes are stored. Any other value is a zigzag
    // varlong placed after the parent varlong, if one is present.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      slotpage = findPage(refps);
      bytes = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    // oldlen stays 0 when the old value was null or adjacent, since neither kept a varlong.
    int oldlen = 0;
    int fo = 0;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 6)) != 0)
    {
      // not exists
      bytes[start + 1] &= ~(1 << 6);
      // diff is null pointer
    }
    else
    {
      // fs1 byte
      if ((bytes[start + 1] & (1 << 5)) != 0)
      {
        // diff is 1
        bytes[start + 1] &= ~(1 << 5);
      }
      else
      {
        int fs = start;
        fs += 2;
        // main flags byte
        // fs1 byte
        if ((bytes[start + 1] & (1 << 3)) == 0)
        {
          fs += varLongSizeAt(bytes, fs);
        }
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(bytes, fo);
      }
    }
    long d;
    // A null sibling sets bit 6 and drops any old varlong. Bit 6 may have been cleared above, so
    // setting it here restores it.
    if (value == null)
    {
      // null pointer equivalent
      int fs = start;
      fs += 1;
      bytes[fs] |= (1 << 6);
      if (oldlen != 0)
      {
        removeBytes(bytes, slot, fo, oldlen);
      }
      return;
    }
    long diff = value.getObjectId() - getObjectId();
    assert diff != 0 : diff;
    // For example, node 1000 followed by node 1001 stores only bit 5.
    if (diff == 1)
    {
      // main flags byte
      // fs1 byte
      // bit 5 (adjacent)
      int fs = start;
      fs += 1;
      bytes[fs] |= (1 << 5);
      if (oldlen != 0)
      {
        removeBytes(bytes, slot, fo, oldlen);
      }
      return;
    }
    d = zigzagEncode(diff);
    // The position is computed only when no old varlong existed, and it depends on whether the
    // parent field is present.
    if (fo == 0)
    {
      int fs = start;
      fs += 2;
      // main flags byte
      // fs1 byte
      if ((bytes[start + 1] & (1 << 3)) == 0)
      {
        fs += varLongSizeAt(bytes, fs);
      }
      fo = fs;
    }
    int len = varLongSize(d);
    if (len < oldlen)
    {
      removeBytes(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      if (makeRoom(bytes, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
        {
          // slot is free
          throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
          // slot forwards to another location
          long refps = (bytes[start] == -128)
            ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
            : getForwardedId();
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
    }
    // fo is valid here even after a move, because it was rebased on the freshly resolved start.
    writeVarLong(bytes, fo, d);
  }

  public void setNextSibling(PersistentNode value)
  {
    unpin();
    storeNextSibling(value);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" PrevSibling ">
  private PersistentNode findPrevSibling()
  {
    // The previous-sibling field comes after the parent and next-sibling fields, so each is
    // skipped when its flags show stored bytes. Bit 4 set means null.
    flushSession();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
      slotpage = findPage(refps);
      bytes = slotpage.getData();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(bytes, 27) : slot;
      offset = slotOffset(bytes, slot);
      start = Page.readUnsignedShort(bytes, offset);
      end = Page.readUnsignedShort(bytes, offset - 2);
      assert end > start;
    }
    if ((bytes[start + 1] & (1 << 4)) != 0)
    {
      // diff is null pointer
      return null;
    }
    int fs = start;
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // The next-sibling varlong exists only when neither its null bit 6 nor its adjacency bit 5 is
    // set.
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    assert fs < end;
    // The zigzag-decoded difference is added to this node's id. Unlike the parent field, there is
    // no zero-means-null case here, because bit 4 covers null.
    long d = readVarLong(bytes, fs);
    long diff = zigzagDecode(d);
    long id = getObjectId() + diff;
    Page idpage = findPage(id);
    int idslot = slotOf(id);
    return PersistentNode.forSlot(idpage, idslot);
  }

  public PersistentNode getPreviousSibling()
  {
    pin();
    return findPrevSibling();
  }

  private PersistentNode peekPrevSibling()
  {
    return findPrevSibling();
  }

  private void storePrevSibling(PersistentNode value)
  {
    // Unlike the other references, the previous sibling has no adjacency bit. Any non-null value
    // is stored as a zigzag varlong, including a difference of -1.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) != 0)
    {
      // not exists
      bytes[start + 1] &= ~(1 << 4);
    }
    else
    {
      int fs = start;
      fs += 2;
      // main flags byte
      // fs1 byte
      if ((bytes[start + 1] & (1 << 3)) == 0)
      {
        fs += varLongSizeAt(bytes, fs);
      }
      if (((bytes[start + 1] & (1 << 6)) == 0)
        && ((bytes[start + 1] & (1 << 5)) == 0))
      {
        fs += varLongSizeAt(bytes, fs);
      }
      fo = fs;
      assert fo < end;
      oldlen = varLongSizeAt(bytes, fo);
    }
    long d;
    // Null is recorded by bit 4 alone, and any old varlong is removed.
    if (value == null)
    {
      // null pointer equivalent
      int fs = start;
      fs += 1;
      bytes[fs] |= (1 << 4);
      if (oldlen != 0)
      {
        removeBytes(bytes, slot, fo, oldlen);
      }
      return;
    }
    long diff = value.getObjectId() - getObjectId();
    assert diff != 0 : diff;
    // The position is found by skipping the parent and next-sibling fields exactly as
    // findPrevSibling does, so reader and writer agree.
    d = zigzagEncode(diff);
    if (fo == 0)
    {
      int fs = start;
      fs += 2;
      // main flags byte
      // fs1 byte
      if ((bytes[start + 1] & (1 << 3)) == 0)
      {
        fs += varLongSizeAt(bytes, fs);
      }
      if (((bytes[start + 1] & (1 << 6)) == 0)
        && ((bytes[start + 1] & (1 << 5)) == 0))
      {
        fs += varLongSizeAt(bytes, fs);
      }
      fo = fs;
    }
    int len = varLongSize(d);
    if (len < oldlen)
    {
      removeBytes(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      if (makeRoom(bytes, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
        {
          // slot is free
          throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
          // slot forwards to another location
          long refps = (bytes[start] == -128)
            ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
            : getForwardedId();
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
    }
    writeVarLong(bytes, fo, d);
  }

  public void setPreviousSibling(PersistentNode value)
  {
    unpin();
    storePrevSibling(value);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Target ">
  private String readTarget()
  {
    // Skips the three optional reference fields by their flags, then reads Target's varint length
    // and content.
    flushSession();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    assert fs < end;
    int stringlength = readVarInt(bytes, fs);
    fs += varIntSize(stringlength);
    final int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;
    // A non-empty field whose first byte is zero holds an 8-byte string id, and the text is
    // fetched through readString. Otherwise the bytes from fs to stringend are decoded as UTF-8.
    // An empty Target has length 0 and decodes to an empty string.
    if (bytes[fs] == 0 && stringend > fs) // marker
    {
      assert (stringend - fs) == 8; // assume id
      long stringId = readStringId(bytes, fs);
      return readString(getBaseSession(), stringId);
    }
    return Page.decodeString(bytes, fs, stringend);
  }

  public String getTarget()
  {
    pin();
    return readTarget();
  }

  private void storeTarget(String value)
  {
    // Replaces Target in place. It measures the old field (length prefix plus bytes) at fo, sizes
    // the new one, resizes the record by the difference, then writes the new length and content.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    // Holds the old string id when Target was stored apart, and 0 otherwise.
    long wasBigString = 0;
    int fs = start;
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    fo = fs;
    // string
    assert fo < end;
    int stringlength = readVarInt(bytes, fo);
    int stringlengthlength = varIntSize(stringlength);
    int stringstart = fo + stringlengthlength;
    oldlen = stringlengthlength + stringlength;
    assert stringlength >= 0;
    assert stringstart <= end;
    if (bytes[stringstart] == 0 && stringlength > 0) // marker for big string
    {
      assert stringlength == 8 : stringlength; // assume StringId
      wasBigString = readStringId(bytes, stringstart);
    }
    int len = Page.getUtf8Length(value);
    boolean bigString = false;
    // Same threshold as create: above a third of the page size, only an 8-byte id is kept in the
    // record.
    if (len > getPageSize() / 3)
    {
      bigString = true;
      len = 8; // StringId
    }
    int stringlength1 = len;
    int stringlengthlength1 = varIntSize(stringlength1);
    // len now includes the length prefix, so it can be compared with oldlen. Assuming one-byte
    // prefixes, replacing a 20-byte inline Target with a 5-byte one gives oldlen 21 and len 6, so
    // 15 bytes are removed at fo.
    len += stringlengthlength1;
    if (len < oldlen)
    {
      removeBytes(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      if (makeRoom(bytes, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
        {
          // slot is free
          throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
          // slot forwards to another location
          long refps = (bytes[start] == -128)
            ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
            : getForwardedId();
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
    }
    // The length is written first and fo then moves past it, so the content or id lands right
    // after the prefix.
    writeVarInt(bytes, fo, stringlength1);
    fo += stringlengthlength1;
    if (bigString)
    {
      // An existing id is kept and passed to appendString with the new text, so the id bytes
      // already in the record stay as they are and are not rewritten. Otherwise a new string is
      // created and its id is written after the length.
      if (wasBigString != 0)
      {
        appendString(getBaseSession(), getOwnerId(), wasBigString, value);
      }
      else
      {
        long stringId = createString(getBaseSession(), getOwnerId(), value);
        // fetch the page data again after creating the string
        writeStringId(slotpage.getDataForWrite(), fo, stringId);
      }
    }
    else
    {
      // Switching from a string stored apart to inline text first frees the old string, then
      // writes the text over the slot bytes.
      if (wasBigString != 0)
      {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
        // fetch the page data again after freeing the string
        bytes = slotpage.getDataForWrite();
      }
      Page.writeString(bytes, fo, value);
    }
  }

  /**
   * setTarget unpins before storing.
   */
  public void setTarget(String value)
  {
    unpin();
    storeTarget(value);
  }

  /**
   * Stores without the unpin that setTarget performs; readInto uses it while filling a freshly
   * allocated record.
   */
  private void storeTargetQuiet(String value)
  {
    storeTarget(value);
  }
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc=" Value ">
  private String readValue()
  {
    // Value starts after Target, which is skipped by its length prefix plus its length, and runs
    // to the slot's end.
    flushSession();
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // string skip
    fs += (varIntSizeAt(bytes, fs)) + (readVarInt(bytes, fs));
    // Value has no length of its own; its extent is from fs to end.
    int stringend = end;
    assert fs <= end;
    assert stringend <= end;
    if (bytes[fs] == 0 && stringend > fs) // marker
    {
      assert (stringend - fs) == 8; // assume id
      long stringId = readStringId(bytes, fs);
      return readString(getBaseSession(), stringId);
    }
    return Page.decodeString(bytes, fs, stringend);
  }

  public String getValue()
  {
    pin();
    return readValue();
  }

  private void storeValue(String value)
  {
    // Works like storeTarget, except that the old length is end - fo and no length prefix is
    // written, because Value always fills the rest of the record.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    long wasBigString = 0;
    int fs = start;
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // string skip
    fs += (varIntSizeAt(bytes, fs)) + (readVarInt(bytes, fs));
    fo = fs;
    // string
    int stringlength = end - fo;
    int stringstart = fo;
    oldlen = stringlength;
    assert stringlength >= 0;
    assert stringstart <= end;
    if (bytes[stringstart] == 0 && stringlength > 0) // marker for big string
    {
      assert stringlength == 8 : stringlength; // assume StringId
      wasBigString = readStringId(bytes, stringstart);
    }
    int len = Page.getUtf8Length(value);
    boolean bigString = false;
    if (len > getPageSize() / 3)
    {
      bigString = true;
      len = 8; // StringId
    }
    // For example, replacing a 10-byte inline Value with a 4-byte one removes 6 bytes at fo.
    if (len < oldlen)
    {
      removeBytes(bytes, slot, fo, oldlen - len);
    }
    else if (len > oldlen)
    {
      if (makeRoom(bytes, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        bytes = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(bytes, slot);
        start = Page.readUnsignedShort(bytes, offset);
        end = Page.readUnsignedShort(bytes, offset - 2);
        if (end <= start)
        {
          // slot is free
          throw new MinetraException(
            MinetraException.OBJECT_DEAD,
            getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127)
        {
          // slot forwards to another location
          long refps = (bytes[start] == -128)
            ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
            : getForwardedId();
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
    }
    // Big and inline cases follow storeTarget: an old id is passed to appendString, a new id is
    // created and written, or an old id is freed before the inline text is written.
    if (bigString)
    {
      if (wasBigString != 0)
      {
        appendString(getBaseSession(), getOwnerId(), wasBigString, value);
      }
      else
      {
        long stringId = createString(getBaseSession(), getOwnerId(), value);
        // fetch the page data again after creating the string
        writeStringId(slotpage.getDataForWrite(), fo, stringId);
      }
    }
    else
    {
      if (wasBigString != 0)
      {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
        // fetch the page data again after freeing the string
        bytes = slotpage.getDataForWrite();
      }
      Page.writeString(bytes, fo, value);
    }
  }

  /**
   * setValue unpins before storing.
   */
  public void setValue(String value)
  {
    unpin();
    storeValue(value);
  }

  /**
   * Stores without unpinning; readInto uses it after storeTargetQuiet.
   */
  private void storeValueQuiet(String value)
  {
    storeValue(value);
  }
  // </editor-fold>

  @Override
  public void beforeDelete()
  {
    // Walks to Target and Value and hands any stored-apart string id found in either to
    // freeString. Inline strings need no action.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    fs += 2;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      fs += varLongSizeAt(bytes, fs);
    }
    // string
    // Target
    int stringstart = fs;
    assert fs < end;
    int stringlength = readVarInt(bytes, fs);
    stringstart += varIntSize(stringlength);
    assert stringstart <= end;
    if (bytes[stringstart] == 0 && stringlength > 0) // marker for big string
    {
      assert stringlength == 8 : stringlength; // assume StringId
      long stringId = readStringId(bytes, stringstart);
      freeString(getBaseSession(), getOwnerId(), stringId);
    }
    // Skips Target by its prefix and length to reach Value, which runs to end.
    fs += (varIntSizeAt(bytes, fs)) + (readVarInt(bytes, fs));
    // Value
    stringstart = fs;
    int stringlength1 = end - stringstart;
    assert stringstart <= end;
    if (bytes[stringstart] == 0 && stringlength1 > 0) // marker for big string
    {
      assert stringlength1 == 8 : stringlength1; // assume StringId
      long stringId = readStringId(bytes, stringstart);
      freeString(getBaseSession(), getOwnerId(), stringId);
    }
  }

  @Override
  public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
  {
    // Writes both flag bytes and then Target and Value. The reference fields are skipped, not
    // written.
    Page slotpage = getPage();
    byte[] bytes = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    int end = Page.readUnsignedShort(bytes, offset - 2);
    if (end <= start)
    {
      // slot is free
      throw new MinetraException(
        MinetraException.OBJECT_DEAD,
        getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }
    if (bytes[start] <= -127)
    {
      // slot forwards to another location
      long refps = (bytes[start] == -128)
        ? (getObjectId() + zigzagDecode(readVarLong(bytes, start + 1)))
        : getForwardedId();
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
    // main flags byte
    int value = bytes[fs];
    serializer.writeByte((byte) value);
    fs += 1;
    // fs1 byte
    value = bytes[fs];
    // NextSibling == null
    value |= (1 << 6);
    // The copy's second flags byte marks both siblings null and the parent as not adjacent, while
    // keeping the read-only bit and the low bits. readInto therefore reserves one parent byte and
    // nothing for siblings.
    value &= ~(1 << 5);
    // PrevSibling == null
    value |= (1 << 4);
    // Parent not adjacent
    value &= ~(1 << 3);
    serializer.writeByte((byte) value);
    fs += 1;
    // main flags byte
    // fs1 byte
    if ((bytes[start + 1] & (1 << 3)) == 0)
    {
      // Skipping uses the stored flags at start + 1, not the rewritten value, because only the
      // stored flags say which fields this record actually contains.
      long d = readVarLong(bytes, fs);
      fs += varLongSize(d);
    }
    // fs1 byte
    if (((bytes[start + 1] & (1 << 6)) == 0)
      && ((bytes[start + 1] & (1 << 5)) == 0))
    {
      long d = readVarLong(bytes, fs);
      fs += varLongSize(d);
    }
    // fs1 byte
    if ((bytes[start + 1] & (1 << 4)) == 0)
    {
      long d = readVarLong(bytes, fs);
      fs += varLongSize(d);
    }
    // string
    // Target
    assert fs < end;
    int len = readVarInt(bytes, fs);
    fs += varIntSize(len);
    assert fs <= end;
    // A stored-apart Target is written through writeString from its id, and inline bytes are
    // written with a length prefix. Either way fs then advances by len, the field's size inside
    // the record.
    if (bytes[fs] == 0 && len > 0) // marker for big string
    {
      assert len == 8; // assume StringId
      long stringId = readStringId(bytes, fs);
      writeString(serializer, getBaseSession(), stringId);
    }
    else
    {
      serializer.writeLengthPrefixedBytes(bytes, fs, len);
    }
    fs += len;
    // Value
    len = end - fs;
    // Value follows the same rule, with its size taken as the rest of the record.
    assert fs <= end;
    if (bytes[fs] == 0 && len > 0) // marker for big string
    {
      assert len == 8; // assume StringId
      long stringId = readStringId(bytes, fs);
      writeString(serializer, getBaseSession(), stringId);
    }
    else
    {
      serializer.writeLengthPrefixedBytes(bytes, fs, len);
    }
    fs += len;
    // writeExtra runs after both strings, and readInto reads its counterpart in the same position.
    writeExtra(serializer);
    return stack;
  }

  @Override
  public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
  {
    // Reads the two flag bytes and allocates the smallest record they allow: the flags, one byte
    // for each reference field the flags leave present, and one byte for Target's length, with
    // Value empty. With flags produced by writeInto this is 2 + 1 + 1 = 4 bytes.
    int numflags = 2;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++)
    {
      flags[i] = deserializer.readByte();
    }
    BaseSession session = deserializer.getTypeSystem();
    // calculate size
    int len = 2;
    // parent
    if ((flags[1] & (1 << 3)) == 0)
    {
      len += 1;
    }
    // NextSibling
    if ((flags[1] & (1 << 6)) == 0 && (flags[1] & (1 << 5)) == 0)
    {
      len += 1;
    }
    // PrevSibling
    if ((flags[1] & (1 << 4)) == 0)
    {
      len += 1;
    }
    // Target length
    len += 1;
    // allocate a slot
    PersistentObject owner = deserializer.peekOwner();
    // The record is allocated near the page of the owner returned by peekOwner.
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] bytes = page.getDataForWrite();
    int offset = slotOffset(bytes, slot);
    int start = Page.readUnsignedShort(bytes, offset);
    // flags
    for (int i = 0; i < numflags; i++)
    {
      bytes[start + i] = flags[i];
    }
    // setLocation binds this object to the new slot before the strings are stored, because
    // storeTarget and storeValue find the record through getPage and getSlot.
    setLocation(page, slot);
    // Target
    String value = deserializer.readString();
    // Target is stored before Value, because storeValue finds Value by skipping Target's prefix
    // and bytes. Each call grows the record as needed.
    storeTargetQuiet(value);
    // Value
    String value1 = deserializer.readString();
    storeValueQuiet(value1);
    readExtra(deserializer);
    return stack;
  }

  @Override
  public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
  {
    // Uses the peek readers, which do not pin, to pass the parent and both siblings (any of which
    // may be null) to collectObject, then adds children through collectChildren.
    PersistentNode object = peekParent();
    collectObject(seen, todo, object);
    PersistentNode object1 = peekNextSibling();
    collectObject(seen, todo, object1);
    PersistentNode object2 = peekPrevSibling();
    collectObject(seen, todo, object2);
    collectChildren(seen, todo);
  }
}
