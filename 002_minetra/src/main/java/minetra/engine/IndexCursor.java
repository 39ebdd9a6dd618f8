/*
 * Walks the keys of one index, keeping one key read ahead in nextKey and the key last returned in
 * currentKey. hasNext asks the index segment to advance only when nothing is buffered, and next
 * moves the buffered key into currentKey. getCurrentLocked then reads the record for currentKey
 * through the same segment. An optional end key bounds the walk through isWithinEnd, and the
 * cursor position can be written out and read back with writeState/readIterator and
 * writePending/readPending.
 */
package minetra.engine;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

public final class IndexCursor {
   private final BaseSession session;
   private final long rootPage;
   private final byte[] endKey;
   private final int limit;
   public final boolean descending;
   public byte[] nextKey;
   public long currentPage, currentSlot;
   public int currentIndex;
   public byte[] currentKey;

   public IndexCursor( BaseSession session, long rootpage, byte[] end, boolean endPrefix, boolean endExclusive, boolean descending ) {
      this.session = session;
      rootPage = rootpage;
      this.endKey = end;
      // Ascending with an inclusive plain end gives 0, so a key stays in range while
      // compareKeys(endKey, key) >= 0. Ascending exclusive gives 1, so the result must be at least
      // 1. Descending inclusive gives 1, so results below 1 are accepted. A prefix end turns a
      // threshold of 0 into -1.
      limit = ( endExclusive == descending ) ? ( endPrefix ? -1 : 0 ) : 1;
      this.descending = descending;
   }

   public void advance() {
      session.getSegmentImpl( rootPage ).endRecord( this );
   }

   public boolean isWithinEnd() {
      if ( endKey == null ) {
         return true;
      }
      int cmp = ConcurrentBTreeIndex.compareKeys( endKey, nextKey );
      // Ascending keeps the key while cmp >= limit, and descending keeps it while cmp < limit. An
      // out-of-range key is removed from nextKey.
      if ( cmp < limit == descending ) {
         return true;
      }
      nextKey = null;
      return false;
   }

   public boolean hasNext() {
      if ( nextKey != null ) {
         return true;
      }
      advance();
      return nextKey != null;
   }

   public byte[] next() {
      if ( !hasNext() ) {
         throw new NoSuchElementException();
      }
      currentKey = nextKey;
      // Clearing nextKey makes the following hasNext call advance the index again.
      nextKey = null;
      return currentKey;
   }

   /**
    * @return the record at the current cursor position
    */
   public Stamped getCurrent() {
      return getCurrentLocked( 0 );
   }

   /**
    * @return the record at the current cursor position, and with the lock at
    *         the current cursor position
    */
   public Stamped getCurrentLocked( int lockType ) {
      // Only valid after next has returned a key, or after readState has restored one.
      if ( currentKey == null ) {
         throw new IllegalStateException();
      }
      return session.getSegmentImpl( rootPage ).readPage( currentKey, lockType );
   }

   /**
    * @return the record at the current cursor position
    */
   public PositionalIterator getCurrentItem() {
      return (PositionalIterator) getCurrent();
   }

   private void readState( DataInput input ) throws IOException {
      int len = input.readInt();
      if ( len == -1 ) {
         currentKey = null;
      }
      else {
         currentKey = readKey( input, len );
      }
      currentPage = input.readLong();
      currentSlot = input.readLong();
      currentIndex = input.readInt();
   }

   public static IndexCursor readIterator( BaseSession session, DataInput input ) throws IOException {
      long rootpage = input.readLong();
      boolean descending = input.readBoolean();
      // The end key and its options are not part of the written state. A cursor read back this way
      // therefore has no end key, and isWithinEnd accepts every key.
      IndexCursor iterator = new IndexCursor( session, rootpage, null, false, false, descending );
      iterator.readState( input );
      return iterator;
   }

   public void writeState( DataOutput output ) throws IOException {
      output.writeLong( rootPage );
      output.writeBoolean( descending );
      if ( currentKey == null ) {
         output.writeInt( -1 );
      }
      else {
         output.writeInt( currentKey.length );
         output.write( currentKey );
      }
      output.writeLong( currentPage );
      output.writeLong( currentSlot );
      output.writeInt( currentIndex );
   }

   public void readPending( DataInput input ) throws IOException {
      int len = input.readInt();
      if ( len == -1 ) {
         nextKey = null;
      }
      else {
         nextKey = readKey( input, len );
         // Applies the end bound to the restored key, which may clear nextKey again.
         isWithinEnd();
      }
      currentPage = input.readLong();
      currentSlot = input.readLong();
      currentIndex = input.readInt();
   }

   private static byte[] readKey( DataInput input, int len ) throws IOException {
      if ( len < 0 ) {
         throw new IOException( "Invalid key length: " + len );
      }
      // The buffer starts at no more than 8192 bytes and doubles up to len as data actually
      // arrives, so a large length read from the stream is not allocated in full up front. For len
      // 20000 the sizes go 8192, 16384, 20000.
      byte[] key = new byte[Math.min( len, 8192 )];
      int read = 0;
      while ( read < len ) {
         if ( read == key.length ) {
            key = Arrays.copyOf( key, (int) Math.min( len, key.length * 2L ) );
         }
         input.readFully( key, read, key.length - read );
         read = key.length;
      }
      return key;
   }

   public void writePending( DataOutput output ) throws IOException {
      if ( nextKey == null ) {
         output.writeInt( -1 );
      }
      else {
         output.writeInt( nextKey.length );
         output.write( nextKey );
      }
      output.writeLong( currentPage );
      output.writeLong( currentSlot );
      output.writeInt( currentIndex );
   }

}
