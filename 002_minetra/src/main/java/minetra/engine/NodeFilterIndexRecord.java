/*
 * Stores a node-filter index object as one variable-length record in a page slot. The record holds
 * three flag bytes, three relative references to BtreeKeyIndex records, a required class-name
 * string, an optional name, an optional description and a relative owner reference, in that order.
 * Each accessor first finds the slot, following an overflow or redirect marker to where the record
 * really lives, and then walks the fields in order, so a field's position depends on the lengths
 * and presence bits of every field before it. Public getters pin and setters unpin before they
 * delegate to private read, write or store methods. Strings longer than a quarter page are kept
 * out of line behind an 8-byte id, which the writers, create and beforeDelete allocate, reuse or
 * free.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Declares no fields of its own. Every offset is worked out again on each call from the page and
 * slot bound at construction, so a view stays valid after fields before it change length.
 */
public abstract class NodeFilterIndexRecord extends IndexBase
{
  /**
   * Binds the view to an existing slot without reading it. create and readInto are the paths that
   * lay out new record bytes.
   */
  public NodeFilterIndexRecord( Page page , int slot )
  {
    super( page , slot );
  }

  /**
   * Allocates a new record next to the owner's page and writes the flags and strings. Each
   * reference slot, and the trailing owner slot, gets one byte. The name is written when it is
   * non-null; otherwise bit 5 is set. The description always starts absent (bit 6). Returns a
   * NodeFilterIndex view of the new slot.
   */
  public static NodeFilterIndex create( ContainerNode owner , int Type , String NameInternal , String NodeFilterClassName )
  {
    BaseSession session = owner.getBaseSession();
    // The three flag bytes come first. len counts the record's bytes and starts past them.
    final int numfields = 3;
    int len = numfields;
    // Each of the three references gets one byte here, and each field's offset is the running len
    // before its bytes are added.
    int offsetKeyNodeMap = len; len++;
    int offsetDocumentTimeMap = len; len++;
    int offsetDocumentKeyMap = len; len++;
    int offsetNodeFilterClassName = len;
    int lengthNodeFilterClassName = 0;
    boolean bigNodeFilterClassName = false;
    int offsetlengthNodeFilterClassName = len;
    // Measures the class name in UTF-8 bytes. Above a quarter of the page size it is swapped for
    // an 8-byte id. With a page size of 8192 the limit is 2048, so a 3000-byte name costs its
    // length prefix plus 8.
    lengthNodeFilterClassName = Page.getUtf8Length( NodeFilterClassName );
    if( lengthNodeFilterClassName > ( session.getPageSize( )/4 ) ){
      bigNodeFilterClassName = true;
      lengthNodeFilterClassName = 8;
    }
    // The prefix is sized from the length after capping, so an out-of-line string always records
    // length 8.
    len += varIntSize( lengthNodeFilterClassName );
    offsetNodeFilterClassName = len;
    len += lengthNodeFilterClassName;
    int offsetNameInternal = len;
    int lengthNameInternal = 0;
    boolean bigNameInternal = false;
    int offsetlengthNameInternal = len;
    if( NameInternal != null ){
      // Same sizing as the class name. When NameInternal is null, no length prefix or bytes are
      // reserved for the name.
      lengthNameInternal = Page.getUtf8Length( NameInternal );
      if( lengthNameInternal > ( session.getPageSize( )/4 ) ){
        bigNameInternal = true;
        lengthNameInternal = 8;
      }
      len += varIntSize( lengthNameInternal );
      offsetNameInternal = len;
      len += lengthNameInternal;
    }
    // The description gets no bytes, since create leaves it absent. The single owner byte follows
    // at the same offset. Example: a 10-byte class name whose prefix takes one byte, with a null
    // name, gives 3 + 3 + 1 + 10 + 1 = 18 bytes.
    int offsetDescription = len;
    int offsetDomContext = len; len++;

    // Asks for len bytes near the owner's page. The returned value packs page and slot, which the
    // next two calls split apart.
    long ps = allocate( session , owner.getPageNumber() , len );
    Page page = getPageOf( session , ps );
    int slot = slotOf( ps );
    byte [] data = page.getDataForWrite( );
    int offset = slotOffset( data , slot );
    // The slot table entry gives the record's start offset in the page array.
    int start = Page.readUnsignedShort( data , offset );
    data[start] = 0;
    // Masking with 127 keeps byte 0 between 0 and 127, so a fresh record can never read as the
    // -128 overflow marker or the -127 redirect marker that every accessor tests.
    data[start] |= ( Type&127 ) <<0; // type
    // Bits 5 and 6 of flag byte 1 start clear. They are set below for an absent name and the
    // absent description.
    data[start+1] = 31;
    data[start+2] = -1;
    // The prefix is written even for an out-of-line string, where it holds 8, the size of the
    // stored id.
    writeVarInt( data , start + offsetlengthNodeFilterClassName , lengthNodeFilterClassName );
    if( bigNodeFilterClassName ){
      long ownerId = owner.getPageNumber( );
      // An out-of-line string is stored under the owner's page number, the same owner that
      // getOwnerId gives later readers and writers.
      long stringId = createString( session , ownerId , NodeFilterClassName );
      // The write array is fetched again after createString allocates, so the id goes into
      // whatever array the page now hands out for writing.
      data = page.getDataForWrite( );
      writeStringId( data , start + offsetNodeFilterClassName , stringId );
    }else{
      Page.writeString( data , start + offsetNodeFilterClassName , NodeFilterClassName );
    }

    if( NameInternal == null ){
      data[start+1] |= ( 1<<5 ); // this field can be null
    }else{
      writeVarInt( data , start + offsetlengthNameInternal , lengthNameInternal );
      if( bigNameInternal ){
        long ownerId = owner.getPageNumber( );
        long stringId = createString( session , ownerId , NameInternal );
        data = page.getDataForWrite( );
        writeStringId( data , start + offsetNameInternal , stringId );
      }else{
        Page.writeString( data , start + offsetNameInternal , NameInternal );
      }
    }
    // Bit 6 marks the description absent. setDescription clears it and inserts the field later.
    data[start+1] |= ( 1<<6 ); // this field can be null
    return new NodeFilterIndex( page , slot );
  }

  @Override
  public ContainerNode getStoredLibraryNode( )
  {
    // Loads slot 0 of the page named by getOwnerId. This is separate from the owner reference
    // stored at the end of the record, which getOwnerDocument reads.
    long id = getOwnerId( );
    Page page = getBaseSession( ).getPage( id );
    return ContainerNode.loadNode( page , 0 );
  }

