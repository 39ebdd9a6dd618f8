/*
 * Log-record base that keeps a root page as a 48-bit value at byte offset 24. Its final undo does
 * nothing, so subclasses cannot add undo work.
 */
package minetra.engine;

public abstract class LogRecordBase extends LogRecord {
    public static long getRootPage(byte[] log) {
        return Page.readLong48(log, 24);
    }

    public static void setRootPage(byte[] log, long rootpage) {
        Page.writeLong48(log, 24, rootpage);
    }

    @Override
    public final void undo(DbSession session, byte[] log, long prevLSN) {
        // nothing to undo for this record
    }
}
