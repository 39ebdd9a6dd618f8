/*
 * Writes and replays a 31-byte log record of type 45 that carries a page id and a next head id.
 * redoSegment reads the id back from offset 24 and reapplies it to the segment.
 */
package minetra.engine;

public final class HeadRecord extends UndoFreeLogRecord {
	public static long write(DbSession session, long headId,long nextHeadId, long prevLSN) {
		// The same length 31 goes to getRecordBuffer and logRecord, so the two must match.
		byte[] record = session.getRecordBuffer(31);
		setType(record, 45);
		setPrevLSN(record, prevLSN);
		setPageId(record, headId);

		// the next head id is stored at byte offset 24 of the record
		Page.writeLong48(record, 24, nextHeadId);
		return session.logRecord(record, 31);
	}

	@Override
	public int getType() {
		return 45;
	}

	@Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
		long nextHeadId = Page.readLong48(record, 24);
		segment.redoPushQueueHead(lsn, pageid, nextHeadId);
	}
}
