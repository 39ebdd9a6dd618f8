package minetra.engine;

/**
 * Log record holding the full image of a newly written page (DbSession.logNewPage). The page
 * body from offset 19 on (owner id, page type and data; the LSN header is not logged) follows the
 * common header at offset 24. Unlike the delta records its redo does not read the page, since a
 * new page may never have reached the disk.
 */
public final class NewPageLogRecord extends LogRecord
{
    public static int encodeLogRecord(byte[] record, byte[] newdata)
    {
        // Type 0, the same value getType() returns.
        setType(record, 0);
        // A 100-byte page copies 81 body bytes and returns 24 + 81 = 105.
        System.arraycopy(newdata, 19, record, 24, newdata.length - 19);
        return 24 + newdata.length - 19;
    }

    @Override
    public int getType()
    {
        return 0;
    }

    /**
     * A new page is not rolled back: it has no earlier version, and its allocation is undone by
     * the allocation records.
     */
    @Override
    public void undo(DbSession session, byte[] record, long prevLSN)
    {
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
    {
        DatabaseServer server = session.getKernel();
        BufferPool pool = session.getPageManager();
        // The page may never have reached the disk, so it is not read: the image replaces it, and
        // the records after this one bring it up to date again.
        PageBuffer pageImpl = pool.getNewPage(server, pageid, lsn);
        // The length comes from record.length, so the array must be exactly as long as
        // encodeLogRecord() returned.
        System.arraycopy(record, 24, pageImpl.getDataForUpdate(), 19, record.length - 24);
        // Header bytes below offset 19 were not logged, so the page is stamped with this record's
        // LSN here.
        pageImpl.restampLsn(lsn);
        pageImpl.unlatch(server);
    }

    /**
     * Copies the image into data, if given; the page had no version before, so the previous page
     * LSN is 0.
     */
    @Override
    public long extractInto(byte[] record, byte[] data)
    {
        if (data != null) {
            System.arraycopy(record, 24, data, 19, record.length - 24);
        }
        return 0;
    }
}
