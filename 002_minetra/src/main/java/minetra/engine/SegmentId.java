package minetra.engine;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality depends only on the database and the segment name. A PageSegmentRef is compared through
 * the handle it creates.
 */
public final class SegmentId extends RemoteSegmentRef {
   private final StoredDatabase database;
   private final String name;
   private final boolean updatable;
   
   public SegmentId( RemoteSession session, StoredDatabase database, String segmentName, boolean updatable ) {
      super( session );
      this.database = database;
      this.name = segmentName;
      this.updatable = updatable;
   }
   
   public StoredDatabase database() {
      return database;
   }
   
   public void write( DataOutput output ) throws IOException {
      // The type byte is 2 for an updatable segment and 1 otherwise. writeUTF limits the name to
      // 65535 encoded bytes.
      byte type = (byte) ( updatable ? 2 : 1 );
      output.writeByte( type );
      output.writeLong( database.getPageNumber() );
      output.writeUTF( name );
   }
   
   public int hashCode() {
      // The file number of the database's context id is mixed into the hash together with the
      // name.
      return Server.getFileNumber( database.getContextId() ) + name.hashCode();
   }
   
   public boolean isSameSegment( SegmentId seg ) {
      return database.equals( seg.database ) && name.equals( seg.name );
   }
   
   public boolean equals( Object o ) {
      if ( o instanceof SegmentId ) {
         SegmentId seg = (SegmentId) o;
         return isSameSegment( seg );
      }
      if ( o instanceof PageSegmentRef ) {
         PageSegmentRef ref = (PageSegmentRef) o;
         SegmentId other = ref.createHandle();
         return isSameSegment( other );
      }
      return false;
   }
   
   public String getId() {
      return name;
   }
}
