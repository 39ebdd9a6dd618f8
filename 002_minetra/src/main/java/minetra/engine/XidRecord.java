/*
 * Writes a type 16 log record holding an XA Xid's global transaction id and branch qualifier. In
 * recovery the record has nothing to undo or redo.
 */
package minetra.engine;

import javax.transaction.xa.Xid;

public final class XidRecord extends LogRecord {


    public static long logXidRecord(DbSession session, Xid xid) {
        byte[] gtrid = xid.getGlobalTransactionId();
        byte[] bqual = xid.getBranchQualifier();
        // Byte 17 holds the gtrid length and byte 18 the bqual length; the gtrid starts at offset
        // 19 with the bqual right after it. Example: a 4-byte gtrid and a 2-byte bqual give size
        // 25, with the gtrid in 19..22 and the bqual in 23..24.
        int size = 19 + gtrid.length + bqual.length;
        byte[] log = session.getRecordBuffer(size);
        setType(log, 16);
        setPrevLSN(log, session.getLastLsn());

        // Each length takes one byte; the Xid interface limits both ids to 64 bytes.
        Page.writeByte(log, 17, gtrid.length);
        Page.writeByte(log, 18, bqual.length);

        System.arraycopy(gtrid, 0, log, 19, gtrid.length);
        System.arraycopy(bqual, 0, log, 19 + gtrid.length, bqual.length);
        return session.logRecord(log, size);
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public void undo(DbSession session, byte[] record, long prevLSN) {
    }


    @Override
    public boolean redo(DbSession session, byte[] record, long lsn) {
        // Returns false and changes nothing.
        return false;
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        // With assertions enabled this throws AssertionError; without them it does nothing.
        assert false;
    }

}
