package minetra.engine;

/**
 * Redo handler that updates the log sequence number of a page.
 */
public final class RedoRecord extends PageRecordHandler
{

  public RedoRecord()
  {
  }


  @Override
  public int getType()
  {
    return 6;
  }


  @Override
  public void redoPage( DbSession session, byte[] data, long logrecid, long pageid )
  {
    // The data bytes are not read. Only the page's log sequence number is set to this record's id.
    SegmentFile.updateLsn( session, logrecid, pageid );
  }
}
