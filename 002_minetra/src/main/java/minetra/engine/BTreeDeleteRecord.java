/*
 * Writes and replays a B-tree log record of type 22 that carries a search key. logInsert fills a
 * buffer supplied by the session and appends it to the log. undo reverses the key insert on the
 * recorded page, and redoPage reapplies it on a given page. Both replay paths build a
 * ConcurrentBTreeIndex from the stored root page.
 */
package minetra.engine;

/**
 * Log record for a B-tree key insert. Holds the type, the previous LSN,
 * the page id, the previous page LSN, the root page and the search key.
 */
public final class BTreeDeleteRecord extends IndexLogRecord {

    public static long logInsert(DbSession session, long pageid, long rootpage, byte[] insertKey, long prevPageLSN) {
        // The buffer is sized from the key, so the key's length fixes the record length.
        final int length = recordLength(insertKey);
        final byte[] record = session.getRecordBuffer(length);
        setType(record, 22);
        // The previous LSN is the session's last logged record, which chains this record behind
        // it.
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        setPrevPageLSN(record, prevPageLSN);
        setRootPage(record, rootpage);
        setSearchKey(record, insertKey);
        return session.logRecord(record, length);
    }

    @Override
    public int getType() {
        return 22;
    }

    @Override
    public void undo(DbSession session, byte[] record, long lsn) {
        long pageid = getPageId(record);
        long rootpage = getRootPage(record);
        byte[] key = getSearchKey(record);
        new ConcurrentBTreeIndex(session, rootpage).undoInsert(pageid, key, lsn);
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        long rootpage = getRootPage(record);
        byte[] key = getSearchKey(record);
        new ConcurrentBTreeIndex(session, rootpage).redoInsert(pageid, key, lsn);
    }


    @Override
    public void applyRecord(long lsn, byte[] record, byte[] data) {
        undo(lsn, record, data, true);
    }
}
