/*
 * Builds and replays a log record for inserting a key into an index page. buildRecord fills a
 * session buffer with type 23, the previous LSN, page id, previous page LSN, root page and search
 * key, then logs it and returns what logRecord gives back. redoPage opens the tree from the stored
 * root page and reapplies the insert on the given page at that LSN.
 */
package minetra.engine;

public final
class IndexInsertLogRecord
    extends IndexLogRecord
{
    public static long buildRecord(DbSession session, long pageid, 
                                   long rootpage, byte[] searchKey,
                                   long prevLSN, long prevPageLSN) {
	// The record length depends on the search key, since keys vary in size.
	int size = recordLength(searchKey);
	byte[] record = session.getRecordBuffer(size);
	setType(record, 23);
	setPrevLSN(record, prevLSN);
	setPageId(record, pageid);
	setPrevPageLSN(record, prevPageLSN);
        setRootPage(record, rootpage);
        setSearchKey(record, searchKey);
	return session.logRecord(record, size);
    }

    @Override
    public int getType() {
	return 23;
    }

    /**
     * Undo does nothing for this record type.
     */
    @Override
    public void undo(DbSession session, byte[] record, long prevLSN) {}

    @Override
    public void redoPage(DbSession session, byte[] record, 
                         long lsn, long pageid) {
	long rootpage = getRootPage(record);
	byte[] searchKey = getSearchKey(record);
        ConcurrentBTreeIndex tree = new ConcurrentBTreeIndex(session, rootpage);
	tree.redoInsert(pageid, searchKey, lsn);
    }

    @Override
    public void applyRecord(long lsn, byte[] record, byte[] data) {
	undo(lsn, record, data, false);
    }
}
