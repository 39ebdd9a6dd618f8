package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Fixed-layout persistent record in a page slot: three header bytes, then optional name string
 * (present unless header byte 1 has bit 0x40), optional description string (present unless bit
 * 0x80), a relative reference to the index, a relative reference to the DOM context, a varint of
 * options, and a relative reference to the spec list head. Every accessor recomputes field offsets
 * by skipping the earlier fields, so the field order here is the on-disk format.
 */
public abstract class PathValueIndexRecord
extends NodeIndexPage
{

// constructors:

  public PathValueIndexRecord(Page page, int slot)
  {
    super(page, slot);
  }

  /**
   * Allocates and initialises a new record on the owner's page. The byte length is computed before
   * allocation because the record cannot grow during this method; every later field starts where
   * the earlier ones end.
   */
  public static PathValueIndex create(ContainerNode owner, int type, String name, int options)
  {
    BaseSession session=owner.getBaseSession();
    // Three header bytes come first; the name, if any, follows at offset 3.
    int len=3;
    int offsetName=len;
    int lengthName=0;
    boolean bigName=false;
    int offsetlengthName=len;
    if (name!=null)
    {
      lengthName=Page.getUtf8Length(name);
      // Names longer than a third of the page are stored out of line and the slot keeps only an
      // 8-byte string id. With a 4096-byte page, a 1400-byte name becomes 1 length byte plus 8 id
      // bytes.
      if (lengthName > (session.getPageSize()/3))
      {
        bigName=true;
        lengthName=8;
      }
      len+=varIntSize(lengthName);
      offsetName=len;
      len+=lengthName;
    }
    int offsetDescription=len;
    // The two references and the spec list head each reserve one byte, enough for the encoded
    // value 0 (null); options takes as many bytes as its varint needs.
    int offsetIndexImpl=len;
    len+=1;
    int offsetDomContext=len;
    len+=1;
    int offsetOptions=len;
    len+=varIntSize(options);
    int offsetSpecListHead=len;
    len+=1;
    long slotId=allocate(session, owner.getPageNumber(), len);
    Page page=getPageOf(session,slotId);
    int slot=slotOf(slotId);
    byte[] data=page.getDataForWrite();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data,offset);
    data[start]=(byte)0;
    // The type is masked to seven bits, so byte 0 of a new record is 0 to 127 and is never read as
    // the -128 or -127 forwarding marker.
    data[start]|=((type&0x7f)<<(0));
    // Header byte 1 starts with both 0x40 and 0x80 clear; the lines below set 0x40 for a missing
    // name and always set 0x80, so a new record has no description.
    data[start+1]=(byte)63;
    data[start+2]=(byte)255;
    if (name==null)
    {
      data[start+1]|=0x40;
    }
    else
    {
      // The length varint is written before the name bytes, so readers can skip the field with
      // varIntSizeAt plus the stored length.
      writeVarInt(data,start+offsetlengthName,lengthName);
      if (bigName)
      {
        long ownerId=owner.getPageNumber();
        long stringId=createString(session,ownerId,name);
        // createString can change the page's writable buffer, so the array is fetched again before
        // the string id is written into it.
        data=page.getDataForWrite();
        writeStringId(data,start+offsetName,stringId);
      }
      else
      {
        Page.writeString(data,start+offsetName,name);
      }
    }
    // The description bit is set after the name is written, so the description is absent until
    // setDescription stores one.
    data[start+1]|=0x80;
    writeVarInt(data,start+offsetOptions,options);
    return new PathValueIndex(page,slot);
  }

// getting references to my container objects:

  @Override
  public ContainerNode getStoredLibraryNode()
  {
    long id=getOwnerId();
    Page page=getBaseSession().getPage(id);
    // The owner node is loaded from slot 0 of the owner's page.
    return ContainerNode.loadNode(page,0);
  }

