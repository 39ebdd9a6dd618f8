/*
 * Stores an insert operation as a slotted page record with three fields in a fixed order. First
 * comes a type byte whose low seven bits hold the type. Next is the Select string, as a varint
 * length followed by its UTF-8 bytes or by an 8-byte id of a separately stored string. Last is the
 * InsertNode reference, a varlong that is 0 for none or else an encoded delta from this object's
 * id. Each accessor first finds the record's current location, following a forward marker if there
 * is one, then walks the fields in that order; writers resize a field in place and locate the
 * record again when makeRoom returns true.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageEditOperation extends DocumentNodeRef {
   public PageEditOperation( Page page, int slot ) {
      super( page, slot );
   }

   /**
    * Creates an operation with the given type and select expression.
    * 
    * @param owner The document for this operation.
    * @param Type The insert type.
    * @param Select The Xpath select.
    * @return The newly created operation.
    */
   public static InsertAfterOperation create( DocumentNode owner, final int Type, final String Select ) {
      final BaseSession session = owner.getBaseSession();
      int len = 1; // Type
      // Each field's offset is taken before its own bytes are added to len.
      int offsetSelect = len;
      int lengthSelect = 0;
      boolean bigSelect = false;
      int offsetlengthSelect = len;
      {
         lengthSelect = Page.getUtf8Length( Select );
         // Strings over half the page size are stored separately and replaced by an 8-byte id.
         // With a 4096-byte page, a Select of 2049 UTF-8 bytes takes this path and its length
         // field records 8.
         if ( lengthSelect > session.getPageSize() / 2 ) {
            bigSelect = true;
            lengthSelect = 8;
         }
         // The length prefix comes before the content, so offsetSelect is taken after it: with a
         // one-byte prefix, a 10-byte Select gives offsetSelect 2 and len 12.
         len += varIntSize( lengthSelect );
         offsetSelect = len;
         len += lengthSelect;
      }
      // InsertNode
      int offsetInsertNode = len;
      // One byte is reserved for the InsertNode reference; create does not write it.
      len += 1;

      // The slot is allocated with the owner's page number, and ps carries both the page and the
      // slot, which getPageOf and slotOf split apart.
      long ps = PageEditOperation.allocate( session, owner.getPageNumber(), len );
      final Page page = PageEditOperation.getPageOf( session, ps );
      final int slot = PageEditOperation.slotOf( ps );
      byte[] bytes = page.getDataForWrite();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      // The slot directory entry at offset holds the record's start; the entry two bytes before it
      // holds the record's end, as the readers below use.
      final int start = Page.readUnsignedShort( bytes, offset );
      // Type
      {
         bytes[start] = 0;
         // Only the low seven bits of Type are kept, so a Type of 130 is stored as 2.
         bytes[start] |= (Type & ( ( 1 << 7 ) - 1 )) << 0;
      }

      // Select
      {
         // offsetlengthSelect still equals 1, the byte right after the type byte.
         writeVarInt( bytes, start + offsetlengthSelect, lengthSelect );
         if ( bigSelect ) {
            final long ownerId = owner.getPageNumber();
            long stringId = createString( session, ownerId, Select );
            // The page buffer is fetched again after createString, so the id goes into the array
            // getDataForWrite returns now rather than one obtained before the string was stored.
            bytes = page.getDataForWrite();
            writeStringId( bytes, start + offsetSelect, stringId );
         }
         else {
            Page.writeString( bytes, start + offsetSelect, Select );
         }
      }

      return new InsertAfterOperation( page, slot );
   }

   /** Select */
   private String readStringValue() {
      flushSession();
      Page slotpage = getPage();
      byte[] bytes = slotpage.getData();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      // A record whose end is not past its start is treated as deleted and reported as a dead
      // object.
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      // A first byte of -128 or -127 means the record lives elsewhere. With -128, a zigzag varlong
      // delta from this object's id follows the marker. With -127, the position comes from
      // getForwardedId().
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getData();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }
      int fs = start;
      // Type
      {
         ++fs;
      }
      // Select
      {
         assert fs < end;
         int stringlength = readVarInt( bytes, fs );
         fs += varIntSize( stringlength );
         final int stringend = fs + stringlength;
         assert fs <= end;
         assert stringend <= end;
         // A non-empty field whose first byte is 0 is read as an 8-byte string id. Anything else,
         // including an empty field, is decoded inline from fs to stringend.
         if ( ( bytes[fs] == 0 ) && ( stringend > fs ) ) {
            assert ( stringend - fs ) == 8;
            long stringId = readStringId( bytes, fs );
            return PageEditOperation.readString( getBaseSession(), stringId );
         }
         else {
            return Page.decodeString( bytes, fs, stringend );
         }
      }
   }

   /** Select */
   public String getStringValue() {
      pin();
      return readStringValue();
   }

   /** Select */
   private void writeStringValue( final String value ) {
      Page slotpage = getPage();
      byte[] bytes = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getDataForWrite();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }
      // oldlen will cover the whole current field, prefix plus content. wasBigString keeps the id
      // of a separately stored old value, or stays 0 when the old value was inline.
      int oldlen = 0;
      int fieldOffset = 0;
      long wasBigString = 0L;
      {
         int fieldPos = start;
         // Type
         {
            ++fieldPos;
         }
         // Select
         {
            fieldOffset = fieldPos;
            assert fieldOffset < end;
            int stringlength = readVarInt( bytes, fieldOffset );
            int stringlengthlength = varIntSize( stringlength );
            final int stringstart = fieldOffset + stringlengthlength;
            oldlen += stringlengthlength + stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if ( ( bytes[stringstart] == 0 ) && ( stringlength > 0 ) ) {
               assert stringlength == 8 : stringlength;
               wasBigString = readStringId( bytes, stringstart );
            }
         }
      }
      boolean bigString = false;
      int len = 0;
      int stringlength = 0;
      int stringlengthlength = 0;
      // Select
      {
         len = Page.getUtf8Length( value );
         bigString = false;
         // The same half-page rule as in create decides whether the new value is stored
         // separately.
         if ( len > getPageSize() / 2 ) {
            bigString = true;
            len = 8;
         }
         stringlength = len;
         stringlengthlength = varIntSize( stringlength );
         len += stringlengthlength;
      }
      // The field shrinks or grows by the difference. Replacing the inline "abc" (1 + 3 bytes)
      // with "abcdef" (1 + 6 bytes) asks makeRoom for 3 more bytes. Equal sizes need no resize, as
      // when an old and a new long string both take 8 bytes.
      if ( len < oldlen ) {
         removeBytes( bytes, slot, fieldOffset, oldlen - len );
      }
      else if ( ( len > oldlen ) && makeRoom( bytes, slot, fieldOffset, len - oldlen ) ) {
         // When makeRoom returns true, the record is located again and fieldOffset is rebuilt from
         // its distance to the record start. A field at 105 in a record starting at 104 moves to
         // 301 if the record now starts at 300.
         int start0 = start;
         int fieldOffset0 = fieldOffset;
         {
            int relative = fieldOffset0 - start0;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = PageEditOperation.slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            if ( end <= start ) {
               throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
            }
            if ( bytes[start] <= -127 ) {
               long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
               slotpage = findPage( refps );
               bytes = slotpage.getDataForWrite();
               slot = slotOf( refps );
               assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
               offset = PageEditOperation.slotOffset( bytes, slot );
               start = Page.readUnsignedShort( bytes, offset );
               end = Page.readUnsignedShort( bytes, offset - 2 );
               assert end > start;
            }
            fieldOffset0 = start + relative;
         }
         fieldOffset = fieldOffset0;
      }

      // Select
      {
         // The new length prefix is written first, so fieldOffset then points to where the content
         // or the string id belongs.
         writeVarInt( bytes, fieldOffset, stringlength );
         fieldOffset += stringlengthlength;
         if ( bigString ) {
            // A long value replacing a long value reuses the old id through appendString and
            // leaves the 8 id bytes in the record untouched.
            if ( wasBigString != 0L ) {
               appendString( getBaseSession(), getOwnerId(), wasBigString, value );
            }
            else {
               long stringId = createString( getBaseSession(), getOwnerId(), value );
               bytes = slotpage.getDataForWrite();
               writeStringId( bytes, fieldOffset, stringId );
            }
         }
         else {
            // An inline value replacing a long one frees the separate string first, then fetches
            // the buffer again before writing.
            if ( wasBigString != 0L ) {
               freeString( getBaseSession(), getOwnerId(), wasBigString );
               bytes = slotpage.getDataForWrite();
            }
            Page.writeString( bytes, fieldOffset, value );
         }
      }
   }

   /** Select */
   private void setStringValue( String value ) {
      writeStringValue( value );
   }

   /** InsertNode */
   private PersistentNode readReference() {
      flushSession();
      Page slotpage = getPage();
      byte[] bytes = slotpage.getData();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getData();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }
      int pos = start;
      // Type
      {
         ++pos;
      }
      // Select
      {
         // Skips the Select field by its prefix size plus its stored length; a separately stored
         // string has a stored length of 8, the size of its id.
         pos += PageEditOperation.varIntSizeAt( bytes, pos ) + PageEditOperation.readVarInt( bytes, pos );
      }
      // InsertNode
      {
         assert pos < end;
         long ref = PageEditOperation.readVarLong( bytes, pos );
         // 0 stands for no node. Otherwise the decoded delta is added to this object's id, so an
         // operation with id 1003 that points at node 1000 holds a delta of -3.
         if ( ref == 0 ) {
            return null;
         }
         else {
            long delta = zigzagDecode( ref );
            long targetId = getObjectId() + delta;
            Page targetPage = findPage( targetId );
            int targetSlot = slotOf( targetId );
            return PersistentNode.forSlot( targetPage, targetSlot );
         }
      }
   }

   /** InsertNode */
   @Override
   public PersistentNode getNode() {
      pin();
      return readReference();
   }

   /** InsertNode */
   private PersistentNode readReferenceValue() {
      return readReference();
   }

   /** InsertNode */
   private void writeReference( final PersistentNode value ) {
      Page slotpage = getPage();
      byte[] bytes = slotpage.getDataForWrite();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getDataForWrite();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }
      int oldlen = 0;
      int fieldOffset = 0;
      {
         int pos = start;
         // Type
         {
            ++pos;
         }
         // Select
         {
            pos += PageEditOperation.varIntSizeAt( bytes, pos ) + PageEditOperation.readVarInt( bytes, pos );
         }
         // InsertNode
         {
            fieldOffset = pos;
            assert fieldOffset < end;
            // oldlen is the byte size of the varlong already stored, measured from the field
            // itself.
            oldlen = PageEditOperation.varLongSizeAt( bytes, fieldOffset );
         }
      }
      long ref = 0;
      // InsertNode
      {
         if ( value == null ) {
            ref = 0;
         }
         else {
            long delta = value.getObjectId() - getObjectId();
            // A delta of 0 would make the target this operation's own id, which the assertion
            // excludes; a stored value of 0 stays reserved for no node.
            assert delta != 0 : delta;
            ref = zigzagEncode( delta );
         }
      }
      // The reference field is resized to the new varlong's size in the same way writeStringValue
      // resizes the Select field.
      int len = varLongSize( ref );
      if ( len < oldlen ) {
         PageEditOperation.removeBytes( bytes, slot, fieldOffset, oldlen - len );
      }
      else if ( ( len > oldlen ) && makeRoom( bytes, slot, fieldOffset, len - oldlen ) ) {
         int start0 = start;
         int fieldOffset0 = fieldOffset;
         {
            int relative = fieldOffset0 - start0;
            slotpage = getPage();
            bytes = slotpage.getDataForWrite();
            slot = getSlot();
            offset = PageEditOperation.slotOffset( bytes, slot );
            start = Page.readUnsignedShort( bytes, offset );
            end = Page.readUnsignedShort( bytes, offset - 2 );
            if ( end <= start ) {
               throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
            }
            if ( bytes[start] <= -127 ) {
               long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
               slotpage = findPage( refps );
               bytes = slotpage.getDataForWrite();
               slot = slotOf( refps );
               assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
               offset = PageEditOperation.slotOffset( bytes, slot );
               start = Page.readUnsignedShort( bytes, offset );
               end = Page.readUnsignedShort( bytes, offset - 2 );
               assert end > start;
            }
            fieldOffset0 = start + relative;
         }
         fieldOffset = fieldOffset0;
      }

      // InsertNode
      {
         writeVarLong( bytes, fieldOffset, ref );
      }
   }

   /** InsertNode */
   public void setReference( final PersistentNode value ) {
      unpin();
      writeReference( value );
   }

   /** InsertNode */
   private void writeReferenceValue( final PersistentNode value ) {
      writeReference( value );
   }

   @Override
   public void beforeDelete() {
      Page slotpage = getPage();
      byte[] bytes = slotpage.getData();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getData();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }

      // Select
      {
         // Of the three fields, only a separately stored Select string owns storage outside the
         // record, so it is the only thing freed here; the reference field is left as it is.
         int fs = start;
         fs++;
         int stringstart = fs;
         assert fs < end;
         int stringlength = readVarInt( bytes, fs );
         stringstart += varIntSize( stringlength );
         assert stringstart <= end;
         if ( ( bytes[stringstart] == 0 ) && ( stringlength > 0 ) ) {
            assert stringlength == 8 : stringlength;
            long stringId = readStringId( bytes, stringstart );
            freeString( getBaseSession(), getOwnerId(), stringId );
         }
      }
   }

   @Override
   public SerializeStack writeInto( Serializer serializer, SerializeStack stack ) throws IOException {
      Page slotpage = getPage();
      byte[] bytes = slotpage.getData();
      int slot = getSlot();
      int offset = PageEditOperation.slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      int end = Page.readUnsignedShort( bytes, offset - 2 );
      if ( end <= start ) {
         throw new MinetraException( MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageNumber() + ", " + getSlot() + ")" );
      }
      if ( bytes[start] <= -127 ) {
         long refps = bytes[start] == -128 ? ( getObjectId() + zigzagDecode( readVarLong( bytes, start + 1 ) ) ) : getForwardedId();
         slotpage = findPage( refps );
         bytes = slotpage.getData();
         slot = slotOf( refps );
         assert slot < Page.readUnsignedShort( bytes, 27 ) : slot;
         offset = PageEditOperation.slotOffset( bytes, slot );
         start = Page.readUnsignedShort( bytes, offset );
         end = Page.readUnsignedShort( bytes, offset - 2 );
         assert end > start;
      }
      int fs = start;
      {
         // The whole type byte is written unchanged, including its upper bit.
         int value = bytes[fs];
         serializer.writeByte( (byte) value );
         fs++;
      }
      // Select
      {
         assert ( fs < end );
         int len = readVarInt( bytes, fs );
         fs += varIntSize( len );
         assert fs <= end;
         // A separately stored string is written by id through writeString, while an inline one is
         // copied as length-prefixed bytes straight from the page.
         if ( ( bytes[fs] == 0 ) && ( len > 0 ) ) {
            assert len == 8;
            long stringId = readStringId( bytes, fs );
            writeString( serializer, getBaseSession(), stringId );
         }
         else {
            serializer.writeLengthPrefixedBytes( bytes, fs, len );
         }
         // fs advances by the stored length, which is 8 for an id, so it lands on the reference
         // field.
         fs += len;
      }
      PersistentNode value;
      // InsertNode
      {
         long ref = PageEditOperation.readVarLong( bytes, fs );
         fs += varLongSize( ref );
         if ( ref == 0 ) {
            value = null;
         }
         else {
            long delta = zigzagDecode( ref );
            long targetId = getObjectId() + delta;
            Page targetPage = findPage( targetId );
            int targetSlot = slotOf( targetId );
            value = PersistentNode.forSlot( targetPage, targetSlot );
         }
      }

      // The continuation gets the page, the record bounds and the position after the reference.
      // The ObjectTypeWriter for the referenced node is returned as the head of the stack, with
      // the continuation linked behind it.
      stack = new SerializerContinuationInsertNode( slotpage, start, end, fs, stack );
      stack = new ObjectTypeWriter( value, stack );
      return stack;
   }

   @Override
   public Continuation readInto( BinaryDeserializer deserializer, Continuation stack ) throws IOException {
      byte flags[];
      // One flag byte is read, matching the single type byte that writeInto emits first.
      int numflags = 1;
      {
         flags = new byte[numflags];
         for ( int i = 0; i < numflags; ++i ) {
            flags[i] = deserializer.readByte();
         }
      }
      final BaseSession session = deserializer.getTypeSystem();
      int len = 0;
      int offset;
      // Three bytes are reserved: the type byte, one for Select and one for the reference.
      // setStringValue then grows the Select field to its real size.
      len = 1;
      len += 1; // Select
      len += 1; // InsertNode
      PersistentObject owner = deserializer.peekOwner();
      long ps = allocate( session, owner.getPageNumber(), len );
      Page page = getPageOf( session, ps );
      int slot = slotOf( ps );
      byte[] bytes = page.getDataForWrite();
      offset = slotOffset( bytes, slot );
      int start = Page.readUnsignedShort( bytes, offset );
      {
         for ( int i = 0; i < numflags; ++i ) {
            bytes[start + i] = flags[i];
         }
      }
      // The location must be set before setStringValue, because that call reads and resizes the
      // record found through getPage and getSlot.
      setLocation( page, slot );
      {
         String value = deserializer.readString();
         setStringValue( value );
      }
      {
         int type = deserializer.readByte();
         // The byte cast of 0x80 is -128, the same value readByte gives for that marker; it means
         // no referenced node follows.
         if ( type == (byte) 0x80 ) {
            stack = new DeserializerContinuationInsertNode( null, flags, stack );
         }
         else {
            // The node is created before its content is read. The continuation pushed beneath the
            // SerializedStackEntry writes the reference to this node when it is resumed.
            PersistentNode value = PersistentNode.create( null, 0, type );
            stack = new DeserializerContinuationInsertNode( value, flags, stack );
            stack = new SerializedStackEntry( value, stack );
         }
      }
      return stack;
   }

   @Override
   public void collectReferences( Set<Long> seen, Collection<PersistentObject> todo ) {
      // Reads the reference without pinning and passes the referenced node to collectObject before
      // this operation's children are collected.
      PersistentNode object = readReferenceValue();
      collectObject( seen, todo, object );
      collectChildren( seen, todo );
   }

   private class DeserializerContinuationInsertNode extends Continuation {
      private final PersistentNode value;
      private final byte[] flags;

      public DeserializerContinuationInsertNode( PersistentNode value, byte[] flags, Continuation stack ) {
         super( stack );
         this.value = value;
         this.flags = flags;
      }

      @Override
      public Continuation resume( BinaryDeserializer deserializer, Continuation stack ) throws IOException {
         // With no referenced node, the reference field keeps whatever the allocated record holds;
         // readExtra runs in both cases.
         if ( null != value ) {
            writeReferenceValue( value );
         }
         readExtra( deserializer );
         return stack;
      }
   }

   private class SerializerContinuationInsertNode extends SerializerContinuation {
      public SerializerContinuationInsertNode( Page slotpage, int start, int end, int fs, SerializeStack next ) {
         super( slotpage, start, end, fs, next );
      }

      @Override
      public SerializeStack process( Serializer serializer, SerializeStack stack ) throws IOException {
         slotPage.getData();
         writeExtra( serializer );
         return stack;
      }
   }
}
