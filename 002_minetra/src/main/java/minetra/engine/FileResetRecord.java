/*
 * Writes and replays a header-only log record that names a page. Replay truncates the segment file
 * holding that page, at the record's LSN.
 */
package minetra.engine;

/**
 * A log record used to deallocate a page in a segment file.
 */
public final class FileResetRecord extends LogRecord {
	
	public static long logPageFree(DbSession session, long pageid) {
		// The record is 24 bytes: type, previous LSN and page id, with no payload after them.
		byte[] record = session.getRecordBuffer(24);
		setType(record, 13);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		return session.logRecord(record, 24);
	}
	
	@Override
	public int getType() {
		return 13;
	}
	
	@Override
	public void undo(DbSession session, byte[] record, long prevLSN) {
		// nothing to undo
	}
	
	@Override
	public boolean redo(DbSession session, byte[] record, long lsn) {
		long pageid = getPageId(record);
		SegmentFile datafile = session.getKernel().getFileForPage(pageid);
		// When no segment file holds the page, redo changes nothing.
		if (datafile != null) {
			datafile.truncate(session, lsn);
		}
		return false;
	}
	
	public void redoPage(DbSession session, byte[] record, long lsn,
			long pageid) {
		assert false;
	}
}