// field type: String
// record field name: name

  private String readStringValue()
  {
    // Flushes pending session work before the bytes are read, so the read sees the latest state.
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    // The slot entry holds the record start at offset and its end in the two bytes before it.
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      // A slot whose end is not past its start holds no record, so the object is reported as dead.
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    // A first header byte of -128 or -127 marks a forwarded record. -128 stores the target as a
    // zigzag varint offset from this object's id right after the byte; -127 uses
    // getForwardedId(). All later offsets then refer to the target slot.
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      // The slot-count word at offset 27 of the page bounds the slot index of the forwarding
      // target.
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    // A null name has no bytes at all, so null is returned before any length is read.
    if ((data[start+1]&0x40)!=0) 
    return null;
    int fs=start;
    fs+=3;
    assert fs<end;
    int stringlength=readVarInt(data,fs);
    fs+=varIntSize(stringlength);
    int stringend=fs+stringlength;
    assert fs<=end;
    assert stringend<=end;
    // An out-of-line string is stored as a length of 8 whose first byte is 0; an inline UTF-8
    // string never starts with a zero byte, so that byte tells the two apart. An empty inline
    // string has stringend equal to fs and is decoded directly.
    if (data[fs]==0 && stringend>fs)
    {
      assert stringend-fs==8;
      long stringId=readStringId(data,fs);
      return readString(getBaseSession(), stringId);
    }
    else
    {
      return Page.decodeString(data,fs,stringend);
    }
  }

  @Override
  public String getStoredName()
  {
    pin();
    return readStringValue();
  }

  /**
   * Rewrites the name field in place. It shrinks or grows the slot by the change in field size,
   * then writes the length varint and either the inline bytes or an out-of-line string id. An old
   * out-of-line string is reused with appendString or freed, so its storage does not leak.
   */
  private void writeStringValue(String value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      // The write goes to the forwarding target, so that page's buffer is fetched for write.
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    long wasBigString=0;
    if ((data[start+1]&0x40)!=0)
    {
      // Clearing the null bit here means the field had no bytes; oldlen stays 0 and fo is set
      // further down.
      data[start+1]&=~(0x40);
    }
    else
    {
      int fs=start;
      fs+=3;
      fo=fs;
      assert fo<end;
      int stringlength=readVarInt(data,fo);
      int stringlengthlength=varIntSize(stringlength);
      int stringstart=fo+stringlengthlength;
      oldlen=stringlengthlength+stringlength;
      assert stringlength>=0;
      assert stringstart<=end;
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        wasBigString=readStringId(data,stringstart);
      }
    }
    if (value==null)
    {
      data[start+1]|=(0x40);
      if (oldlen!=0)
      {
        // A non-null old value is cut out entirely, so later fields move back by oldlen bytes.
        removeBytes(data,slot,fo,oldlen);
      }
      if (wasBigString!=0)
      {
        // wasBigString was read before the bytes were cut, so the out-of-line string can still be
        // freed after removeBytes.
        freeString(getBaseSession(),getOwnerId(),wasBigString);
      }
    }
    else
    {
      // fo is 0 only when the name was absent, because a present field always starts at start+3 or
      // later. The offset is then taken as start+3, where a name begins.
      if (fo==0)
      {
        int fs=start;
        fs+=3;
        fo=fs;
      }
      int len=Page.getUtf8Length(value);
      boolean bigString=false;
      if (len > (getPageSize()/3))
      {
        bigString=true;
        len=8;
      }
      int stringlength=len;
      int stringlengthlength=varIntSize(stringlength);
      len+=stringlengthlength;
      // Shrinking cuts bytes at the field start, and the new varint and bytes are then written
      // over what remains. If both length varints take one byte, replacing a 10-byte name with a
      // 4-byte one takes the field from 11 to 5 bytes, so 6 bytes are removed.
      if (len<oldlen)
      {
        removeBytes(data,slot,fo,oldlen-len);
      }
      else if (len>oldlen)
      {
        // When makeRoom returns true the record may have been moved or forwarded, so page, slot
        // and start are found again. The field offset is carried over as a distance from start,
        // which the move keeps.
        if (makeRoom(data,slot,fo,len-oldlen))
        {
          int relative=fo-start;
          slotpage=getPage();
          data=slotpage.getDataForWrite();
          slot=getSlot();
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          if (end<=start)
          {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
          }
          if (data[start]<=-127)
          {
            long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
            slotpage=findPage(refps);
            data=slotpage.getDataForWrite();
            slot=slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27):slot;
            offset=slotOffset(data, slot);
            start=Page.readUnsignedShort(data, offset);
            end=Page.readUnsignedShort(data, offset-2);
            assert end>start;
          }
          fo=start+relative;
        }
      }
      // The length varint goes at fo, and the inline bytes or the 8-byte id follow it. When
      // makeRoom returned false, the earlier data, slot and fo are still the ones written to.
      writeVarInt(data,fo,stringlength);
      fo+=stringlengthlength;
      if (bigString)
      {
        // An old out-of-line string is overwritten through appendString, which keeps its existing
        // id. The id bytes already in the slot stay valid, so only a new string needs
        // writeStringId.
        if (wasBigString!=0)
        appendString(getBaseSession(),getOwnerId(),wasBigString,value); else
        {
          long stringId=createString(getBaseSession(),getOwnerId(),value);
          // The writable buffer is fetched again because createString may have replaced it.
          writeStringId(slotpage.getDataForWrite(),fo,stringId);
        }
      }
      else
      {
        if (wasBigString!=0)
        {
          freeString(getBaseSession(),getOwnerId(),wasBigString);
          // freeString may change the page buffer; the array is refreshed before the inline bytes
          // are written.
          data=slotpage.getDataForWrite();
        }
        Page.writeString(data,fo,value);
      }
    }
  }

  @Override
  public void setStoredName(String value)
  {
    // The cached state is released before the write, because the getters pin it.
    unpin();
    writeStringValue(value);
  }

  /**
   * Writes without calling unpin. readInto uses it on a record it has just allocated.
   */
  private void storeStringValue(String value)
  {
    writeStringValue(value);
  }

