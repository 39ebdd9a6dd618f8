/*
 * Writes and replays a log record carrying a page id and a 16-bit position inside that page, which
 * redo uses to advance a queue head.
 */
package minetra.engine;

/**
 * Log record that updates the head of a list.
 */
public final class ListHeadLogRecord extends UndoFreeLogRecord {
    public static long createRecord(DbSession session, long headId, int headInPage, long prevLSN) {
        // The record is 26 bytes: header fields set below, then the position as a short at offset
        // 24, the same offset redoSegment reads it back from.
        byte[] record = session.getRecordBuffer(26);
        setType(record, 43);
        setPrevLSN(record, prevLSN);
        setPageId(record, headId);
        Page.writeShort(record, 24, headInPage);
        return session.logRecord(record, 26);
    }

    @Override
    public int getType() {
        return 43;
    }

    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        int headInPage = Page.readUnsignedShort(record, 24);
        segment.redoAdvanceQueueHead(lsn, pageid, headInPage);
    }
}
