/*
 * Writes and replays a log record that marks a page update. logPageUpdate fills a 25-byte buffer
 * with type 14, the session's last LSN and the page id, then hands it to the session log. Redo
 * replays the page's segment through redoSuperPage, while undo does nothing.
 */
package minetra.engine;

public final class PageLogRecord
    extends LogRecord
{
    public static long logPageUpdate( final DbSession session, final long pageId )
    {
        // 25-byte record of type 14
        final byte[] r = session.getRecordBuffer( 25 );
        setType(    r, 14 );
        setPrevLSN( r, session.getLastLsn() );
        setPageId(  r, pageId );
        return session.logRecord( r, 25 );
    }

    @Override
    public int getType()
    {
        // Must match the type that logPageUpdate writes into the record.
        return 14;
    }

    @Override
    public void undo( final DbSession session, final byte[] record, final long prevLSN )
    {
        // nothing to undo
    }

    @Override
    public void redoPage( final DbSession session, final byte[] record, final long lsn, final long pageId )
    {
        final SegmentFile datafile = session.getKernel().getFileForPage( pageId );
        datafile.getSegment().redoSuperPage( session, pageId, lsn );
    }
}