// field type: String
// record field name: description

  private String readDescription()
  {
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    if ((data[start+1]&0x80)!=0) 
    return null;
    int fs=start;
    fs+=3;
    // The description follows the name, so a present name is skipped with its varint length plus
    // its bytes.
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    assert fs<end;
    int stringlength=readVarInt(data,fs);
    fs+=varIntSize(stringlength);
    int stringend=fs+stringlength;
    assert fs<=end;
    assert stringend<=end;
    if (data[fs]==0 && stringend>fs)
    {
      assert stringend-fs==8;
      long stringId=readStringId(data,fs);
      return readString(getBaseSession(), stringId);
    }
    else
    {
      return Page.decodeString(data,fs,stringend);
    }
  }

  public String getDescription()
  {
    pin();
    return readDescription();
  }

  /**
   * Same procedure as writeStringValue, for the description field, which sits after the name and
   * uses null bit 0x80.
   */
  private void writeDescription(String value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    long wasBigString=0;
    if ((data[start+1]&0x80)!=0)
    {
      data[start+1]&=~(0x80);
    }
    else
    {
      int fs=start;
      fs+=3;
      if ((data[start+1]&0x40)==0) 
      fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
      fo=fs;
      assert fo<end;
      int stringlength=readVarInt(data,fo);
      int stringlengthlength=varIntSize(stringlength);
      int stringstart=fo+stringlengthlength;
      oldlen=stringlengthlength+stringlength;
      assert stringlength>=0;
      assert stringstart<=end;
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        wasBigString=readStringId(data,stringstart);
      }
    }
    if (value==null)
    {
      data[start+1]|=(0x80);
      if (oldlen!=0)
      {
        removeBytes(data,slot,fo,oldlen);
      }
      if (wasBigString!=0)
      {
        freeString(getBaseSession(),getOwnerId(),wasBigString);
      }
    }
    else
    {
      // As in writeStringValue, an fo of 0 marks an absent description. Its offset is found by
      // skipping the name when bit 0x40 is clear.
      if (fo==0)
      {
        int fs=start;
        fs+=3;
        if ((data[start+1]&0x40)==0) 
        fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
        fo=fs;
      }
      int len=Page.getUtf8Length(value);
      boolean bigString=false;
      if (len > (getPageSize()/3))
      {
        bigString=true;
        len=8;
      }
      int stringlength=len;
      int stringlengthlength=varIntSize(stringlength);
      len+=stringlengthlength;
      if (len<oldlen)
      {
        removeBytes(data,slot,fo,oldlen-len);
      }
      else if (len>oldlen)
      {
        if (makeRoom(data,slot,fo,len-oldlen))
        {
          int relative=fo-start;
          slotpage=getPage();
          data=slotpage.getDataForWrite();
          slot=getSlot();
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          if (end<=start)
          {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
          }
          if (data[start]<=-127)
          {
            long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
            slotpage=findPage(refps);
            data=slotpage.getDataForWrite();
            slot=slotOf(refps);
            assert slot < Page.readUnsignedShort(data, 27):slot;
            offset=slotOffset(data, slot);
            start=Page.readUnsignedShort(data, offset);
            end=Page.readUnsignedShort(data, offset-2);
            assert end>start;
          }
          fo=start+relative;
        }
      }
      writeVarInt(data,fo,stringlength);
      fo+=stringlengthlength;
      if (bigString)
      {
        if (wasBigString!=0)
        appendString(getBaseSession(),getOwnerId(),wasBigString,value); else
        {
          long stringId=createString(getBaseSession(),getOwnerId(),value);
          writeStringId(slotpage.getDataForWrite(),fo,stringId);
        }
      }
      else
      {
        if (wasBigString!=0)
        {
          freeString(getBaseSession(),getOwnerId(),wasBigString);
          data=slotpage.getDataForWrite();
        }
        Page.writeString(data,fo,value);
      }
    }
  }

  public void setDescription(String value)
  {
    unpin();
    writeDescription(value);
  }

  /**
   * Writes without calling unpin. readInto uses it on a record it has just allocated.
   */
  private void storeDescription(String value)
  {
    writeDescription(value);
  }

