/*
 * Logs and replays a change to the queue head of a segment. logHeadChange fills a 31-byte record
 * with type 44, the session's previous LSN, the head page id, and the next head id as a 48-bit
 * value at offset 24. applyToSegment pushes the page back as queue head. redoSegment reads offset
 * 24 and removes the queue head. getType must return the same type that logHeadChange writes.
 */
package minetra.engine;

public final class HeadPageRecord extends UndoableTreeSegmentLogRecord {
    /**
     * log a change to a head page of a segment.
     *
     * @return lsn of the logged record
     */
    public static long logHeadChange(DbSession dbSession, long superId,
            long headId, long nextHeadId) {
        byte[] record = dbSession.getRecordBuffer(31);
        setType(record, 44);
        setPrevLSN(record, dbSession.getLastLsn());
        setPageId(record, headId);
        Page.writeLong48(record, 24, nextHeadId);
        return dbSession.logRecord(record, 31);
    }

    @Override
    public int getType() {
        return 44;
    }

    @Override
    public void applyToSegment(DbSession dbSession, ExtentTreeSegment segment,
            byte[] record, long pageid, long prevLSN) {
        segment.pushQueueHead(dbSession, pageid, prevLSN);
    }

    @Override
    public void redoSegment(DbSession dbSession, ExtentTreeSegment segment,
            byte[] record, long lsn, long pageid) {
        long nextFreePage = Page.readLong48(record, 24);
        segment.redoRemoveQueueHead(lsn, nextFreePage);
    }
}
