package minetra.engine;

/**
 * Log record for the update of the tail of a segment.
 */
final public class SegmentTailLogRecord extends UndoableTreeSegmentLogRecord {
    
    /**
     * Logs a new tail id in a segment together with the tail position and a page range.
     */
    public static long logTailRecord(DbSession session, long tailId, int tailInPage, long firstPage, int numPages) {
        // 37-byte record: type 39, previous LSN, tail id, tailInPage as a short at 24, firstPage
        // as 48 bits at 26, and numPages as an int at 33.
        byte[] record = session.getRecordBuffer(37);
        setType(record, 39);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, tailId);
        Page.writeShort(record, 24, tailInPage);
        Page.writeLong48(record, 26, firstPage);
        Page.writeInt(record, 33, numPages);
        return(session.logRecord(record, 37));
    }

    
    
    @Override
    public int getType() {
        return(39);
    }
    
    
    /**
     * Undoes the log record <code>record</code> on the page <code>pageid</code>.
     */
    @Override
    public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageid, long prevLSN) {
        // Undo needs only the tail position; redo also reads the page range.
        int tailInPage = Page.readUnsignedShort(record, 24);
        segment.reclaimPages(session, pageid, tailInPage, prevLSN);
    }
    
    
    /**
     * Redoes the log record <code>record</code>, whose lsn is <code>lsn</code>.
     */
    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        int tailInPage = Page.readUnsignedShort(record, 24);
        long firstPage = Page.readLong48(record, 26);
        int numPages = Page.readInt(record, 33);
        segment.redoAddToTail(session, lsn, pageid, tailInPage, firstPage, numPages);
    }
    
}