// field type: Reference
// record field name: index

  private KeyIndex readReference()
  {
    return resolveReference(0);
  }

  /**
   * lockType is passed to getDataWithLock on the target page. primaryIndex uses 0 and
   * secondaryIndex uses 2, so the same stored reference can be resolved under different locks.
   */
  private KeyIndex resolveReference(int lockType)
  {
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    // When name and description are present, each is skipped by its length varint plus its byte
    // count to reach the index reference.
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    assert fs<end;
    long encoded=readVarLong(data,fs);
    // An encoded value of 0 means null. A real reference never encodes to 0 because its offset to
    // this object is asserted non-zero when it is written.
    if (encoded==0)
    {
      return null;
    }
    else
    {
      // References are stored as the zigzag varint of (target id - this id). An offset of -3
      // zigzag-encodes to 5, so a nearby target takes a single byte.
      long id=getObjectId()+zigzagDecode(encoded);
      Page idpage=findPage(id);
      int idslot=slotOf(id);
      // The returned array is not used. The call is made for the lockType lock on the target page
      // before the KeyIndex is built.
      idpage.getDataWithLock(lockType);
      return KeyIndex.forPage(idpage,idslot);
    }
  }

  @Override
  public KeyIndex primaryIndex()
  {
    pin();
    return readReference();
  }

  /**
   * Reads without calling pin. collectReferences uses it.
   */
  private KeyIndex readReferenceDirect()
  {
    return readReference();
  }

  @Override
  public KeyIndex secondaryIndex()
  {
    // Unlike primaryIndex, this does not call pin before reading.
    return resolveReference(2);
  }

  private void writeReference(KeyIndex value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    fo=fs;
    assert fo<end;
    // The old reference width is measured on the bytes, so the slot can be resized exactly when
    // the new encoding is longer or shorter.
    oldlen=varLongSizeAt(data,fo);
    long encoded;
    if (value==null)
    {
      encoded=0;
    }
    else
    {
      // The stored value is relative to this record's id. A target id 2 above this one gives an
      // off of 2, which zigzag-encodes to 4.
      long off=value.getObjectId()-getObjectId();
      // A record cannot refer to itself; offset 0 would be read back as null.
      assert off!=0:off;
      encoded=zigzagEncode(off);
    }
    // A change in encoded width resizes the slot. An equal width is overwritten in place.
    int len=varLongSize(encoded);
    if (len<oldlen)
    {
      removeBytes(data,slot,fo,oldlen-len);
    }
    else if (len>oldlen)
    {
      if (makeRoom(data,slot,fo,len-oldlen))
      {
        int relative=fo-start;
        slotpage=getPage();
        data=slotpage.getDataForWrite();
        slot=getSlot();
        offset=slotOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
          slotpage=findPage(refps);
          data=slotpage.getDataForWrite();
          slot=slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 27):slot;
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        }
        fo=start+relative;
      }
    }
    writeVarLong(data,fo,encoded);
  }

  @Override
  public void setIndex(KeyIndex value)
  {
    unpin();
    writeReference(value);
  }

