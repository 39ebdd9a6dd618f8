/*
 * Writes and replays a 26-byte log record of type 40 that carries a tail page id and a 16-bit
 * position inside that page.
 */
package minetra.engine;

// Log record that sets a segment's tail page.
public final class TailLogRecord extends UndoFreeLogRecord
{
    public static long writeTailRecord(DbSession session, long tailId, int tailInPage, long prevLSN)
    {
        byte[] record = session.getRecordBuffer(26);
        setType(record, 40);
        setPrevLSN(record, prevLSN);
        setPageId(record, tailId);
        Page.writeShort(record, 24, tailInPage);
        return session.logRecord(record, 26);
    }

    @Override
    public int getType()
    {
        return 40;
    }
    
    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid)
    {
        int tailInPage = Page.readUnsignedShort(record, 24);
        // Redo reads the position from offset 24, where writeTailRecord stored it, and passes it
        // to the segment together with the lsn and page id.
        segment.redoRemoveTailEntry(lsn, pageid, tailInPage);
    }
}
