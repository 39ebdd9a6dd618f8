/*
 * Logs the creation of an index rooted at a page in a 29-byte record. The header fills bytes 0 to
 * 23, one value-size byte sits at 24 and a four-byte options int at 25. Undo drops the index at
 * that root page, and redo replays the creation with the stored settings.
 */
package minetra.engine;

/**
 * A log record describing creation of an index.
 */
public final class IndexCreateRecord extends LogRecord {
	
	public static long log(DbSession session, long pageid, int valuesize, int options, long prevLSN) {
		byte[] record = session.getRecordBuffer(29);
		setType(record, 18);
		setPrevLSN(record, prevLSN);
		setPageId(record, pageid);
		Page.writeByte(record, 24, valuesize);
		Page.writeInt(record, 25, options);
		return session.logRecord(record, 29);
	}

	@Override
	public int getType() {
		return 18;
	}
	
	@Override
	public void undo(DbSession session, byte[] record, long prevLSN) {
		long rootpage = getPageId(record);
		ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, rootpage);
		index.dropIndex(prevLSN);
	}
	
	@Override
	public void redoPage(DbSession session, byte[] record, long lsn,
			long pageid) {
		
        // The value size is read back unsigned from a single byte, so only sizes 0 to 255 come
        // back as written.
        int valuesize = Page.readUnsignedByte(record, 24);
        int options = Page.readInt(record, 25);
		ConcurrentBTreeIndex.replayCreate(session, lsn, pageid, valuesize, options);
	}
}
