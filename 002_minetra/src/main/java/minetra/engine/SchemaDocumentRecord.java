/*
 * Gives typed access to a schema document node whose fields are packed into one slot of a page:
 * three flag bytes, then varint and varlong numbers, length-prefixed strings and zigzag-encoded id
 * deltas to other objects, in a fixed order in which a set flag bit drops an absent optional field
 * entirely. Accessors locate the slot, follow at most one forward marker to the slot that really
 * holds the bytes and, for a stored field, walk past every field present before it. Writers then
 * shrink the record with removeBytes, or grow it with makeRoom and locate it again if it moved.
 * Strings longer than a tenth of the page live outside the slot and leave an 8-byte id behind.
 * createNode builds a fresh record with every optional field absent, writeInto and its serializer
 * continuations stream a record out, and readInto with the deserializer continuations rebuilds one
 * field by field through the private setters.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Record layout after following any forward: three flag bytes, the id varlong, the options varint,
 * two strings, three references present in every record, optional metadata and permissions
 * references, four more references, an encoding string, a settings varint, two strings, a version
 * reference, three strings, a document type reference, the content type varint and finally a
 * string with no length prefix that runs to the record end. An absent optional field takes no
 * bytes at all, so each reader must skip exactly the fields present before its own, as the flag
 * bits say.
 */
abstract public class SchemaDocumentRecord extends DocumentNode {
  /**
   * Only passes the location on to DocumentNode; this constructor does not inspect the slot bytes,
   * so a dead or forwarded slot is noticed later, by the first accessor that reads it.
   */
  public SchemaDocumentRecord(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Wraps an existing slot as a SchemaDocument without allocating anything; the record is neither
   * created nor checked here, so the caller must already know the slot holds such a record.
   */
  public static SchemaDocument forSlot(Page page, int slot) {
    return new SchemaDocument(page, slot);
  }

  /**
   * The type argument plays no part in the result, so this returns the same wrapper that forSlot
   * returns for the same page and slot.
   */
  static public SchemaDocument forTypedSlot(Page page, int slot, int type) {
    return new SchemaDocument(page, slot);
  }

  /**
   * Allocates a new page and writes a minimal record into its slot 0. Only the id, the options and
   * the content type receive values; every optional field starts absent through its flag bit, and
   * each reference or number that every record carries is counted at one byte. Each offsetX
   * variable is the running length before that field is counted, so absent fields share the offset
   * of the field after them. For example, if varLongSize(IdInternal) is 2 and both varint sizes
   * are 1, len reaches 3 + 2 + 1 + 3 + 4 + 1 + 1 + 1 + 1 = 17.
   */
  static public SchemaDocument createNode(
      AbstractSegment segment,
      boolean temporary,
      int Type,
      int NodeType,
      long IdInternal,
      int Options,
      int ContentType,
      boolean IsVersion10) {
    // The session taken from the segment is the one that allocates the new page further down, so
    // the record always lands in a page of the given segment.
    final BaseSession session = segment.getSession();

    int len = 3; // three header bytes
    // The id starts right after the three flag bytes, at offset 3, and the options varint follows
    // it; both are sized from the actual values, so the writeVarLong and writeVarInt calls below
    // fit exactly into the counted space.
    int offsetIdInternal = len; len += varLongSize(IdInternal);
    int offsetOptions = len; len += varIntSize(Options);

    // The two strings begin absent, so they get an offset but add no bytes; the second header byte
    // marks them absent with 0x10 and 8 further down, and their readers return null without
    // looking at the bytes.
    int offsetNameInternal = len;

    int offsetDescription = len;

  // The three references present in every record are counted at one byte each; their readers
  // return null when the stored varlong is 0, so a reference only needs more bytes once a real
  // target is set.
  int offsetOwnerDomLibrary = len; len += 1;
  int offsetParentLibraryRef = len; len += 1;
  int offsetLibraryChildContext =len; len += 1;


    // Metadata and permissions start absent, marked in the third header byte with 0x20 and 0x10
    // below, so neither takes any room in the new record.
    int offsetMetadataInternal = len;
    int offsetPermissionsInternal = len;

     // The namebase, first child, last child and index store references are present in every
     // record and are counted at one byte each, like the three references above.
     int offsetNameBaseInternal = len; len += 1;
     int offsetFirstChildRef = len; len += 1;
     int offsetLastChildRef = len; len += 1;
      int offsetIndexListHead = len; len += 1;

    // The encoding string starts absent and takes no bytes; the settings varint that follows it is
    // present in every record and is counted at a single byte.
    int offsetEncoding = len;
    int offsetConfigurationSettings = len; len += 1;
    // The schema location and schema id strings start absent; the version reference after them is
    // present in every record and takes one byte.
    int offsetSchemaLocationInternal = len;
    int offsetSchemaIdInternal = len;
    int offsetVersionInternal = len; len += 1;
    // The input encoding, document URI and 0x80-guarded strings start absent; the document type
    // reference after them is present in every record and takes one byte.
    int offsetInputEncodingInternal = len;
    int offsetDocumentUriInternal = len;
    int offsetSystemIdInternal = len;
    int offsetDocumentTypeParent = len; len += 1;
    // Content type is the last field sized here, from its actual value; the trailing unprefixed
    // string starts absent, so its offset equals the final len and nothing is added for it.
    int offsetContentType = len; len += varIntSize(ContentType);
    int offsetCachedDtdString = len;


    // Temporary nodes go to page type 1 and all others to page type 3; readInto always asks for
    // type 3 when it rebuilds a record.
    int pagetype = temporary ? 1 : 3;
    Page page = session.allocateSegment(segment, pagetype);
    int slot = 0;
    // The record for slot 0 is written into the returned array, at the start that the slot
    // directory gives for that slot.
    byte[] bytes = initOwnerPage(page, len, 5);

    int offset = slotOffset(bytes, slot);
    // The slot directory entry holds the record start as an unsigned short; every offset counted
    // above is relative to this start.
    int start = Page.readUnsignedShort(bytes, offset);

    // fill in flags:
    bytes[start] = 0;
    // Type fills the top two bits of the first byte and NodeType the low six; both are masked
    // before shifting, so Type 5 stores 1 and NodeType 70 stores 6.
    bytes[start] |= (Type & ((1 << 2) - 1)) << 6;

    bytes[start] |= (NodeType & ((1 << 6) - 1)) << 0;
    // The second flag byte starts clear and the third starts at 3; the absence bits of the
    // optional fields are ORed into both bytes one after another below.
    bytes[start + 1] = 0;
    bytes[start+2]=3;
    // IsVersion10 lands in bit 0x80 of the third byte, the same bit that isReserved reads and
    // setReserved changes on an existing record.
    bytes[start + 2] |= (((IsVersion10 ? 1 : 0) << 7));

    // write the data:
    writeVarLong(bytes, start + offsetIdInternal, IdInternal);
    // The id and the options, and further down the content type, are the only fields written with
    // values; every other field is described purely by the flag bits set next.
    writeVarInt(bytes, start + offsetOptions, Options);

    // 0x10 in the second byte marks the first string absent and 8 marks the second string absent,
    // matching the tests made by readDescriptionInternal and readDescriptionValue.
    bytes[start + 1] |= 0x10;

    bytes[start + 1] |= 8;

    // 0x20 and 0x10 in the third byte mark metadata and permissions absent, so loadRefD and
    // readSlotEntryRef return null without reading any field bytes.
    bytes[start + 2] |= 0x20;
    bytes[start + 2] |= 0x10;

    // 0x20 in the second byte marks the encoding string absent, so readEncodingField returns null
    // for a new record.
    bytes[start + 1] |= 0x20;

    // 4 in the second byte marks the schema location string absent.
    bytes[start + 1] |= 4;

    // 2 in the second byte marks the schema id absent, while 0x40 and 4 in the third byte mark the
    // input encoding and the document URI absent.
    bytes[start + 1] |= 2;
    bytes[start + 2] |= 0x40;
    bytes[start+2] |= 4;

    // 0x80 in the second byte marks the string read by getStringOrNull absent; after this step the
    // second byte holds 0xBE, with bit 0x01 (read-only) and bit 0x40 (hidden) still clear.
    bytes[start + 1] |= 0x80;

    // The content type is written at the offset counted after all one-byte references, which is
    // where readContentType will look for it.
    writeVarInt(bytes, start + offsetContentType, ContentType);

    // 8 in the third byte marks the trailing string absent, which is why no room was counted for
    // it; the third byte now holds 0x7F, or 0xFF when IsVersion10 is set.
    bytes[start+2] |= 8;

    // The new record always sits in slot 0 of the freshly allocated page.
    return new SchemaDocument(page, slot);
  }

  /**
   * Reports bit 0x40 of the second flag byte, a bit that none of the field-presence tests uses.
   * The slot directory is read first so that a removed record fails at once, and no flushSession
   * call is made before reading, unlike the field readers.
   */
  public boolean isHidden() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    // slotOffset gives the directory entry of the slot; the short at that entry is the record
    // start and the short two bytes before it is the record end.
    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    // An end at or before the start means the slot no longer holds a record; the exception text
    // names the class, the page number and the slot.
    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    // A flag byte of -128 or -127 (0x80 or 0x81) marks a slot that only holds a reference to where
    // the node's bytes live. With -128 the target is this object's id plus the zigzag-decoded
    // varlong that follows. For example, id 1000 and a stored 5 give 1000 + (-3) = 997. With -127
    // the target comes from getForwardedId(). Only one hop is followed: the target is asserted
    // non-empty but is not checked for being a reference itself.
    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
                                              : getForwardedId();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      // The unsigned short at byte 27 of the target page is treated by this assertion as an upper
      // bound on slot numbers, checking that the forward points inside the page.
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // The second byte, at start + 1, is read from the record that actually holds the data, which
    // after a forward can be on another page than this object's own.
    int fs = start; // filestart
    fs++;
    return ((data[fs] & 0x40) != 0);
  }

