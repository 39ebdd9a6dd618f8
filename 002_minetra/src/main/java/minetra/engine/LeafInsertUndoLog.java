package minetra.engine;

/**
 * Log record for a tree extent stored at a key of a leaf page.
 */
public final class LeafInsertUndoLog extends UndoFreeLogRecord
{
    /**
     * The prevLsn slot holds undoNextLSN, not the session's last LSN. Redo reads the fields back
     * from offsets 24, 26, 27 and 34, which must match the writer.
     */
    public static long logTreeSegment(
	    DbSession withPage,
	    long rootNo,
	    int rootIndex,
	    boolean indexOrderTree,
	    long extentStart,
	    int extentInts,
	    long undoNextLSN
    ) {
	// write a key, a tree flag, a page number and a page count.
	int len=38;
	byte[] b = withPage.getRecordBuffer(len);
	setType(b, 47);
	setPrevLsn(b, undoNextLSN);
	setPageId(b, rootNo);
	ByteArrays.putShort(b, 24, rootIndex);
	ByteArrays.putByte(b, 26, indexOrderTree?1:0);
	ByteArrays.putLong(b, 27, extentStart);
	ByteArrays.putInt(b, 34, extentInts);
	return withPage.logRecord(b, len);
    }

    /**
     * Must return the same type code that logTreeSegment writes.
     */
    @Override
    public int getType() {
	return 47;
    }

    @Override
    public void redo (
	    DbSession xs,
	    Segment2 seg,
	    byte[] b,
	    long logpos,
	    long opage
    ) {
	int rootIndex = ByteArrays.getShort(b, 24);
	boolean indexOrderTree = ByteArrays.getByte(b, 26) != 0;
	long extentStart = ByteArrays.getLong(b, 27);
	int extentInts = ByteArrays.getInt(b, 34);
	seg.redoReplaceTreeExtent(
		logpos, opage, rootIndex, indexOrderTree,
		extentStart,
		extentInts
	);
    }
}
