/*
 * Logs a tail segment change in a 31-byte record. The new tail id is stored in the page id field,
 * and the old tail id as a six-byte 48-bit value at byte 24. Redo passes its page id and that old
 * id to the segment's extent-queue replay.
 */
package minetra.engine;

/**
 * This class describes changes to the tail segment id of a tree.
 */
public final class TailChangeRecord extends TreeSegmentLogRecord {
	
	public static long logTailChange(DbSession session, long newTailId,
			long oldTailId, long prevLSN) {
		byte[] record = session.getRecordBuffer(31);
		setType(record, 41);
		setPrevLSN(record, prevLSN);
		setPageId(record, newTailId);
		Page.writeLong48(record, 24, oldTailId);
		return session.logRecord(record, 31);
	}
	
	public int getType() {
		return 41;
	}
	
	public void undo(DbSession session, byte[] record, long prevLSN) {
		// nothing to undo
	}
	
	public void redoSegment(DbSession session, ExtentTreeSegment segment,
			byte[] record, long lsn, long pageid) {
		long oldTailId = Page.readLong48(record, 24);
		segment.redoGrowExtentQueue(lsn, pageid, oldTailId);
	}
}