  /**
   * Sets or clears bit 0x40 of the second flag byte in place; the record never changes size, so
   * neither removeBytes nor makeRoom is involved. Both this object's page and any forward target
   * are fetched with getDataForWrite, since the change may land on either.
   */
  public void setHidden(boolean hidden) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    // The forward is followed exactly as in isHidden, but the target page is also fetched with
    // getDataForWrite, because that is the page whose byte changes.
    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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
    // Only bit 0x40 changes; the other bits of the second byte include absence flags of several
    // string fields, so they must survive, hence OR and AND-NOT rather than an assignment.
    if (hidden) {
      data[fs] |= 0x40;
    } else {
      data[fs] &= ~0x40;
    }
  }

  /**
   * Reads bit 0x01 of the second flag byte of the data-holding record; there is no lock, pin or
   * flush call on this path.
   */
  @Override
  public boolean getReadOnly() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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
    return ((data[fs] & 1) != 0);

  }

  /**
   * Sets or clears bit 0x01 of the second flag byte without touching any other bit or the record
   * length.
   */
  @Override
  public void setReadOnly(boolean readOnly) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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

    // Assigning the whole byte here would erase the absence flags stored in the same byte and make
    // every later field walk use a wrong layout.
    if (readOnly) {
      data[fs] |= 1;
    } else {
      data[fs] &= ~1;
    }
  }


  /**
   * Reads bit 0x80 of the third flag byte, which createNode fills from its IsVersion10 argument.
   */
  @Override
  public boolean isReserved() {
    Page slotPage = getPage();
    byte[] data = slotPage.getData();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // The third flag byte sits at start + 2, two bytes past the first flag byte.
    int fs = start; // filestart
    fs += 2;

    return ((data[fs] & 0x80) != 0);
  }

  /**
   * The system argument sets or clears bit 0x80 of the third flag byte; bits 0x04 to 0x40 of that
   * byte are absence flags of stored fields and are left unchanged.
   */
  @Override
  public void setReserved(boolean system) {
    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);

    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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



  /**
   * Flushes the session, follows any forward and reads the varlong that starts right after the
   * three flag bytes. The id field is present in every record, so no flag needs checking and no
   * earlier field needs skipping.
   */
  private long readIdInternal() {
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


      if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
        long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
            : getForwardedId();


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

      // The id is the first field, so at least one of its bytes must lie before the record end.
      assert (fs < end);
      long result = readVarLong(data, fs);
      return result;
  }

  /**
   * Calls readIdInternal directly, with no ensureReadLock call, unlike getOptions.
   */
  @Override
  public long getIdInternal() {
    return readIdInternal();
  }

  /**
   * Rewrites the id varlong in place, resizing the slot when the encoded length changes. Example:
   * if the stored id took 1 byte and the new one needs 3, makeRoom inserts 2 bytes at the field
   * offset; if it took 3 and the new one needs 1, removeBytes drops 2 there.
   */
  private void writeIdInternal(long value) {

    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);


    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


      slotPage = findPage(refps);
      data = slotPage.getDataForWrite();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    // The id always sits at start + 3, so finding its offset needs no walk over earlier fields.
    int fs = 0; // field start
    int fo = 0; // field offset
    int oldlen = 0;

        int fs1 = start; // filestart
        fs1 += 3;
    fs=fs1;
      fo = fs;
      assert (fo < end);
      // oldlen is measured from the bytes on the page, not from any cached value, so the size
      // comparison below is exact.
      oldlen = varLongSizeAt(data, fo);


    int len = varLongSize(value);
    // Shrinking does not relocate the record, so after removeBytes the same fo still points at the
    // field.
    if (len < oldlen) {
      removeBytes(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      if (makeRoom(data, slot, fo, len - oldlen)) {
        // the slot may have moved, find the fields again
        int relative = fo - start;
        // The location is asked for again through getPage and getSlot, because a move can change
        // where this object lives or turn its slot into a forward.
        slotPage = getPage();
        data = slotPage.getDataForWrite();
        slot = getSlot();
        offset = slotOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }


        if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
          long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();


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

    // The value is written last, once the field has exactly the number of bytes its encoding
    // needs.
    writeVarLong(data, fo, value);
  }

  /**
   * Takes the write lock first; setIdInternalRaw skips the lock and is what readInto uses while
   * rebuilding a record.
   */
  @Override
  public void setIdInternal(long value) {
    ensureWriteLock();
    writeIdInternal(value);
  }

  @Override
  public void setIdInternalRaw(long value) {
    writeIdInternal(value);
  }

  /**
   * Reads the options varint, which follows the id varlong directly; the id's stored length is
   * measured with varLongSizeAt to find where the options begin.
   */
  private int readOptionsInternal() {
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


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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

    fs+= varLongSizeAt(data, fs);
    assert (fs < end);
    return readVarInt(data, fs);
  }

  /**
   * Takes the read lock before reading; getOptionsRaw reads the same field without it.
   */
  @Override
  public int getOptions() {
    ensureReadLock();
    return readOptionsInternal();
  }

  @Override
  public int getOptionsRaw() {
    return readOptionsInternal();
  }

  /**
   * Replaces the options varint, resizing the record when the encoded length changes. For example,
   * if varIntSize(value) is 1 and the stored varint takes 2 bytes, one byte is removed at the
   * field offset before the new value is written.
   */
  private void writeOptionsInternal(int value) {

    Page slotPage = getPage();
    byte[] data = slotPage.getDataForWrite();
    int slot = getSlot();

    int offset = slotOffset(data, slot);
    int start = Page.readUnsignedShort(data, offset);
    int end = Page.readUnsignedShort(data, offset - 2);


    if (end <= start) {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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
    // The options sit right after the id, whose stored length decides where they begin.
    fs1 += varLongSizeAt(data, fs1);

    fs = fs1;


      fo = fs;
      assert (fo < end);
      oldlen = varIntSizeAt(data, fo);
    int len = varIntSize(value);
    if (len < oldlen) {
      removeBytes(data, slot, fo, oldlen - len);
    } else if (len > oldlen) {
      // Growing may relocate the record; the field offset is then rebuilt from the fresh start
      // exactly as in writeIdInternal.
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
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }


        if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
          long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
              : getForwardedId();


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

    // The varint is written once the field holds exactly varIntSize(value) bytes.
    writeVarInt(data, fo, value);
  }

  /**
   * Takes the write lock; setOptionsRaw does not and serves readInto.
   */
  @Override
  public void setOptions(int value) {
    ensureWriteLock();
    writeOptionsInternal(value);
  }

  @Override
  public void setOptionsRaw(int value) {
    writeOptionsInternal(value);
  }

  /**
   * Reads the first string field, guarded by 0x10 in the second flag byte, through
   * readDescriptionInternal, with no lock or pin call.
   */
  @Override
  public String getNameInternal() {
    return readDescriptionInternal();
  }

  /**
   * Returns the first string field, or null when 0x10 in the second flag byte marks it absent. The
   * field is a varint length followed by that many bytes, which are either inline UTF-8 or, when
   * the first byte is 0, the 8-byte id of a string stored elsewhere.
   */
  private String readDescriptionInternal() {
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


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }
    // The absence test comes before any walk, so an absent field costs no varint decoding.
    if ((data[start + 1/*FLAGS*/] & 0x10) != 0) {
      return null;
    }

    int fs = start; // filestart
    fs += 3;

    {
      // The id varlong and the options varint are the only fields before this string.
      fs += varLongSizeAt(data, fs);
      fs += varIntSizeAt(data, fs);
    }
    assert (fs < end);

    // The length prefix counts payload bytes only; for "abc" stored inline it is 3, and the
    // payload ends 3 bytes after the prefix.
    int stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;

    // a zero first byte marks a string stored outside the slot, referenced by its id
    if (data[fs] == 0 && stringend > fs) {
      // An external string occupies exactly 8 bytes holding its id, which readString resolves
      // through the session.
      assert (stringend - fs == 8);
      long stringId = readStringId(data, fs);
      return readString(getSession(), stringId);
    } else {
      // An empty string has length 0, so the zero-byte test above is false and an empty range is
      // decoded; a stored empty string therefore reads back as "", not as null.
      return Page.decodeString(data, fs, stringend);
    }
  }


  /**
   * Replaces the first string field. It measures the old field and notes whether it held an
   * external id, then either marks the field absent and removes its bytes, or resizes it to a new
   * length prefix plus inline UTF-8 or an 8-byte id. When a long string replaces another long one,
   * the old external string is rewritten through appendString and its id stays in the slot.
   */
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
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
    }


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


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
    // Absent before: the flag is cleared at once, while oldlen and fo stay 0, so the whole field
    // is inserted later with makeRoom at a computed offset.
    if ((data[start + 1/*FLAGS*/] & 0x10) != 0) {
      data[start + 1/*FLAGS*/] &= ~0x10;
    } else {
      int fs = start; // filestart
      fs += 3;

      {
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
      }

      // The old field size includes its prefix: "abc" stored inline with a one-byte prefix gives
      // oldlen 4.
      fo = fs;
      assert (fo < end);
      int stringlength = readVarInt(data, fo);
      int stringlengthlength = varIntSize(stringlength);
      int stringstart = fo + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert stringlength >= 0;
      assert stringstart <= end;

      // The external id is remembered so that it can be freed or reused after the slot bytes have
      // been rewritten.
      if ((data[stringstart] == 0) && (stringlength > 0)) {
        assert stringlength == 8 : stringlength;
        wasBigString = readStringId(data, stringstart);
      }
    }
    // Null sets the absence flag, deletes the whole old field and releases any external string, so
    // nothing of the old value stays in the slot.
    if (value == null) {
      data[start + 1/*FLAGS*/] |= 0x10;
      if (oldlen != 0) {
        removeBytes(data, slot, fo, oldlen);
      }
      if (wasBigString != 0) {
        freeString(getBaseSession(), getOwnerId(), wasBigString);
      }
    } else {
      // fo of 0 means the field was absent; its position is computed now, at the place where it
      // has to be inserted.
      if (fo == 0) {
        int fs = start; // filestart
        fs += 3;

        {
          fs += varLongSizeAt(data, fs);
          fs += varIntSizeAt(data, fs);
        }
        fo = fs;
      }
      // Sizes count UTF-8 bytes, not chars. With a page size of 4096 the limit below is 409, so a
      // 500-byte value turns into a payload of 8.
      int len = Page.getUtf8Length(value);
      boolean bigString = false;
      // long strings are stored outside the slot; the slot keeps an 8-byte id
      if (len > getPageSize() / 10) {
        bigString = true;
        len = 8;
      }
      int stringlength = len;
      int stringlengthlength = varIntSize(stringlength);

      // len now covers prefix and payload, the same measure as oldlen, so the difference is the
      // exact number of bytes to remove or insert.
      len += stringlengthlength;
      if (len < oldlen) {
        removeBytes(data, slot, fo, oldlen - len);
      } else if (len > oldlen) {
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
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
          }


          if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
            long refps = (data[start] == -(1 << 7)) ? getObjectId()
                + zigzagDecode(readVarLong(data, start + 1))
                : getForwardedId();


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

      // The prefix is written first and fo is moved past it, so fo then points at the payload.
      writeVarInt(data, fo, stringlength);
      fo += stringlengthlength;

      // When the old and the new value are both external, the field keeps its 8-byte id and only
      // the external string is replaced through appendString; nothing more is written into the
      // slot.
      if (bigString) {
        if (wasBigString != 0) {
          appendString(getSession(),
                  getOwnerId(),
                  wasBigString, value);
        } else {
          // A new external string yields a new id, written into the 8 payload bytes of the page
          // that now holds the record.
          long stringId = createString(getSession(), getOwnerId(), value);
          writeStringId(slotPage.getDataForWrite(), fo, stringId);
        }
      } else {
        // Going from external to inline frees the old string first and fetches the write array
        // again before the inline bytes are copied.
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
   * Takes the write lock, then writes the first string field.
   */
  @Override
  public void setNameInternal(String value) {
    ensureWriteLock();
    writeDescriptionInternal(value);
  }

  /**
   * Writes the first string field with no lock; readInto uses it for the first serialized string.
   */
  private void setDescriptionUnchecked(String value) {
    writeDescriptionInternal(value);
  }

  /**
   * Returns the second string field, or null when 8 in the second flag byte marks it absent. It
   * skips the id, the options and, when present, the first string, then decodes a prefixed string
   * exactly as readDescriptionInternal does.
   */
  private String readDescriptionValue() {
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


    if ((data[start] /* flags */) <= -(1 << 7) + 1) { // the slot holds a reference; continue at the referenced slot
      long refps = (data[start] == -(1 << 7)) ? getObjectId() + zigzagDecode(readVarLong(data, start + 1))
          : getForwardedId();


      slotPage = findPage(refps);
      data = slotPage.getData();
      slot = slotOf(refps);
      assert (slot < Page.readUnsignedShort(data, 27)) : slot;
      offset = slotOffset(data, slot);
      start = Page.readUnsignedShort(data, offset);
      end = Page.readUnsignedShort(data, offset - 2);
      assert (end > start);
    }

    if ((data[start + 1/*FLAGS*/] & 8) != 0) {
      return null;
    }

    int fs = start; // filestart
    fs += 3;

    {
      fs += varLongSizeAt(data, fs);
      fs += varIntSizeAt(data, fs);
    }

    // skip the preceding string field if it is present
    if ((data[start+1/*FLAGS*/] & 0x10) == 0) {
      fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
    }

    assert (fs < end);

    // Worked example: with a 1-byte id, 1-byte options and a first string "ab" behind a 1-byte
    // prefix, this length prefix starts at start + 3 + 1 + 1 + 3 = start + 8.
    int stringlength = readVarInt(data, fs);
    fs += varIntSize(stringlength);
    int stringend = fs + stringlength;
    assert fs <= end;
    assert stringend <= end;

    // A zero first byte together with a nonzero length selects the external form; a zero length
    // always decodes inline as an empty string.
    if (data[fs] == 0 && stringend > fs) {
      assert (stringend - fs == 8);
      long stringId = readStringId(data, fs);
      return readString(getSession(), stringId);
    } else {
      return Page.decodeString(data, fs, stringend);
    }

  }

  /**
   * getDescription takes the read lock and reads the second string field. getNameInternal
   * takes no lock and reads the first.
   */
  @Override
  public String getDescription() {
    ensureReadLock();
    return readDescriptionValue();
  }


/**
 * Abstract base class for nodes whose fields are stored in a page slot.
 */
    // String field that follows the prefix; bit 8 of the second header byte marks it absent
    private void writeDescriptionValue(final String s)
    {
        // Replaces the second string field. Here i2 holds the record start, and i1 first holds the
        // slot entry offset and then the record end. Null marks the field absent and removes its
        // bytes; any other value is sized, stored inline or as an external id, and written after
        // its varint length.
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        // Dead-slot check, the same rule every other accessor applies: the record end must lie
        // past its start.
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        // the record may have been moved to another slot
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        // off and oldlen stay 0 when the field was absent, which later tells the code to compute
        // the position and insert the whole field.
        int oldlen = 0, off = 0;
        long oldid = 0;
        // An absent field is switched to present here, before its bytes exist; the bytes
        // themselves are inserted below.
        if((data[i2+1] & 8) != 0) {
            data[i2+1]&=~8;
        } else {
            // skip the header and the fields before this one
            i3 = i2;
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            // off is the start of the length prefix, and prefix plus payload make up oldlen.
            off=i3;
            assert(off<i1);
            int len = readVarInt(data,i3);
            int lenlen = varIntSize(len);
            int i4 = i3+lenlen;
            oldlen = lenlen+len;
            assert(len>=0);
            assert(i4<=i1);
            // a zero first byte marks the 8-byte id of a string stored elsewhere
            if(data[i4]==0 && len>0) {
                assert(len==8): len;
                oldid = readStringId(data, i4);
            }
        }
        // For null the flag is set and the old bytes, prefix included, are removed in one call.
        if(s==null) {
            data[i2+1]|=8;
            if(oldlen!=0) removeBytes(data, slot, off, oldlen);
        } else {
            // An absent field gets its position here, right after the first string when that
            // string is present.
            if(off==0) {
                i3 = i2;
                i3 += 3;
                i3 += varLongSizeAt(data, i3);
                i3 += varIntSizeAt(data, i3);
                if((data[i2+1] & 0x10) == 0) {
                    i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
                }
                off = i3;
            }
            int len = Page.getUtf8Length(s);
            boolean bigString = false;
            // strings longer than a tenth of a page are stored apart
            if( len>getPageSize()/10) {
                bigString = true;
                len = 8;
            }
            // strlen is the payload size, 8 for an external string, and lenlen is the size of its
            // varint prefix.
            int strlen = len;
            int lenlen = varIntSize(strlen);
            len += lenlen;
            if(len<oldlen) {
                removeBytes(data, slot, off, oldlen-len);
            } else if(len>oldlen) {
                // If makeRoom relocated the record, its new start is found again and the field
                // offset rebuilt from the unchanged distance to the start.
                if (makeRoom(data, slot, off, len-oldlen)) {
                    int relative = off-i2;
                    page = getPage();
                    data = page.getDataForWrite();
                    slot = getSlot();
                    i1 = slotOffset(data, slot);
                    i2 = Page.readUnsignedShort(data, i1);
                    i1 = Page.readUnsignedShort(data, i1-2);
                    if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
                    if (data[i2] <= -127) {
                        long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
                        page = findPage(nr);
                        data = page.getDataForWrite();
                        slot = slotOf(nr);
                        assert(slot<Page.readUnsignedShort(data, 27)): slot;
                        i1 = slotOffset(data, slot);
                        i2 = Page.readUnsignedShort(data, i1);
                        i1 = Page.readUnsignedShort(data, i1-2);
                        assert(i1>i2);
                    }
                    off=i2+relative;
                }
            }
            // The new length prefix goes first, then off advances to the payload.
            writeVarInt(data,off,strlen);
            off+=lenlen;
            // Long to long keeps the stored id and rewrites the external content; short to long
            // creates an external string and stores its new id.
            if (bigString) {
                if (oldid!=0) appendString(getBaseSession(), getOwnerId(), oldid, s);
                else {
                    long nr = createString(getBaseSession(), getOwnerId(), s);
                    writeStringId(page.getDataForWrite(), off, nr);
                }
            } else {
                // Long to short frees the external string and fetches the write array again before
                // copying the inline bytes.
                if (oldid!=0) {
                    freeString(getBaseSession(), getOwnerId(), oldid);
                    data = page.getDataForWrite();
                }
                Page.writeString(data, off, s);
            }
        }
    }
	/**
	 * Calls unpin and then writes the second string field; no write lock is taken, unlike
	 * setNameInternal.
	 */
	@Override
	public void setDescription(String s) {
        unpin();
        writeDescriptionValue(s);
	}
	/**
	 * Writes the second string field with no unpin; readInto uses it for the second serialized
	 * string.
	 */
	private void storeStringUnchecked(String s) {
        writeDescriptionValue(s);
	}

    // First reference field, stored as a zigzag-encoded id difference after the string field
    private StoredLibrary loadRefA() {
        // Reads the first of the references present in every record: after the header, id, options
        // and each string that is present. A stored 0 means null; otherwise the value is
        // zigzag-decoded into a delta from getObjectId(). For example, object id 500 and stored 7
        // give delta -4 and target 496, whose page and slot come from findPage and slotOf.
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        // Zero is reserved for null, which is why the writers assert a nonzero delta: a reference
        // to the object itself would encode as 0 and read back as null.
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  StoredLibrary.get(page, slot);
    }
    /**
     * No pin, lock or unpin call here; collectReferences also goes through this getter.
     */
    @Override
    public StoredLibrary getOwnerDomLibrary() {
        return loadRefA();
    }
    /**
     * Stores the first reference as a zigzag delta from this object's id, or 0 for null. For
     * example, target 510 from object 500 gives delta 10, stored as 20. The field is present in
     * every record, so only its byte length can change.
     */
    private void storeRefA(StoredLibrary newnr) {
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        off = i3;
        assert(off<i1);
        // The old length is read from the page, so replacing a 2-byte value by a 1-byte one
        // removes exactly one byte.
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            nr = newnr.getObjectId()-getObjectId();
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        // The encoded value is written once the field has exactly varLongSize(nr) bytes.
        writeVarLong(data, off, nr);
    }
    /**
     * unpin runs first; setOwnerDomLibraryRaw writes the same field without it.
     */
    @Override
    public void setOwnerDomLibrary(StoredLibrary nr) {
        unpin();
        storeRefA(nr);
    }
    @Override
    public void setOwnerDomLibraryRaw(StoredLibrary nr) {
        storeRefA(nr);
    }

    // Second reference field, a StoredLibrary
    private StoredLibrary loadRefB() {
        // Reads the second always-present reference, found by stepping over the first reference's
        // varlong; 0 reads back as null and any other value as a zigzag delta from this object's
        // id.
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        // The first reference is skipped by its stored length, whatever value it holds.
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        // The handle is built by StoredLibrary.get for the page and slot of the target id.
        return  StoredLibrary.get(page, slot);
    }
    /**
     * Returns the second reference with no pin or lock call.
     */
    @Override
    public StoredLibrary getParentLibraryRef() {
        return loadRefB();
    }
    private void storeRefB(StoredLibrary newnr) {
        // Writes the second always-present reference, one varlong past the first, storing 0 for
        // null and a nonzero zigzag delta otherwise.
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        // Skipping the first reference is the only step in which this differs from storeRefA.
        i3 += varLongSizeAt(data, i3);
        off = i3;
        assert(off<i1);
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            nr = newnr.getObjectId()-getObjectId();
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    /**
     * Calls unpin before writing the second reference.
     */
    @Override
    public void setParentLibraryRef(StoredLibrary nr) {
        unpin();
        storeRefB(nr);
    }

    // Third reference field, a PageTreeNode
    private PageTreeNode loadRefC() {
        // Reads the third always-present reference, two varlongs past the first, and wraps the
        // target with PageTreeNode.create; a stored 0 means null.
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        // Both earlier references are skipped by their stored lengths.
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        if (nr==0) return  null;
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  PageTreeNode.create(page, slot);
    }
    /**
     * No pin before reading, unlike the child and index store getters.
     */
    @Override
    public PageTreeNode getLibraryChildContext() {
        return loadRefC();
    }
    private void storeRefC(PageTreeNode newnr) {
        // Writes the third always-present reference as a zigzag delta or 0, resizing the field
        // when its varlong length changes.
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        off = i3;
        assert(off<i1);
        oldlen = varLongSizeAt(data, off);
        long nr;
        if (newnr==null) {
            nr = 0;
        } else {
            nr = newnr.getObjectId()-getObjectId();
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    /**
     * Calls unpin before storing the third reference.
     */
    @Override
    public void setLibraryChildContext(PageTreeNode nr) {
        unpin();
        storeRefC(nr);
    }

    // Fourth reference field, a PageHashMap; bit 0x20 of the third header byte marks it absent
    private PageHashMap loadRefD() {
        // Reads the metadata reference. Its presence is given only by 0x20 in the third flag byte,
        // not by a stored 0, so a present field always decodes to a target. The three
        // always-present references before it are skipped first.
        flushSession();
        Page page = getPage();
        byte[] data = page.getData();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getData();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        // The absence test comes before the walk, so an absent field costs no decoding.
        if((data[i2+2] & 0x20) != 0) return null;
        i3 = i2;
        i3 += 3;
        i3 += varLongSizeAt(data, i3);
        i3 += varIntSizeAt(data, i3);
        if((data[i2+1] & 0x10) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        if((data[i2+1] & 8) == 0) {
            i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
        }
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        i3 += varLongSizeAt(data, i3);
        assert(i3<i1);
        long nr = readVarLong(data, i3);
        // No zero test here: absence is expressed by the flag alone, and storeRefD writes only the
        // zigzag form of a nonzero delta into this field.
        nr = zigzagDecode(nr);
        long refId = getObjectId() + nr;
        page = findPage(refId);
        slot = slotOf(refId);
        return  PageHashMap.forPage(page, slot);
    }
    /**
     * pin runs before the read; readRefD reads the same field without it.
     */
    @Override
    public PageHashMap getMetadataInternal() {
        pin();
        return loadRefD();
    }
    /**
     * Pin-free reader of the metadata reference, used by collectReferences.
     */
    private PageHashMap readRefD() {
        return loadRefD();
    }
    private void storeRefD(PageHashMap newnr) {
        // Writes or removes the metadata reference. An absent field is first marked present, then
        // positioned and inserted whole; null sets 0x20 in the third byte and removes the old
        // bytes, leaving nothing of the field in the slot.
        Page page = getPage();
        byte[] data = page.getDataForWrite();
        int slot = getSlot();
        int i1 = slotOffset(data, slot), i2, i3;
        i2 = Page.readUnsignedShort(data, i1);
        i1 = Page.readUnsignedShort(data, i1-2);
        if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
        if (data[i2] <= -127) {
            long nr = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
            page = findPage(nr);
            data = page.getDataForWrite();
            slot = slotOf(nr);
            assert(slot<Page.readUnsignedShort(data, 27)): slot;
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            assert(i1>i2);
        }
        int oldlen = 0, off = 0;
        // Absent to present: the flag is cleared now and off stays 0, so the field is positioned
        // below and inserted as a whole.
        if((data[i2+2] & 0x20) != 0) {
            data[i2+2]&=~0x20;
        } else {
            i3 = i2;
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            if((data[i2+1] & 8) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            off = i3;
            assert(off<i1);
            oldlen = varLongSizeAt(data, off);
        }
        // Null on an already absent field only sets the flag again; oldlen is then 0, so
        // removeBytes is skipped.
        if(newnr==null) {
            data[i2+2]|=0x20;
            if(oldlen!=0) removeBytes(data, slot, off, oldlen);
            return;
        }
        // A zero delta is asserted away, the same rule the other reference fields keep.
        long nr = ((newnr.getObjectId()-getObjectId()));
        {
            assert(nr!=0): nr;
            nr = zigzagEncode(nr);
        }
        // The field was absent, so its position is computed right after the three always-present
        // references.
        if(off==0) {
            i3 = i2;
            i3 += 3;
            i3 += varLongSizeAt(data, i3);
            i3 += varIntSizeAt(data, i3);
            if((data[i2+1] & 0x10) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            if((data[i2+1] & 8) == 0) {
                i3 += varIntSizeAt(data, i3)+readVarInt(data, i3);
            }
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            i3 += varLongSizeAt(data, i3);
            off = i3;
        }
        int lenlen = varLongSize(nr);
        if (lenlen<oldlen) removeBytes(data, slot, off, oldlen-lenlen);
        else if (lenlen>oldlen) { if (makeRoom(data, slot, off, lenlen-oldlen)) {
            int relative = off-i2;
            page = getPage();
            data = page.getDataForWrite();
            slot = getSlot();
            i1 = slotOffset(data, slot);
            i2 = Page.readUnsignedShort(data, i1);
            i1 = Page.readUnsignedShort(data, i1-2);
            if (i1<=i2) throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+'('+getPageNumber()+", "+getSlot()+')');
            if (data[i2] <= -127) {
                long ref = ((data[i2]==-128) ? (getObjectId()+zigzagDecode(readVarLong(data, i2+1))) : getForwardedId());
                page = findPage(ref);
                data = page.getDataForWrite();
                slot = slotOf(ref);
                assert(slot<Page.readUnsignedShort(data, 27)): slot;
                i1 = slotOffset(data, slot);
                i2 = Page.readUnsignedShort(data, i1);
                i1 = Page.readUnsignedShort(data, i1-2);
                assert(i1>i2);
            }
            off=i2+relative;
        } }
        writeVarLong(data, off, nr);
    }
    /**
     * Calls unpin and then stores the metadata reference.
     */
    @Override
    public void setMetadataInternal(PageHashMap nr) {
        unpin();
        storeRefD(nr);
    }
    /**
     * Stores the metadata reference without unpin; setIndexHead uses it during deserialization.
     */
    private void putRefD(PageHashMap nr) {
        storeRefD(nr);
    }



    /**
     * Reads the permissions reference, present only when 0x10 in the third flag byte is clear. It
     * skips the header fields, the strings present, the three always-present references and, when
     * present, the metadata reference, then decodes a zigzag delta from this object's id.
     */
    private PageSlotEntry readSlotEntryRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        // A marker byte of -128 or -127 means the record was moved to another slot
        if (data[start] <= -127) {
            long refId;
            // With marker -128, the target id is this object's id plus a delta varlong stored
            // right after the marker. With marker -127, the target comes from getForwardedId().
            // Either way, every offset below is taken from the target record.
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        // Flag 0x10 in the third header byte marks this reference as absent
        if ((data[start + 2] & 16) != 0) {
            return null;
        }
        // Skip the header and the fields stored before this reference
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        // The metadata reference takes space only when 0x20 of the third byte is clear.
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        assert pos < end;
        // A present permissions field always holds a nonzero delta, so no zero test is made before
        // decoding.
        long encoded = readVarLong(data, pos);
        long diff = zigzagDecode(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return PageSlotEntry.create(idPage, idSlot);
    }

    /**
     * Reads with no pin; collectReferences calls readSlotEntryRef directly.
     */
    @Override
    public PageSlotEntry getPermissionsInternal() {
        PageSlotEntry ref = this.readSlotEntryRef();
        return ref;
    }

    /**
     * Writes or removes the permissions reference, following the same present/absent steps as
     * storeRefD, with 0x10 of the third byte as the absence flag.
     */
    private void writeSlotEntryRef(PageSlotEntry ref) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        if ((data[start + 2] & 16) != 0) {
            // -17 is the mask ~0x10, so this clears only the permissions absence bit.
            data[start + 2] = (byte)(data[start + 2] & -17);
        } else {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            fieldOffset = pos;
            assert fieldOffset < end;
            oldLen = varLongSizeAt(data, fieldOffset);
        }
        if (ref == null) {
            int pos = start;
            // Java evaluates the index expression first, so pos becomes start + 2 before the right
            // side reads data[pos]; both sides therefore refer to the third flag byte, and bit
            // 0x10 is set there.
            data[pos += 2] = (byte)(data[pos] | 16);
            if (oldLen != 0) {
                this.removeBytes(data, slot, fieldOffset, oldLen);
            }
            return;
        }
        // Example: target 120 from object 100 gives delta 20, stored as zigzag 40.
        long diff = ref.getObjectId() - this.getObjectId();
        assert diff != 0L : diff;
        long value = zigzagEncode(diff);
        // A field that was absent has no offset yet; it is placed after the metadata reference
        // when that one is present.
        if (fieldOffset == 0) {
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & 16) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            if ((data[start + 1] & 8) == 0) {
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            }
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & 32) == 0) {
                pos += varLongSizeAt(data, pos);
            }
            fieldOffset = pos;
        }
        int len = varLongSize(value);
        if (len < oldLen) {
            // Shrinking keeps the record in place; only the growing branch has to look the record
            // up again.
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            // The record was relocated while growing; find it again
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getDataForWrite();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardedId();
                }
                slotPage = findPage(refId);
                data = slotPage.getDataForWrite();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Writes directly, with no unpin, and is also called by the permissions deserialization step.
     */
    @Override
    public void setPermissionsInternal(PageSlotEntry ref) {
        this.writeSlotEntryRef(ref);
    }

    /**
     * Reads the namebase reference, which comes right after the optional metadata and permissions
     * references and is present in every record; a stored 0 means null.
     */
    private NameBase readNameRef() {
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        assert pos < end;
        long encoded = readVarLong(data, pos);
        // An encoded value of 0 stands for a null reference
        if (encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        // NameBase.wrapPage builds the handle for the target page and slot.
        return NameBase.wrapPage(idPage, idSlot);
    }

    /**
     * No pin is taken before this read.
     */
    @Override
    public NameBase getNamebase() {
        NameBase ref = this.readNameRef();
        return ref;
    }

    /**
     * Writes the namebase reference. The field is present in every record, so null is stored as 0
     * and only the varlong length can change; metadata and permissions are skipped only when their
     * flags say they exist.
     */
    private void writeNameRef(NameBase ref) {
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = varLongSizeAt(data, fieldOffset);
        long value;
        if (ref == null) {
            value = 0L;
        } else {
            // The delta is taken from this object's id; for object 300 and target 290 it is -10,
            // stored as 19.
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = zigzagEncode(diff);
        }
        int len = varLongSize(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getDataForWrite();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardedId();
                }
                slotPage = findPage(refId);
                data = slotPage.getDataForWrite();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Calls unpin, then writes the namebase reference.
     */
    @Override
    public void setNamebase(NameBase ref) {
        this.unpin();
        this.writeNameRef(ref);
    }

    private PersistentNode readNodeRef() {
        // Reads the first child reference, one varlong after the namebase; 0 gives null and
        // anything else a zigzag delta to the child's id, wrapped by PersistentNode.forSlot.
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        // The namebase varlong is stepped over by its stored length.
        pos += varLongSizeAt(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return PersistentNode.forSlot(idPage, idSlot);
    }

    /**
     * Calls pin before reading; peekNodeRef reads the same field without pinning.
     */
    @Override
    public PersistentNode getFirstChild() {
        this.pin();
        PersistentNode ref = this.readNodeRef();
        return ref;
    }

    /**
     * Pin-free read of the first child, used by collectReferences.
     */
    private PersistentNode peekNodeRef() {
        PersistentNode ref = this.readNodeRef();
        return ref;
    }

    private void writeNodeRef(PersistentNode ref) {
        // Writes the first child reference, replacing the varlong after the namebase and resizing
        // it when the new encoding has another length.
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        // The namebase varlong is skipped, and the first child field begins right after it.
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = varLongSizeAt(data, fieldOffset);
        long value;
        if (ref == null) {
            value = 0L;
        } else {
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = zigzagEncode(diff);
        }
        int len = varLongSize(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getDataForWrite();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardedId();
                }
                slotPage = findPage(refId);
                data = slotPage.getDataForWrite();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Calls unpin and then writes the first child.
     */
    @Override
    public void setFirstChild(PersistentNode ref) {
        this.unpin();
        this.writeNodeRef(ref);
    }

    private PersistentNode readNextNodeRef() {
        // Reads the last child reference, stored after the namebase and first child varlongs; a
        // stored 0 gives null.
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return PersistentNode.forSlot(idPage, idSlot);
    }

    /**
     * pin runs first; peekNextNodeRef reads the same field without it.
     */
    @Override
    public PersistentNode getLastChild() {
        this.pin();
        PersistentNode ref = this.readNextNodeRef();
        return ref;
    }

    /**
     * Pin-free read of the last child, used by collectReferences.
     */
    private PersistentNode peekNextNodeRef() {
        PersistentNode ref = this.readNextNodeRef();
        return ref;
    }

    private void writeNextNodeRef(PersistentNode ref) {
        // Writes the last child reference two varlongs past the namebase field, resizing only this
        // field.
        Page slotPage = this.getPage();
        byte[] data = slotPage.getDataForWrite();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getDataForWrite();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        int fieldOffset = 0;
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        fieldOffset = pos;
        assert fieldOffset < end;
        oldLen = varLongSizeAt(data, fieldOffset);
        long value;
        if (ref == null) {
            value = 0L;
        } else {
            long diff = ref.getObjectId() - this.getObjectId();
            assert diff != 0L : diff;
            value = zigzagEncode(diff);
        }
        int len = varLongSize(value);
        if (len < oldLen) {
            this.removeBytes(data, slot, fieldOffset, oldLen - len);
        } else if (len > oldLen && this.makeRoom(data, slot, fieldOffset, len - oldLen)) {
            int relative = fieldOffset - start;
            slotPage = this.getPage();
            data = slotPage.getDataForWrite();
            slot = this.getSlot();
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                long refId;
                if (data[start] == -128) {
                    refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                } else {
                    refId = this.getForwardedId();
                }
                slotPage = findPage(refId);
                data = slotPage.getDataForWrite();
                slot = slotOf(refId);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                offset = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            fieldOffset = start + relative;
        }
        writeVarLong(data, fieldOffset, value);
    }

    /**
     * Calls unpin, then writes the last child reference.
     */
    @Override
    public void setLastChild(PersistentNode ref) {
        this.unpin();
        this.writeNextNodeRef(ref);
    }

    private IndexListEntry readCursorRef() {
        // Reads the index store reference, the last of the four consecutive references after the
        // optional ones; 0 means null and any other value is a zigzag delta wrapped by
        // IndexListEntry.of.
        flushSession();
        Page slotPage = this.getPage();
        byte[] data = slotPage.getData();
        int slot = this.getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refId;
            if (data[start] == -128) {
                refId = this.getObjectId() + zigzagDecode(readVarLong(data, start + 1));
            } else {
                refId = this.getForwardedId();
            }
            slotPage = findPage(refId);
            data = slotPage.getData();
            slot = slotOf(refId);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & 16) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        if ((data[start + 1] & 8) == 0) {
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & 32) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        if ((data[start + 2] & 16) == 0) {
            pos += varLongSizeAt(data, pos);
        }
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        assert pos < end;
        long encoded = readVarLong(data, pos);
        if (encoded == 0L) {
            return null;
        }
        long diff = zigzagDecode(encoded);
        long id = this.getObjectId() + diff;
        Page idPage = findPage(id);
        int idSlot = slotOf(id);
        return IndexListEntry.of(idPage, idSlot);
    }

    /**
     * Calls pin before reading; peekCursorRef does not.
     */
    @Override
    public IndexListEntry getIndexStore() {
        this.pin();
        IndexListEntry ref = this.readCursorRef();
        return ref;
    }

    /**
     * Pin-free read of the index store reference, used by collectReferences.
     */
    private IndexListEntry peekCursorRef() {
        IndexListEntry ref = this.readCursorRef();
        return ref;
    }

    private void writeReference(IndexListEntry value)
    {
        // Writes the index store reference. It walks past every earlier field, measures the stored
        // varlong and resizes it to the new encoding; null is stored as 0.
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        // the record has been moved: follow the forwarding reference
        if ( containerData[databegin] <= -127 )
        {
            // A first byte of -128 or -127 means the slot holds a forward to where the record
            // really lives. With -128, the target is this object's id plus a zigzag-decoded
            // varlong stored right after the marker; with -127, the target comes from
            // getForwardedId(). Only one hop is followed, and the target record must not
            // itself be a forward.
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();
            
            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        // oldlen and fieldOffset are filled in by the walk below, since this field is present in
        // every record.
        int oldlen= 0;
        int fieldOffset= 0;

        // skip the fields stored before this one
        int pos=databegin;
        pos+=3;
        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);

        if ( (containerData[databegin+1]&0x10) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
             pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        fieldOffset= pos;
        assert fieldOffset < dataend;
        oldlen= varLongSizeAt(containerData, fieldOffset);
        long oid;

        // Null is stored as 0, so a later read returns null.
        if ( value == null )
        {
            oid = 0; 
        }
        else
        {
            // Example: target 95 from object 100 gives delta -5, stored as 9.
            final long offset = value.getObjectId() - getObjectId();

            assert offset != 0 : offset;

            oid = zigzagEncode(offset);
        }

        // make room or compact data?
        final int len= varLongSize(oid);
        // A shorter encoding removes bytes at the field offset and keeps the record where it is.
        if ( len < oldlen )
        {
            removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
        }
        else if ( len > oldlen )
        {
            if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
            {
                final int relative= fieldOffset - databegin;// may have changed
                containerPage= getPage();
                containerData= containerPage.getDataForWrite();
                containerSlot= getSlot();
                containerOffset= slotOffset(containerData, containerSlot);
                databegin= Page.readUnsignedShort(containerData, containerOffset);
                dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                if ( dataend <= databegin )
                	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                if ( containerData[databegin] <= -127 )
                {
                    final long containerPageId= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

                    containerPage= findPage(containerPageId);
                    containerData= containerPage.getDataForWrite();
                    containerSlot= slotOf(containerPageId);
                    assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    assert dataend > databegin;
                }
                fieldOffset= databegin + relative;
            }
        }
        // The value goes in once the field has exactly the encoded length.
        writeVarLong(containerData, fieldOffset, oid);
    }
    
    
    /**
     * Calls unpin, then writes the index store reference.
     */
    @Override
    public void setIndexStore(IndexListEntry value)
    {
        unpin();
        writeReference(value);
    }
    
    /**
     * Writes the index store reference without unpin; setPermissions routes the deserialized index
     * head here.
     */
    private void applyReference(IndexListEntry value)
    {
        writeReference(value);
    }    
    
    
    /**
     * Returns the encoding string, or null when 0x20 in the second flag byte marks it absent. It
     * sits after the index store reference, so the walk passes both strings, the seven
     * always-present references and the two optional ones.
     */
    private String readEncodingField()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        // The absence test comes first, so no walk is needed for an absent string.
        if ( (containerData[databegin+1]&0x20) != 0)
            return null;        

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // The fourth varlong of this run is the index store reference; the encoding string starts
        // right after it.
        pos+=varLongSizeAt(containerData, pos);
        assert pos < dataend;
        // The length prefix gives the payload size, and stringend is one past its last byte.
        final int stringlength= readVarInt(containerData, pos);
        pos+=varIntSize(stringlength);
        final int stringend= pos + stringlength;
        assert pos <= dataend;
        assert stringend <= dataend;

        // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
        if ( containerData[pos] == 0 && stringend > pos )
        {
            assert stringend-pos  == 8;
            final long stringId= readStringId(containerData, pos);
            return readString(getSession(), stringId);
        }
        else
        {
            // Inline strings are decoded straight from the page bytes.
            return Page.decodeString(containerData, pos, stringend);
        }
    }
    
    
    /**
     * Calls pin before reading the encoding string.
     */
    @Override
    public String getEncoding()
    {
        pin();
        return readEncodingField();
    }
    
    
    /**
     * Writes the encoding string with the steps shared by the string fields: measure the old field
     * and its external id, then delete it for null, or resize it and write a prefix plus inline
     * UTF-8 or an 8-byte id.
     */
    private void writeString(String value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();
            
            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;
        long wasBigString= 0;

        // Absent to present: the flag is cleared, and fieldOffset staying 0 tells the code below
        // to compute the position and insert the whole field.
        if ( (containerData[databegin+1]&0x20) != 0)
        {
            containerData[databegin+1]&=~0x20;
        }
        else
        {
            int pos=databegin;
            pos+=3;

            pos+=varLongSizeAt(containerData, pos);
            pos+=varIntSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x10) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            if ( (containerData[databegin+1]&8) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+2]&0x20) == 0)
                pos+=varLongSizeAt(containerData, pos);

            if ( (containerData[databegin+2]&0x10) == 0)
                pos+=varLongSizeAt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            fieldOffset= pos;
            assert fieldOffset < dataend;
            final int stringlength= readVarInt(containerData, fieldOffset);
            final int stringlengthlength= varIntSize(stringlength);
            final int stringstart= fieldOffset + stringlengthlength;
            // oldlen is prefix plus payload; an inline "UTF-8" behind a one-byte prefix gives 6.
            oldlen= stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= dataend;
            // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
            if ( containerData[stringstart] == 0 && stringlength > 0 )
            {
                assert stringlength == 8 : stringlength;
                wasBigString= readStringId(containerData, stringstart);
            }
        }

        if ( value == null )
        {
            // Storing null sets the flag and removes the whole old field, prefix and payload, and
            // frees the old value when it was stored separately.
            containerData[databegin+1]|=0x20;
            if ( oldlen != 0 )
                removeBytes(containerData, containerSlot, fieldOffset, oldlen);
            if ( wasBigString != 0 )
                freeString(getBaseSession(), getOwnerId(), wasBigString);
        }
        else
        {
            // Only a previously absent field arrives here without an offset.
            if ( fieldOffset == 0 )
            {
                int pos=databegin;
                pos+=3;

                pos+=varLongSizeAt(containerData, pos);
                pos+=varIntSizeAt(containerData, pos);
                if ( (containerData[databegin+1]&0x10) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                if ( (containerData[databegin+1]&8) == 0)
                     pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                if ( (containerData[databegin+2]&0x20) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                if ( (containerData[databegin+2]&0x10) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                fieldOffset= pos;
            }

            int len;
            {
                len= Page.getUtf8Length(value);
            }

            boolean bigString= false;
            // Example: with a page size of 4096 the threshold is 409, so a 409-byte value stays
            // inline and a 410-byte value goes outside.
            if ( len > getPageSize()/10 )
            {
                bigString= true;
                len= 8;// only the id of the separately stored string is kept here
            }
            final int stringlength= len;
            final int stringlengthlength= varIntSize(stringlength);// length of length
            // The prefix length is added so that len and oldlen measure the same thing.
            len += stringlengthlength;

            // make room or compact data?
            if ( len < oldlen )
            {
                removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
            }
            else if ( len > oldlen )
            {
                if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
                {
                    final int relative= fieldOffset - databegin;// may have changed
                    containerPage= getPage();
                    containerData= containerPage.getDataForWrite();
                    containerSlot= getSlot();
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    if ( dataend <= databegin )
                    	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if ( containerData[databegin] <= -127 )
                    {
                        final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData,databegin+1)) : getForwardedId();

                        containerPage= findPage(containerPageNumber);
                        containerData= containerPage.getDataForWrite();
                        containerSlot= slotOf(containerPageNumber);
                        assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                        containerOffset= slotOffset(containerData, containerSlot);
                        databegin= Page.readUnsignedShort(containerData, containerOffset);
                        dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                        assert dataend > databegin;
                    }
                    fieldOffset= databegin + relative;
                }
            }

            // Prefix first; fieldOffset then moves onto the payload.
            writeVarInt(containerData, fieldOffset, stringlength);
            fieldOffset+= stringlengthlength;
            if ( bigString )
            {
                // The field keeps its 8-byte size here, so the old id in the slot stays valid and
                // only the external content changes.
                if ( wasBigString != 0 )
                {
                    appendString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    // A fresh external string gets a new id, written into the payload bytes of the
                    // page that now holds the record.
                    final long stringId = createString(getSession(), getOwnerId(), value);
                    writeStringId(containerPage.getDataForWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                if ( wasBigString != 0 )
                {
                    // The old external string is freed before the inline copy, and the write array
                    // is fetched again afterwards.
                    freeString(getSession(), getOwnerId(), wasBigString);
                    containerData= containerPage.getDataForWrite();
                }            
                Page.writeString(containerData, fieldOffset, value);
            }           
        }
    }    
    
    
    /**
     * Calls unpin before writing the encoding string.
     */
    @Override
    public void setEncoding(String value)
    {
        unpin();
        writeString(value);
    }   
    
    /**
     * Writes the encoding string with no unpin; setName sends deserialized values here.
     */
    private void storeString(String value)
    {
        writeString(value);        
    }
    
    
    /**
     * Reads the settings varint that follows the encoding string. It is present in every record,
     * so no flag guards it; the encoding string is stepped over only when 0x20 in the second byte
     * is clear.
     */
    private int readInt()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        // The encoding string's size is its prefix size plus its payload length.
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        assert pos < dataend;
        return readVarInt(containerData, pos);
    }    
    
    
    /**
     * Calls pin, then reads the settings varint.
     */
    @Override
    public int getConfigurationSettings()
    {
        pin();
        return readInt();
    }
    
    
    /**
     * Replaces the settings varint, resizing the record only by the difference in encoded length.
     */
    private void writeInt(int value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        fieldOffset= pos;
        assert fieldOffset < dataend;
        // The stored length is read from the page, so replacing a 2-byte value by a 1-byte one
        // removes one byte.
        oldlen= varIntSizeAt(containerData, fieldOffset);

        // make room or compact data?
        final int len= varIntSize(value);
        if ( len < oldlen )
        {
            removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
        }
        else if ( len > oldlen )
        {
            if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
            {
                final int relative= fieldOffset - databegin;// may have changed
                containerPage= getPage();
                containerData= containerPage.getDataForWrite();
                containerSlot= getSlot();
                containerOffset= slotOffset(containerData, containerSlot);
                databegin= Page.readUnsignedShort(containerData, containerOffset);
                dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                if ( dataend <= databegin )
                	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                if ( containerData[databegin] <= -127 )
                {
                    final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

                    containerPage= findPage(containerPageNumber);
                    containerData= containerPage.getDataForWrite();
                    containerSlot= slotOf(containerPageNumber);
                    assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    assert dataend > databegin;
                }
                fieldOffset= databegin + relative;
            }
        }

        writeVarInt(containerData, fieldOffset, value);     
    }
   
    
    /**
     * Calls unpin before writing the settings varint.
     */
    @Override
    public void setConfigurationSettings(int value)
    {
        unpin();
        writeInt(value);
    }
    
    /**
     * Writes the settings varint without unpin; setTypeCode uses it during deserialization.
     */
    private void storeInt(int value)
    {
        writeInt(value);
    }
    
    
    /**
     * Returns the schema location string, or null when 4 in the second flag byte marks it absent;
     * the field lies right after the settings varint.
     */
    private String readNullableString()
    {
        flushSession();
        Page containerPage= getPage();
        byte[] containerData= containerPage.getData();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getData();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }

        if( (containerData[databegin+1]&4) != 0)
        {
            return null;
        }

        int pos=databegin;
        pos+=3;

        pos+=varLongSizeAt(containerData, pos);
        pos+=varIntSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x10) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        if ( (containerData[databegin+1]&8) == 0)
            pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+2]&0x20) == 0)
            pos+=varLongSizeAt(containerData, pos);

        if ( (containerData[databegin+2]&0x10) == 0)
            pos+=varLongSizeAt(containerData, pos);

        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        pos+=varLongSizeAt(containerData, pos);
        if ( (containerData[databegin+1]&0x20) == 0)
            pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

        // The settings varint is skipped by its stored size.
        pos+=varIntSizeAt(containerData, pos);
        assert pos < dataend;
        final int stringlength= readVarInt(containerData, pos);
        pos+=varIntSize(stringlength);
        final int stringend= pos + stringlength;

        assert pos <= dataend;
        assert stringend <= dataend;
        // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
        if ( containerData[pos] == 0 && stringend > pos )
        {
            // An external value is always an 8-byte id, which the assertion checks.
            assert stringend-pos  == 8;
            final long stringId= readStringId(containerData, pos);
            return readString(getSession(), stringId);
        }
        else
        {
            return Page.decodeString(containerData, pos, stringend);
        }
    }
    
    
    /**
     * Calls pin before reading the schema location.
     */
    @Override
    public String getSchemaLocation()
    {
        pin();
        return readNullableString();
    }
    
    
    /**
     * Writes the schema location string after the settings varint, with the absent/present steps
     * of the other string fields and 4 in the second flag byte as the absence bit.
     */
    private void writeSchemaLocationValue(String value)
    {
        Page containerPage= getPage();
        byte[] containerData= containerPage.getDataForWrite();
        int containerSlot= getSlot();
        int containerOffset= slotOffset(containerData, containerSlot);

        int databegin= Page.readUnsignedShort(containerData, containerOffset);
        int dataend= Page.readUnsignedShort(containerData, containerOffset-2);

        if ( dataend <= databegin )
        	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        if ( containerData[databegin] <= -127 )
        {
            final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

            containerPage= findPage(containerPageNumber);
            containerData= containerPage.getDataForWrite();
            containerSlot= slotOf(containerPageNumber);
            assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
            containerOffset= slotOffset(containerData, containerSlot);
            databegin= Page.readUnsignedShort(containerData, containerOffset);
            dataend= Page.readUnsignedShort(containerData, containerOffset-2);
            assert dataend > databegin;
        }
        int oldlen= 0;
        int fieldOffset= 0;
        long wasBigString= 0;

        // Absent to present: the bit is cleared and fieldOffset stays 0, so the position is
        // computed later and the whole field inserted.
        if( (containerData[databegin+1]&4) != 0)
        {
            containerData[databegin+1]&= ~4;
        }
        else
        {
            int pos=databegin;
            pos+=3;

            pos+=varLongSizeAt(containerData, pos);
            pos+=varIntSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x10) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            if ( (containerData[databegin+1]&8) == 0)
                pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+2]&0x20) == 0)
                pos+=varLongSizeAt(containerData, pos);

            if ( (containerData[databegin+2]&0x10) == 0)
                pos+=varLongSizeAt(containerData, pos);

            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            pos+=varLongSizeAt(containerData, pos);
            if ( (containerData[databegin+1]&0x20) == 0)
                pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

            pos+=varIntSizeAt(containerData, pos);

            fieldOffset= pos;
            assert fieldOffset < dataend;
            final int stringlength= readVarInt(containerData, fieldOffset);
            final int stringlengthlength= varIntSize(stringlength);
            final int stringstart= fieldOffset + stringlengthlength;
            // Example: a 10-byte inline value behind a one-byte prefix gives oldlen 11.
            oldlen= stringlengthlength + stringlength;

            assert stringlength >= 0;
            assert stringstart <= dataend;

            // if the first byte is zero, the data is stored elsewhere, so this string really was a big string.
            if ( containerData[stringstart] == 0 && stringlength > 0 )
            {
                assert stringlength == 8 : stringlength;
                wasBigString= readStringId(containerData, stringstart);
            }
        }

        // Null sets the absence bit, removes the old bytes and releases any external string.
        if ( value == null )
        {
            containerData[databegin+1]|= 4;
            if ( oldlen != 0 )
                removeBytes(containerData, containerSlot, fieldOffset, oldlen);
            if ( wasBigString != 0 )
                freeString(getBaseSession(), getOwnerId(), wasBigString);
        }
        else
        {
            if ( fieldOffset == 0 )
            {
                int pos=databegin;
                pos+=3;

                pos+=varLongSizeAt(containerData, pos);
                pos+=varIntSizeAt(containerData, pos);
                if ( (containerData[databegin+1]&0x10) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                if ( (containerData[databegin+1]&8) == 0)
                    pos+= varIntSizeAt(containerData, pos)+ readVarInt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                if ( (containerData[databegin+2]&0x20) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                if ( (containerData[databegin+2]&0x10) == 0)
                    pos+=varLongSizeAt(containerData, pos);

                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                pos+=varLongSizeAt(containerData, pos);
                if ( (containerData[databegin+1]&0x20) == 0)
                    pos+=varIntSizeAt(containerData, pos)+readVarInt(containerData, pos);

                pos+=varIntSizeAt(containerData, pos);
                fieldOffset= pos;
            }

            int len;
            {
                len= Page.getUtf8Length(value);
            }

            boolean bigString= false;
            // Values longer than a tenth of the page size are stored outside the slot.
            if ( len > getPageSize()/10 )
            {
                bigString= true;
                len= 8;// only the id of the separately stored string is kept here
            }

            final int stringlength= len;
            final int stringlengthlength= varIntSize(stringlength);// length of length
            len += stringlengthlength;

            // make room or compact data?
            if ( len < oldlen )
            {
                removeBytes(containerData, containerSlot, fieldOffset, oldlen-len);
            }
            else if ( len > oldlen )
            {
                if ( makeRoom(containerData, containerSlot, fieldOffset, len-oldlen) )
                {
                    final int relative= fieldOffset - databegin;// may have changed
                    containerPage= getPage();
                    containerData= containerPage.getDataForWrite();
                    containerSlot= getSlot();
                    containerOffset= slotOffset(containerData, containerSlot);
                    databegin= Page.readUnsignedShort(containerData, containerOffset);
                    dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                    if ( dataend <= databegin )
                    	throw new MinetraException(MinetraException.OBJECT_DEAD,this.getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                    if ( containerData[databegin] <= -127 )
                    {
                        final long containerPageNumber= containerData[databegin] == -128 ? getObjectId()+zigzagDecode(readVarLong(containerData, databegin+1)) : getForwardedId();

                        containerPage= findPage(containerPageNumber);
                        containerData= containerPage.getDataForWrite();
                        containerSlot= slotOf(containerPageNumber);
                        assert containerSlot < Page.readUnsignedShort(containerData, 27) : containerSlot;
                        containerOffset= slotOffset(containerData, containerSlot);
                        databegin= Page.readUnsignedShort(containerData, containerOffset);
                        dataend= Page.readUnsignedShort(containerData, containerOffset-2);
                        assert dataend > databegin;
                    }
                    fieldOffset= databegin + relative;
                }
            }

            // When the value is external the prefix holds 8, which tells readers to read an id.
            writeVarInt(containerData, fieldOffset, stringlength);
            fieldOffset+= stringlengthlength;
            if ( bigString )
            {
                if ( wasBigString != 0 )
                {
                    appendString(getSession(), getOwnerId(), wasBigString, value);
                }
                else
                {
                    final long stringId = createString(getSession(), getOwnerId(), value);
                    writeStringId(containerPage.getDataForWrite(), fieldOffset, stringId);
                }
            }
            else
            {
                if ( wasBigString != 0 )
                {
                    freeString(getSession(), getOwnerId(), wasBigString);
                    containerData= containerPage.getDataForWrite();
                }            
                Page.writeString(containerData, fieldOffset, value);
            }           
        }
    }    


    /**
     * Calls unpin, then writes the schema location.
     */
    @Override
    public void setSchemaLocation(String value) {
        unpin();
        writeSchemaLocationValue(value);
    }

    /**
     * No unpin; setOwner sends deserialized values to the schema location field through here.
     */
    private void setStringInternal(String value) {
        writeSchemaLocationValue(value);
    }

    /**
     * Returns the schema id string, or null when 2 in the second flag byte marks it absent. It
     * follows the schema location string, which is skipped only when present. External strings are
     * resolved with getBaseSession here.
     */
    private String readSchemaIdValue() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        // the slot may only refer to the node's actual location
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        // The absence test reads the data-holding record, after any forward has been followed.
        if ((a[start + 1] & 2) != 0) {
            return null;
        }
        // skip the fields stored before the string
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        // The schema location string is skipped by prefix size plus length when its absence bit is
        // clear.
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        assert fs < end;

        int stringlength = readVarInt(a, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        // a leading zero byte marks the id of a string stored outside the page
        if (a[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(a, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(a, fs, stringend);
    }

    /**
     * Calls pin before reading the schema id.
     */
    @Override
    public String getSchemaId() {
        pin();
        return readSchemaIdValue();
    }

    /**
     * Writes the schema id string. For null, any external string is freed first and the write
     * array fetched again before the absence bit is set and the old bytes removed.
     */
    private void writeSchemaIdValue(String value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((a[start + 1] & 2) != 0) {
            a[start + 1] &= ~2; // from null to empty
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(a, fs);
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 8) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start + 2] & 0x10) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 4) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            // fo now points at the length prefix; the payload starts varIntSize of that length
            // later.
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(a, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (a[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(a, stringstart);
            }
        }
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                a = slotpage.getDataForWrite();
            }
            a[start + 1] |= 2; // from empty (or first time set) to null
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
        } else {
            // The field was absent: its position is computed after the schema location string when
            // that one is present.
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(a, fs);
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                if ((a[start + 2] & 0x10) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 4) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // large strings are stored outside the page, only their id stays here
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            // A shorter field shrinks in place, and only a growing one may relocate the record.
            if (len < oldlen) {
                removeBytes(a, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
                // pages may have changed
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);

                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // The prefix is written, then fo moves onto the payload.
            writeVarInt(a, fo, stringlength);
            fo += stringlengthlength;
            // Long to long keeps the 8-byte id in the slot and rewrites the external content;
            // short to long creates a new external string.
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    a = slotpage.getDataForWrite();
                }
                Page.writeString(a, fo, value);
            }
        }
    }

    /**
     * Calls unpin, then writes the schema id.
     */
    @Override
    public void setSchemaId(String value) {
        unpin();
        writeSchemaIdValue(value);
    }

    /**
     * Writes the schema id with no unpin; setGroup routes deserialized values here.
     */
    private void setTextInternal(String value) {
        writeSchemaIdValue(value);
    }

    /**
     * Reads the version reference that follows the schema id string. The field is present in every
     * record; the two strings before it are skipped only when present.
     */
    private VersionImpl readMinetraVersionRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        assert fs < end;
        long d = readVarLong(a, fs);
        if (d == 0L) { // if written as null, return null
            return null;
        }
        // stored as the zigzag-encoded distance to this node's id
        long diff = zigzagDecode(d);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        // The handle is created directly with new VersionImpl on the target page and slot.
        return new VersionImpl(idpage, idslot);
    }

    /**
     * Calls pin before reading the version reference.
     */
    @Override
    public VersionImpl getMinetraVersion() {
        pin();
        return readMinetraVersionRef();
    }

    /**
     * Pin-free read of the version reference, used by collectReferences.
     */
    private VersionImpl readReferenceInternal() {
        return readMinetraVersionRef();
    }

    /**
     * Writes the version reference as a zigzag delta from this object's id, or 0 for null,
     * resizing only this varlong. For example, target 1002 from object 1000 is stored as 4.
     */
    private void writeReference(VersionImpl value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fo = fs;
        assert fo < end;
        // The current encoded length comes from the page bytes, not from the old reference.
        oldlen = varLongSizeAt(a, fo);
        long d;
        if (value == null) {
            d = 0L;
        } else {
            long diff = value.getObjectId() - getObjectId();
            assert diff != 0L : diff;
            d = zigzagEncode(diff);
        }
        int len = varLongSize(d);
        if (len < oldlen) {
            removeBytes(a, slot, fo, oldlen - len);
        } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
            // pages may have changed
            int relative = fo - start;
            slotpage = getPage();
            a = slotpage.getDataForWrite();
            slot = getSlot();
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);

            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
            }
            if (a[start] <= -127) {
                long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
                slotpage = findPage(refps);
                a = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(a, 27) : slot;
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);
                assert end > start;
            }
            fo = start + relative;
        }
        writeVarLong(a, fo, d);
    }

    /**
     * Calls unpin, then writes the version reference.
     */
    @Override
    public void setMinetraVersion(VersionImpl value) {
        unpin();
        writeReference(value);
    }

    /**
     * Writes the version reference with no unpin.
     */
    @Override
    public void setMinetraVersionRaw(VersionImpl value) {
        writeReference(value);
    }

    /**
     * Returns the input encoding string, or null when 0x40 in the third flag byte marks it absent.
     * It follows the version reference, which is present in every record and skipped by its stored
     * length.
     */
    private String readAltString() {
        flushSession();
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        if ((a[start + 2] & 0x40) != 0) {
            return null;
        }
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(a, fs);
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 0x10) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 8) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 2] & 0x20) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        if ((a[start + 2] & 0x10) == 0) {
            fs += varLongSizeAt(a, fs);
        }
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        fs += varLongSizeAt(a, fs);
        if ((a[start + 1] & 0x20) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        fs += varIntSizeAt(a, fs);
        if ((a[start + 1] & 4) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        if ((a[start + 1] & 2) == 0) {
            fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
        }
        // The version reference varlong is the last field before the input encoding.
        fs += varLongSizeAt(a, fs);
        assert fs < end;

        int stringlength = readVarInt(a, fs);
        fs += varIntSize(stringlength);
        int stringend = fs + stringlength;
        assert fs <= end;
        assert stringend <= end;
        if (a[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = readStringId(a, fs);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(a, fs, stringend);
    }

    /**
     * Calls pin before reading the input encoding.
     */
    @Override
    public String getInputEncoding() {
        pin();
        return readAltString();
    }

    /**
     * Writes the input encoding string after the version reference, using 0x40 in the third flag
     * byte as its absence bit and the same resize and external-string steps as the other strings.
     */
    private void writeAltString(String value) {
        Page slotpage = getPage();
        byte[] a = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readUnsignedShort(a, offset);
        int end = Page.readUnsignedShort(a, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }
        if (a[start] <= -127) {
            long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
            slotpage = findPage(refps);
            a = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readUnsignedShort(a, offset);
            end = Page.readUnsignedShort(a, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0L;
        if ((a[start + 2] & 0x40) != 0) {
            a[start + 2] &= ~0x40; // from null to empty
        } else {
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(a, fs);
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 0x10) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 8) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 2] & 0x20) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            if ((a[start + 2] & 0x10) == 0) {
                fs += varLongSizeAt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            fs += varLongSizeAt(a, fs);
            if ((a[start + 1] & 0x20) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varIntSizeAt(a, fs);
            if ((a[start + 1] & 4) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            if ((a[start + 1] & 2) == 0) {
                fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
            }
            fs += varLongSizeAt(a, fs);
            fo = fs;
            assert fo < end;
            int stringlength = readVarInt(a, fo);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = fo + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (a[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(a, stringstart);
            }
        }
        // For null, any external string is freed and the write array fetched again before the flag
        // is set and the old bytes removed.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                a = slotpage.getDataForWrite();
            }
            a[start + 2] |= 0x40;
            if (oldlen != 0) {
                removeBytes(a, slot, fo, oldlen);
            }
        } else {
            if (fo == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(a, fs);
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 0x10) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 8) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 2] & 0x20) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                if ((a[start + 2] & 0x10) == 0) {
                    fs += varLongSizeAt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                fs += varLongSizeAt(a, fs);
                if ((a[start + 1] & 0x20) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varIntSizeAt(a, fs);
                if ((a[start + 1] & 4) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                if ((a[start + 1] & 2) == 0) {
                    fs += varIntSizeAt(a, fs) + readVarInt(a, fs);
                }
                fs += varLongSizeAt(a, fs);
                fo = fs;
            }
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // A value over a tenth of the page size is stored outside, keeping only the prefix and
            // 8 bytes of id here.
            if (len > getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;
            if (len < oldlen) {
                removeBytes(a, slot, fo, oldlen - len);
            } else if (len > oldlen && makeRoom(a, slot, fo, len - oldlen)) {
                // pages may have changed
                int relative = fo - start;
                slotpage = getPage();
                a = slotpage.getDataForWrite();
                slot = getSlot();
                offset = slotOffset(a, slot);
                start = Page.readUnsignedShort(a, offset);
                end = Page.readUnsignedShort(a, offset - 2);

                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
                }
                if (a[start] <= -127) {
                    long refps = a[start] == -128 ? getObjectId() + zigzagDecode(readVarLong(a, start + 1)) : getForwardedId();
                    slotpage = findPage(refps);
                    a = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(a, 27) : slot;
                    offset = slotOffset(a, slot);
                    start = Page.readUnsignedShort(a, offset);
                    end = Page.readUnsignedShort(a, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
            // Prefix first, then the payload at the advanced offset.
            writeVarInt(a, fo, stringlength);
            fo += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                } else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), fo, stringId);
                }
            } else {
                if (wasBigString != 0L) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    a = slotpage.getDataForWrite();
                }
                Page.writeString(a, fo, value);
            }
        }
    }

    /**
     * Calls unpin, then writes the input encoding.
     */
    @Override
    public void setInputEncoding(String value) {
        unpin();
        writeAltString(value);
    }

    /**
     * No unpin; setAlias sends deserialized values here.
     */
    private void writeAltStringInternal(String value) {
        writeAltString(value);
    }

