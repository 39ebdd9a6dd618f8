package minetra.engine;

/**
 * Log record for the creation of a btree.
 *
 */
public final class ShrinkRootLogRecord extends UndoableTreeSegmentLogRecord
{

    /**
     * Logs a record for the creation of a btree.
     *
     *
     * @param session the session that logs the record
     * @param root the root of the tree
     * @param isSizeTree tree might be size tree.
     *
     * @return The value returned by the session for the logged record.
     */
    public static long createTree(final DbSession session, final long root,
                                  final boolean isSizeTree) {
        // The record is three 8-byte words followed by one flag byte at offset 24, 25 bytes in
        // all.
        final byte[] record = session.getRecordBuffer(3 * 8 + 1);
        // Type 52 here and in getType must stay equal.
        UndoableTreeSegmentLogRecord.setType(record, 52);
        // Chains this record to the session's previous record.
        UndoableTreeSegmentLogRecord.setPrevLSN(record, session.getLastLsn());
        UndoableTreeSegmentLogRecord.setPageId(record, root);
        // Writes 1 for a size tree and 0 otherwise; readers take any nonzero byte as true.
        Page.writeByte(record, 24, isSizeTree ? 1 : 0);
        // The length passed must equal the 25 bytes requested above.
        return session.logRecord(record, 3 * 8 + 1);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public int getType()
    {
        return 52;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void applyToSegment(final DbSession session, final ExtentTreeSegment segment,
                     final byte[] record, final long pageId, final long prevLsn)
    {
        // The flag byte at offset 24 names the tree whose root is put back.
        final boolean isSizeTree = Page.readUnsignedByte(record, 24) != 0;
        segment.undoCreateTree(session, isSizeTree, pageId, prevLsn);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void redoSegment(final DbSession session, final ExtentTreeSegment segment,
                     final byte[] record, final long lsn, final long pageId)
    {
      // This reads back the flag byte that createTree wrote at offset 24.
      final boolean isSizeTree = Page.readUnsignedByte(record, 24) != 0;
      // Redo uses only the LSN and the flag; the session and page id are not passed on.
      segment.redoFinalizeTree(lsn, isSizeTree);
    }

}
