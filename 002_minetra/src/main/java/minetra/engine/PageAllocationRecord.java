/*
 * Writes and replays a 49-byte log record of type 48 that adds a page extent to an extent tree
 * segment. The layout is: key as a short at 24, size-tree flag at 26, first page as 48 bits at 27,
 * page count at 34, and the undo extent at 38 (first page) and 45 (count). write fills the buffer
 * and logs it. redoSegment repeats the add. applyToSegment acts on the flag: for a size tree it
 * frees the undo extent, otherwise it adds the extent to the tree.
 */
package minetra.engine;

/*
 * Log record for allocating pages.
 */
public final class PageAllocationRecord extends UndoableTreeSegmentLogRecord {
  public static long write(DbSession session, long leaf, int key,
                           boolean isSizeTree, long firstPage, int numPages,
                           long prevLSN, long undoFirstPage, int undoNumPages) {
    byte[] record = session.getRecordBuffer(49);
    LogRecord.setType(record, 48);
    // Size-tree records chain to the prevLSN given by the caller. Other records chain to the
    // session's last LSN.
    long recPrevLSN = (isSizeTree) ? prevLSN : session.getLastLsn();
    LogRecord.setPrevLSN(record, recPrevLSN);
    LogRecord.setPageId(record, leaf);
    Page.writeShort(record, 24, key);
    Page.writeByte(record, 26, (isSizeTree) ? 1 : 0);
    Page.writeLong48(record, 27, firstPage);
    Page.writeInt(record, 34, numPages);
    Page.writeLong48(record, 38, undoFirstPage);
    Page.writeInt(record, 45, undoNumPages);
    // The 4-byte undo count at 45 ends exactly at byte 49, the record length.
    return session.logRecord(record, 49);
  }

  @Override
  public int getType() {
    return 48;
  }

  @Override
  public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record,
                   long pageid, long prevLSN) {
    boolean isSizeTree = Page.readUnsignedByte(record, 26) != 0;
    if (isSizeTree) {
      int undoNumPages = Page.readInt(record, 45);
      // A zero or negative undo count frees nothing. Otherwise the range is removed from the
      // monitor and then freed in the segment.
      if (undoNumPages > 0) {
        long undoFirstPage = Page.readLong48(record, 38);
        session.getKernel().getMonitor().removeRange(undoFirstPage,
            undoNumPages);
        segment.freePages(session, undoFirstPage, undoNumPages,
                                 prevLSN);
      }
    }
    else {
      long firstPage = Page.readLong48(record, 27);
      int numPages = Page.readInt(record, 34);
      segment.addTreeExtent(session, isSizeTree, firstPage, numPages,
                                prevLSN);
    }
  }

  @Override
  public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record,
                   long lsn, long pageid) {
    int key = Page.readUnsignedShort(record, 24);
    boolean isSizeTree = Page.readUnsignedByte(record, 26) != 0;
    long firstPage = Page.readLong48(record, 27);
    int numPages = Page.readInt(record, 34);
    // Redo repeats the add at the given LSN and page, using the key and flag stored in the record.
    segment.redoAddTreeExtent(lsn, pageid, key, isSizeTree, firstPage,
                                numPages);
  }
}
