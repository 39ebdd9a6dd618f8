/*
 * Writes a nine-byte checkpoint log record of type 5 through the session. On replay, redo reports
 * it through notifyCommit(true). Undo does nothing, and page-level redo is asserted never to run.
 */
package minetra.engine;

public final class CheckpointLogRecord extends LogRecord {

  /**
   * Logs a checkpoint record.
   */
  public static long logCheckpoint(DbSession session) {
    byte[] record = session.getRecordBuffer(9);
    setType(record, 5);
    return session.logRecord(record, 9);
  }

  @Override
  public int getType() { return 5; }

  @Override
  public void undo(DbSession session, byte[] record, long prevLSN) { }

  @Override
  public boolean redo(DbSession session, byte[] record, long lsn) {
    session.notifyCommit(true);
    return true;
  }

  @Override
  public void redoPage(DbSession session, byte[] record, long lsn, long pageid) {
    assert false;
  }
}
