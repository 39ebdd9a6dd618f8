/*
 * Pairs a segment file with the session it is used through, forwarding most calls to the file and
 * passing the session where the file or segment needs it. Two wrappers are equal only when they
 * hold the very same file object and session object.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;

final public class SessionFile extends AbstractDataFile {

   private final SegmentFile file;
   private final DbSession session;

   public SessionFile(SegmentFile file, DbSession session) {
      this.file = file;
      this.session = session;
   }

   private Server getSessionImpl() {
      return session.getKernel();
   }

   public MinetraSessionIf getSession() {
      return session;
   }

   @Override
   public long getFileId() {
      return this.file.getHeaderId();
   }

   @Override
   public int hashCode() {
      // Hashing the file alone stays consistent with equals, because equal wrappers share the same
      // file.
      return this.file.hashCode();
   }

   @Override
   public boolean equals( Object other ) {
      if ( other instanceof SessionFile ) {
         SessionFile o = (SessionFile) other;
         return o.file == file && o.session == session;
      }
      else {
         return false;
      }
   }

   public String getFileName() {
      return this.file.getFileName();
   }

   public String getPathName() {
      // Returns the parent directory of the file's path, so "/db/data.seg" gives "/db", and
      // returns null when the path has no directory part.
      String path = this.file.getPath();
      File file = new File(path);
      File parent = file.getParentFile();
      if (parent == null) {
         return null;
      }
      return parent.getPath();
   }

   public MinetraSegmentIf getSegment() {
      // A new LocalSegment is built on each call.
      return new LocalSegment(this.file.getSegment(), this.session);
   }

   public long getMaxFileSize() {
      return this.file.getMaxFileSize();
   }

   public void setMaxFileSize( long maxFileSize ) {
      this.file.setMaxFileSize(this.session, maxFileSize);
   }

   public long getCurrentFileSize() {
      // Page count times the kernel's page size: 10 pages with a page size of 8192 give 81920.
      return this.file.getNumPages() * getSessionImpl().getPageSize();
   }
}