// field type: Reference
// record field name: domContext

  private ContainerNode readNode()
  {
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    // The DOM context comes after the index reference, which is skipped by its varlong width.
    fs+=varLongSizeAt(data,fs);
    assert fs<end;
    long encoded=readVarLong(data,fs);
    if (encoded==0)
    {
      return null;
    }
    else
    {
      long id=getObjectId()+zigzagDecode(encoded);
      Page idpage=findPage(id);
      int idslot=slotOf(id);
      return ContainerNode.loadNode(idpage,idslot);
    }
  }

  @Override
  public ContainerNode getOwnerDocument()
  {
    pin();
    return readNode();
  }

  /**
   * Reads without calling pin. collectReferences uses it.
   */
  private ContainerNode readNodeDirect()
  {
    return readNode();
  }

  private void writeNode(ContainerNode value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    // The index reference is skipped by its varlong width, so fo lands on the DOM context.
    fs+=varLongSizeAt(data,fs);
    fo=fs;
    assert fo<end;
    oldlen=varLongSizeAt(data,fo);
    long encoded;
    if (value==null)
    {
      encoded=0;
    }
    else
    {
      long off=value.getObjectId()-getObjectId();
      assert off!=0:off;
      encoded=zigzagEncode(off);
    }
    int len=varLongSize(encoded);
    if (len<oldlen)
    {
      removeBytes(data,slot,fo,oldlen-len);
    }
    else if (len>oldlen)
    {
      if (makeRoom(data,slot,fo,len-oldlen))
      {
        int relative=fo-start;
        slotpage=getPage();
        data=slotpage.getDataForWrite();
        slot=getSlot();
        offset=slotOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
          slotpage=findPage(refps);
          data=slotpage.getDataForWrite();
          slot=slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 27):slot;
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        }
        fo=start+relative;
      }
    }
    writeVarLong(data,fo,encoded);
  }

  @Override
  public void setOwnerDocument(ContainerNode value)
  {
    unpin();
    writeNode(value);
  }

// field type: int
// record field name: options

  private int readInt()
  {
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    fs+=varLongSizeAt(data,fs);
    // Options come after both references; each reference is skipped by its own varlong width.
    fs+=varLongSizeAt(data,fs);
    assert fs<end;
    return readVarInt(data,fs);
  }

  @Override
  public int readOptions()
  {
    pin();
    return readInt();
  }

  private void writeInt(int value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    fs+=varLongSizeAt(data,fs);
    fs+=varLongSizeAt(data,fs);
    fo=fs;
    assert fo<end;
    // oldlen is the width of the stored varint. The slot is resized only when the new value needs
    // more or fewer bytes.
    oldlen=varIntSizeAt(data,fo);
    int len=varIntSize(value);
    if (len<oldlen)
    {
      removeBytes(data,slot,fo,oldlen-len);
    }
    else if (len>oldlen)
    {
      if (makeRoom(data,slot,fo,len-oldlen))
      {
        int relative=fo-start;
        slotpage=getPage();
        data=slotpage.getDataForWrite();
        slot=getSlot();
        offset=slotOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
          slotpage=findPage(refps);
          data=slotpage.getDataForWrite();
          slot=slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 27):slot;
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        }
        fo=start+relative;
      }
    }
    // Options are written as a plain varint with no zigzag step, unlike the reference fields.
    writeVarInt(data,fo,value);
  }

  /**
   * Writes without calling unpin. readInto uses it on a record it has just allocated.
   */
  private void storeInt(int value)
  {
    writeInt(value);
  }