  /**
   * Reads the first reference, the varlong right after the three flag bytes. Zero means null; any
   * other value is decoded as a delta from this object's id.
   */
  private BtreeKeyIndex readFirstRef( )
  {
    // Each read method starts with flushSession. None of the store methods call it.
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    // The short two bytes before the start entry is the record's end. A record with no bytes (end
    // <= start) is reported as OBJECT_DEAD with its class, page and slot.
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        // The overflow target is stored as a zigzag delta right after the marker byte. The
        // redirect case takes its target from getForwardedId instead.
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      // The unsigned short at page byte 27 bounds the slot numbers that this assertion accepts.
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    // Skips the three flag bytes. The reference fields begin at start + 3.
    int pos = start + 3;
    assert( pos < end );
    long orig = readVarLong( data , pos );
    // A stored zero is the null marker, so no object is looked up.
    if( orig == 0 ){
      return null;
    }else{
      long diff = zigzagDecode( orig );
      // The target id is this object's id plus the decoded delta. For this object at 1000 and a
      // decoded delta of -2, the reference resolves to slot 998's id, whose page and slot come
      // from findPage and slotOf.
      long id = getObjectId() + diff;
      Page idpage = findPage( id );
      int idslot = slotOf( id );
      return BtreeKeyIndex.forSlot( idpage , idslot );
    }
  }

  /**
   * Pins this object before reading. The peek variant below reads the same field without pinning.
   */
  public BtreeKeyIndex getFirstRef( )
  {
    pin();
    return readFirstRef( );
  }
  /**
   * Reads without pinning. It is used by collectReferences.
   */
  private BtreeKeyIndex peekFirstRef( )
  {
    return readFirstRef( );
  }

