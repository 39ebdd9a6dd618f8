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
	setPrevLSN(b, undoNextLSN);
	setPageId(b, rootNo);
	Page.writeShort(b, 24, rootIndex);
	Page.writeByte(b, 26, indexOrderTree?1:0);
	Page.writeLong48(b, 27, extentStart);
	Page.writeInt(b, 34, extentInts);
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
    public void redoSegment (
	    DbSession xs,
	    ExtentTreeSegment seg,
	    byte[] b,
	    long logpos,
	    long opage
    ) {
	int rootIndex = Page.readUnsignedShort(b, 24);
	boolean indexOrderTree = Page.readUnsignedByte(b, 26) != 0;
	long extentStart = Page.readLong48(b, 27);
	int extentInts = Page.readInt(b, 34);
	seg.redoReplaceTreeExtent(
		logpos, opage, rootIndex, indexOrderTree,
		extentStart,
		extentInts
	);
    }
}
