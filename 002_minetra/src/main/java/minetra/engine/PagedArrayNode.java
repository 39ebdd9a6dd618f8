/*
 * Stores a persistent array of hash entries as a record in a page slot, while the entry ids live
 * in a separate tree reached through a root id. The record holds a flag byte, then variable-length
 * encoded table length, entry count and capacity, then the root id stored zigzag-encoded relative
 * to this object's id, where zero means no tree. Each accessor first resolves the slot, following
 * a forwarding marker in the flag byte to the slot that really holds the record, then skips the
 * preceding fields to reach its own. Writers resize a field in place; if making room moves the
 * record, they locate it again and restore the field's offset from the record start. Capacity
 * grows in steps of 32 through the tree, and serialization and reference collection walk every
 * index below capacity.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PagedArrayNode extends PersistentObject
{
  public PagedArrayNode(final Page pPage, final int pSlot)
  {
    super(pPage, pSlot);
  }

  /**
   * Wraps the record at the given page and slot without reading or checking it.
   */
  public static PageHashMap forPage(final Page pPage, final int pSlot)
  {
    return new PageHashMap(pPage, pSlot);
  }

  public static PageHashMap bindPage(final Page p, final int slot, final int type)
  {
    return new PageHashMap(p,slot);
  }

  /**
   * Allocates a new record near the owner's page and returns it wrapped. The 5 reserved bytes are
   * one flag byte, one each for table length and entry count, and two for capacity and root. Only
   * the first byte is written here, set to 127.
   */
  public static PageHashMap allocate(final LibraryChildNode owner)
  {
    final BaseSession session = owner.getSession();
    int len = 1;
    int offsetTableLength = len;
    len++;
    int offsetNumEntries = len;
    len++;
    len += 2;
    final long ps = allocate(session, owner.getPageNumber(), len);
    final Page page = getPageOf(session, ps);
    final int slot = slotOf(ps);
    final byte[] data = page.getDataForWrite();
    final int offset = slotOffset(data, slot);
    final int start = Page.readUnsignedShort(data, offset);
    data[start] = 127;
    return new PageHashMap(page, slot);
  }

  /**
   * Looks up the page for the owner id and returns the library child node held in slot 0 of that
   * page.
   */
  public LibraryChildNode getRoot()
  {
    long id = getOwnerId();
    Page page = getBaseSession().getPage( id );
    return LibraryChildNode.forSlot( page, 0 );
  }

  /**
   * Reads the table length, the first varint after the flag byte, with flushSession called before
   * the page data is read. OBJECT_DEAD is thrown when the slot's end offset is not past its start,
   * so a slot with no bytes is never parsed.
   */
  private int readTableLength()
  {
    flushSession();
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    // The slot table entry at offset gives the record start, and the two bytes just before it give
    // the end.
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    // A moved or intermediate record points to the slot that holds the data
    if (data[start] <= -127)
    {
      long refps;

      // A flag of -128 means the target id follows the marker as a zigzag varlong relative to this
      // object's id; -127 takes the id from getForwardedId. Example: a stored delta that decodes
      // to +3 on object id 1000 leads to id 1003.
      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
      slotpage = findPage(refps);
      data = slotpage.getData();
      slot = slotOf(refps);
      // The resolved slot must be below the unsigned short stored at byte 27 of the target page.
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    
    int fs = start;
    // Skip the flag byte; the table length field begins right after it.
    fs++;


    assert fs < end;
    return readVarInt(data, fs);
  }

  /**
   * pin is called before the read, while setTableLength calls unpin before writing.
   */
  public int getTableLength()
  {
    pin();
    return readTableLength();
  }

  /**
   * Rewrites the table length varint in place. If the new encoding is shorter, the surplus bytes
   * are removed at the field; if longer, room is made there. Example: an old value taking 1 byte
   * replaced by one needing 2 makes makeRoom insert 1 byte.
   */
  private void writeTableLength(int value)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
      slotpage = findPage(refps);
      data = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }
    
    int oldlen = 0;
    int fo = 0;
    {
      int fs = start;
      fs++;
      fo = fs;
      assert fo < end;
      oldlen = varIntSizeAt(data, fo);
    }
    
    int len = varIntSize(value); 
    
    if (len < oldlen)
      removeBytes(data, slot, fo, oldlen - len);
    else if (len > oldlen)
    {
      // A true result means the record was relocated, so the slot is resolved again, including any
      // forwarding marker, and the field offset is rebuilt from its saved distance to the record
      // start.
      if (makeRoom(data, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
    
        if (end <= start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
    
        if (data[start] <= -127)
        {
          long refps;
    
          if (data[start] == -128)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
            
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

    // Written only after the field has exactly the new encoded size, so the fields after it stay
    // aligned.
    writeVarInt(data, fo, value);
  }

  /**
   * unpin precedes the write, mirroring the pin done by getTableLength.
   */
  public void setTableLength(int value)
  {
    unpin();
    writeTableLength(value);
  }

  /**
   * Writes without the unpin that setTableLength performs; readInto uses it while rebuilding a
   * record.
   */
  private void applyTableLength(int value)
  {
    writeTableLength(value);
  }

  /**
   * The entry count is the second varint: skip the flag byte and the encoded size of the table
   * length.
   */
  private int readNumEntries()
  {
    flushSession();
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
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
    fs += varIntSizeAt(data, fs);
    assert fs < end;
    return readVarInt(data, fs);
  }

  /**
   * pin is called before the read, as in getTableLength.
   */
  public int getNumEntries()
  {
    pin();
    return readNumEntries();
  }

  /**
   * Same resize-in-place scheme as writeTableLength, applied to the entry count field that follows
   * the table length; a change in its encoded size shifts the capacity and root fields behind it.
   */
  private void writeNumEntries(int value)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();

      slotpage = findPage(refps);
      data = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }

    int oldlen = 0;
    int fo = 0;
    {
      int fs = start;
      fs++;
      fs += varIntSizeAt(data, fs);
      fo = fs;
      assert fo < end;
      oldlen = varIntSizeAt(data, fo);
    }
    
    int len = varIntSize(value);
    
    if (len < oldlen)
      removeBytes(data, slot, fo, oldlen - len);
    else if (len > oldlen)
    {
      if (makeRoom(data, slot, fo, len - oldlen))
      {
        int relative = fo - start;
        slotpage = getPage();
        data = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
    
        if (end <= start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
    
        if (data[start] <= -127)
        {
          long refps;
    
          if (data[start] == -128)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
            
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

    writeVarInt(data, fo, value);
  }

  /**
   * unpin precedes the write, mirroring the pin done by getNumEntries.
   */
  public void setNumEntries(int value)
  {
    unpin();
    writeNumEntries(value);
  }

  /**
   * Writes without unpin; readInto uses it right after the table length is applied.
   */
  private void applyNumEntries(int value)
  {
    writeNumEntries(value);
  }

  /**
   * Reads the capacity, the third varint; unlike the table length and count readers it neither
   * flushes the session nor pins.
   */
  public int readCapacity()
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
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
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    return readVarInt(data, fs);
  }

  /**
   * Adds 32 to the capacity. Capacity and root are read, extendRoot receives the old capacity and
   * root and returns the new root id, then both fields are rewritten as one block. Example:
   * capacity 32 becomes 64, and the returned root is stored as zigzag of its difference from this
   * object's id.
   */
  private void growCapacity()
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getDataForWrite();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
      slotpage = findPage(refps);
      data = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }

    int fs = start;
    fs++;
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    int capacity = readVarInt(data, fs);
    int capacitylen = varIntSizeAt(data, fs);
    long rootdiff = readVarLong(data, fs + capacitylen);
    // A stored zero means no tree yet, so it stays 0 instead of being decoded into an id.
    long root = (rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff));
    int newcapacity = capacity + 32;
    // Distance of the capacity field from the record start, used to find the field again once the
    // record is relocated.
    int rel = fs - start;
    long newroot = extendRoot(capacity, root);
    // extending the tree may have moved this record, so locate it again
    slotpage = getPage();
    data = slotpage.getDataForWrite();
    slot = getSlot();
    offset = slotOffset(data, slot);
    start = Page.readUnsignedShort(data, offset);
    end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
      slotpage = findPage(refps);
      data = slotpage.getDataForWrite();
      slot = slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert end > start;
    }

    fs = start + rel;
    long newrootdiff = zigzagEncode(newroot - getObjectId());
    // Old and new sizes cover both fields, since capacity and root are replaced together and the
    // root's encoded size can change with the new id.
    int oldlen = capacitylen + varLongSize(rootdiff);
    int newcapacitylen = varLongSize(newcapacity);
    int len = newcapacitylen + varLongSize(newrootdiff);

    if (len < oldlen)
      removeBytes(data, slot, fs, oldlen - len);
    else if (len > oldlen)
    {
      // As in the other writers, a relocation forces a fresh lookup of the slot and of the field
      // offset.
      if (makeRoom(data, slot, fs, len - oldlen))
      {
        int relative = fs - start;
        slotpage = getPage();
        data = slotpage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
    
        if (end <= start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
    
        if (data[start] <= -127)
        {
          long refps;
    
          if (data[start] == -128)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
            
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 27) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        fs = start + relative;
      }
    }

    writeVarInt(data, fs, newcapacity);
    writeVarLong(data, fs + newcapacitylen, newrootdiff);
  }

  /**
   * Grows in steps of 32 until capacity reaches the request; a request at or below the current
   * capacity does nothing. Example: capacity 32 and request 70 take two steps, ending at 96.
   */
  public void ensureCapacity(int capacity)
  {
    while (readCapacity() < capacity)
      growCapacity();
  }

  /**
   * Looks up the id at index in the tree for the current capacity and root and wraps the slot it
   * names; an id of 0 means the index is empty and yields null.
   */
  public HashEntry getObject(int index)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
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
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    int capacity = readVarInt(data, fs);
    fs += varIntSizeAt(data, fs);
    assert fs < end;
    long root = readVarLong(data, fs);

    if (root != 0)
      root = getObjectId() + zigzagDecode(root);

    long id = getEntry(capacity, root, index);

    if (id == 0)
      return null;

    Page idpage = findPage(id);
    int idslot = slotOf(id);
    return HashEntry.forSlot(idpage, idslot);
  }

  /**
   * Stores the entry's object id at index, or 0 for null, through setEntry; the record itself is
   * only read here, so none of its fields change size.
   */
  public void setObject(int index, HashEntry value)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();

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
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    int capacity = readVarInt(data, fs);
    fs += varIntSizeAt(data, fs);
    assert fs < end;
    long root = readVarLong(data, fs);

    if (root != 0)
      root = getObjectId() + zigzagDecode(root);

    long id = (value == null ? 0 : value.getObjectId());
    setEntry(capacity, root, index, id);
  }

  /**
   * Frees the entry tree described by the stored capacity and root.
   */
  private void clearObjects()
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();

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
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    int capacity = readVarInt(data, fs);
    fs += varIntSizeAt(data, fs);
    assert fs < end;
    long root = readVarLong(data, fs);

    if (root != 0)
      root = getObjectId() + zigzagDecode(root);

    freeTree(capacity, root);
  }

  /**
   * Runs clearObjects so the entry tree is freed before the record is deleted.
   */
  @Override
  public void beforeDelete()
  {
    clearObjects();
  }

  /**
   * Writes the flag byte and the raw encoded bytes of table length and entry count, then capacity
   * as an int, then one node per index with null for empty ones, and finally writeExtra.
   */
  @Override
  public SerializeStack writeInto(Serializer s, SerializeStack stack) throws IOException
  { 
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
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
    int value = data[fs];
    s.writeByte((byte) value);
    fs++;
    assert fs < end;
    int len = varIntSizeAt(data, fs); // encoded table length
    s.writeBytes(data, fs, len);
    fs += len;
    assert fs < end;
    len = varIntSizeAt(data, fs); // encoded number of entries
    s.writeBytes(data, fs, len);
    fs += len;
    int capacity = readVarInt(data, fs);
    fs += varIntSize(capacity);
    long rootdiff = readVarLong(data, fs);
    fs += varLongSize(rootdiff);
    long root = (rootdiff == 0 ? 0 : getObjectId() + zigzagDecode(rootdiff));
    s.writeInt(capacity);
    for (int i = 0; i < capacity; i++)
    {
      long id = getEntry(capacity, root, i);
      HashEntry object;
      if (id == 0)
        object = null;
      else
      {
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        object = HashEntry.forSlot(idpage, idslot);
      }
      s.writeNode(object);
    }

    writeExtra(s);
    return stack;
  }

  /**
   * Rebuilds the record: reads the single flag byte, allocates a fresh 5-byte record near the
   * owner on top of the deserializer, writes the flags and binds this object to the new slot.
   * setLocation must come before the apply calls, since they locate the record through getPage and
   * getSlot.
   */
  @Override
  public Continuation readInto(BinaryDeserializer d, Continuation stack) throws IOException
  {
    int numflags = 1; // will always be 1
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++)
      flags[i] = d.readByte();
    BaseSession session = d.getTypeSystem();
    
    int len = 1;
    len++;
    len++;
    len += 2;
    PersistentObject owner = d.peekOwner();
    final long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    for (int i = 0; i < numflags; i++)
    {
      data[start + i] = flags[i];
    }
    setLocation(page, slot);
    final int value = d.readInt();
    applyTableLength(value);
    final int value2 = d.readInt();
    applyNumEntries(value2);
    int capacity = d.readInt();
    // Capacity is grown before any entry is read, so setObject can store every index below it.
    ensureCapacity(capacity);
    for (int i = 0; i < capacity; i++)
    {
      int type = d.readByte();
      if (type == -128) // null object
        continue;
      // The entry is created unbound with the type byte just read, filled by readObject, and only
      // then stored at index i.
      HashEntry object = HashEntry.forSlotWithType(null, 0, type);

      d.readObject(object);
      setObject(i, object);
    }

    readExtra(d);

    return stack;
  }

  /**
   * Marks the tree root, then the entry at each index below capacity, then the children, through
   * the collect helpers.
   */
  @Override
  public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
  {
    Page slotpage = getPage();
    byte[] data = slotpage.getData();
    int slot = getSlot();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }

    if (data[start] <= -127)
    {
      long refps;

      if (data[start] == -128)
        refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
      else
        refps = getForwardedId();
        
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
    fs += varIntSizeAt(data, fs);
    fs += varIntSizeAt(data, fs);
    int capacity = readVarInt(data, fs);
    fs += varIntSizeAt(data, fs);
    assert fs < end;
    long root = readVarLong(data, fs);
    
    if (root != 0)
      root = getObjectId() + zigzagDecode(root);
    
    collectTreeRoot(seen, capacity, root);

    for (int i = 0; i < capacity; i++)
    {
      // getObject resolves the record again for every index, and returns null for empty ones.
      HashEntry object = getObject(i);
      collectObject(seen, todo, object);
    }
    collectChildren(seen, todo);
  }
}
