/*
 * Stores one full-text index metadata record in a slot of a slotted page, and reads or rewrites
 * its fields in place. The record starts with three header bytes. The second header byte holds
 * presence flags (64 name, 128 description, 32 key name, 16 analyzer class name), and a set flag
 * means that field is null and takes no bytes. After the header come, in order: the name, the
 * description, two relative links (index node, then owner node), an options varint, the key name,
 * and finally the analyzer class name, which has no length prefix and runs to the end of the
 * record. Every accessor first resolves the slot, following a forwarding marker if present, and
 * then skips the earlier fields using their flags and prefixes. Writers resize the slot around the
 * field, and if the record moved they resolve it again before writing.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class MetadataFullTextIndexRecord
    extends KeyedAttributeBase
{
  /**
   * Builds a new record in three steps: size every field from the arguments, allocate a slot of
   * exactly that size near the owner's page, then fill in the header, flags and values. It returns
   * a MetadataFullTextIndex bound to the new page and slot.
   */
  @SuppressWarnings("hiding")
  public static MetadataFullTextIndex create(ContainerNode owner,
      int Type, String NameInternal, int OptionsInternal,
      String KeyName,
      String AnalyzerClassName)
  {
    // The session supplies the page size, which sets the big-string limit, and is the target of
    // allocation and string creation.
    BaseSession session = owner.getBaseSession();

    // Offsets below are measured from the record start; start is added to them only once the slot
    // exists. They begin at 3 because of the three header bytes.
    int len = 3;
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    // The varint length prefix goes at offsetlengthNameInternal. offsetNameInternal then moves
    // past the prefix to where the name bytes begin.
    int offsetlengthNameInternal = len;
    if (NameInternal != null) {
      lengthNameInternal = Page.getUtf8Length(NameInternal);
      // A string longer than a fifth of the page is stored elsewhere and replaced by an 8-byte id.
      // With a 4096-byte page the limit is 819 bytes, so a 1000-byte name reserves varIntSize(8) +
      // 8 bytes in the record instead of its full length.
      if (lengthNameInternal > session.getPageSize() / 5) {
        bigNameInternal = true;
        lengthNameInternal = 8;
      }
      len += varIntSize(lengthNameInternal);
      offsetNameInternal = len;
      len += lengthNameInternal;
    }
    // No description bytes are counted, because the description is marked absent later. The next
    // two single bytes are reserved for the index link and the owner link, in that order.
    int offsetDescription = len;
    int offsetIndexImpl = len++;
    int offsetDomContext = len++;
    // The options value is a varint of variable width, so its actual size is counted here.
    int offsetOptionsInternal = len;
    len += varIntSize(OptionsInternal);
    int offsetKeyName = len;
    int lengthKeyName = 0;
    boolean bigKeyName = false;
    int offsetlengthKeyName = len;
    if (KeyName != null) {
      lengthKeyName = Page.getUtf8Length(KeyName);
      if (lengthKeyName > session.getPageSize() / 5) {
        bigKeyName = true;
        lengthKeyName = 8;
      }
      len += varIntSize(lengthKeyName);
      offsetKeyName = len;
      len += lengthKeyName;
    }
    // The analyzer class name is the last field and has no length prefix. Readers take its length
    // as the remaining bytes up to the slot end, so only its own bytes are counted.
    int offsetAnalyzerClassName = len;
    int lengthAnalyzerClassName = 0;
    boolean bigAnalyzerClassName = false;
    if (AnalyzerClassName != null) {
      lengthAnalyzerClassName = Page.getUtf8Length(AnalyzerClassName);
      if (lengthAnalyzerClassName > session.getPageSize() / 5) {
        bigAnalyzerClassName = true;
        lengthAnalyzerClassName = 8;
      }
      len += lengthAnalyzerClassName;
    }

    // The slot's start is read from the slot table entry at offset. All writes below are relative
    // to that start.
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);

    // Byte 0 keeps the type in its low seven bits, so it is never negative. It therefore cannot
    // match the forwarding markers -128 and -127 that every accessor tests for.
    data[start] = 0;
    data[start] |= ((Type & 127) << 0);
    // Byte 1 starts as 15, with all four presence flags (16, 32, 64, 128) clear; each null
    // argument sets its flag below. Byte 2 is set to 255.
    data[start + 1] = 15;
    data[start + 2] = (byte) 255;
    if (NameInternal == null) {
      data[start + 1] |= 64;
    }
    else {
      // The prefix holds the actual byte length, or 8 for a big name. For a big name, 8 is the
      // size of the id that follows.
      writeVarInt(data, start + offsetlengthNameInternal,
          lengthNameInternal);
      if (bigNameInternal) {
        long ownerId = owner.getPageNumber();
        // createString works through the session, so the writable buffer is fetched again before
        // the id is written into it. The same pattern is used for the key name and analyzer name
        // below.
        long stringId = createString(session, ownerId, NameInternal);
        data = page.getDataForWrite();
        writeStringId(data, start + offsetNameInternal, stringId);
      }
      else {
        Page.writeString(data, start + offsetNameInternal, NameInternal);
      }

    }
    // The description is always absent after create: flag 128 is set whatever the arguments.
    data[start + 1] |= (1 << 7);
    // Options go after the two reserved link bytes. The link bytes themselves are not written
    // here.
    writeVarInt(data, start + offsetOptionsInternal, OptionsInternal);
    if (KeyName == null) {
      data[start + 1] |= (1 << 5);
    }
    else {
      writeVarInt(data, start + offsetlengthKeyName, lengthKeyName);
      if (bigKeyName) {
        long ownerId = owner.getPageNumber();
        long stringId = createString(session, ownerId, KeyName);
        data = page.getDataForWrite();
        writeStringId(data, start + offsetKeyName, stringId);
      }
      else {
        Page.writeString(data, start + offsetKeyName, KeyName);
      }

    }
    // Unlike the earlier strings, no length prefix is written for the analyzer class name; its
    // size is implied by the slot end.
    if (AnalyzerClassName == null) {
      data[start + 1] |= (1 << 4);
    }
    else if (bigAnalyzerClassName) {
      long ownerId = owner.getPageNumber();
      long stringId = createString(session, ownerId, AnalyzerClassName);
      data = page.getDataForWrite();
      writeStringId(data, start + offsetAnalyzerClassName, stringId);
    }
    else {
      Page.writeString(data, start + offsetAnalyzerClassName, AnalyzerClassName);
    }

    return new MetadataFullTextIndex(page, slot);
  }

  public MetadataFullTextIndexRecord(Page page, int slot)
  {
    super(page, slot);
  }

  /**
   * Loads the node at slot 0 of the page whose number equals this record's owner id.
   */
  @Override
  public ContainerNode getStoredLibraryNode()
  {
    long id = getOwnerId();

    Page page = getBaseSession().getPage(id);
    return ContainerNode.loadNode(page, 0);
  }

  /**
   * Returns the name, or null when flag 64 is set. Throws MinetraException 104 when the slot's end
   * offset is not past its start.
   */
  private String readName()
  {
    // Readers call flushSession before touching page data; the writers in this class do not.
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        // The slot table entry holds the record start, with the end in the two bytes just before
        // it. An end that is not past the start is reported as OBJECT_DEAD.
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        // A first byte of -128 or -127 marks a forwarded record. For -128, a zigzag varlong
        // follows that gives the target id relative to this object's id; for -127, the target
        // comes from getForwardedId. Page, slot and bounds are then reloaded from the target
        // location.
        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        if ((data[start + 1] & 64) != 0) {
          return null;
        }
        // The name is the first field after the header, so no other field needs skipping here.
        int fs = start;
        fs += 3;
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        String async;
        // A big string is recognised by a zero first byte in a non-empty value, and its 8 bytes
        // are an id resolved through readString. Otherwise the prefix-delimited bytes are decoded
        // directly, and an empty string decodes from zero bytes.
        if (data[fs] == 0 && stringend > fs) {
          assert stringend - fs == 8;
          long stringId = readStringId(data, fs);
          async = readString(getBaseSession(), stringId);
        }
        else {
          async = Page.decodeString(data, fs, stringend);
        }
        return async;
      }
    }

  }

  /**
   * Retrieves the Attribute's Name.
   * 
   * @return The Attribute's Name.
   */
  @Override
  public String getStoredName()
  {
    pin();
    return readName();
  }

  /**
   * Replaces the name in place. It locates the slot, measures the old field (prefix plus bytes),
   * resizes the slot by the difference, and then writes the new prefix and value. A null value
   * removes the field and sets flag 64. Any big-string storage held by the old value is reused or
   * freed.
   */
  private void writeName(String value)
  {
    Page slotpage = getPage();
    {
      // The writable buffer is taken from the start, because flags and bytes may change even when
      // the size stays the same.
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        // fo stays 0 while the field is absent. A real field offset is always at least start + 3,
        // so 0 can safely mean "not yet located".
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // Clearing the flag first lets the new value be inserted as a present field. If the value
        // turns out to be null, the flag is set again below.
        if ((data[start + 1] & 64) != 0) {
          data[start + 1] &= (~64);
        }
        else {
          fs += 3;
          fo = fs;
          assert fo < end;
          int stringlength = readVarInt(data, fo);
          int stringlengthlength = varIntSize(stringlength);
          int stringstart = fo + stringlengthlength;
          // oldlen covers the prefix and the bytes, so the whole old field is what gets resized.
          // For example, a 5-byte name with a 1-byte prefix gives oldlen 6.
          oldlen = stringlengthlength + stringlength;
          assert stringlength >= 0;
          assert stringstart <= end;
          // The old big-string id is kept so its storage can be handed to appendString or freed,
          // depending on the new value's size.
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
          }
        }
        // For null, the flag is set and every old byte is removed, including the prefix. Freeing
        // the big string afterwards releases storage the record no longer points to.
        if (value == null) {
          data[start + 1] |= 64;
          if (oldlen != 0) {
            removeBytes(data, slot, fo, oldlen);
          }
          if (wasBigString != 0) {
            freeString(getBaseSession(), getOwnerId(), wasBigString);
          }
        }
        else {
          // When the field was absent, its insertion point is right after the header, because the
          // name is the first field.
          if (fo == 0) {
            fs += 3;
            fo = fs;
          }
          int len = Page.getUtf8Length(value);
          boolean bigString = false;

          if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
          }
          int stringlength = len;
          int stringlengthlength = varIntSize(stringlength);
          len += stringlengthlength;
          // Shrinking removes the surplus bytes at fo. Growing asks makeRoom for the extra bytes;
          // a true result means the record may now live elsewhere, so page, slot, start and any
          // forwarding are resolved again. fo is then rebuilt from its offset relative to the
          // record start, e.g. start + 3 stays start + 3.
          if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
          }
          else if (len > oldlen
              && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot()
                  + ")");

            if (data[start] <= -0x7f) {
              long refps;
              if (data[start] == -0x80)
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
              else
                refps = getForwardedId();
              slotpage = findPage(refps);
              data = slotpage.getDataForWrite();
              slot = slotOf(refps);
              assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
              offset = slotOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }

            fo = start + relative;
          }
          // The prefix is written after resizing, so the field occupies exactly stringlengthlength
          // + stringlength bytes.
          writeVarInt(data, fo, stringlength);
          fo += stringlengthlength;
          if (bigString) {
            // An existing big string keeps its id. The 8 id bytes already in the record stay in
            // place, and appendString receives that id with the new value.
            if (wasBigString != 0) {
              appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            }
            else {
              // A fresh writable buffer is passed because createString works through the session
              // after the resize.
              long stringId = createString(getBaseSession(), getOwnerId(), value);
              writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
          }
          else {
            if (wasBigString != 0) {
              // When going from big to inline, the old id's storage is freed first. The buffer is
              // fetched again before the inline bytes overwrite the id.
              freeString(getBaseSession(), getOwnerId(), wasBigString);
              data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
          }
        }
      }
    }
  }

  /**
   * Sets the Attribute's Name.
   * 
   * @param value
   *          The Attribute's Name.
   */
  @Override
  public void setStoredName(String value)
  {
    // Public setters unpin before writing, mirroring the pin done by the getters.
    unpin();
    writeName(value);
  }

  /**
   * Writes the name without unpin; readInto uses it while filling a newly allocated record.
   */
  private void setNameInternal(String value)
  {
    writeName(value);
  }

  /**
   * Returns the description, or null when flag 128 is set. The name field, when present, is
   * skipped by adding its prefix size to its length.
   */
  private String readDescription()
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        if ((data[start + 1] & 128) != 0) {
          return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          // For example, a 5-byte inline name behind a p-byte prefix advances fs by p + 5. A big
          // name advances it by the prefix size plus 8.
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        String async;
        if (data[fs] == 0 && stringend > fs) {
          assert stringend - fs == 8;
          long stringId = readStringId(data, fs);
          async = readString(getBaseSession(), stringId);
        }
        else {
          async = Page.decodeString(data, fs, stringend);
        }
        return async;
      }
    }
  }

  /**
   * Retrieves the Attribute's Description.
   * 
   * @return The Attribute's Description.
   */
  public String getDescription()
  {
    // Pins before reading, like every public getter here.
    pin();
    return readDescription();
  }

  /**
   * Same steps as writeName, but for the description field, guarded by flag 128 and placed after
   * the name.
   */
  private void writeDescription(String value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // An absent description is made present by clearing flag 128. A null value sets the flag
        // again below.
        if ((data[start + 1] & 128) != 0) {
          data[start + 1] &= (~128);
        }
        else {
          fs += 3;
          if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          fo = fs;
          assert fo < end;
          int stringlength = readVarInt(data, fo);
          int stringlengthlength = varIntSize(stringlength);
          int stringstart = fo + stringlengthlength;
          oldlen = stringlengthlength + stringlength;
          assert stringlength >= 0;
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
          }
        }
        if (value == null) {
          data[start + 1] |= 128;
          if (oldlen != 0) {
            removeBytes(data, slot, fo, oldlen);
          }
          if (wasBigString != 0) {
            freeString(getBaseSession(), getOwnerId(), wasBigString);
          }
        }
        else {
          // The insertion point of a newly added description is after the header and after the
          // name, if the name is present.
          if (fo == 0) {
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
          }
          int len = Page.getUtf8Length(value);
          boolean bigString = false;

          if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
          }
          int stringlength = len;
          int stringlengthlength = varIntSize(stringlength);
          len += stringlengthlength;
          // Resizing and possible relocation follow the same rules as in writeName.
          if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
          }
          else if (len > oldlen
              && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot()
                  + ")");

            if (data[start] <= -0x7f) {
              long refps;
              if (data[start] == -0x80)
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
              else
                refps = getForwardedId();
              slotpage = findPage(refps);
              data = slotpage.getDataForWrite();
              slot = slotOf(refps);
              assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
              offset = slotOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }

            fo = start + relative;
          }
          writeVarInt(data, fo, stringlength);
          fo += stringlengthlength;
          if (bigString) {
            if (wasBigString != 0) {
              appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            }
            else {
              long stringId = createString(getBaseSession(), getOwnerId(), value);
              writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
          }
          else {
            if (wasBigString != 0) {
              freeString(getBaseSession(), getOwnerId(), wasBigString);
              data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
          }
        }
      }
    }

  }

  /**
   * Sets the Attribute's Description.
   * 
   * @param value
   *          The Attribute's Description.
   */
  public void setDescription(String value)
  {
    unpin();
    writeDescription(value);
  }

  /**
   * Writes without unpin for use during readInto.
   */
  private void setDescriptionInternal(String value)
  {
    writeDescription(value);
  }

  /**
   * Uses lock type 0, as primaryIndex does.
   */
  private KeyIndex readFirstLinked()
  {
    return loadLinked(0);
  }

  /**
   * Resolves the index link. It skips the header and the optional name and description, reads a
   * zigzag varlong, and treats 0 as no link. Otherwise the target is this object's id plus the
   * decoded difference. The target page's data is requested with lockType before the KeyIndex is
   * built.
   */
  private KeyIndex loadLinked(int lockType)
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The description is skipped only when flag 128 is clear, because an absent field takes no
        // bytes.
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        assert fs < end;
        // The link is stored relative to this object. For example, a record with id 1003 that
        // links to 1000 stores the zigzag form of -3.
        long encoded = readVarLong(data, fs);
        if (encoded == 0)
          return null;

        long value;
        value = zigzagDecode(encoded);
        long id = getObjectId() + value;
        Page idpage = findPage(id);
        int idslot = slotOf(id);

        // The page data is requested with the caller's lock type: 0 for primaryIndex and 2 for
        // secondaryIndex.
        idpage.getDataWithLock(lockType);
        return KeyIndex.forPage(idpage, idslot);
      }
    }

  }

  /**
   * Retrieves a link from the Attribute to its first Index node.
   * <p>
   * If the Attribute has no associated Index node this returns null.
   * 
   * @return A link from the Attribute to its first Index node.
   */
  @Override
  public KeyIndex primaryIndex()
  {
    // The public getter pins; the private readPrimaryLinked does not.
    pin();
    return readFirstLinked();
  }

  /**
   * Link reader without pin, used by collectReferences.
   */
  private KeyIndex readPrimaryLinked()
  {
    return readFirstLinked();
  }

  /**
   * Retrieves the linked Index node, acquiring its page with lock type 2.
   * <p>
   * If the Attribute has no associated Index node this returns null.
   * 
   * @return The linked Index node
   */
  @Override
  public KeyIndex secondaryIndex()
  {
    // Unlike primaryIndex, this does not pin, and it requests lock type 2 on the target page.
    return loadLinked(2);
  }

  /**
   * Rewrites the index link as a zigzag varlong of the difference between the target id and this
   * object's id, using 0 for null. The field is resized in place when the encoding changes width.
   */
  private void writeLinked(KeyIndex value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fo = fs;
        assert fo < end;
        // oldlen is the width of the current varlong, so only a change in encoded width moves any
        // bytes.
        oldlen = varLongSizeAt(data, fo);

        long encoded;
        if (value == null) {
          encoded = 0;
        }
        else {
          long diff = value.getObjectId() - getObjectId();
          // A difference of 0 would encode as 0, which readers take as no link. A record therefore
          // cannot link to itself.
          assert diff != 0 : diff;
          encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        // For example, clearing a link that took several bytes shrinks the field to the width of
        // 0. A wider encoding may relocate the record, which is handled below.
        if (len < oldlen) {
          removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen
            && makeRoom(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

          if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -0x80)
              refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else
              refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }

          fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
      }
    }
  }

  /**
   * Sets a link from the Attribute to its first Index node.
   * 
   * @param value
   *          The first Index node, or null to clear the link
   */
  @Override
  public void setIndex(KeyIndex value)
  {
    // Unpins, then stores the link; null clears it.
    unpin();
    writeLinked(value);
  }

  /**
   * Resolves the owner link, the second varlong, which comes right after the index link. It
   * returns null when the stored value is 0. Otherwise it loads the ContainerNode at the computed
   * page and slot.
   */
  private ContainerNode readOwnerRef()
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The index link is skipped by its encoded width alone, because a varlong carries no
        // separate payload.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        long encoded = readVarLong(data, fs);
        if (encoded == 0)
          return null;

        long value;
        value = zigzagDecode(encoded);
        long id = getObjectId() + value;
        Page idpage = findPage(id);
        int idslot = slotOf(id);

        return ContainerNode.loadNode(idpage, idslot);
      }
    }

  }

  /**
   * Retrieves a link to the Node with which the IndexNode is associated.
   * If there is no associated node this function returns null.
   * 
   * @return A link to the Node with which the IndexNode is associated.
   */
  @Override
  public ContainerNode getOwnerDocument()
  {
    pin();
    return readOwnerRef();
  }

  /**
   * Owner reader without pin, used by collectReferences.
   */
  private ContainerNode readOwnerRefInternal()
  {
    return readOwnerRef();
  }

  /**
   * Same encoding and resizing as writeLinked, but applied to the owner link that follows the
   * index link.
   */
  private void writeOwnerRef(ContainerNode value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongSizeAt(data, fo);

        long encoded;
        if (value == null) {
          encoded = 0;
        }
        else {
          long diff = value.getObjectId() - getObjectId();
          // A zero difference is excluded for the same reason as in writeLinked: 0 means no link.
          assert diff != 0 : diff;
          encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if (len < oldlen) {
          removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen
            && makeRoom(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

          if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -0x80)
              refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else
              refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }

          fo = start + relative;
        }
        writeVarLong(data, fo, encoded);
      }
    }
  }

  /**
   * Sets a link to the Node with which the IndexNode is associated.
   * 
   * @param value
   *          The associated Node, or null to clear the link.
   */
  @Override
  public void setOwnerDocument(ContainerNode value)
  {
    unpin();
    writeOwnerRef(value);
  }

  /**
   * Reads the options varint that create wrote. It sits after the optional name and description
   * and both links.
   */
  private int readCount()
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        return readVarInt(data, fs);
      }
    }
  }

  /**
   * Retrieves the stored options value.
   * 
   * @return The stored options value.
   */
  @Override
  public int readOptions()
  {
    // Pins, then returns the options value read by readCount.
    pin();
    return readCount();
  }

  /**
   * Replaces the options varint. The slot shrinks or grows only when the new value needs a
   * different number of bytes, and relocation is handled as in the string writers.
   */
  private void writeCount(int value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fo = fs;
        assert fo < end;
        // oldlen is the width of the current varint, not its value.
        oldlen = varIntSizeAt(data, fo);

        int len = varIntSize(value);
        if (len < oldlen) {
          removeBytes(data, slot, fo, oldlen - len);
        }
        else if (len > oldlen
            && makeRoom(data, slot, fo, len - oldlen)) {
          int relative = fo - start;
          slotpage = getPage();
          data = slotpage.getDataForWrite();
          slot = getSlot();
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD,
                getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

          if (data[start] <= -0x7f) {
            long refps;
            if (data[start] == -0x80)
              refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            else
              refps = getForwardedId();
            slotpage = findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }

          fo = start + relative;
        }
        writeVarInt(data, fo, value);
      }
    }
  }

  /**
   * Writes options without unpin for use during readInto.
   */
  private void setCountInternal(int value)
  {
    writeCount(value);
  }

  /**
   * Reads the key name, which is null when flag 32 is set. It skips every earlier field: name,
   * description, both links and the options varint.
   */
  private String readLabel()
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        if ((data[start + 1] & 32) != 0) {
          return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        // The options varint is skipped by its width only.
        fs += varIntSizeAt(data, fs);
        assert fs < end;
        int stringlength = readVarInt(data, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        String async;
        if (data[fs] == 0 && stringend > fs) {
          assert stringend - fs == 8;
          long stringId = readStringId(data, fs);
          async = readString(getBaseSession(), stringId);
        }
        else {
          async = Page.decodeString(data, fs, stringend);
        }
        return async;
      }
    }
  }

  /**
   * Retrieves the key name.
   * 
   * @return The key name.
   */
  @Override
  public String getKeyName()
  {
    // Pins, then returns the key name read by readLabel.
    pin();
    return readLabel();
  }

  /**
   * Same steps as writeName for the key name, guarded by flag 32. Its position depends on every
   * earlier field, so it is recomputed whenever the field was absent.
   */
  private void writeLabel(String value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // An absent key name is made present by clearing flag 32. A null value sets the flag again
        // below.
        if ((data[start + 1] & 32) != 0) {
          data[start + 1] &= (~32);
        }
        else {
          fs += 3;
          if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          fs += varLongSizeAt(data, fs);
          fs += varLongSizeAt(data, fs);
          fs += varIntSizeAt(data, fs);
          fo = fs;
          assert fo < end;
          int stringlength = readVarInt(data, fo);
          int stringlengthlength = varIntSize(stringlength);
          int stringstart = fo + stringlengthlength;
          oldlen = stringlengthlength + stringlength;
          assert stringlength >= 0;
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
          }
        }
        if (value == null) {
          data[start + 1] |= 32;
          if (oldlen != 0) {
            removeBytes(data, slot, fo, oldlen);
          }
          if (wasBigString != 0) {
            freeString(getBaseSession(), getOwnerId(), wasBigString);
          }
        }
        else {
          // The insertion point is after options. The name and description are skipped only when
          // present.
          if (fo == 0) {
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            fo = fs;
          }
          int len = Page.getUtf8Length(value);
          boolean bigString = false;

          if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
          }
          int stringlength = len;
          int stringlengthlength = varIntSize(stringlength);
          len += stringlengthlength;
          if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
          }
          else if (len > oldlen
              && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot()
                  + ")");

            if (data[start] <= -0x7f) {
              long refps;
              if (data[start] == -0x80)
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
              else
                refps = getForwardedId();
              slotpage = findPage(refps);
              data = slotpage.getDataForWrite();
              slot = slotOf(refps);
              assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
              offset = slotOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }

            fo = start + relative;
          }
          writeVarInt(data, fo, stringlength);
          fo += stringlengthlength;
          if (bigString) {
            if (wasBigString != 0) {
              appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            }
            else {
              long stringId = createString(getBaseSession(), getOwnerId(), value);
              writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
          }
          else {
            if (wasBigString != 0) {
              freeString(getBaseSession(), getOwnerId(), wasBigString);
              data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
          }
        }
      }
    }
  }

  /**
   * Writes the key name without unpin for use during readInto.
   */
  private void setLabelInternal(String value)
  {
    writeLabel(value);
  }

  /**
   * Reads the analyzer class name, which is null when flag 16 is set. It is the last field and has
   * no prefix, so its bytes run from fs to the slot end.
   */
  private String readAnalyzerClassName()
  {
    flushSession();
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        if ((data[start + 1] & 16) != 0) {
          return null;
        }
        int fs = start;
        fs += 3;
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        // The key name is skipped only when flag 32 is clear.
        if ((data[start + 1] & 32) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // the last field has no length prefix and runs to the end of the record
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        String async;
        // A big value must be exactly the 8 id bytes with a zero first byte. Any other content is
        // decoded as inline text.
        if (data[fs] == 0 && stringend > fs) {
          assert stringend - fs == 8;
          long stringId = readStringId(data, fs);
          async = readString(getBaseSession(), stringId);
        }
        else {
          async = Page.decodeString(data, fs, stringend);
        }
        return async;
      }
    }
  }

  /**
   * Retrieves the analyzer class name.
   * 
   * @return The analyzer class name.
   */
  @Override
  public String getAnalyzerClassName()
  {
    pin();
    return readAnalyzerClassName();
  }

  /**
   * Replaces the analyzer class name at the end of the record. Because there is no prefix, the old
   * length is end - fo and only the raw bytes are written. Resizing, relocation and big-string
   * handling otherwise follow writeName.
   */
  private void writeAnalyzerClassName(String value)
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getDataForWrite();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        int fs = start;
        int fo = 0;
        int oldlen = 0;
        long wasBigString = 0;
        // An absent analyzer name is made present by clearing flag 16. A null value sets the flag
        // again below.
        if ((data[start + 1] & 16) != 0) {
          data[start + 1] &= (~16);
        }
        else {
          fs += 3;
          if ((data[start + 1] & 64) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          if ((data[start + 1] & 128) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          fs += varLongSizeAt(data, fs);
          fs += varLongSizeAt(data, fs);
          fs += varIntSizeAt(data, fs);
          if ((data[start + 1] & 32) == 0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
          }
          fo = fs;
          // The old length is whatever lies between fo and the end. For example, 20 bytes left
          // before end means a 20-byte old value.
          int stringlength = end - fo;
          int stringstart = fo;
          oldlen = stringlength;
          assert stringlength >= 0;
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            wasBigString = readStringId(data, stringstart);
          }
        }
        if (value == null) {
          data[start + 1] |= 16;
          if (oldlen != 0) {
            removeBytes(data, slot, fo, oldlen);
          }
          if (wasBigString != 0) {
            freeString(getBaseSession(), getOwnerId(), wasBigString);
          }
        }
        else {
          if (fo == 0) {
            fs += 3;
            if ((data[start + 1] & 64) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 128) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 32) == 0) {
              fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fo = fs;
          }
          int len = Page.getUtf8Length(value);
          boolean bigString = false;

          if (len > getPageSize() / 5) {
            bigString = true;
            len = 8;
          }

          // No prefix size is added to len. For example, replacing 20 bytes with a 12-byte value
          // removes 8 bytes at fo.
          if (len < oldlen) {
            removeBytes(data, slot, fo, oldlen - len);
          }
          else if (len > oldlen
              && makeRoom(data, slot, fo, len - oldlen)) {
            int relative = fo - start;
            slotpage = getPage();
            data = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot()
                  + ")");

            if (data[start] <= -0x7f) {
              long refps;
              if (data[start] == -0x80)
                refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
              else
                refps = getForwardedId();
              slotpage = findPage(refps);
              data = slotpage.getDataForWrite();
              slot = slotOf(refps);
              assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
              offset = slotOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }

            fo = start + relative;
          }
          // No prefix is written, so the value begins directly at fo.
          if (bigString) {
            if (wasBigString != 0) {
              appendString(getBaseSession(), getOwnerId(), wasBigString, value);
            }
            else {
              long stringId = createString(getBaseSession(), getOwnerId(), value);
              writeStringId(slotpage.getDataForWrite(), fo, stringId);
            }
          }
          else {
            if (wasBigString != 0) {
              freeString(getBaseSession(), getOwnerId(), wasBigString);
              data = slotpage.getDataForWrite();
            }
            Page.writeString(data, fo, value);
          }
        }
      }
    }
  }

  /**
   * Writes the analyzer class name without unpin for use during readInto.
   */
  private void setAnalyzerClassNameInternal(String value)
  {
    writeAnalyzerClassName(value);
  }

  /**
   * Frees the external storage of every string field that is held as a big-string id: name,
   * description, key name and analyzer class name. Absent fields, inline strings and the two links
   * are left unchanged.
   */
  @Override
  public void beforeDelete()
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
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

        // Each present string is checked for an id and then skipped in a separate step. This keeps
        // fs moving past the field whether or not it was big.
        int fs = start + 3;
        if ((data[start + 1] & 64) == 0) {
          int stringstart = fs;
          assert fs < end;
          int stringlength = readVarInt(data, fs);
          stringstart += varIntSize(stringlength);
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
          }
        }
        if ((data[start + 1] & 64) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 128) == 0) {
          int stringstart = fs;
          assert fs < end;
          int stringlength = readVarInt(data, fs);
          stringstart += varIntSize(stringlength);
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
          }
        }
        if ((data[start + 1] & 128) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // Both links and the options varint hold no strings and are only skipped by their widths.
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 32) == 0) {
          int stringstart = fs;
          assert fs < end;
          int stringlength = readVarInt(data, fs);
          stringstart += varIntSize(stringlength);
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
          }
        }
        if ((data[start + 1] & 32) == 0) {
          fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The analyzer class name has no prefix, so its length is taken up to the slot end.
        if ((data[start + 1] & 16) == 0) {
          int stringstart = fs;
          int stringlength = end - stringstart;
          assert stringstart <= end;
          if (data[stringstart] == 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId(data, stringstart);
            freeString(getBaseSession(), getOwnerId(), stringId);
          }
        }
      }
    }
  }

  /**
   * Writes the record to the stream in layout order. The three header bytes go first, then each
   * present string, then the options bytes, then writeExtra. Big strings are written as their text
   * through writeString rather than as ids. The two links are not written.
   */
  @Override
  public SerializeStack writeInto(Serializer __strm,
      SerializeStack __s) throws IOException
  {
    Page slotpage = getPage();
    {
      byte[] data = slotpage.getData();
      int slot = getSlot();
      int offset = slotOffset(data, slot);
      {
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start)
          throw new MinetraException(MinetraException.OBJECT_DEAD,
              getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -0x7f) {
          long refps;
          if (data[start] == -0x80)
            refps = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
          else
            refps = getForwardedId();
          slotpage = findPage(refps);
          data = slotpage.getData();
          slot = slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 0x1b) : slot;
          offset = slotOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          assert end > start;
        }

        // The header bytes are copied unchanged, so the flags travel with the data.
        int fs = start;
        {
          int value = data[fs];
          __strm.writeByte((byte) value);
        }
        fs++;
        {
          int value = data[fs];
          __strm.writeByte((byte) value);
        }
        fs++;
        {
          int value = data[fs];
          __strm.writeByte((byte) value);
        }
        fs++;
        // Present strings with an id are expanded via writeString; all others go out as
        // length-prefixed raw bytes.
        if ((data[start + 1] & 64) == 0) {
          assert fs < end;
          int len = readVarInt(data, fs);
          fs += varIntSize(len);
          assert fs <= end;
          if (data[fs] == 0 && len > 0) {
            assert len == 8;
            long stringId = readStringId(data, fs);
            writeString(__strm, getBaseSession(), stringId);
          }
          else {
            __strm.writeLengthPrefixedBytes(data, fs, len);
          }
          fs += len;
        }
        if ((data[start + 1] & 128) == 0) {
          assert fs < end;
          int len = readVarInt(data, fs);
          fs += varIntSize(len);
          assert fs <= end;
          if (data[fs] == 0 && len > 0) {
            assert len == 8;
            long stringId = readStringId(data, fs);
            writeString(__strm, getBaseSession(), stringId);
          }
          else {
            __strm.writeLengthPrefixedBytes(data, fs, len);
          }
          fs += len;
        }
        {
          // Both links are skipped by their encoded width and never reach the stream.
          long encoded = readVarLong(data, fs);
          fs += varLongSize(encoded);
        }
        {
          long encoded = readVarLong(data, fs);
          fs += varLongSize(encoded);
        }
        assert fs < end;
        // The options varint is copied as its raw encoded bytes.
        int len = varIntSizeAt(data, fs);
        __strm.writeBytes(data, fs, len);
        fs += len;
        if ((data[start + 1] & 32) == 0) {
          assert fs < end;
          int len1 = readVarInt(data, fs);
          fs += varIntSize(len1);
          assert fs <= end;
          if (data[fs] == 0 && len1 > 0) {
            assert len1 == 8;
            long stringId = readStringId(data, fs);
            writeString(__strm, getBaseSession(), stringId);
          }
          else {
            __strm.writeLengthPrefixedBytes(data, fs, len1);
          }
          fs += len1;
        }
        // The analyzer class name's length is the distance to the slot end, because it has no
        // stored prefix.
        if ((data[start + 1] & 16) == 0) {
          int len1 = end - fs;
          assert fs <= end;
          if (data[fs] == 0 && len1 > 0) {
            assert len1 == 8;
            long stringId = readStringId(data, fs);
            writeString(__strm, getBaseSession(), stringId);
          }
          else {
            __strm.writeLengthPrefixedBytes(data, fs, len1);
          }
          fs += len1;
        }
        // Extra data goes after all fields, and __s is returned unchanged.
        writeExtra(__strm);
      }
    }
    return __s;
  }

  /**
   * Rebuilds a record from a stream. It reads three header bytes, allocates a minimal slot, copies
   * the header in, binds this object to the slot, and then fills each field that the flags mark
   * present through the private setters, which grow the slot as needed.
   */
  @Override
  public Continuation readInto(BinaryDeserializer __strm, Continuation __s)
      throws IOException
  {
    int numflags = 3;
    byte[] flags = new byte[numflags];
    for (int i = 0; i < numflags; i++) {
      flags[i] = __strm.readByte();
    }
    BaseSession session = __strm.getTypeSystem();
    // The starting size is 3 header bytes, plus one byte per present prefixed string, plus one
    // each for the two links and options. For example, with all four strings present this gives 3
    // + 1 + 1 + 3 + 1 = 9 bytes. The analyzer class name gets no byte because it has no prefix.
    int len = 3;
    if ((flags[1] & 64) == 0) {
      len++;
    }
    if ((flags[1] & 128) == 0) {
      len++;
    }
    len++;
    len++;
    len++;
    if ((flags[1] & 32) == 0) {
      len++;
    }
    PersistentObject owner = __strm.peekOwner();
    long ps = allocate(session, owner.getPageNumber(), len);
    Page page = getPageOf(session, ps);
    int slot = slotOf(ps);
    byte[] data = page.getDataForWrite();
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    // The flags are copied before any setter runs, so each setter finds the present or absent
    // state it relies on when skipping earlier fields.
    for (int i = 0; i < numflags; i++) {
      data[start + i] = flags[i];
    }
    // setLocation must come before the setters, because they locate the record through getPage and
    // getSlot.
    setLocation(page, slot);
    // Fields are filled in layout order, so each setter only skips fields that are already in
    // their final form.
    if ((flags[1] & 64) == 0) {
      String value = __strm.readString();
      setNameInternal(value);
    }
    if ((flags[1] & 128) == 0) {
      String value = __strm.readString();
      setDescriptionInternal(value);
    }
    {
      // Options is always present, so it is read and written without a flag check.
      int value = __strm.readInt();
      setCountInternal(value);
    }
    if ((flags[1] & 32) == 0) {
      String value = __strm.readString();
      setLabelInternal(value);
    }
    if ((flags[1] & 16) == 0) {
      String value = __strm.readString();
      setAnalyzerClassNameInternal(value);
    }
    readExtra(__strm);
    return __s;
  }

  /**
   * Passes the index link and the owner node to collectObject, then collects the children. The
   * private readers are used, so no pin is taken.
   */
  @Override
  public void collectReferences(Set<Long> __seen, Collection<PersistentObject> __todo)
  {
    KeyIndex object = readPrimaryLinked();
    collectObject(__seen, __todo, object);
    ContainerNode object1 = readOwnerRefInternal();
    collectObject(__seen, __todo, object1);
    collectChildren(__seen, __todo);
  }
}
