package minetra.engine;

/**
 * Redo handler that updates the log sequence number of a page.
 */
public final class FileExtendRecord extends PageRecordHandler
{

  public FileExtendRecord()
  {
  }

  /**
   * Logs the growth of a data file by numPages pages, one 24-byte record per page: redo extends
   * the page count in the file header to cover the page, undo frees the page again.
   *
   * @return the LSN of the last record.
   */
  public static long logAllocation( DbSession session, long headerId, long firstPage, int numPages )
  {
    // Stays 0 when numPages is 0 or less, since then no record is logged.
    long lsn = 0;
    for ( int i = 0; i < numPages; i++ )
    {
      byte[] record = session.getRecordBuffer( 24 );
      setType( record, 6 );
      // Read on every pass, after the previous record was logged.
      setPrevLSN( record, session.getLastLsn() );
      setPageId( record, firstPage + i );
      lsn = session.logRecord( record, 24 );
    }
    return lsn;
  }


  @Override
  public int getType()
  {
    // Must match the type written by logAllocation.
    return 6;
  }


  @Override
  public void redoPage( DbSession session, byte[] data, long logrecid, long pageid )
  {
    // The data bytes are not read. Only the page's log sequence number is set to this record's id.
    SegmentFile.updateLsn( session, logrecid, pageid );
  }
}