  /**
   * Writes the first reference as a varlong delta. The field's byte count can change, so the
   * record may shrink in place or be grown through makeRoom.
   */
  private void storeFirstRef( BtreeKeyIndex value )
  {
    Page
      slotPage = getPage( );
    byte[]
      data = slotPage.getDataForWrite( );
    int
      slot = getSlot( ) ,
      offset = slotOffset( data , slot ) ,
      start = Page.readUnsignedShort( data , offset ) ,
      end = Page.readUnsignedShort( data , offset - 2 );
    if( end <= start )
    {
      throw new MinetraException( MinetraException.OBJECT_DEAD ,
        getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    // A write follows the same overflow and redirect markers as a read, but asks for write arrays
    // so the bytes it changes belong to the real record.
    if( data[start] <= -127 )
    { // redirect or overflow record
      long
        refId;
      if( data[start] == -128 )
      { // overflow record
        refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
      }
      else
      {
        refId = getForwardedId( );
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      assert ( end > start );
    }
    int
      oldlen = 0 ,
      fieldOffset = 0;

    {
      int
        pos = start + 3;
      fieldOffset = pos;
      assert ( fieldOffset < end );
      // oldlen is the current varlong's byte count. The new value's size is compared with it to
      // decide whether to shrink, grow or overwrite in place.
      oldlen = varLongSizeAt( data , pos );
    }
    final long
      encoded;
    if ( value == null )
    {
      // Zero encodes null, which readFirstRef turns back into a null result.
      encoded = 0;
    }
    else
    {
      final long
        diff = value.getObjectId( ) - getObjectId( );
      // A self-reference would give a delta of zero and collide with the null marker, so it is
      // asserted against.
      assert ( diff != 0 ) : diff;
      encoded = zigzagEncode( diff );
    }
    int
      len = varLongSize( encoded );
    // When the new varlong is shorter, removeBytes deletes the surplus at the field, and the write
    // below fills the remaining bytes.
    if ( len < oldlen )
    {
      removeBytes( data , slot , fieldOffset , oldlen - len );
    }
    else if ( len > oldlen && makeRoom( data , slot , fieldOffset , len - oldlen ) )
    {
      // When makeRoom returns true, the record is treated as moved. The field's distance from the
      // record start is kept so it can be found again in the new location.
      final int
        relative = fieldOffset - start;
      // Finds the record again from this object's page and slot, including any new overflow or
      // redirect, because the old array and offsets may no longer apply.
      slotPage = getPage( );
      data = slotPage.getDataForWrite( );
      slot = getSlot( );
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      if ( end <= start )
      {
        throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
      }
      if ( data[start] <= -127 )
      { // redirect or overflow record
        long
          refId;
        if ( data[start] == -128 )
        { // overflow record
          refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
        }
        else
        {
          refId = getForwardedId( );
        }
        slotPage = findPage( refId );
        data = slotPage.getDataForWrite( );
        slot = slotOf( refId );
        assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
        offset = slotOffset( data , slot );
        start = Page.readUnsignedShort( data , offset );
        end = Page.readUnsignedShort( data , offset - 2 );
        assert ( end > start );
      }
      fieldOffset = start + relative;
    }
    // Writes into whichever array the branches above leave current. If makeRoom returned false, or
    // the size did not change, that is the original array and offset.
    writeVarLong( data , fieldOffset , encoded );
  }

  /**
   * Unpins before storing. Getters pin, and setters unpin.
   */
  public void setFirstRef( BtreeKeyIndex value )
  {
    unpin();
    storeFirstRef( value );
  }

  /**
   * Same as readFirstRef, but first skips the first reference's varlong to reach the second.
   */
  private BtreeKeyIndex readSecondRef( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int pos = start + 3;
    // varLongSizeAt measures the first reference in place, whatever its encoded width, so the
    // second can be found.
    pos += varLongSizeAt( data , pos );
    assert( pos < end );
    long orig = readVarLong( data , pos );
    if( orig == 0 ){
      return null;
    }else{
      long diff = zigzagDecode( orig );
      long id = getObjectId() + diff;
      Page idpage = findPage( id );
      int idslot = slotOf( id );
      return BtreeKeyIndex.forSlot( idpage , idslot );
    }
  }

  public BtreeKeyIndex getSecondRef( )
  {
    pin();
    return readSecondRef( );
  }
  /**
   * Reads without pinning, for collectReferences.
   */
  private BtreeKeyIndex peekSecondRef( )
  {
    return readSecondRef( );
  }

  /**
   * Stores the second reference. Its offset comes from skipping the first varlong, and it shrinks
   * or grows the record as storeFirstRef does.
   */
  private void storeSecondRef( BtreeKeyIndex value )
  {
    Page
      slotPage = getPage( );
    byte[]
      data = slotPage.getDataForWrite( );
    int
      slot = getSlot( ) ,
      offset = slotOffset( data , slot ) ,
      start = Page.readUnsignedShort( data , offset ) ,
      end = Page.readUnsignedShort( data , offset - 2 );
    if( end <= start )
    {
      throw new MinetraException( MinetraException.OBJECT_DEAD ,
        getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 )
    { // redirect or overflow record
      long
        refId;
      if( data[start] == -128 )
      { // overflow record
        refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
      }
      else
      {
        refId = getForwardedId( );
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      assert ( end > start );
    }
    int
      oldlen = 0 ,
      fieldOffset = 0;

    {
      int
        pos = start + 3;
      // Skips the first reference to reach this field. A later change in the first field's width
      // moves this field, which is why its position is never cached.
      pos += varLongSizeAt( data , pos );
      fieldOffset = pos;
      assert ( fieldOffset < end );
      oldlen = varLongSizeAt( data , pos );
    }
    final long
      encoded;
    if ( value == null )
    {
      encoded = 0;
    }
    else
    {
      final long
        diff = value.getObjectId( ) - getObjectId( );
      // A zero delta would be read back as null, so the target must be a different object.
      assert ( diff != 0 ) : diff;
      encoded = zigzagEncode( diff );
    }
    int
      len = varLongSize( encoded );
    if ( len < oldlen )
    {
      removeBytes( data , slot , fieldOffset , oldlen - len );
    }
    else if ( len > oldlen && makeRoom( data , slot , fieldOffset , len - oldlen ) )
    {
      // Keeps the field's offset relative to the record start in case makeRoom moves the record.
      final int
        relative = fieldOffset - start;
      slotPage = getPage( );
      data = slotPage.getDataForWrite( );
      slot = getSlot( );
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      if ( end <= start )
      {
        throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
      }
      if ( data[start] <= -127 )
      { // redirect or overflow record
        long
          refId;
        if ( data[start] == -128 )
        { // overflow record
          refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
        }
        else
        {
          refId = getForwardedId( );
        }
        slotPage = findPage( refId );
        data = slotPage.getDataForWrite( );
        slot = slotOf( refId );
        assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
        offset = slotOffset( data , slot );
        start = Page.readUnsignedShort( data , offset );
        end = Page.readUnsignedShort( data , offset - 2 );
        assert ( end > start );
      }
      fieldOffset = start + relative;
    }
    writeVarLong( data , fieldOffset , encoded );
  }

  /**
   * Unpins and then writes the second reference.
   */
  public void setSecondRef( BtreeKeyIndex value )
  {
    unpin();
    storeSecondRef( value );
  }

  /**
   * Reads the third reference, found by skipping the first two varlongs after the flag bytes.
   */
  private BtreeKeyIndex readThirdRef( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int pos = start + 3;
    // Skips the first and second references.
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    assert( pos < end );
    long orig = readVarLong( data , pos );
    if( orig == 0 ){
      return null;
    }else{
      long diff = zigzagDecode( orig );
      long id = getObjectId() + diff;
      Page idpage = findPage( id );
      int idslot = slotOf( id );
      return BtreeKeyIndex.forSlot( idpage , idslot );
    }
  }

  public BtreeKeyIndex getThirdRef( )
  {
    pin();
    return readThirdRef( );
  }
  /**
   * Reads without pinning, for collectReferences.
   */
  private BtreeKeyIndex peekThirdRef( )
  {
    return readThirdRef( );
  }

  /**
   * Stores the third reference. Every store method in this file resizes and, when needed,
   * relocates the record in the same way.
   */
  private void storeThirdRef( BtreeKeyIndex value )
  {
    Page
      slotPage = getPage( );
    byte[]
      data = slotPage.getDataForWrite( );
    int
      slot = getSlot( ) ,
      offset = slotOffset( data , slot ) ,
      start = Page.readUnsignedShort( data , offset ) ,
      end = Page.readUnsignedShort( data , offset - 2 );
    if( end <= start )
    {
      throw new MinetraException( MinetraException.OBJECT_DEAD ,
        getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 )
    { // redirect or overflow record
      long
        refId;
      if( data[start] == -128 )
      { // overflow record
        refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
      }
      else
      {
        refId = getForwardedId( );
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      assert ( end > start );
    }
    int
      oldlen = 0 ,
      fieldOffset = 0;

    {
      int
        pos = start + 3;
      // The two skips find this field after the first and second references, whatever their
      // current widths.
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      fieldOffset = pos;
      assert ( fieldOffset < end );
      oldlen = varLongSizeAt( data , pos );
    }
    final long
      encoded;
    if ( value == null )
    {
      encoded = 0;
    }
    else
    {
      final long
        diff = value.getObjectId( ) - getObjectId( );
      assert ( diff != 0 ) : diff;
      encoded = zigzagEncode( diff );
    }
    int
      len = varLongSize( encoded );
    if ( len < oldlen )
    {
      removeBytes( data , slot , fieldOffset , oldlen - len );
    }
    else if ( len > oldlen && makeRoom( data , slot , fieldOffset , len - oldlen ) )
    {
      // The offset relative to the start lets the field be found again after makeRoom moves the
      // record.
      final int
        relative = fieldOffset - start;
      slotPage = getPage( );
      data = slotPage.getDataForWrite( );
      slot = getSlot( );
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      if ( end <= start )
      {
        throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
      }
      if ( data[start] <= -127 )
      { // redirect or overflow record
        long
          refId;
        if ( data[start] == -128 )
        { // overflow record
          refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
        }
        else
        {
          refId = getForwardedId( );
        }
        slotPage = findPage( refId );
        data = slotPage.getDataForWrite( );
        slot = slotOf( refId );
        assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
        offset = slotOffset( data , slot );
        start = Page.readUnsignedShort( data , offset );
        end = Page.readUnsignedShort( data , offset - 2 );
        assert ( end > start );
      }
      fieldOffset = start + relative;
    }
    writeVarLong( data , fieldOffset , encoded );
  }

  /**
   * Unpins and then writes the third reference.
   */
  public void setThirdRef( BtreeKeyIndex value )
  {
    unpin();
    storeThirdRef( value );
  }

  /**
   * Reads the required class name, found after the three references. It is never marked absent, so
   * no flag is checked.
   */
  private String readNodeFilterClassName( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int pos = start + 3;
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    assert( pos < end );
    // The varint prefix gives the byte length, and the string's bytes follow it.
    int stringlength = readVarInt( data , pos );
    pos += varIntSize( stringlength );
    int stringend = pos + stringlength;
    assert( pos <= end );
    assert( stringend <= end );
    if( ( data[pos] == 0 ) && ( stringend > pos ) ){ // long string kept outside the slot
      // An out-of-line string is kept in the slot as exactly 8 id bytes.
      assert( ( stringend - pos ) == 8 );
      long stringId = readStringId( data , pos );
      return readString( getBaseSession( ) , stringId );
    }else{
      // Inline strings are decoded from the bytes between pos and stringend.
      return Page.decodeString( data , pos , stringend );
    }
  }
  /**
   * Pins and then reads the class name.
   */
  public String getNodeFilterClassName( )
  {
    pin( );
    return readNodeFilterClassName( );
  }   

  /**
   * Replaces the class name. It measures the old field, resizes the slot to the new prefix plus
   * content, then writes inline bytes or an out-of-line id, freeing or reusing any old out-of-line
   * string.
   */
  private void writeNodeFilterClassName( String value )
  {
    Page slotPage = getPage( );
    byte[] data = slotPage.getDataForWrite( );
    // Holds the old out-of-line string id, or 0 when the old value was inline.
    long wasBigString;
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int oldlen = 0;
    int fieldOffset = 0;

    wasBigString = 0;
    {
      int pos = start + 3;
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      fieldOffset = pos;
      assert( fieldOffset < end );
      // oldlen covers both the prefix and the content. Example: an inline 20-byte name with a
      // one-byte prefix gives 21.
      int stringlength = readVarInt( data , fieldOffset );
      int stringlengthlength = varIntSize( stringlength );
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert( stringlength >= 0 );
      assert( stringstart <= end );
      // A zero first byte with a positive length is the rule for an out-of-line id, the same test
      // the readers use.
      if( ( data[stringstart] == 0 ) && ( stringlength > 0 ) ){ // long string kept outside the slot
        assert( stringlength == 8 ) : stringlength;
        wasBigString = readStringId( data , stringstart );
      }else{
        wasBigString = 0;
      }
    }
    // The new value goes out of line above a quarter page, and its slot size then becomes 8 id
    // bytes.
    int len = Page.getUtf8Length( value );
    boolean bigString = false;
    if( len > ( getPageSize() / 4 ) ){
      bigString = true;
      len = 8;
    }
    final int stringlength = len;
    final int stringlengthlength = varIntSize( stringlength );
    // len now matches oldlen's measure, prefix plus content, so the two can be compared.
    len += stringlengthlength;
    if( len < oldlen ){
      // The field shrinks, and later writes fill the shorter field from fieldOffset.
      removeBytes( data , slot , fieldOffset , ( oldlen - len ) );
    }else if( len > oldlen ){
      if( makeRoom( data , slot , fieldOffset , ( len - oldlen ))){
        // This branch handles makeRoom moving the record. The offset relative to start restores
        // fieldOffset in the new location.
        final int relative = fieldOffset - start;
        slotPage = getPage( );
        data = slotPage.getDataForWrite( );
        slot = getSlot( );
        offset = slotOffset( data , slot );
        start = Page.readUnsignedShort( data , offset );
        end = Page.readUnsignedShort( data , offset-2 );
        if( end <= start ){
          throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
        }
        if( data[start] <= -127 ){ // redirect or overflow record
          long refId;
          if( data[start] == -128 ){ // overflow record
            refId = getObjectId( ) + zigzagDecode( readVarLong( data , start+1 ) );
          }else{
            refId = getForwardedId();
          }
          slotPage = findPage( refId );
          data = slotPage.getDataForWrite( );
          slot = slotOf( refId );
          assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
          offset = slotOffset( data , slot );
          start = Page.readUnsignedShort( data , offset );
          end = Page.readUnsignedShort( data , offset-2 );
          assert( end > start );
        }
        fieldOffset = start + relative;
      }
    }
    // The new length prefix is written first, and content follows right after it.
    writeVarInt( data , fieldOffset , stringlength );
    fieldOffset += stringlengthlength;
    if( bigString ){
      // Old and new are both out of line, so the existing id is passed to appendString with the
      // new value. The 8 id bytes in the slot are left as they were.
      if( wasBigString != 0 ){
        appendString( getBaseSession( ) , getOwnerId( ) , wasBigString , value );
      }else{
        // A newly out-of-line value gets a fresh string id under the owner. The write array is
        // fetched again after that allocation.
        long stringId = createString( getBaseSession( ) , getOwnerId( ) , value );
        data = slotPage.getDataForWrite( );
        writeStringId( data , fieldOffset , stringId );
      }
    }else{
      // An inline value replacing an out-of-line one frees the old string first, then fetches the
      // write array again before writing the bytes.
      if( wasBigString != 0 ){
        freeString( getBaseSession( ) , getOwnerId( ) , wasBigString );
        data = slotPage.getDataForWrite( );
      }
      Page.writeString( data , fieldOffset , value );
    }
  }

  /**
   * Store entry point without pinning. readInto uses it to fill a freshly allocated record.
   */
  private void storeNodeFilterClassName( String value )
  {
    writeNodeFilterClassName( value );
  }

  /**
   * Reads the optional name, found after the class name. Bit 5 of flag byte 1 set means the name
   * is absent and has no bytes.
   */
  private String readName( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int offsetFlags = start;
    if( ( data[offsetFlags+1] & ( 1 << 5 ) ) != 0 ){ // this field can be null 
      return null;
    }
    int pos = start + 3;
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    // Skips the class name as its prefix size plus its length. Example: a 7-byte name with a
    // one-byte prefix moves pos by 8. An out-of-line name moves it by prefix plus 8.
    pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    assert( pos < end );
    int stringlength = readVarInt( data , pos );
    pos += varIntSize( stringlength );
    int stringend = pos + stringlength;
    assert( pos <= end );
    assert( stringend <= end );
    if( ( data[pos] == 0 ) && ( stringend > pos ) ){ // long string kept outside the slot
      assert( ( stringend - pos ) == 8 );
      long stringId = readStringId( data , pos );
      return readString( getBaseSession( ) , stringId );
    }else{
      return Page.decodeString( data , pos , stringend );
    }
  }

  /**
   * Pins and then reads the name.
   */
  @Override
  public String getStoredName( )
  {
    pin();
    return readName( );
  }

  /**
   * Sets or clears the optional name. Adding a name to an absent field inserts its whole prefix
   * and content. Setting null removes the field's bytes and sets bit 5.
   */
  private void writeName( String value )
  {
    Page slotPage = getPage( );
    byte [] data = slotPage.getDataForWrite( );
    long wasBigString;
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int oldlen = 0;
    int fieldOffset = 0;

    wasBigString = 0;
    int offsetFlags = start;
    // An absent name has no bytes. The bit is cleared here and oldlen stays 0, so a non-null value
    // is inserted whole. A null value sets the bit again below.
    if( ( data[offsetFlags+1] & ( 1 << 5 ) ) != 0 ){ // this field can be null 
      data[offsetFlags+1] &= ~( 1 << 5 );
    }else{
      // The present case measures the existing name after skipping the references and the class
      // name.
      int pos = start + 3;
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
      fieldOffset = pos;
      assert( fieldOffset < end );
      int stringlength = readVarInt( data , fieldOffset );
      int stringlengthlength = varIntSize( stringlength );
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert( stringlength >= 0 );
      assert( stringstart <= end );
      if( ( data[stringstart] == 0 ) && ( stringlength > 0 ) ){ // long string kept outside the slot
        assert( stringlength == 8 ) : stringlength;
        wasBigString = readStringId( data , stringstart );
      }else{
        wasBigString = 0;
      }
    }
    if( value == null ){
      // Setting null marks the name absent and removes its bytes, and frees an out-of-line string
      // the old name held.
      data[start+1] |= ( 1 << 5 );
      // oldlen is 0 when the name was already absent, so nothing is removed in that case.
      if( oldlen != 0 ){
        removeBytes( data , slot , fieldOffset , oldlen );
      }
      if( wasBigString != 0 ){
        freeString( getBaseSession() , getOwnerId() , wasBigString );
      }
    }else{
      // fieldOffset is 0 only when the name was absent, since a real field lies at least three
      // bytes past start. The insertion point is then computed as just after the class name.
      if( fieldOffset == 0 ){
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        fieldOffset = pos;
      }
      int len = Page.getUtf8Length( value );
      boolean bigString = false;
      if( len > ( getPageSize() / 4 ) ){
        bigString = true;
        len = 8;
      }
      final int stringlength = len;
      final int stringlengthlength = varIntSize( stringlength );
      len += stringlengthlength;
      // Shrinks or grows by the difference between the new and old prefix-plus-content sizes.
      // Going from absent to a 5-byte name with a one-byte prefix grows by 6.
      if( len < oldlen ){
        removeBytes( data , slot , fieldOffset , ( oldlen - len ) );
      }else if( len > oldlen ){
        // makeRoom returning true is treated as a move. Page, slot and start are found again, and
        // the field sits at the same distance from start.
        if( makeRoom( data , slot , fieldOffset , ( len - oldlen ))){
          final int relative = fieldOffset - start;
          slotPage = getPage( );
          data = slotPage.getDataForWrite( );
          slot = getSlot( );
          offset = slotOffset( data , slot );
          start = Page.readUnsignedShort( data , offset );
          end = Page.readUnsignedShort( data , offset-2 );
          if( end <= start ){
            throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
          }
          if( data[start] <= -127 ){ // redirect or overflow record
            long refId;
            if( data[start] == -128 ){ // overflow record
              refId = getObjectId( ) + zigzagDecode( readVarLong( data , start+1 ) );
            }else{
              refId = getForwardedId();
            }
            slotPage = findPage( refId );
            data = slotPage.getDataForWrite( );
            slot = slotOf( refId );
            assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
            offset = slotOffset( data , slot );
            start = Page.readUnsignedShort( data , offset );
            end = Page.readUnsignedShort( data , offset-2 );
            assert( end > start );
          }
          fieldOffset = start + relative;
        }
      }
      // Writes the prefix, then either an out-of-line id or the inline bytes, with the same reuse
      // and free rules as the class name.
      writeVarInt( data , fieldOffset , stringlength );
      fieldOffset += stringlengthlength;
      if( bigString ){
        if( wasBigString != 0 ){
          appendString( getBaseSession( ) , getOwnerId( ) , wasBigString , value );
        }else{
          long stringId = createString( getBaseSession( ) , getOwnerId( ) , value );
          data = slotPage.getDataForWrite( );
          writeStringId( data , fieldOffset , stringId );
        }
      }else{
        if( wasBigString != 0 ){
          freeString( getBaseSession( ) , getOwnerId( ) , wasBigString );
          data = slotPage.getDataForWrite( );
        }
        Page.writeString( data , fieldOffset , value );
      }
    }
  }

  /**
   * Unpins and then writes the name.
   */
  @Override
  public void setStoredName( String value )
  {
    unpin( );
    writeName( value );
  }

  /**
   * Store entry point without pinning, used by readInto.
   */
  private void storeName( String value )
  {
    writeName( value );
  }

  /**
   * Reads the optional description. Bit 6 marks it absent. It follows the class name and, when bit
   * 5 is clear, the name.
   */
  private String readDescription( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int offsetFlags = start;
    if( ( data[offsetFlags+1] & ( 1 << 6 ) ) != 0 ){ // this field can be null 
      return null;
    }
    int pos = start + 3;
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    // The name is skipped only when present, so an absent name does not shift this field.
    if( ( data[offsetFlags+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    }
    assert( pos < end );
    int stringlength = readVarInt( data , pos );
    pos += varIntSize( stringlength );
    int stringend = pos + stringlength;
    assert( pos <= end );
    assert( stringend <= end );
    if( ( data[pos] == 0 ) && ( stringend > pos ) ){ // long string kept outside the slot
      assert( ( stringend - pos ) == 8 );
      long stringId = readStringId( data , pos );
      return readString( getBaseSession( ) , stringId );
    }else{
      return Page.decodeString( data , pos , stringend );
    }
  }

  /**
   * Pins and then reads the description.
   */
  public String getDescription( )
  {
    pin();
    return readDescription( );
  }

  /**
   * Sets or clears the description in the same way writeName handles the name, using bit 6. It
   * locates the field past the name only when the name is present.
   */
  private void writeDescription( String value )
  {
    Page slotPage = getPage( );
    byte [] data = slotPage.getDataForWrite( );
    long wasBigString;
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int oldlen = 0;
    int fieldOffset = 0;

    wasBigString = 0;
    int offsetFlags = start;
    // An absent description is switched to present here, with oldlen left 0 for a whole insertion.
    // Setting null afterward sets the bit again.
    if( ( data[offsetFlags+1] & ( 1 << 6 ) ) != 0 ){ // this field can be null 
      data[offsetFlags+1] &= ~( 1 << 6 );
    }else{
      int pos = start + 3;
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      pos += varLongSizeAt( data , pos );
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
      // The position depends on whether the name currently has bytes.
      if( ( data[offsetFlags+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
        pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
      }
      fieldOffset = pos;
      assert( fieldOffset < end );
      int stringlength = readVarInt( data , fieldOffset );
      int stringlengthlength = varIntSize( stringlength );
      int stringstart = fieldOffset + stringlengthlength;
      oldlen = stringlengthlength + stringlength;
      assert( stringlength >= 0 );
      assert( stringstart <= end );
      if( ( data[stringstart] == 0 ) && ( stringlength > 0 ) ){ // long string kept outside the slot
        assert( stringlength == 8 ) : stringlength;
        wasBigString = readStringId( data , stringstart );
      }else{
        wasBigString = 0;
      }
    }
    if( value == null ){
      // Marks the description absent and removes its bytes, and frees any out-of-line string it
      // held.
      data[start+1] |= ( 1 << 6 );
      if( oldlen != 0 ){
        removeBytes( data , slot , fieldOffset , oldlen );
      }
      if( wasBigString != 0 ){
        freeString( getBaseSession() , getOwnerId() , wasBigString );
      }
    }else{
      // A formerly absent description is inserted right after the class name, or after the name
      // when one is present.
      if( fieldOffset == 0 ){
        int pos = start;
        pos += 3;
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        if( ( data[offsetFlags+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
          pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        }
        fieldOffset = pos;
      }
      int len = Page.getUtf8Length( value );
      boolean bigString = false;
      if( len > ( getPageSize() / 4 ) ){
        bigString = true;
        len = 8;
      }
      final int stringlength = len;
      final int stringlengthlength = varIntSize( stringlength );
      len += stringlengthlength;
      // Resizes to the new prefix-plus-content size. Growth may relocate the record, as in the
      // other writers.
      if( len < oldlen ){
        removeBytes( data , slot , fieldOffset , ( oldlen - len ) );
      }else if( len > oldlen ){
        if( makeRoom( data , slot , fieldOffset , ( len - oldlen ))){
          final int relative = fieldOffset - start;
          slotPage = getPage( );
          data = slotPage.getDataForWrite( );
          slot = getSlot( );
          offset = slotOffset( data , slot );
          start = Page.readUnsignedShort( data , offset );
          end = Page.readUnsignedShort( data , offset-2 );
          if( end <= start ){
            throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
          }
          if( data[start] <= -127 ){ // redirect or overflow record
            long refId;
            if( data[start] == -128 ){ // overflow record
              refId = getObjectId( ) + zigzagDecode( readVarLong( data , start+1 ) );
            }else{
              refId = getForwardedId();
            }
            slotPage = findPage( refId );
            data = slotPage.getDataForWrite( );
            slot = slotOf( refId );
            assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
            offset = slotOffset( data , slot );
            start = Page.readUnsignedShort( data , offset );
            end = Page.readUnsignedShort( data , offset-2 );
            assert( end > start );
          }
          fieldOffset = start + relative;
        }
      }
      // Writes the prefix and then the content, handling out-of-line strings as the name writer
      // does.
      writeVarInt( data , fieldOffset , stringlength );
      fieldOffset += stringlengthlength;
      if( bigString ){
        if( wasBigString != 0 ){
          appendString( getBaseSession( ) , getOwnerId( ) , wasBigString , value );
        }else{
          long stringId = createString( getBaseSession( ) , getOwnerId( ) , value );
          data = slotPage.getDataForWrite( );
          writeStringId( data , fieldOffset , stringId );
        }
      }else{
        if( wasBigString != 0 ){
          freeString( getBaseSession( ) , getOwnerId( ) , wasBigString );
          data = slotPage.getDataForWrite( );
        }
        Page.writeString( data , fieldOffset , value );
      }
    }
  }

  /**
   * Unpins and then writes the description.
   */
  public void setDescription( String value )
  {
    unpin( );
    writeDescription( value );
  }

  /**
   * Store entry point without pinning, used by readInto.
   */
  private void storeDescription( String value )
  {
    writeDescription( value );
  }

  /**
   * Reads the owner reference, the last field. It is reached by skipping the references, the class
   * name and each optional string whose absent bit is clear.
   */
  private ContainerNode readOwner( )
  {
    flushSession( );
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int offsetFlags = start;
    int pos = start + 3;
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    // Bit 5 clear means the name has bytes to skip.
    if( ( data[offsetFlags+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    }
    // Bit 6 clear means the description has bytes to skip.
    if( ( data[offsetFlags+1] & ( 1 << 6 ) ) == 0 ){ // this field can be null 
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    }
    assert( pos < end );
    // Zero means no owner. Otherwise the decoded delta from this object's id locates the owner
    // node, which loadNode builds.
    long orig = readVarLong( data , pos );
    if( orig == 0 ){
      return null;
    }else{
      long diff = zigzagDecode( orig );
      long id = getObjectId() + diff;
      Page idpage = findPage( id );
      int idslot = slotOf( id );
      return ContainerNode.loadNode( idpage , idslot );
    }
  }

  @Override
  public ContainerNode getOwnerDocument( )
  {
    pin();
    return readOwner( );
  }
  /**
   * Reads the owner without pinning, for collectReferences.
   */
  private ContainerNode peekOwner( )
  {
    return readOwner( );
  }

  /**
   * Stores the owner as a delta varlong at the end of the record. Any resizing uses the same
   * shrink, grow and relocate steps as the reference stores.
   */
  private void storeOwner( ContainerNode value )
  {
    Page
      slotPage = getPage( );
    byte[]
      data = slotPage.getDataForWrite( );
    int
      slot = getSlot( ) ,
      offset = slotOffset( data , slot ) ,
      start = Page.readUnsignedShort( data , offset ) ,
      end = Page.readUnsignedShort( data , offset - 2 );
    if( end <= start )
    {
      throw new MinetraException( MinetraException.OBJECT_DEAD ,
        getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 )
    { // redirect or overflow record
      long
        refId;
      if( data[start] == -128 )
      { // overflow record
        refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
      }
      else
      {
        refId = getForwardedId( );
      }
      slotPage = findPage( refId );
      data = slotPage.getDataForWrite( );
      slot = slotOf( refId );
      assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      assert ( end > start );
    }
    int
      oldlen = 0 ,
      fieldOffset = 0;

    {
      int
        offsetFlags = start;
      {
        int
          pos = start + 3;
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varLongSizeAt( data , pos );
        pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        // The owner's offset depends on which optional strings are present, so both bits are
        // checked each time.
        if ( ( data[offsetFlags + 1] & ( 1 << 5 ) ) == 0 ) // this field can be null 
        {
          pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        }
        if ( ( data[offsetFlags + 1] & ( 1 << 6 ) ) == 0 ) // this field can be null 
        {
          pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
        }
        fieldOffset = pos;
        assert ( fieldOffset < end );
        oldlen = varLongSizeAt( data , pos );
      }
    }
    final long
      encoded;
    if ( value == null )
    {
      encoded = 0;
    }
    else
    {
      final long
        diff = value.getObjectId( ) - getObjectId( );
      // A zero delta would read back as no owner.
      assert ( diff != 0 ) : diff;
      encoded = zigzagEncode( diff );
    }
    int
      len = varLongSize( encoded );
    if ( len < oldlen )
    {
      removeBytes( data , slot , fieldOffset , oldlen - len );
    }
    else if ( len > oldlen && makeRoom( data , slot , fieldOffset , len - oldlen ) )
    {
      // Keeps the owner field's offset relative to the start in case makeRoom moves the record.
      final int
        relative = fieldOffset - start;
      slotPage = getPage( );
      data = slotPage.getDataForWrite( );
      slot = getSlot( );
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset - 2 );
      if ( end <= start )
      {
        throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName( ) + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
      }
      if ( data[start] <= -127 )
      { // redirect or overflow record
        long
          refId;
        if ( data[start] == -128 )
        { // overflow record
          refId = getObjectId( ) + zigzagDecode( readVarLong( data , start + 1 ) );
        }
        else
        {
          refId = getForwardedId( );
        }
        slotPage = findPage( refId );
        data = slotPage.getDataForWrite( );
        slot = slotOf( refId );
        assert ( slot < Page.readUnsignedShort( data , 27 ) ) : slot;
        offset = slotOffset( data , slot );
        start = Page.readUnsignedShort( data , offset );
        end = Page.readUnsignedShort( data , offset - 2 );
        assert ( end > start );
      }
      fieldOffset = start + relative;
    }
    writeVarLong( data , fieldOffset , encoded );
  }

  /**
   * Unpins and then writes the owner reference.
   */
  @Override
  public void setOwnerDocument( ContainerNode value )
  {
    unpin( );
    storeOwner( value );
  }

  /**
   * Frees every out-of-line string the record holds: the class name, then the name and description
   * when their absent bits are clear. References and the owner are left alone.
   */
  @Override
  public void beforeDelete( )
  {
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    // Skips the three references to reach the class name, whose prefix and first content byte tell
    // whether it is out of line.
    int pos = start + 3;
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    pos += varLongSizeAt( data , pos );
    int stringstart = pos;
    assert( pos < end );
    int stringlength = readVarInt( data , pos );
    stringstart += varIntSize( stringlength );
    assert( stringstart <= end );
    // The out-of-line test: a zero first content byte and a positive length mean an 8-byte id
    // follows.
    if( ( data[stringstart] == 0 ) && ( stringlength > 0 ) ){ // long string kept outside the slot
      assert( stringlength == 8 ) : stringlength;
      long stringId = readStringId( data , stringstart );
      freeString( getBaseSession( ) , getOwnerId( ) , stringId );
    }
    // pos still points at the class name's prefix, so this skips prefix plus length to reach the
    // name.
    pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    if( ( data[start+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
      stringstart = pos;
      assert( pos < end );
      int stringlength1 = readVarInt( data , pos );
      stringstart += varIntSize( stringlength1 );
      assert( stringstart <= end );
      if( ( data[stringstart] == 0 ) && ( stringlength1 > 0 ) ){ // long string kept outside the slot
        assert( stringlength1 == 8 ) : stringlength1;
        long stringId = readStringId( data , stringstart );
        freeString( getBaseSession( ) , getOwnerId( ) , stringId );
      }
    }
    // The name's bytes are skipped only when present, so pos lands on the description.
    if( ( data[start+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
      pos += varIntSizeAt( data , pos ) + readVarInt( data , pos );
    }
    // The description is checked only when bit 6 is clear, since an absent description has no
    // bytes.
    if( ( data[start+1] & ( 1 << 6 ) ) == 0 ){ // this field can be null 
      stringstart = pos;
      assert( pos < end );
      int stringlength1 = readVarInt( data , pos );
      stringstart += varIntSize( stringlength1 );
      assert( stringstart <= end );
      if( ( data[stringstart] == 0 ) && ( stringlength1 > 0 ) ){ // long string kept outside the slot
        assert( stringlength1 == 8 ) : stringlength1;
        long stringId = readStringId( data , stringstart );
        freeString( getBaseSession( ) , getOwnerId( ) , stringId );
      }
    }
  }

  /**
   * Emits the three flag bytes and then the string contents: the class name, plus the name and
   * description when their bits are clear. The references and owner are read only to advance pos
   * and are not emitted. writeExtra runs last.
   */
  @Override
  public SerializeStack writeInto( Serializer serializer , SerializeStack stack )
    throws IOException
  {
    Page slotPage = getPage( );
    byte [] data = slotPage.getData( );
    int slot = getSlot( );
    int offset = slotOffset( data , slot );
    int start = Page.readUnsignedShort( data , offset );
    int end = Page.readUnsignedShort( data , offset-2 );
    if( end <= start ){
      throw new MinetraException( MinetraException.OBJECT_DEAD , getClass( ).getName() + "(" + getPageNumber( ) + ", " + getSlot( ) + ")" );
    }
    if( data[start] <= -127 ){ // redirect or overflow record
      long refId;
      if( data[start] == -128 ){ // overflow record
        refId = getObjectId() + zigzagDecode( readVarLong( data , start+1 ) );
      }else{
        refId = getForwardedId();
      }
      slotPage = findPage( refId );
      data = slotPage.getData( );
      slot = slotOf( refId );
      assert( slot < Page.readUnsignedShort( data , 27 ))  : slot;
      offset = slotOffset( data , slot );
      start = Page.readUnsignedShort( data , offset );
      end = Page.readUnsignedShort( data , offset-2 );
      assert( end > start );
    }
    int pos = start;
    // Flag bytes are read as signed values and cast back to bytes, so all eight bits reach the
    // serializer unchanged.
    int flag0 = data[pos];
    serializer.writeByte( (byte) flag0 ); // field flags 0
    pos++;
    int flag1 = data[pos];
    serializer.writeByte( (byte) flag1 ); // field flags 1
    pos++;
    int flag2 = data[pos];
    serializer.writeByte( (byte)flag2 ); // field flags 2
    pos++;
    // Each reference's size is taken from its decoded value to step past it. Nothing about them is
    // written.
    long delta1 = readVarLong( data , pos );
    pos += varLongSize( delta1 );
    long delta2 = readVarLong( data , pos );
    pos += varLongSize( delta2 );
    long delta3 = readVarLong( data , pos );
    pos += varLongSize( delta3 );
    assert( pos < end );
    int len = readVarInt( data , pos );
    pos += varIntSize( len );
    assert( pos <= end );
    // An out-of-line string is streamed through writeString by its id. An inline one is copied as
    // raw bytes.
    if( ( data[pos] == 0 ) && ( len > 0 ) ){ // long string kept outside the slot
      assert(  len == 8 );
      long stringId = readStringId( data , pos );
      writeString( serializer , getBaseSession( ) , stringId );
    }else{
      serializer.writeBytes( data , pos , len ); // field content
    }
    // Advances past the content. For an out-of-line string len is 8, which skips the id.
    pos += len;
    // Bit 5 clear means a name is stored and is emitted in the same way.
    if( ( data[start+1] & ( 1 << 5 ) ) == 0 ){ // this field can be null 
      assert( pos < end );
      int len1 = readVarInt( data , pos );
      pos += varIntSize( len1 );
      assert( pos <= end );
      if( ( data[pos] == 0 ) && ( len1 > 0 ) ){ // long string kept outside the slot
        assert(  len1 == 8 );
        long stringId = readStringId( data , pos );
        writeString( serializer , getBaseSession( ) , stringId );
      }else{
        serializer.writeBytes( data , pos , len1 ); // field content
      }
      pos += len1;
    }
    // Bit 6 clear means a description is stored and is emitted in the same way.
    if( ( data[start+1] & ( 1 << 6 ) ) == 0 ){ // this field can be null 
      assert( pos < end );
      int len1 = readVarInt( data , pos );
      pos += varIntSize( len1 );
      assert( pos <= end );
      if( ( data[pos] == 0 ) && ( len1 > 0 ) ){ // long string kept outside the slot
        assert(  len1 == 8 );
        long stringId = readStringId( data , pos );
        writeString( serializer , getBaseSession( ) , stringId );
      }else{
        serializer.writeBytes( data , pos , len1 ); // field content
      }
      pos += len1;
    }
    // Reads the owner delta only to step past it.
    long delta4 = readVarLong( data , pos );
    pos += varLongSize( delta4 );

    writeExtra( serializer );
    return stack;
  }

  /**
   * Rebuilds a record from a deserializer. It reads the three flag bytes, allocates a minimal slot
   * near the peeked owner, copies the flags in, binds this view to the slot, then stores each
   * present string in record order.
   */
  @Override
  public Continuation readInto( final BinaryDeserializer deserializer ,
                                final Continuation stack )
    throws IOException
  {
    // Three flag bytes are read first. Their bits 5 and 6 decide which strings follow in the
    // input.
    final int
      numflags = 3;
    final byte[]
      flags = new byte[ numflags ];
    for ( int
            i = 0 ; i < numflags ; i++ )
    {
      flags[i] = deserializer.readByte( ); // field flags i
    }
    final BaseSession
      session = deserializer.getTypeSystem( );
    // Sizes the slot at one byte per field. The four increments cover the three references and the
    // class-name prefix. Example: with a name and no description, len = 3 + 4 + 1 + 0 + 1 = 9.
    int
      len = numflags;
    len++;
    len++;
    len++;
    len++;
    // An optional string gets a placeholder byte only when its absent bit is clear, matching what
    // writeName and writeDescription expect to find.
    if ( ( flags[1] & ( 1 << 5 ) ) == 0 )
    {
      len++;
    }
    if ( ( flags[1] & ( 1 << 6 ) ) == 0 )
    {
      len++;
    }
    // One byte for the owner reference at the end.
    len++;
    final PersistentObject
      owner = deserializer.peekOwner( );
    // Allocates near the owner page that the deserializer exposes through peekOwner.
    final long
      ps = allocate( session , owner.getPageNumber( ) , len);
    final Page
      page = getPageOf( session , ps );
    final int
      slot = slotOf( ps );
    byte[]
      data = page.getDataForWrite( );
    int
      offset = slotOffset( data , slot ) ,
      start = Page.readUnsignedShort( data , offset );
    // Copies the flags in first, because the store calls read bits 5 and 6 to find and size their
    // fields.
    for ( int
            i = 0 ; i < numflags ; i++ )
    {
      data[start + i] = flags[i];
    }
    // Binds this object to the new slot before any store, since the writers find the record
    // through getPage and getSlot.
    setLocation( page , slot );

    {
    final String
      nodeFilterClassName = deserializer.readString( );
    // The class name is stored before the optional strings, because each writer finds its field by
    // skipping the fields in front of it.
    storeNodeFilterClassName( nodeFilterClassName );
    }
    // A name is read from the input only when the flags say it is present. Its placeholder byte is
    // read by writeName as the old prefix and grown from there.
    if ( ( flags[1] & ( 1 << 5 ) ) == 0 )
    {
    final String
      name = deserializer.readString( );
    storeName( name );
    }
    // A description is read only when bit 6 is clear, after the name, so that the name's bytes are
    // already in place.
    if ( ( flags[1] & ( 1 << 6 ) ) == 0 )
    {
    final String
      description = deserializer.readString( );
    storeDescription( description );
    }
    // readExtra runs after the strings, in the same position as writeExtra in writeInto.
    readExtra( deserializer );
    return stack;
  }

  /**
   * Reports the three references and the owner to collectObject, then collectChildren. The peek
   * readers are used so no pin is taken.
   */
  @Override
  public void collectReferences( final Set<Long> seen , final Collection<PersistentObject> todo )
  {
    // Any of these reads can return null when the stored delta is zero. The value is passed to
    // collectObject as it is.
    final BtreeKeyIndex
      firstRef = peekFirstRef( );
    collectObject( seen , todo , firstRef );
    final BtreeKeyIndex
      secondRef = peekSecondRef( );
    collectObject( seen , todo , secondRef );
    final BtreeKeyIndex
      thirdRef = peekThirdRef( );
    collectObject( seen , todo , thirdRef );
    final ContainerNode
      owner = peekOwner( );
    collectObject( seen , todo , owner );
    // Runs after this record's own references are reported.
    collectChildren( seen , todo );
  }

}