// field type: Reference
// record field name: specListHead

  private StoredPathStep readValue()
  {
    flushSession();
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    fs+=varLongSizeAt(data,fs);
    fs+=varLongSizeAt(data,fs);
    // The spec list head is the last field, after the options varint.
    fs+=varIntSizeAt(data,fs);
    assert fs<end;
    long encoded=readVarLong(data,fs);
    if (encoded==0)
    {
      return null;
    }
    else
    {
      long id=getObjectId()+zigzagDecode(encoded);
      Page idpage=findPage(id);
      int idslot=slotOf(id);
      return StoredPathStep.createNodeRef(idpage,idslot);
    }
  }

  public StoredPathStep getValue()
  {
    pin();
    return readValue();
  }

  /**
   * Reads without calling pin. collectReferences uses it.
   */
  private StoredPathStep readValueDirect()
  {
    return readValue();
  }

  private void writeValue(StoredPathStep value)
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getDataForWrite();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getDataForWrite();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int oldlen=0;
    int fo=0;
    int fs=start;
    fs+=3;
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    fs+=varLongSizeAt(data,fs);
    fs+=varLongSizeAt(data,fs);
    // The options varint is skipped to reach the spec list head, the last field.
    fs+=varIntSizeAt(data,fs);
    fo=fs;
    assert fo<end;
    oldlen=varLongSizeAt(data,fo);
    long encoded;
    if (value==null)
    {
      encoded=0;
    }
    else
    {
      long off=value.getObjectId()-getObjectId();
      assert off!=0:off;
      encoded=zigzagEncode(off);
    }
    int len=varLongSize(encoded);
    if (len<oldlen)
    {
      removeBytes(data,slot,fo,oldlen-len);
    }
    else if (len>oldlen)
    {
      if (makeRoom(data,slot,fo,len-oldlen))
      {
        int relative=fo-start;
        slotpage=getPage();
        data=slotpage.getDataForWrite();
        slot=getSlot();
        offset=slotOffset(data, slot);
        start=Page.readUnsignedShort(data, offset);
        end=Page.readUnsignedShort(data, offset-2);
        if (end<=start)
        {
          throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
        }
        if (data[start]<=-127)
        {
          long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
          slotpage=findPage(refps);
          data=slotpage.getDataForWrite();
          slot=slotOf(refps);
          assert slot < Page.readUnsignedShort(data, 27):slot;
          offset=slotOffset(data, slot);
          start=Page.readUnsignedShort(data, offset);
          end=Page.readUnsignedShort(data, offset-2);
          assert end>start;
        }
        fo=start+relative;
      }
    }
    writeVarLong(data,fo,encoded);
  }

  public void setValue(StoredPathStep value)
  {
    unpin();
    writeValue(value);
  }

  private void storeValue(StoredPathStep value)
  {
    writeValue(value);
  }

// deallocator

  @Override
  public void beforeDelete()
  {
    // Frees the out-of-line name and description strings before the record is deleted. Inline
    // strings need no separate freeing, and the three references are not followed here. The record
    // is only read, so getData is used rather than getDataForWrite.
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start+3;
    if ((data[start+1]&0x40)==0)
    {
      int stringstart=fs;
      assert fs<end;
      int stringlength=readVarInt(data,fs);
      stringstart+=varIntSize(stringlength);
      assert stringstart<=end;
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        long stringId=readStringId(data,stringstart);
        freeString(getBaseSession(),getOwnerId(),stringId);
      }
    }
    // The name is skipped only after its out-of-line string has been freed, so fs points at the
    // description.
    if ((data[start+1]&0x40)==0) 
    fs+=varIntSizeAt(data,fs)+readVarInt(data,fs);
    if ((data[start+1]&0x80)==0)
    {
      int stringstart=fs;
      assert fs<end;
      int stringlength=readVarInt(data,fs);
      stringstart+=varIntSize(stringlength);
      assert stringstart<=end;
      if (data[stringstart]==0 && stringlength>0)
      {
        assert stringlength==8:stringlength;
        long stringId=readStringId(data,stringstart);
        freeString(getBaseSession(),getOwnerId(),stringId);
      }
    }
  }

