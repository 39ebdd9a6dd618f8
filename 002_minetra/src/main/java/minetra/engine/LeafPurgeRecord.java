/*
 * Logs and replays the purge of a B-tree leaf page. log writes a 39-byte record of type 26, linked
 * to the session's last LSN and holding the page id and index root page, and returns its LSN. Redo
 * replays the purge on the index at that root; undo does nothing.
 */
package minetra.engine;

public final class LeafPurgeRecord extends IndexLogRecord
{
    public static long log(DbSession session, long pageid, long rootpage)
    {
        byte[] record = session.getRecordBuffer(39);
        setType(record, 26);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        setRootPage(record, rootpage);
        long lsn = session.logRecord(record, 39);
        return lsn;
    }

    @Override
    public int getType()
    {
        return 26;
    }

    @Override
    public void undo(DbSession session, byte[] record, long prevLSN)
    {
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
    {
        long rootpage = getRootPage(record);
        new ConcurrentBTreeIndex(session, rootpage).redoPurge(pageid, lsn);
    }
}
