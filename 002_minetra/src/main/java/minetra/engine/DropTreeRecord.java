/*
 * Logs a 24-byte record of type 29 that holds the root page of the tree and the previous LSN;
 * replaying it changes no page.
 */
package minetra.engine;

public final class DropTreeRecord extends RecordType {

    public static long logPageLink(DbSession session, long rootPage, long prevLSN)
    {
        byte[] record = session.getRecordBuffer(24);
        setType(record, 29);
        setPrevLSN(record, prevLSN);
        setPageId(record, rootPage);

        return session.logRecord(record, 24);
    }

    @Override
    public int getType() {
        return 29;
    }

    @Override
    public void redoPage(DbSession session, byte[] data, long lsn, long pageId) {
        // no page changes to redo
    }
}
