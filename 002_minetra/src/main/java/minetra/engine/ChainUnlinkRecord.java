package minetra.engine;

/**
 * Log record that unlinks the top page from the free-page chain of a segment: the chain then
 * starts at the next page id, a 48 bit value at offset 24 (the layout of StackPopRecord).
 */
public final class ChainUnlinkRecord extends UndoableTreeSegmentLogRecord
{
	@Override
	public int getType() {
		return 36;
	}

	@Override
	public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageId, long undoNextLsn)
	{
		// The unlinked page goes back on top of the chain.
		segment.pushFreePage(session, pageId, undoNextLsn);
	}

	@Override
	public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageId)
	{
		// The successor page id is taken from the logged record rather than from the chain itself,
		// and it is replayed together with the lsn.
		long nextPageId = Page.readLong48(record, 24);
		segment.redoPopFreePage(lsn, nextPageId);
	}
}
