package minetra.engine;

/**
 * Log record for a change to a segment (file).
 */
public final class SegmentChangeRecord extends UndoableTreeSegmentLogRecord
{
    public static long logSegmentChange(DbSession session, long pageid, int key, boolean isSizeTree, long firstPage, int numPages)
    {
        // The record is 38 bytes: key short at 24, size-tree flag at 26, first page as 48 bits at
        // 27, page count int at 34.
        byte[] record = session.getRecordBuffer(38);
        setType(record, 46);
        setPrevLSN(record, session.getLastLsn());
        setPageId(record, pageid);
        Page.writeShort(record, 24, key);
        Page.writeByte(record, 26, isSizeTree ? 1 : 0);
        Page.writeLong48(record, 27, firstPage);
        Page.writeInt(record, 34, numPages);
        return session.logRecord(record, 38);
    }

    @Override
    public int getType() {
        return 46;
    }

    @Override
    public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageid, long prevLSN)
    {
        boolean isSizeTree = Page.readUnsignedByte(record, 26) != 0;
        long firstPage = Page.readLong48(record, 27);
        int numPages = Page.readInt(record, 34);
        // Pages in a change not on the size tree are released from the allocator before the
        // extent goes back into the tree.
        if (!isSizeTree) {
            session.getKernel().getMonitor().removeRange(firstPage, numPages);
        }
        segment.removeTreeExtent(session, isSizeTree, firstPage, numPages, prevLSN);
    }

    @Override
    public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid) {
        // Redo reads only the key and flag; the page range is not needed to repeat the change.
        int key = Page.readUnsignedShort(record, 24);
        boolean isSizeTree = Page.readUnsignedByte(record, 26) != 0;
        segment.redoChangeTreeKey(lsn, pageid, key, isSizeTree);
    }
}
