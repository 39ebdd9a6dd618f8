/*
 * Iterates the posting entries of a B-tree index one byte buffer at a time. The cursor keeps its
 * position in public fields that the index can read and set. fetchNext uses a prefetched
 * nextBuffer when one is held; otherwise it asks the index to refresh the cursor, which may fill
 * nextBuffer. The consumed buffer becomes currentBuffer and is decoded whole by loadEntry.
 */
package minetra.engine;

public final class PageCursor extends AbstractPostingIterator {
   private final ConcurrentBTreeIndex index;
   public final byte[] key;
   private final int lockType;
   public byte[] nextBuffer;
   public long pageLsn;
   public long pageId;
   public int keyNum;
   public int pageOffset;
   public byte[] currentBuffer;

   public PageCursor(ConcurrentBTreeIndex index, byte[] key, int lockType, long pageLsn, long pageId, int keyNum, int pageOffset) {
      this.index = index;
      this.key = key;
      this.lockType = lockType;
      this.pageLsn = pageLsn;
      this.pageId = pageId;
      this.keyNum = keyNum;
      this.pageOffset = pageOffset;
   }

   @Override
   public boolean fetchNext() {
      if (!this.hasNext()) {
         return false;
      } else {
         this.currentBuffer = this.nextBuffer;
         // Clearing nextBuffer makes the next call go back to the index.
         this.nextBuffer = null;
         this.loadEntry(this.currentBuffer, 0, this.currentBuffer.length);
         return true;
      }
   }

   private boolean hasNext() {
      if (this.nextBuffer != null) {
         return true;
      } else {
         // the index fills nextBuffer with the following entry, if any
         this.index.refreshCursor(this, this.lockType);
         // currentBuffer is dropped before the check, so after a refresh that finds nothing the
         // cursor holds no entry.
         this.currentBuffer = null;
         return this.nextBuffer != null;
      }
   }
}