// serialization

  @Override
  public SerializeStack writeInto(Serializer serializer, SerializeStack stack) throws IOException
  {
    Page slotpage=getPage();
    byte[] data=slotpage.getData();
    int slot=getSlot();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data, offset);
    int end=Page.readUnsignedShort(data, offset-2);
    if (end<=start)
    {
      throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName()+"("+getPageNumber()+", "+getSlot()+")");
    }
    if (data[start]<=-127)
    {
      long refps=(data[start]==-128?(getObjectId()+zigzagDecode(readVarLong(data,start+1))):getForwardedId());
      slotpage=findPage(refps);
      data=slotpage.getData();
      slot=slotOf(refps);
      assert slot < Page.readUnsignedShort(data, 27):slot;
      offset=slotOffset(data, slot);
      start=Page.readUnsignedShort(data, offset);
      end=Page.readUnsignedShort(data, offset-2);
      assert end>start;
    }
    int fs=start;
    // The three raw header bytes are written first, so readInto can decide which optional strings
    // follow.
    int header0=data[fs];
    // After a forward, start points at the target slot, so these are the target's header bytes and
    // not the forwarding marker.
    serializer.writeByte((byte)header0);
    fs+=1;
    int header1=data[fs];
    serializer.writeByte((byte)header1);
    fs+=1;
    int header2=data[fs];
    serializer.writeByte((byte)header2);
    fs+=1;
    if ((data[start+1]&0x40)==0)
    {
      assert fs<end;
      int len=readVarInt(data,fs);
      fs+=varIntSize(len);
      assert fs<=end;
      if (data[fs]==0 && len>0)
      {
        assert len==8;
        long stringId=readStringId(data,fs);
        // readInto reads both branches back with readString, whether the slot held inline bytes or
        // a string id.
        writeString(serializer,getBaseSession(),stringId);
      }
      else
      {
        serializer.writeLengthPrefixedBytes(data,fs,len);
      }
      // The slot holds len bytes in both cases, 8 for a string id, so fs moves past the field the
      // same way.
      fs+=len;
    }
    if ((data[start+1]&0x80)==0)
    {
      assert fs<end;
      int len=readVarInt(data,fs);
      fs+=varIntSize(len);
      assert fs<=end;
      if (data[fs]==0 && len>0)
      {
        assert len==8;
        long stringId=readStringId(data,fs);
        writeString(serializer,getBaseSession(),stringId);
      }
      else
      {
        serializer.writeLengthPrefixedBytes(data,fs,len);
      }
      fs+=len;
    }
    // The index and DOM context references are skipped, not serialized; only options and the spec
    // list head are emitted.
    long encoded=readVarLong(data,fs);
    fs+=varLongSize(encoded);
    long encoded1=readVarLong(data,fs);
    fs+=varLongSize(encoded1);
    assert fs<end;
    int len=varIntSizeAt(data,fs);
    // Options are copied as their raw varint bytes, and readInto reads them with readInt.
    serializer.writeBytes(data,fs,len);
    fs+=len;
    long encoded2=readVarLong(data,fs);
    fs+=varLongSize(encoded2);
    StoredPathStep value3;
    // An encoded value of 0 is a null spec list head, as in readValue.
    if (encoded2==0)
    {
      value3=null;
    }
    else
    {
      long id=getObjectId()+zigzagDecode(encoded2);
      Page idpage=findPage(id);
      int idslot=slotOf(id);
      value3=StoredPathStep.createNodeRef(idpage,idslot);
    }
    // Continuations run last pushed first: the spec list head object is written first, then the
    // extra data is written by the continuation.
    stack=new SerializerContinuationSpecListHead(slotpage,start,end,fs,stack);
    stack=new ObjectTypeWriter(value3, stack);
    return stack;
  }

  @Override
  public Continuation readInto(BinaryDeserializer deserializer, Continuation stack) throws IOException
  {
    // The three header bytes come first in the stream, as writeInto emits them.
    int numflags=3;
    byte[] flags=new byte[numflags];
    for (int i=0;i<numflags;i++)
    {
      flags[i]=deserializer.readByte();
    }
    BaseSession session=deserializer.getTypeSystem();
    // The record is allocated at a minimal size: one byte per present string, one for each
    // reference, one for options. The store methods below grow the slot with makeRoom as the real
    // values arrive.
    int len=3;
    if ((flags[1]&0x40)==0) 
    len++;
    if ((flags[1]&0x80)==0) 
    len++;
    len+=1;
    len+=1;
    len+=1;
    len+=1;
    PersistentObject owner=deserializer.peekOwner();
    long slotId=allocate(session,owner.getPageNumber(),len);
    Page page=getPageOf(session,slotId);
    int slot=slotOf(slotId);
    byte[] data=page.getDataForWrite();
    int offset=slotOffset(data, slot);
    int start=Page.readUnsignedShort(data,offset);
    // The stream's header bytes are copied unchanged, so the null bits for name and description
    // match the fields the stores below write.
    for (int i=0;i<numflags;i++)
    {
      data[start+i]=flags[i];
    }
    // The location must be set before the store methods run, because they locate the record with
    // getPage and getSlot.
    setLocation(page, slot);
    // The stores follow the order in which writeInto emits the fields: name, description, options,
    // then the spec list head.
    if ((flags[1]&0x40)==0)
    {
      String value=deserializer.readString();
      storeStringValue(value);
    }
    if ((flags[1]&0x80)==0)
    {
      String value=deserializer.readString();
      storeDescription(value);
    }
    int value=deserializer.readInt();
    storeInt(value);
    // A type byte of -128 marks a null spec list head; otherwise an empty StoredPathStep of that type is
    // created, filled from the stream, and then stored by the continuation.
    int type=deserializer.readByte();
    if (type==-128)
    stack=new DeserializerContinuationSpecListHead(null,flags,stack);
    else
    {
      StoredPathStep value1=StoredPathStep.createTypedNodeRef(null,0,type);
      stack=new DeserializerContinuationSpecListHead(value1,flags,stack);
      // SerializedStackEntry is pushed last, so it runs first and fills value1 from the stream
      // before DeserializerContinuationSpecListHead stores it.
      stack=new SerializedStackEntry(value1,stack);
    }
    return stack;
  }

