package minetra.engine;

/**
 * Redo-only log record that reapplies a page delta; undoing it does nothing.
 */
public final class PageRedoRecord extends PageDeltaUtil
{

  public static void logRecord(final byte[] data) {
    // Type 3 must match getType so replay finds this record class.
    setType(data, 3);
  }

  @Override
  public int getType() {
    return 3;
  }

  /**
   * Redo-only: undo has nothing to reverse.
   */
  @Override
  public void undo(DbSession connection, byte[] data, long prevLSN)
  {
  }

  @Override
  public void redoPage(DbSession connection, final byte data[], final long currentLsn, final long pageId) {
    DatabaseServer server = connection.getKernel();
    BufferPool pool = connection.getPageManager();

    PageBuffer pageImpl = pool.getPage(server, pageId);
    long pageLsn = pageImpl.getDataLsn();
    // reapply the delta only to pages older than this record
    if (currentLsn > pageLsn && pageLsn != 0L) {
      pageImpl = pool.fetchLoggedPage(server, pageId, currentLsn);
      byte[] page = pageImpl.getDataForUpdate();
      redoDelta(page, data);
      // Stamping the record's LSN keeps a second replay of the same record from applying it again.
      pageImpl.restampLsn(currentLsn);
      pageImpl.unlatch(server);
    }
  }

  @Override
  public long extractInto(final byte[] pageUpdateRecord, byte[] data) {
    return getPrevPageLSN(pageUpdateRecord);
  }
}
