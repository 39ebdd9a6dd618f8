/*
 * Writes and replays the log record for a new root of an extent tree segment. The 33-byte record
 * holds the type, the previous LSN, the new page id, the old root as a 48-bit value at offset 24,
 * the old depth at offset 31 and a size-tree flag at offset 32. Redo reads these back from the
 * same offsets and re-applies the root split; undo does nothing.
 */
package minetra.engine;

public final class NewRootLogRecord extends TreeSegmentLogRecord {
    public static long writeRecord(DbSession session, long newPageId,
            long oldRoot, int oldDepth, boolean isSizeTree,
            long prevLSN) {
        byte[] record = session.getRecordBuffer(33);
        setType(record, 50);
        setPrevLSN(record, prevLSN);
        setPageId(record, newPageId);
        Page.writeLong48(record, 24, oldRoot);
        Page.writeByte(record, 31, oldDepth);
        Page.writeByte(record, 32, isSizeTree?1:0);
        return session.logRecord(record, 33);
    }
    @Override
    public int getType() {
        return 50;
    }

    @Override
    public void undo(DbSession session, byte[] record,
            long prevLSN) {
    }
    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        long oldRoot = Page.readLong48(record, 24);
        // The depth is stored in one byte, so only values from 0 to 255 survive the round trip.
        int oldDepth = Page.readUnsignedByte(record, 31);
        boolean isSizeTree = Page.readUnsignedByte(record, 32) != 0;
        segment.redoSplitTreeRoot(lsn, pageid, oldRoot, oldDepth, isSizeTree);
    }
}
