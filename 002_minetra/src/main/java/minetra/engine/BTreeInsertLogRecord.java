package minetra.engine;

public final class BTreeInsertLogRecord extends IndexLogRecord {

	/**
	 * Builds a BTree insert log record in the session buffer; its previous LSN is the session's
	 * last LSN, which chains the session's records for undo.
	 */
	public static long logInsert(DbSession session, long pageid, long rootpage,
			byte[] searchKey, long prevPageLSN) {
		int size = recordLength(searchKey);
		byte[] record = session.getRecordBuffer(size);
		// Type 20 must match getType so that recovery sends the record to this class.
		setType(record, 20);
		setPrevLSN(record, session.getLastLsn());
		setPageId(record, pageid);
		setPrevPageLSN(record, prevPageLSN);
		setRootPage(record, rootpage);
		setSearchKey(record, searchKey);
		return session.logRecord(record, size);
	}

	@Override
	public int getType() {
		return 20;
	}

	@Override
	public void undo(DbSession session, byte[] record, long prevLSN) {
		long pageid = getPageId(record);
		long rootpage = getRootPage(record);
		byte[] searchKey = getSearchKey(record);
		// The index is rebuilt from the logged root page, so the record holds everything undo
		// needs.
		ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, rootpage);
		// prevLSN is passed so undo can record where the session's chain continues.
		index.undoInsert(pageid, searchKey, prevLSN);
	}

	// redo the insert action on the given page,
	// using rootpage to obtain the BTreeIndex object.
	@Override
	public void redoPage(DbSession session, byte[] record, long lsn,
			long pageid) {
		long rootpage = getRootPage(record);
		byte[] searchKey = getSearchKey(record);
		ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, rootpage);
		index.redoInsert(pageid, searchKey, lsn);
	}

	// redo the insert action for just a single page.
	@Override
	public void applyRecord(long lsn, byte[] record, byte[] data) {
		// The false flag is passed on to the logical undo unchanged.
		undo(lsn, record, data, false);
	}
}
