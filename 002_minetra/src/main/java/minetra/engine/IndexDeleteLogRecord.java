package minetra.engine;

/**
 * Log record class to log index insert operations of the b-tree index...
 *
 */
public final class IndexDeleteLogRecord extends IndexLogRecord {

	/**
	 * Create redo log record for index.
	 * 
	 * @param session
	 *            the session for which to perform the logging operation
	 * @param pageid
	 *            the page id of the b-tree index page
	 * @param rootpage
	 *            the root page id of the index where the leaf page is
	 *            contained...
	 * @param searchKey
	 *            the key to make entries for
	 * @param prevLSN
	 *            the LSN of the previous record for the transaction
	 * @param prevPageLSN
	 *            the LSN of the b-tree index page on which the lookup and
	 *            insert is performed
	 */
	public static long logInsert(DbSession session, long pageid, long rootpage,
			byte[] searchKey, long prevLSN, long prevPageLSN) {
		// The record size grows with the search key, which redoPage reads back with getSearchKey.
		int size = recordLength(searchKey);
		byte record[] = session.getRecordBuffer(size);

		// Record type 21 must match getType so the record dispatches back to this class during
		// recovery.
		setType(record, 21);
		setPrevLSN(record, prevLSN);
		setPageId(record, pageid);
		setPrevPageLSN(record, prevPageLSN);

		// Root page and search key are the only fields redoPage needs besides the page id and LSN
		// it is given.
		setRootPage(record, rootpage);
		setSearchKey(record, searchKey);
		// The returned LSN is what a caller passes as prevLSN for the transaction's next record.
		return session.logRecord(record, size);
	}

	/**
	 * Get the type of this object.
	 */
	@Override
	public int getType() {
		// Must equal the type written by logInsert.
		return 21;
	}

	/**
	 * Index insert operations are not undone here; this method does nothing.
	 * 
	 * @param session
	 *            the session for which to perform the undo operation
	 * @param record
	 *            the log record as a byte array
	 * @param clrLSN
	 *            the LSN of the CLR that makes sure that undo is properly
	 *            logged
	 */
	@Override
	public void undo(DbSession session, byte[] record, long clrLSN) {}

	/**
	 * This method performs redo of an Index INSERT operation.
	 * 
	 * @param session
	 *            the session for which to perform the recovery
	 * 
	 * @param record
	 *            the record that represents the log event
	 */
	@Override
	public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
		// get the necessary parameters from the log record
		long rootpage = getRootPage(record);
		// The page id comes from the redoPage argument, not from the record.
		byte[] searchKey = getSearchKey(record);

		// perform the actual creation of the index entry for the given page
		ConcurrentBTreeIndex index = new ConcurrentBTreeIndex(session, rootpage);
		// Redo rebuilds the index through the given root page and stamps the page with this
		// record's LSN.
		index.redoRemove(pageid, searchKey,lsn);

	}

	@Override
	public void applyRecord(long lsn, byte[] record, byte[] data) {
		// This delegates to an undo overload with a trailing true argument, not to the empty undo
		// above.
		undo(lsn, record, data, true);
	}
}