/**
 * Node stored in a slot of a page. These members read and write the string and
 * reference values kept in that slot.
 */

    private String readDocumentUriValue() {
        // Reads the document URI string, or null when 4 in the third flag byte marks it absent. It
        // follows the input encoding string, skipped only when 0x40 of the third byte is clear.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                // Marker -127 carries no id of its own; the target comes from getForwardedId().
                refPage = getForwardedId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;

        }

        // This 1 << 2 is tested in the third byte, unlike the schema location bit of the same
        // value in the second byte.
        if ((data[start + 2] & (1 << 2)) != 0) return null;

        // skip the fields stored before the value
        int pos = start;

        pos += 3;

        pos += varLongSizeAt(data, pos);

        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        if ((data[start + 1] & (1 << 3)) == 0) pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        // The input encoding string takes space only when its absence bit is clear.
        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // External strings are resolved with getBaseSession.
        if (data[pos] == 0 && stringend > pos) { // big string: the 8 bytes hold the id of the separately stored string
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Calls pin before reading the document URI.
     */
    @Override
    public String getDocumentUri() {
        pin();
        return readDocumentUriValue();
    }

    /**
     * Writes the document URI string, using 4 in the third flag byte as the absence bit, with the
     * same absent/present, resize and external-string steps as the other string writers.
     */
    private void setStringValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getForwardedId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getDataForWrite();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        if ((data[start + 2] & (1 << 2)) != 0)
            data[start + 2] &= (~(1 << 2)) & 0xff; // clear the null flag
        else {
            // skip the fields stored before the value
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 4)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 3)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & (1 << 5)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 1)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 6)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

            // valueOffset is the start of the length prefix, and oldlen covers prefix and payload.
            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = readVarInt(data, valueOffset);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) { // big string: the 8 bytes hold the id of the separately stored string
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }

        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            // The absence bit is set only after any external string has been freed and the array
            // fetched again.
            data[start + 2] |= (1 << 2);
            if (oldlen != 0) removeBytes(data, slot, valueOffset, oldlen);
        } else {
            if (valueOffset == 0) {
                // skip the fields stored before the value
                int pos = start;
                pos += 3;
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 4)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 3)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 1] & (1 << 5)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 1)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 6)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                valueOffset = pos;
            }

            // Example: with a page size of 4096, a 600-byte URI exceeds 409 and is stored outside
            // the slot.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 10) { // store a large string separately and keep only its id here
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;

            if (len < oldlen) // Size reduces
                removeBytes(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen)
                if (makeRoom(data, slot, valueOffset, len - oldlen)) { // Size increase
                    int relative = valueOffset - start; // As the slot may have moved
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    if (end <= start)
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

                    if (data[start] <= -127) { // We need to indirect
                        long refPage;
                        if (data[start] == -128) {
                            long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                            refPage = rel;
                        } else {
                            refPage = getForwardedId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    valueOffset = start + relative;
                }
            // The prefix holds 8 for an external value, which readers take, together with a zero
            // first payload byte, as an id.
            writeVarInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    @Override
    public void setDocumentUri(String value) {
        // The node is unpinned and then written through the same path as setDocumentUriUnchecked.
        unpin();
        setStringValue(value);
    }

    /**
     * No unpin; setComment routes deserialized values here.
     */
    private void setDocumentUriUnchecked(String value) {
        setStringValue(value);
    }

    /**
     * Returns the string guarded by 0x80 in the second flag byte, or null when that bit is set. It
     * follows the document URI string, skipped only when present.
     */
    private String readStringOrNull() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getForwardedId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // 1 << 7 is the top bit, which makes a signed Java byte negative when set; the test masks
        // it, so the sign does not matter.
        if ((data[start + 1] & (1 << 7)) != 0) return null;

        // skip the fields stored before the value
        int pos = start;

        pos += 3;
        pos += varLongSizeAt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 3)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        if ((data[start + 2] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

        assert pos < end;
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        if (data[pos] == 0 && stringend > pos) { // big string: the 8 bytes hold the id of the separately stored string
            assert stringend - pos == 8;
            long stringId = readStringId(data, pos);
            return readString(getBaseSession(), stringId);
        }
        return Page.decodeString(data, pos, stringend);
    }

    /**
     * Calls pin before reading this string.
     */
    public String getStringOrNull() {
        pin();
        return readStringOrNull();
    }

    /**
     * Writes the string guarded by 0x80 in the second flag byte, after the document URI, with the
     * same absent/present, resize and external-string steps as setStringValue.
     */
    private void writeNullableString(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getForwardedId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getDataForWrite();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int valueOffset = 0;
        long wasBigString = 0;
        if ((data[start + 1] & (1 << 7)) != 0)
            data[start + 1] &= (~(1 << 7)) & 0xff; // clear the null flag
        else {
            // skip the fields stored before the value
            int pos = start;
            pos += 3;
            pos += varLongSizeAt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 4)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 3)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 1] & (1 << 5)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varIntSizeAt(data, pos);
            if ((data[start + 1] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 1] & (1 << 1)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            pos += varLongSizeAt(data, pos);
            if ((data[start + 2] & (1 << 6)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
            if ((data[start + 2] & (1 << 2)) == 0)
                pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

            valueOffset = pos;
            assert valueOffset < end;
            int stringlength = readVarInt(data, valueOffset);
            int stringlengthlength = varIntSize(stringlength);
            int stringstart = valueOffset + stringlengthlength;
            oldlen = stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) { // big string: the 8 bytes hold the id of the separately stored string
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }

        if (value == null) {
            if (wasBigString != 0) {
                freeString(getBaseSession(), getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            // Setting 0x80 is what later makes readStringOrNull return null without walking the
            // record.
            data[start + 1] |= (1 << 7);
            if (oldlen != 0) removeBytes(data, slot, valueOffset, oldlen);
        } else {
            if (valueOffset == 0) {
                // skip the fields stored before the value
                int pos = start;
                pos += 3;
                pos += varLongSizeAt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 4)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 3)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 1] & (1 << 5)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varIntSizeAt(data, pos);
                if ((data[start + 1] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 1] & (1 << 1)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                pos += varLongSizeAt(data, pos);
                if ((data[start + 2] & (1 << 6)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
                if ((data[start + 2] & (1 << 2)) == 0)
                    pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue
                valueOffset = pos;
            }

            // Lengths are UTF-8 byte counts from Page.getUtf8Length.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            if (len > getPageSize() / 10) { // store a large string separately and keep only its id here
                bigString = true;
                len = 8;
            }
            int stringlength = len;
            int stringlengthlength = varIntSize(stringlength);
            len += stringlengthlength;

            if (len < oldlen) // Size reduces
                removeBytes(data, slot, valueOffset, oldlen - len);
            else if (len > oldlen)
                if (makeRoom(data, slot, valueOffset, len - oldlen)) { // Size increase
                    int relative = valueOffset - start; // As the slot may have moved
                    slotpage = getPage();
                    data = slotpage.getDataForWrite();
                    slot = getSlot();
                    offset = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);

                    if (end <= start) {
                        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");
                    }

                    if (data[start] <= -127) { // We need to indirect
                        long refPage;
                        if (data[start] == -128) {
                            long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                            refPage = rel;
                        } else {
                            refPage = getForwardedId();
                        }
                        slotpage = findPage(refPage);
                        data = slotpage.getDataForWrite();
                        slot = slotOf(refPage);
                        assert slot < Page.readUnsignedShort(data, 27) : slot;
                        offset = slotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;

                    }

                    valueOffset = start + relative;
                }
            writeVarInt(data, valueOffset, stringlength);
            valueOffset += stringlengthlength;
            if (bigString) {
                if (wasBigString != 0)
                    appendString(getBaseSession(), getOwnerId(), wasBigString, value);
                else {
                    long stringId = createString(getBaseSession(), getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), valueOffset, stringId);
                }
            } else {
                if (wasBigString != 0) {
                    freeString(getBaseSession(), getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, valueOffset, value);
            }
        }
    }

    /**
     * Calls unpin, then writes this string.
     */
    public void setNullableString(String value) {
        unpin();
        writeNullableString(value);
    }

    /**
     * No unpin; setLabel routes deserialized values here.
     */
    private void setNullableStringUnchecked(String value) {
        writeNullableString(value);
    }

    /**Gets the reference*/
    private DocumentTypeImpl readReference() {
        // Reads the document type reference after the string guarded by 0x80 in the second byte.
        // It is present in every record; 0 gives null and other values a zigzag delta wrapped by
        // DocumentTypeImpl.createHandle.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start)
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + '(' + getPageNumber() + ", " + getSlot() + ")");

        if (data[start] <= -127) { // We need to indirect
            long refPage;
            if (data[start] == -128) {
                long rel = getObjectId() + zigzagDecode(readVarLong(data, start + 1));
                refPage = rel;
            } else {
                refPage = getForwardedId();
            }
            slotpage = findPage(refPage);
            data = slotpage.getData();
            slot = slotOf(refPage);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;

        }
        // skip the fields stored before the reference
        int pos = start;
        pos += 3;

        pos += varLongSizeAt(data, pos);

        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 4)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        if ((data[start + 1] & (1 << 3)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 5)) == 0) pos += varLongSizeAt(data, pos);
        if ((data[start + 2] & (1 << 4)) == 0) pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);
        pos += varLongSizeAt(data, pos);

        if ((data[start + 1] & (1 << 5)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        pos += varIntSizeAt(data, pos);
        if ((data[start + 1] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 1] & (1 << 1)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);

        pos += varLongSizeAt(data, pos);

        if ((data[start + 2] & (1 << 6)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos);
        if ((data[start + 2] & (1 << 2)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setStringValue

        if ((data[start + 1] & (1 << 7)) == 0)
            pos += varIntSizeAt(data, pos) + readVarInt(data, pos); // string of setNullableString

        assert pos < end;

        long ref = readVarLong(data, pos);
        // Zero stands for null; for object 800 and stored 3 the target is 800 + (-2) = 798.
        if (ref == 0) return null;
        long diff = zigzagDecode(ref);
        long id = getObjectId() + diff;
        Page idpage = findPage(id);
        int idslot = slotOf(id);
        return DocumentTypeImpl.createHandle(idpage, idslot);
    }

    /**
     * Calls pin before reading the document type reference.
     */
    public DocumentTypeImpl getReference() {
        pin();
        return readReference();
    }

    /**
     * Pin-free read of the document type reference, used by collectReferences.
     */
    private DocumentTypeImpl readReferenceUnchecked() {
        return readReference();
    }

    /**
     * Writes the document type reference as a zigzag delta or 0, walking past every earlier field
     * and resizing only this varlong.
     */
    private void storeLink(final DocumentTypeImpl value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding entry instead of the record itself. For
        // -128 the target is the object id plus a zigzag-decoded varLong stored right after the
        // marker. For -127 the target comes from getForwardedId(). All later offsets refer
        // to the record on the target page.
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset = 0;
        // skip the fields stored before the link
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        offset = fs;
        assert offset < end;
        // The old encoded length is read from the page, so the resize is exact.
        oldlen = varLongSizeAt(data, offset);
        final long delta2;
        if (value == null) {
            delta2 = 0L;
        }
        else {
            final long delta = value.getObjectId() - this.getObjectId();
            assert delta != 0L : delta;
            // Example: target 790 from object 800 gives delta -10, stored as 19.
            delta2 = zigzagEncode(delta);
        }
        final int len = varLongSize(delta2);
        if (len < oldlen) {
            removeBytes(data, slot, offset, oldlen - len);
        }
        else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
            final int relative = offset - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                assert end > start;
            }
            offset = start + relative;
        }
        writeVarLong(data, offset, delta2);
    }
    
    /**
     * Calls unpin, then writes the document type reference; setLink writes it without unpin.
     */
    public void updateLink(final DocumentTypeImpl value) {
        this.unpin();
        this.storeLink(value);
    }
    
    public void setLink(final DocumentTypeImpl value) {
        this.storeLink(value);
    }
    
    /**
     * Reads the content type varint that follows the document type reference. It is present in
     * every record, so no flag guards it.
     */
    private int readContentType() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        // skip the fields stored before the content type
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        // The document type reference is skipped by its stored length.
        fs += varLongSizeAt(data, fs);
        assert fs < end;
        return readVarInt(data, fs);
    }
    
    /**
     * pin() runs before the record is read. The public write paths updateLink and setDtdText call
     * unpin() instead.
     */
    public int getContentType() {
        this.pin();
        return this.readContentType();
    }
    
    /**
     * Replaces the content type varint, the last sized field, resizing only by the difference in
     * encoded length.
     */
    private void writeContentType(final int value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        int oldlen = 0;
        int offset = 0;
        // skip the fields stored before the content type
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        offset = fs;
        assert offset < end;
        // The stored length comes from the page; if it took 2 bytes and varIntSize(value) is 1,
        // one byte is removed.
        oldlen = varIntSizeAt(data, offset);
        final int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, offset, oldlen - len);
        }
        else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
            final int relative = offset - start;
            slotpage = this.getPage();
            data = slotpage.getDataForWrite();
            slot = this.getSlot();
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            if (end <= start) {
                throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
            }
            if (data[start] <= -127) {
                final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
                slotpage = this.findPage(refps);
                data = slotpage.getDataForWrite();
                slot = slotOf(refps);
                assert slot < Page.readUnsignedShort(data, 27) : slot;
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                assert end > start;
            }
            offset = start + relative;
        }
        writeVarInt(data, offset, value);
    }
    
    /**
     * Private writer with no unpin, used by setFlagValue during deserialization.
     */
    private void setContentType(final int value) {
        this.writeContentType(value);
    }
    
    /**
     * Returns the trailing string, or null when 8 in the third flag byte marks it absent. This
     * string has no length prefix: it starts after the content type varint and runs to the record
     * end.
     */
    private String readString() {
        this.flushSession();
        Page slotpage = this.getPage();
        byte[] data = slotpage.getData();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getData();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        if ((data[start + 2] & 0x8) != 0x0) {
            return null;
        }
        // skip the fields stored before the string
        int fs = start;
        fs += 3;
        fs += varLongSizeAt(data, fs);
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x10) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x8) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x20) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        if ((data[start + 2] & 0x10) == 0x0) {
            fs += varLongSizeAt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        fs += varLongSizeAt(data, fs);
        if ((data[start + 1] & 0x20) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varIntSizeAt(data, fs);
        if ((data[start + 1] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x2) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        if ((data[start + 2] & 0x40) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 2] & 0x4) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        if ((data[start + 1] & 0x80) == 0x0) {
            fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
        }
        fs += varLongSizeAt(data, fs);
        // The content type varint is skipped; everything from here to end is the string.
        fs += varIntSizeAt(data, fs);
        // The record end doubles as the string end, so this field must stay last in the layout.
        final int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // a leading zero byte marks a reference to a string stored outside the page
        if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            final long stringId = readStringId(data, fs);
            return readString(this.getBaseSession(), stringId);
        }
        // An empty tail gives an empty string, while a tail starting with 0 is read as an 8-byte
        // external id.
        return Page.decodeString(data, fs, stringend);
    }
    
    /**
     * Calls pin before reading the trailing string.
     */
    public String getString() {
        this.pin();
        return this.readString();
    }
    
    /**
     * Writes the trailing string. Since it has no length prefix, its old size is end minus its
     * start, and the new size is the UTF-8 length alone, or 8 for an external id.
     */
    private void writeDtdTextValue(final String value) {
        Page slotpage = this.getPage();
        byte[] data = slotpage.getDataForWrite();
        int slot = this.getSlot();
        int entry = slotOffset(data, slot);
        int start = Page.readUnsignedShort(data, entry);
        int end = Page.readUnsignedShort(data, entry - 2);
        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
        }
        if (data[start] <= -127) {
            final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
            slotpage = this.findPage(refps);
            data = slotpage.getDataForWrite();
            slot = slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            entry = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, entry);
            end = Page.readUnsignedShort(data, entry - 2);
            assert end > start;
        }
        long wasBigString = 0L;
        int offset = 0;
        int oldlen = 0;
        // Absent to present: the bit is cleared and offset stays 0, so the position is computed
        // and the whole value inserted.
        if ((data[start + 2] & 0x8) != 0x0) {
            data[start + 2] &= ~8;
        }
        else {
            // skip the fields stored before the string
            int fs = start;
            fs += 3;
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x8) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x20) == 0x0) {
                fs += varLongSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x10) == 0x0) {
                fs += varLongSizeAt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            fs += varLongSizeAt(data, fs);
            if ((data[start + 1] & 0x20) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varIntSizeAt(data, fs);
            if ((data[start + 1] & 0x4) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x2) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 2] & 0x4) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            if ((data[start + 1] & 0x80) == 0x0) {
                fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
            }
            fs += varLongSizeAt(data, fs);
            fs += varIntSizeAt(data, fs);
            offset = fs;
            // The old size is everything from the field start to the record end.
            final int stringlength = end - offset;
            final int stringstart = offset;
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (data[stringstart] == 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readStringId(data, stringstart);
            }
        }
        // For null, any external string is freed first, then the bit is set and the old bytes
        // removed.
        if (value == null) {
            if (wasBigString != 0) {
                freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                data = slotpage.getDataForWrite();
            }
            data[start + 2] |= 8;
            if (oldlen != 0) {
                removeBytes(data, slot, offset, oldlen);
            }
        }
        else {
            if (offset == 0) {
                int fs = start;
                fs += 3;
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x10) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x8) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x20) == 0x0) {
                    fs += varLongSizeAt(data, fs);
                }
                if ((data[start + 2] & 0x10) == 0x0) {
                    fs += varLongSizeAt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                fs += varLongSizeAt(data, fs);
                if ((data[start + 1] & 0x20) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varIntSizeAt(data, fs);
                if ((data[start + 1] & 0x4) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x2) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                if ((data[start + 2] & 0x40) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 2] & 0x4) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                if ((data[start + 1] & 0x80) == 0x0) {
                    fs += varIntSizeAt(data, fs) + readVarInt(data, fs);
                }
                fs += varLongSizeAt(data, fs);
                fs += varIntSizeAt(data, fs);
                offset = fs;
            }
            // No prefix length is added to len here, unlike the other string writers.
            int len = Page.getUtf8Length(value);
            boolean bigString = false;
            // long strings are stored outside the page and referenced by an 8-byte id
            if (len > this.getPageSize() / 10) {
                bigString = true;
                len = 8;
            }
            // Example: replacing a 20-byte value with a 12-byte one removes 8 bytes at the offset;
            // with a page size of 4096, a 600-byte value shrinks to an 8-byte id.
            if (len < oldlen) {
                removeBytes(data, slot, offset, oldlen - len);
            }
            else if (len > oldlen && makeRoom(data, slot, offset, len - oldlen)) {
                final int relative = offset - start;
                slotpage = this.getPage();
                data = slotpage.getDataForWrite();
                slot = this.getSlot();
                entry = slotOffset(data, slot);
                start = Page.readUnsignedShort(data, entry);
                end = Page.readUnsignedShort(data, entry - 2);
                if (end <= start) {
                    throw new MinetraException(MinetraException.OBJECT_DEAD, this.getClass().getName() + "(" + this.getPageNumber() + ", " + this.getSlot() + ")");
                }
                if (data[start] <= -127) {
                    final long refps = (data[start] == -128) ? (this.getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : this.getForwardedId();
                    slotpage = this.findPage(refps);
                    data = slotpage.getDataForWrite();
                    slot = slotOf(refps);
                    assert slot < Page.readUnsignedShort(data, 27) : slot;
                    entry = slotOffset(data, slot);
                    start = Page.readUnsignedShort(data, entry);
                    end = Page.readUnsignedShort(data, entry - 2);
                    assert end > start;
                }
                offset = start + relative;
            }
            if (bigString) {
                if (wasBigString != 0L) {
                    appendString(this.getBaseSession(), this.getOwnerId(), wasBigString, value);
                }
                else {
                    final long stringId = createString(this.getBaseSession(), this.getOwnerId(), value);
                    writeStringId(slotpage.getDataForWrite(), offset, stringId);
                }
            }
            else {
                if (wasBigString != 0L) {
                    freeString(this.getBaseSession(), this.getOwnerId(), wasBigString);
                    data = slotpage.getDataForWrite();
                }
                Page.writeString(data, offset, value);
            }
        }
    }
    
    /**
     * Calls unpin before writing the trailing string.
     */
    public void setDtdText(final String string) {
        this.unpin();
        this.writeDtdTextValue(string);
    }

