/*
 * Writes and replays a 26-byte log record of type 42 that stores a new queue head position for a
 * segment page. logHeadUpdate chains the record to the session's last LSN and stores the position
 * as a short at offset 24, which applyToSegment and redoSegment read back as an unsigned value
 * before handing it to the segment.
 */
package minetra.engine;

/**
 * Logs the update of the head position in a segment page.
 */
public final class HeadPointerLogRecord extends UndoableTreeSegmentLogRecord {

    public static long logHeadUpdate(DbSession session, long headId, int headInPage) {
        byte[] record = session.getRecordBuffer(26);
        setType(record, 42);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, headId);
        Page.writeShort(record, 24, headInPage);
        return session.logRecord(record, 26);
    }

    @Override
    public int getType() {
        return 42;
    }

    @Override
    public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageid, long prevLSN) {
        int headInPage = Page.readUnsignedShort(record, 24);
        segment.advanceQueueHead(session, pageid, headInPage, prevLSN);
    }

    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        int headInPage = Page.readUnsignedShort(record, 24);
        segment.redoAdvanceQueueHead(lsn, pageid, headInPage);
    }
}