// scan

  @Override
  public void collectReferences(Set<Long> seen, Collection<PersistentObject> todo)
  {
    // Uses the direct readers so the scan does not pin this object.
    KeyIndex object=readReferenceDirect();
    collectObject(seen,todo,object);
    ContainerNode object1=readNodeDirect();
    collectObject(seen,todo,object1);
    StoredPathStep object2=readValueDirect();
    collectObject(seen,todo,object2);
    collectChildren(seen, todo);
  }

// direct value write, as needed for serialization

  public static void writeValueOf(PathValueIndexRecord x0, StoredPathStep x1)
  {
    // Goes through storeValue, so unlike setValue it does not call unpin.
    x0.storeValue(x1);
  }

// inner classes:

  private class DeserializerContinuationSpecListHead
  extends Continuation
  {

    private final StoredPathStep value;
    private final byte[] flags;

    public DeserializerContinuationSpecListHead(StoredPathStep value, byte[] flags, Continuation stack)
    {
      super(stack);
      this.value=value;
      this.flags=flags;
    }

    @Override
    public Continuation resume(BinaryDeserializer deserializer, Continuation stack) throws IOException
    {
      // The reference can only be stored once the object has been read and has an id, because the
      // stored value is a relative offset.
      if (value!=null)
      writeValueOf(PathValueIndexRecord.this,value);
      // readExtra runs only after the spec list head has been stored. This matches writeInto,
      // where writeExtra follows the spec list head object.
      PathValueIndexRecord.this.readExtra(deserializer);
      return stack;
    }

  }

  private class SerializerContinuationSpecListHead
  extends SerializerContinuation
  {

    public SerializerContinuationSpecListHead(Page slotpage, int start, int end, int fs, SerializeStack next)
    {
      super(slotpage, start, end, fs, next);
    }

    @Override
    public SerializeStack process(Serializer serializer, SerializeStack stack) throws IOException
    {
      slotPage.getData();
      PathValueIndexRecord.this.writeExtra(serializer);
      return stack;
    }

  }

}
