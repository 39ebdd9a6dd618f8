/*
 * Writes a 24-byte log record of type 19 that carries the previous LSN and a root page id through
 * the session; replaying such a record leaves the page untouched.
 */
package minetra.engine;

public final class IndexDropRecord extends RecordType {

    public static long createRootPageRecord(DbSession session, long rootPage, long prevLSN) {

        final int length = 24;
        byte[] record = session.getRecordBuffer(length);
        setType(record, 19);
        setPrevLSN(record, prevLSN);
        setPageId(record, rootPage);
        return session.logRecord(record, length);
    }

    @Override
    public int getType() {
        return 19;
    }

    @Override
    public void redoPage(DbSession session, byte[] data, long lsn, long pageId) {
        // NOP
    }
}