/**
 * Base for nodes stored in a slot of a page. Writes and reads the slot data through a chain of
 * serializer and deserializer continuations, and collects the objects the node refers to.
 */

    private class SerializerContinuationIndexListHead extends SerializerContinuation {

        /**
         * Last step of writeInto. It streams the fields from the encoding string to the content
         * type, starting at the cursor it is given; strings go out either length-prefixed or, when
         * external, through writeId, while the version and document type references are stepped
         * over without being written.
         */
        public SerializerContinuationIndexListHead(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            // The record is read from slotPage, which writeInto already set to the data-holding
            // page after any forward.
            byte[] sdata = slotPage.getData();

            // Encoding string, present when 0x20 in the second byte is clear.
            if ((sdata[start + 1] & (1 << 5)) == 0) {
                assert freeSpace < end;
                int len = readInt(sdata, freeSpace);
                freeSpace += intSize(len);
                assert freeSpace <= end;

                // An external string is handed to writeId with its id and the base session; an
                // inline one is copied as length-prefixed bytes.
                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId(sdata, freeSpace);
                    writeId(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }
            assert freeSpace < end;
            // readInt2 returns the byte size of the settings varint, not its value, so the raw
            // varint bytes are copied unchanged.
            int len = readInt2(sdata, freeSpace);

            s.writeBytes(sdata, freeSpace, len);

            freeSpace += len;

            // Schema location string, present when 4 in the second byte is clear.
            if ((sdata[start + 1] & (1 << 2)) == 0) {
                assert freeSpace < end;
                len = readInt3(sdata, freeSpace);
                freeSpace += intSize2(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId2(sdata, freeSpace);
                    writeId2(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            // Schema id string, present when 2 in the second byte is clear.
            if ((sdata[start + 1] & (1 << 1)) == 0) {
                assert freeSpace < end;
                len = readInt4(sdata, freeSpace);
                freeSpace += intSize3(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId3(sdata, freeSpace);
                    writeId3(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            // The version reference is read only to advance past it; nothing is written for it.
            long value = readPackedLongF(sdata, freeSpace);
            freeSpace += packedLongSizeF(value);

            // Input encoding string, present when 0x40 in the third byte is clear.
            if ((sdata[start + 2] & (1 << 6)) == 0) {
                assert freeSpace < end;
                len = readInt5(sdata, freeSpace);
                freeSpace += intSize4(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId4(sdata, freeSpace);
                    writeId4(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            // Document URI string, present when 4 in the third byte is clear.
            if ((sdata[start + 2] & (1 << 2)) == 0) {
                assert freeSpace < end;
                len = readInt6(sdata, freeSpace);
                freeSpace += intSize5(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId5(sdata, freeSpace);
                    writeId5(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }

            // String guarded by 0x80 in the second byte.
            if ((sdata[start + 1] & (1 << 7)) == 0) {
                assert freeSpace < end;
                len = readInt7(sdata, freeSpace);
                freeSpace += intSize6(len);
                assert freeSpace <= end;

                if (sdata[freeSpace] == 0 && len > 0) {
                    assert len == 8;
                    long stringId = readId6(sdata, freeSpace);
                    writeId6(s, getBaseSession(), stringId);
                } else {
                    s.writeLengthPrefixedBytes(sdata, freeSpace, len);
                }
                freeSpace += len;
            }
            // The document type reference is also only stepped over.
            value = readPackedLongG(sdata, freeSpace);
            freeSpace += packedLongSizeG(value);

            assert freeSpace < end;
            // readInt8 again returns a size, so the content type varint is copied as raw bytes.
            len = readInt8(sdata, freeSpace);

            s.writeBytes(sdata, freeSpace, len);
            
            freeSpace += len;
            
            // A present trailing string is skipped to the record end and nothing is written for
            // it; writeInto set bit 3 of the third byte in the output, so a reader expects none.
            if ((sdata[start + 2] & (1 << 3)) == 0) {
                len = end - freeSpace;
                assert freeSpace <= end;
                freeSpace += len;
            }
            // After the slot fields come writeExtra and then writeAttributes, through writeTo; the
            // deserializer reads them back in the same order with readExtra and readFrom.
            writeExtra(s);

            writeTo(SchemaDocumentRecord.this, s);

            // Nothing new is pushed, so this ends the chain started by writeInto.
            return stack;
        }
    }

    /**
     * Second serialization step. It steps over four varlongs. The fourth is a zigzag delta from
     * getObjectId() to an IndexListEntry. A value of 0 means none, so this encoding cannot point at the
     * node itself.
     */
    private class SerializerContinuationPermissionsInternal extends SerializerContinuation {

        /**
         * Created by the metadata step, with the cursor positioned just past the permissions
         * reference, or where it would be when that reference is absent.
         */
        public SerializerContinuationPermissionsInternal(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            byte[] sdata = slotPage.getData();
            // The namebase, first child and last child references are read only to move the cursor
            // past them.
            long value = readPackedLongB(sdata, freeSpace);
            freeSpace += packedLongSizeC(value);
            value = readPackedLongC(sdata, freeSpace);
            freeSpace += varLongSize(value);
            value = readPackedLongD(sdata, freeSpace);
            freeSpace += packedLongSizeD(value);
            value = readPackedLongE(sdata, freeSpace);
            freeSpace += packedLongSizeE(value);
            final IndexListEntry permissionsCodeOwnerNew;
            if (value == 0) {
                permissionsCodeOwnerNew = null;
            } else {
                // Example: object id 2000 and stored 9 give delta -5 and index entry 1995.
                final long id = getObjectId() + zigzagDecode(value);
                final Page page = pageOfB(SchemaDocumentRecord.this, id);
                final int slot = slotOfB(id);
                permissionsCodeOwnerNew = IndexListEntry.of(page, slot);
            }
            // The last step is pushed first and the ObjectTypeWriter on top of it, even when the
            // entry is null.
            stack = new SerializerContinuationIndexListHead(slotPage, start, end, freeSpace, stack);
            stack = new ObjectTypeWriter(permissionsCodeOwnerNew, stack);

            return stack;
        }
    }

    /**
     * Second step of writeInto. It handles the permissions reference that follows the metadata
     * reference and hands the cursor on to the next step.
     */
    private class SerializerContinuationMetadataInternal extends SerializerContinuation {

        /**
         * The cursor arrives just past the metadata reference, or where it would be when metadata
         * is absent.
         */
        public SerializerContinuationMetadataInternal(Page slotpage, int start, int end, int cursor, SerializeStack next) {
            super(slotpage, start, end, cursor, next);
        }

        @Override
        public SerializeStack process(Serializer s, SerializeStack stack) throws IOException {
            byte[] sdata = slotPage.getData();
            // Permissions are present when 0x10 in the third byte is clear; the reference is then
            // decoded from its zigzag delta.
            if ((sdata[start + 2] & (1 << 4)) == 0) {
                long value = readPackedLong(sdata, freeSpace);
                freeSpace += packedLongSize(value);
                final long id = getObjectId() + unpackZigZag(value);
                final Page page = pageOf(SchemaDocumentRecord.this, id);
                final int slot = slotOfId(id);
                final PageSlotEntry permissionsNew = PageSlotEntry.create(page, slot);
                // The next step is pushed below the ObjectTypeWriter for the permissions object,
                // and both start from the cursor already past the reference.
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
                stack = new ObjectTypeWriter(permissionsNew, stack);
            } else {
                // Without permissions only the next step is pushed, at the same cursor.
                stack = new SerializerContinuationPermissionsInternal(slotPage, start, end, freeSpace, stack);
            }

            return stack;
        }
    }

    /**
     * First deserialization step after readInto. It stores the metadata object, once filled, into
     * the rebuilt record and reads the code that starts the permissions object.
     */
    private class DeserializerContinuationMetadataInternal extends Continuation {

        /**
         * Metadata object built by readInto, or null when code -128 or an absence flag said none
         * was sent.
         */
        private final PageHashMap metadata;

        /**
         * The three flag bytes read by readInto, passed along every step to decide which fields
         * were sent.
         */
        private final byte[] flags;

        public DeserializerContinuationMetadataInternal(PageHashMap metadata, byte[] flags, Continuation next) {
            super(next);
            this.metadata = metadata;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer s, Continuation stack) throws IOException {
            // setIndexHead stores the object in the metadata reference through putRefD.
            if (metadata != null) {
                setIndexHead(SchemaDocumentRecord.this, metadata);
            }
            // A permissions code byte exists only when 0x10 in the third flag byte is clear.
            if ((flags[2] & (1 << 4)) == 0) {
                final int code = s.readByte();
                // A code of -128 stands for no object; any other code creates a PageSlotEntry of
                // that code with no page yet.
                if (code == -128) {
                    stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
                } else {
                    final PageSlotEntry permissions = PageSlotEntry.create((Page) null, 0, code);
                    stack = new DeserializerContinuationPermissionsInternal(permissions, flags, stack);
                    // The SerializedStackEntry sits above the next continuation, so the
                    // permissions object is read before it is assigned.
                    stack = new SerializedStackEntry(permissions, stack);
                }
            } else {
                stack = new DeserializerContinuationPermissionsInternal(null, flags, stack);
            }
            return stack;
        }
    }

    /**
     * Second deserialization step. It stores the permissions object and reads the code of the
     * index store object, which is read on every pass.
     */
    private class DeserializerContinuationPermissionsInternal extends Continuation {

        /**
         * Permissions object to store, or null.
         */
        private final PageSlotEntry permissions;

        private final byte[] flags;

        public DeserializerContinuationPermissionsInternal(PageSlotEntry permissions, byte[] flags, Continuation next) {
            super(next);
            this.permissions = permissions;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer s, Continuation stack) throws IOException {
            // setPermissionsInternal writes the permissions reference directly, with no unpin.
            if (permissions != null) {
                setPermissionsInternal(permissions);
            }

            // No flag is tested, because the index store reference exists in every record and the
            // serializer always pushes an ObjectTypeWriter for it.
            final int code = s.readByte();
            if (code == -128) {
                stack = new DeserializerContinuationIndexListHead(null, flags, stack);
            } else {
                // IndexListEntry.ofTyped creates the entry with no page yet; the
                // SerializedStackEntry above fills it before the next step stores it.
                final IndexListEntry indexHead = IndexListEntry.ofTyped(null, 0, code);
                stack = new DeserializerContinuationIndexListHead(indexHead, flags, stack);
                stack = new SerializedStackEntry(indexHead, stack);
            }
            return stack;
        }
    }

    /**
     * Last deserialization step. It stores the index store object, then reads the remaining fields
     * in the order SerializerContinuationIndexListHead wrote them.
     */
    private class DeserializerContinuationIndexListHead extends Continuation {

        /**
         * Index store object to assign, or null when code -128 was read.
         */
        private final IndexListEntry indexHead;

        private final byte[] flags;

        public DeserializerContinuationIndexListHead(IndexListEntry indexHead, byte[] flags, Continuation next) {
            super(next);
            this.indexHead = indexHead;
            this.flags = flags;
        }

        @Override
        public Continuation resume(BinaryDeserializer s, Continuation stack) throws IOException {
            if (indexHead != null) {
                // setPermissions stores the object in the index store reference through
                // applyReference.
                setPermissions(SchemaDocumentRecord.this, indexHead);
            }
            // Present when 0x20 in the second flag byte is clear; setName writes it into the
            // encoding field.
            if ((flags[1] & (1 << 5)) == 0) {
                final String name = s.readString();
                setName(SchemaDocumentRecord.this, name);
            }

            // Always sent; setTypeCode writes it into the settings varint.
            final int typeCode = s.readInt();
            setTypeCode(SchemaDocumentRecord.this, typeCode);

            // Schema location string via setOwner, present when 4 in the second byte is clear.
            if ((flags[1] & (1 << 2)) == 0) {
                final String owner = s.readString();
                setOwner(SchemaDocumentRecord.this, owner);
            }
            // Schema id string via setGroup, present when 2 in the second byte is clear.
            if ((flags[1] & (1 << 1)) == 0) {
                final String group = s.readString();
                setGroup(SchemaDocumentRecord.this, group);
            }
            // Input encoding string via setAlias, present when 0x40 in the third byte is clear.
            if ((flags[2] & (1 << 6)) == 0) {
                final String alias = s.readString();
                setAlias(SchemaDocumentRecord.this, alias);
            }
            // Document URI string via setComment, present when 4 in the third byte is clear.
            if ((flags[2] & (1 << 2)) == 0) {
                final String comment = s.readString();
                setComment(SchemaDocumentRecord.this, comment);
            }
            // String guarded by 0x80 in the second byte, via setLabel.
            if ((flags[1] & (1 << 7)) == 0) {
                final String label = s.readString();
                setLabel(SchemaDocumentRecord.this, label);
            }
            // Always sent; setFlagValue writes it into the content type varint.
            final int flagValue = s.readInt();
            setFlagValue(SchemaDocumentRecord.this, flagValue);

            readExtra(s);

            readFrom(SchemaDocumentRecord.this, s);
            // popOwner balances the pushOwner made by readInto, once every field has been
            // restored.
            s.popOwner();

            return stack;
        }
    }

    /**
     * Adds this record's pages, then every reference it holds, then its children to the given
     * collections. The references are read through the getters without pin and the private
     * pin-free readers, so collecting calls no pin().
     */
    @Override
    public void collectReferences(Set<Long> pageIds, Collection<PersistentObject> objectStack) {
        // The record's own pages are added first, before any target is looked up.
        collectAllPages(pageIds);

        // Each reference is read and passed to collectObject; a null result comes from a stored 0
        // or from an absence flag.
        final StoredLibrary libraryA2 = getOwnerDomLibrary();
        collectObject(pageIds, objectStack, libraryA2);

        final StoredLibrary libraryB2 = getParentLibraryRef();
        collectObject(pageIds, objectStack, libraryB2);

        final PageTreeNode ref3 = getLibraryChildContext();
        collectObject(pageIds, objectStack, ref3);

        // readRefD and the peek readers skip the pin() that getMetadataInternal and the child and
        // index getters call.
        final PageHashMap ref4 = readRefD();
        collectObject(pageIds, objectStack, ref4);

        final PageSlotEntry propertyGroup5 = readSlotEntryRef();
        collectObject(pageIds, objectStack, propertyGroup5);

        final NameBase altStringRef = readNameRef();
        collectObject(pageIds, objectStack, altStringRef);

        final PersistentNode ref6a = peekNodeRef();
        collectObject(pageIds, objectStack, ref6a);

        final PersistentNode ref6b = peekNextNodeRef();
        collectObject(pageIds, objectStack, ref6b);

        final IndexListEntry ref7 = peekCursorRef();
        collectObject(pageIds, objectStack, ref7);

        final VersionImpl ref8 = readReferenceInternal();
        collectObject(pageIds, objectStack, ref8);

        final DocumentTypeImpl ref9 = readReferenceUnchecked();
        collectObject(pageIds, objectStack, ref9);

        // Children are collected last, after every reference of the record itself.
        collectChildren(pageIds, objectStack);
    }

    /**
     * First step of serialization: writes the segment id and the three flag bytes, copies the id
     * and options, writes the two strings, steps over the three always-present references and,
     * when present, decodes the metadata reference. The remaining fields are handled by the
     * continuations it pushes, which receive the cursor, start and end of the data-holding record.
     */
    @Override
    public SerializeStack writeInto(Serializer s, SerializeStack stack) throws IOException {
        // The segment id goes first so that readInto can find the segment before it allocates a
        // page.
        s.writeString(getSegmentOfPage().getId());
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);

        int start = Page.readUnsignedShort(data, offset);
        int end = Page.readUnsignedShort(data, offset - 2);

        if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")");
        }

        // the slot only refers to the place where the data is kept
        if (data[start] <= -127) {
            // A first byte of -128 or -127 marks a forward slot. With -128 the target id is a
            // zigzag varlong that follows the marker, taken relative to this object's id. With
            // -127 the id comes from getForwardedId(). Everything after this block, the
            // continuations included, reads the target slot, so slotpage, data, offset, start and
            // end must all be replaced together.
            long p = (data[start] == -128) ? (getObjectId() + zigzagDecode(readVarLong(data, start + 1))) : getForwardedId();
            slotpage = findPage(p);
            data = slotpage.getData();
            slot = slotOf(p);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
        }

        // cursor walks the record from the first flag byte onward.
        int cursor = start;

        byte value = data[cursor];
        cursor++;
        s.writeByte(value);

        // second flag byte
        value = data[cursor];
        cursor++;
        s.writeByte(value);

        // third flag byte, written with bit 3 set
        value = data[cursor];
        // Bit 3 marks the trailing string absent in the output; the last continuation writes
        // nothing for it, so a reader must not expect it.
        value |= (1 << 3);
        cursor++;
        s.writeByte(value);
        
        assert cursor < end;
        // The id varlong is copied byte for byte rather than decoded.
        int len = varLongSizeAt(data, cursor);
        s.writeBytes(data, cursor, len);
        cursor += len;
        
        assert cursor < end;
        // The options varint is copied byte for byte as well.
        len = varIntSizeAt(data, cursor);
        s.writeBytes(data, cursor, len);
        cursor += len;
        
        // First string, present when 0x10 in the second byte is clear; external strings go through
        // writeString with their id, inline ones as length-prefixed bytes.
        if ((data[start + 1] & (1 << 4)) == 0) {
            assert cursor < end;
            len = readVarInt(data, cursor);
            cursor += varIntSize(len);
            assert cursor <= end;
            if (data[cursor] == 0 && len > 0) {
                assert len == 8;
                final long stringId = readStringId(data, cursor);
                writeString(s, getBaseSession(), stringId);
            } else {
                s.writeLengthPrefixedBytes(data, cursor, len);
            }
            cursor += len;
        }
        
        // Second string, present when 8 in the second byte is clear.
        if ((data[start + 1] & (1 << 3)) == 0) {
            assert cursor < end;
            len = readVarInt(data, cursor);
            cursor += varIntSize(len);
            assert cursor <= end;
            if (data[cursor] == 0 && len > 0) {
                assert len == 8;
                final long stringId = readStringId(data, cursor);
                writeString(s, getBaseSession(), stringId);
            } else {
                s.writeLengthPrefixedBytes(data, cursor, len);
            }
            cursor += len;
        }
                
        // The three always-present library and context references are read only to move the
        // cursor; nothing is written for them.
        long packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        
        packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        
        packedLong = readVarLong(data, cursor);
        cursor += varLongSize(packedLong);
        if ((data[start + 2] & (1 << 5)) == 0) { // if (metadata != null)
            packedLong = readVarLong(data, cursor);
            cursor += varLongSize(packedLong);
            // Example: object 700 and stored 6 give delta 3, so the metadata lives at id 703.
            final long id = getObjectId() + zigzagDecode(packedLong);
            final Page page = findPage(id);
            final int slot2 = slotOf(id);
            final PageHashMap metadata = PageHashMap.forPage(page, slot2);
            // The metadata ObjectTypeWriter is pushed above the next step, which starts at the
            // cursor past the metadata reference.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, cursor, stack);
            stack = new ObjectTypeWriter(metadata, stack);
        } else {
            // Without metadata the next step starts at the same cursor.
            stack = new SerializerContinuationMetadataInternal(slotpage, start, end, cursor, stack);
        }

        return stack;
    }

    /**
     * Rebuilds a record from the stream written by writeInto. It reads the segment and flag bytes,
     * reserves one byte per field that will be present, allocates a new page with the record in
     * slot 0, moves this object there and sets the id, options and first two strings. Metadata and
     * later fields are restored by the deserializer continuations it pushes.
     */
    @Override
    public Continuation readInto(final BinaryDeserializer s, Continuation stack) throws IOException {
        String segmentId = s.readString();
        // The segment id written first by writeInto selects where the new page is allocated.
        final AbstractSegment segment = s.getNodeById(segmentId);
        
        // first read the flags into a buffer, then allocate the needed space and copy them over
        final int numflags = 3;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = s.readByte();
        }

        // The deserializer's type system serves as the session that allocates the page.
        final BaseSession session = s.getTypeSystem();

        // size to reserve in the new slot, depending on which fields are present
        int len = 3;
        // One byte each for the id and the options.
        len++;
        len++;
        
        // One byte for each of the first two strings that will be sent, guarded by 0x10 and 8 of
        // the second byte.
        if ((flags[1] & (1 << 4)) == 0) {
            len++;
        }
        
        if ((flags[1] & (1 << 3)) == 0) {
            len++;
        }
        
        // The three always-present references.
        len++;
        len++;
        len++;
        if ((flags[2] & (1 << 5)) == 0) { // if (metadata != null)
            len++;
        }
        
        if ((flags[2] & (1 << 4)) == 0) { // if (permissions != null)
            len++;
        }
        
        // Namebase, first child, last child and index store references.
        len++;
        len++;
        len++;
        len++;
        
        // Encoding string when present, then the settings varint.
        if ((flags[1] & (1 << 5)) == 0) {
            len++;
        }
        
        len++;
        
        // Schema location and schema id strings when present, then the version reference.
        if ((flags[1] & (1 << 2)) == 0) {
            len++;
        }

        if ((flags[1] & (1 << 1)) == 0) {
            len++;
        }
        len++;
        
        // Input encoding, document URI and the 0x80-guarded string, each when present.
        if ((flags[2] & (1 << 6)) == 0) {
            len++;
        }
        
        if ((flags[2] & (1 << 2)) == 0) {
            len++;
        }
        
        if ((flags[1] & (1 << 7)) == 0) {
            len++;
        }

        // Document type reference and content type. No byte is reserved for the trailing string,
        // whose absence bit writeInto always sets. With every optional field present len is 26,
        // and with none it is 16.
        len++;
        len++;
        
        // Rebuilt records always get page type 3, as a non-temporary createNode would.
        final int pagetype = 3;
        final Page page = session.allocateSegment(segment, pagetype);
        final int slot = 0;
        final byte[] data = initOwnerPage(page, len, 5);
        final int offset = slotOffset(data, slot);
        final int start = Page.readUnsignedShort(data, offset);
        
        // The received flags are copied unchanged, so the field walks of the setters match what
        // the stream carries.
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        
        // setLocation must come before any setter, because every setter finds the record through
        // getPage and getSlot.
        setLocation(page, slot);

        // pushOwner is undone by popOwner in the last deserialization step.
        s.pushOwner(this);

        final long value = s.readLong();
        // Raw setters are used, so no lock is taken while rebuilding.
        setIdInternalRaw(value);
        
        final int value1 = s.readInt();
        setOptionsRaw(value1);
        
        // The first string is written into the one byte reserved for it, which the setter resizes
        // as needed.
        if ((flags[1] & (1 << 4)) == 0) {
            final String value2 = s.readString();
            setDescriptionUnchecked(value2);
        }

        if ((flags[1] & (1 << 3)) == 0) {
            final String value2 = s.readString();
            storeStringUnchecked(value2);
        }

        if ((flags[2] & (1 << 5)) == 0) { // if (metadata != null)
            // A code of -128 means no object. Any other code creates an empty PageHashMap of that
            // code and pushes a SerializedStackEntry above the continuation. Its data is therefore
            // read before the continuation assigns it.
            final int code = s.readByte();
            if (code == -128) {
                stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
            } else {
                final PageHashMap metadata = PageHashMap.bindPage(null, 0, code);
                stack = new DeserializerContinuationMetadataInternal(metadata, flags, stack);
                stack = new SerializedStackEntry(metadata, stack);
            }
        } else {
            stack = new DeserializerContinuationMetadataInternal(null, flags, stack);
        }

        return stack;
    }

    // Static accessors used by the inner continuation classes.
    public static long readPackedLong(final byte[] data, final int offset) {
        // Static wrapper over an inherited helper so the inner continuation classes can reach it
        // by this name; it reads a varlong.
        return readVarLong(data, offset);
    }

    public static int packedLongSize(final long value) {
        return varLongSize(value);
    }

    public static long unpackZigZag(final long value) {
        // Zigzag decode: 6 becomes 3 and 7 becomes -4.
        return zigzagDecode(value);
    }
    
    public static Page pageOf(final SchemaDocumentRecord instance, final long id) {
        // findPage on the given record, used by the metadata step to locate the permissions
        // object.
        return instance.findPage(id);
    }
    
    public static int slotOfId(final long id) {
        return DocumentNode.slotOf(id);
    }
    
    public static long readPackedLongB(final byte[] data, final int offset) {
        // The B to G varlong readers and the packedLongSize variants all wrap readVarLong or
        // varLongSize; each is used at one point of the serializer chain.
        return readVarLong(data, offset);
    }

    public static int packedLongSizeC(final long value) {
        return varLongSize(value);
    }

    public static long readPackedLongC(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static long readPackedLongD(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeD(final long value) {
        return varLongSize(value);
    }

    public static long readPackedLongE(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeE(final long value) {
        return varLongSize(value);
    }
   
    public static Page pageOfB(final SchemaDocumentRecord instance, final long id) {
        return instance.findPage(id);
    }
     
    public static int slotOfB(final long id) {
        return DocumentNode.slotOf(id);
    }
     
    public static int readInt(final byte[] data, final int offset) {
        // Reads a varint value, unlike readInt2 and readInt8, which return sizes.
        return readVarInt(data, offset);
    }

    public static int intSize(final int value) {
        return varIntSize(value);
    }

    public static long readId(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId(Serializer s, BaseSession session, long stringId) throws IOException {
        // Sends an external string to the serializer by its id through the inherited writeString;
        // writeId2 to writeId6 do the same.
        writeString(s, session, stringId);
    }

    public static int readInt2(final byte[] data, final int offset) {
        // Returns the byte size of the varint at offset, not its value; the last serializer step
        // uses it to copy the settings varint raw.
        return varIntSizeAt(data, offset);
    }

    public static int readInt3(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize2(final int value) {
        return varIntSize(value);
    }

    public static long readId2(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId2(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt4(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize3(final int value) {
        return varIntSize(value);
    }

    public static long readId3(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId3(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static long readPackedLongF(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeF(final long value) {
        return varLongSize(value);
    }

    public static int readInt5(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize4(final int value) {
        return varIntSize(value);
    }

    public static long readId4(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId4(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt6(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize5(final int value) {
        return varIntSize(value);
    }

    public static long readId5(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId5(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static int readInt7(final byte[] data, final int offset) {
        return readVarInt(data, offset);
    }

    public static int intSize6(final int value) {
        return varIntSize(value);
    }

    public static long readId6(byte[] data, int offset) {
        return readStringId(data, offset);
    }

    public static void writeId6(Serializer s, BaseSession session, long stringId) throws IOException {
        writeString(s, session, stringId);
    }

    public static long readPackedLongG(final byte[] data, final int offset) {
        return readVarLong(data, offset);
    }

    public static int packedLongSizeG(final long value) {
        return varLongSize(value);
    }

    public static int readInt8(final byte[] data, final int offset) {
        // Also a size, not a value: the last serializer step uses it to copy the content type
        // varint raw.
        return varIntSizeAt(data, offset);
    }
    
    public static void writeTo(SchemaDocumentRecord inst, Serializer s) throws IOException {
        // Writes the attributes after the slot fields.
        inst.writeAttributes(s);
    }

    public static void setIndexHead(SchemaDocumentRecord inst, PageHashMap v) {
        // Stores the object in the metadata reference through putRefD.
        inst.putRefD(v);
    }

    public static void setPermissions(SchemaDocumentRecord inst, IndexListEntry v) {
        // Stores the object in the index store reference through applyReference.
        inst.applyReference(v);
    }

    public static void setName(SchemaDocumentRecord inst, String v) {
        // Writes the encoding string field.
        inst.storeString(v);
    }

    public static void setTypeCode(SchemaDocumentRecord inst, int v) {
        // Writes the settings varint.
        inst.storeInt(v);
    }

    public static void setOwner(SchemaDocumentRecord inst, String v) {
        // Writes the schema location string.
        inst.setStringInternal(v);
    }

    public static void setGroup(SchemaDocumentRecord inst, String v) {
        // Writes the schema id string.
        inst.setTextInternal(v);
    }

    public static void setAlias(SchemaDocumentRecord inst, String v) {
        // Writes the input encoding string.
        inst.writeAltStringInternal(v);
    }

    public static void setComment(SchemaDocumentRecord inst, String v) {
        // Writes the document URI string.
        inst.setDocumentUriUnchecked(v);
    }

    public static void setLabel(SchemaDocumentRecord inst, String v) {
        // Writes the string guarded by 0x80 in the second flag byte.
        inst.setNullableStringUnchecked(v);
    }

    public static void setFlagValue(SchemaDocumentRecord inst, int v) {
        // Writes the content type varint.
        inst.setContentType(v);
    }

    public static void readFrom(SchemaDocumentRecord inst, BinaryDeserializer s) throws IOException {
        // Reads back the attributes that writeTo wrote.
        inst.readAttributes(s);
    }

}
