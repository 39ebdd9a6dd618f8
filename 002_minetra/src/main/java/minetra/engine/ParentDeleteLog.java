/*
 * Writes and replays a type-53 log record linking a parent page to one child page: the parent is
 * the record's page id, and the child page id, the parent key number and a size-tree flag sit at
 * fixed offsets. applyToSegment hands the child page back to the segment, while redoSegment
 * repeats the child removal at the stored key number.
 */
package minetra.engine;

/**
 * Log record for removing a child page from its parent.
 */
public final class ParentDeleteLog extends UndoableTreeSegmentLogRecord {

    /**
     * The child page id takes 6 bytes, as a 48-bit value.
     */
    private static final int CHILD_PAGE = 24;

    private static final int KEYNUM = 31; // 2 bytes

    private static final int IS_SIZE_TREE = 33; // 1 byte, 0 or 1

    /**
     * Total record length: the buffer is requested with this size and logged up to it.
     */
    private static final int THE_END = 34;

    public static long logChildLink(final DbSession session, final long parent, final long child, final int parentKeynum,
            final boolean isSizeTree) {
        final byte[] b = session.getRecordBuffer(THE_END);
        // The type written here must match the value getType returns.
        setType(b, 53);
        // Chains the record to the session's previous LSN.
        setPrevLSN(b, session.getLastLsn());
        setPageId(b, parent);

        Page.writeLong48(b, CHILD_PAGE, child);
        Page.writeShort(b, KEYNUM, parentKeynum);
        Page.writeByte(b, IS_SIZE_TREE, isSizeTree ? 1 : 0);

        return session.logRecord(b, THE_END);
    }

    @Override
    public int getType() {
        return 53;
    }

    @Override
    public void applyToSegment(final DbSession session, final ExtentTreeSegment segment, final byte[] buffer,
            final long pageid, final long prevLSN) {
        final long child = Page.readLong48(buffer, CHILD_PAGE);
        segment.returnPage(session, child, prevLSN);
    }

    @Override
    public void redoSegment(final DbSession session, final ExtentTreeSegment segment, final byte[] buffer, final long lsn,
            final long pageid) {
        final int parentKeynum = Page.readUnsignedShort(buffer, KEYNUM);
        final boolean isSizeTree = Page.readUnsignedByte(buffer, IS_SIZE_TREE) != 0;
        segment.redoRemoveChild(lsn, pageid, parentKeynum, isSizeTree);
    }

}
