package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Log record that ends a committed transaction: the header only (type, transaction id and the
 * transaction's previous LSN). Replaying it ends the redo session of the transaction, so recovery
 * does not roll the transaction back.
 */
public final class CommitRecord extends LogRecord {

    /**
     * Builds a 17-byte record that holds only the header: type 4, and the session's last LSN as
     * the previous LSN. Returns the LSN that the session assigns to the record.
     */
    public static long logCommit(DbSession session) {
        byte[] record = session.getRecordBuffer(17);
        setType(record, 4);
        setPrevLSN(record, session.getLastLsn());
        return session.logRecord(record, 17);
    }

    @Override
    public int getType() {
        // Must match the type that logCommit writes.
        return 4;
    }

    /**
     * A transaction ends with its commit record, so a rollback never reaches one.
     */
    @Override
    public void undo(DbSession session, byte[] record, long prevLSN) {
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "Cannot undo the commit of transaction " + getTransactionId(record));
    }

    @Override
    public boolean redo(DbSession session, byte[] record, long lsn) {
        // The record is read from the log, so the commit is durable.
        session.notifyCommit(false);
        return true;
    }

    @Override
    public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
        // A commit record names no page; redo above handles it.
        assert false;
    }
}
