/*
 * Log record, type 38, that stores a page id and a 48-bit next page id in a 31-byte buffer; redo
 * replays it on an extent tree segment.
 */
package minetra.engine;

final public class NextPageRecord extends TreeSegmentLogRecord {

    /**
     * Returns the value of session.logRecord for the filled buffer; next goes at offset 24.
     */
    static public long writeRecord(DbSession session, long head, long next, long prevLSN) {
        byte[] buffer = session.getRecordBuffer(31);
        // type
        setType(buffer, 38);
        // prev
        setPrevLSN(buffer, prevLSN);
        // page_id
        setPageId(buffer, head);
        // next
        Page.writeLong48(buffer, 24, next);

        // write the buffer into the log stream
        return session.logRecord(buffer, 31);
    }

    @Override
    public int getType() {
        return 38;
    }

    @Override
    public void undo(DbSession session, byte[] record, long undoPrev) {
        // nothing to undo
    }

    @Override
    public void redoSegment(
            DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        // Offset 24 is where writeRecord put next.
        long next = Page.readLong48(record, 24);
        segment.redoPushStackPage(lsn, pageid, next);
    }
}
