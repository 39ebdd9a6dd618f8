/*
 * Writes and replays a 38-byte log record of type 10. writeAllocationRecord fills the session's
 * record buffer with the type, prevLSN, the page id, and two 48-bit values: superId at offset 24
 * and oldAlloc at 31. It then returns whatever session.logRecord returns. redoPage reads both
 * values back from the same offsets and passes them to FreeListSegment.redoNewPage; undo does
 * nothing.
 */
package minetra.engine;

public final class NewAllocLog extends LogRecord {
    public static long writeAllocationRecord(DbSession session,
                                             long pageid,
                                             long superId,
                                             long oldAlloc,
                                             long prevLSN) {
        final byte[] record = session.getRecordBuffer(38);
        setType(record, 10);
        setPrevLSN(record, prevLSN);
        setPageId(record, pageid);
        Page.writeLong48(record, 24, superId);
        Page.writeLong48(record, 31, oldAlloc);
        return session.logRecord(record, 38);
    }

    @Override
    public int getType() { return 10; }

    @Override
    public void undo(DbSession session,
                     byte[] record,
                     long prevLSN) {
        // Nothing to undo.
        return;
    }

    @Override
    public void redoPage(DbSession session,
                         byte[] record,
                         long lsn,
                         long pageid) {
        final long superId = Page.readLong48(record, 24);
        final long oldAlloc = Page.readLong48(record, 31);
        FreeListSegment.redoNewPage(session,
                                    lsn,
                                    pageid,
                                    superId,
                                    oldAlloc);
    }

}
