/*
 * Logs a B-tree index's next id in a 32-byte record: a 24-byte header, then the id as a long at
 * byte 24. Undo does nothing. Redo rebuilds the index view on the page and sets the next id at the
 * record's LSN.
 */
package minetra.engine;

/**
 * Logs the nextId of a BTreeIndex.
 */
public final class NextIdRecord extends LogRecord {
	
	public static long logNextId(DbSession session, long rootpage, long nextId) {
		byte[] record = session.getRecordBuffer(32);
		setType(record, 35);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, rootpage);
		Page.writeLong(record, 24, nextId);
		return session.logRecord(record, 32);
	}
	
	@Override
	public int getType() {
		return 35;
	}

	@Override
	public void undo(DbSession session, byte[] record, long prevLSN) {
		// no undo logging
	}

	@Override
	public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
		long nextId = Page.readLong(record, 24);
		ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, pageid);
		index.redoSetNextId(nextId, lsn);
	}
}
