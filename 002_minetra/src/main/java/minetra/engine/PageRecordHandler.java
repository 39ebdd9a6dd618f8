package minetra.engine;

/**
 * Base class for page log records. Undoing such a record marks the page in the segment of its data file.
 */
public abstract class PageRecordHandler extends LogRecord
{
    /**
     * Undoes this log record.
     */
    @Override
    public final void undo(DbSession session,byte[] record,long prevLSN)
    {
        DatabaseServer server = session.getKernel();
        long pageid = getPageId(record);
        SegmentFile datafile = server.getFileForPage(pageid);
        // The page is invalidated even when the data file is gone, so no stale copy survives the
        // undo.
        server.getMonitor().remove(pageid);
        if (datafile != null) // the file may not exist
        {
            datafile.getSegment().freePages(session,pageid,1,prevLSN);
        }
    }   
}
