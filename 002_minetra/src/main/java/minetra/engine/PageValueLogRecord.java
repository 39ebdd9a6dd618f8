package minetra.engine;

public final class PageValueLogRecord extends LogRecord {
    // Writes a log record holding a value for the given page
    public static long logPageValue(DbSession session, long pageid, long value) {
        byte[] record = session.getRecordBuffer(32);
        setType(record, 15);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        Page.writeLong(record, 24, value);
        return session.logRecord(record, 32);
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public void undo(DbSession session, byte[] record, long prevLSN) {
        // nothing to restore
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        long value = Page.readLong(record, 24);

        // apply the logged value to the segment file of this pageid
        SegmentFile datafile = session.getKernel().getFileForPage(pageid);
        // Replays the logged value as the segment file's maximum size, tagged with this LSN.
        datafile.setMaxFileSizeAt(session, lsn, value);
    }
}
