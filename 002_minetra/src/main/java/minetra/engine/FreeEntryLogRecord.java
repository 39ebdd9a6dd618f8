/*
 * Writes and replays the log record that frees a page allocation in a segment. logAllocation fills
 * a 41-byte type-11 record with the previous LSN, the page id, a 48-bit allocation id at offset
 * 24, an allocation offset at 31 and the page LSN at 33. undo gives the pages back to the page's
 * segment, and redoPage passes the same fields to FreeListSegment.logFreeEntry.
 */
package minetra.engine;

public final class FreeEntryLogRecord extends LogRecord {
    public static long logAllocation(DbSession session, long pageid, long allocId,
            int allocOffset, long pagelsn, long prevLSN) {
        // The last field is the 8-byte page LSN at offset 33, so the record ends at byte 41,
        // matching the buffer and the logged length.
        byte[] record = session.getRecordBuffer(41);
        setType(record, 11);
        setPrevLSN(record, prevLSN);
        setPageId(record, pageid);
        Page.writeLong48(record, 24, allocId);
        Page.writeShort(record, 31, allocOffset);
        Page.writeLong(record, 33, pagelsn);
        return session.logRecord(record, 41);
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void undo(DbSession session, byte[] record, long prevLSN) {
        long pageid = LogRecord.getPageId(record);
        SegmentFile datafile = session.getKernel().getFileForPage(pageid);
        // When no file holds the page, undo does nothing.
        if (datafile != null) {
            long allocId = Page.readLong48(record, 24);
            int allocOffset = Page.readUnsignedShort(record, 31);
            datafile.getSegment().reclaimPages(session, allocId, allocOffset, prevLSN);
        }
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn,
            long pageid) {
        long allocId = Page.readLong48(record, 24);
        int allocOffset = Page.readUnsignedShort(record, 31);
        long pagelsn = Page.readLong(record, 33);

        FreeListSegment.logFreeEntry(session, lsn, pageid, allocId, allocOffset,
                pagelsn);
    }
}
