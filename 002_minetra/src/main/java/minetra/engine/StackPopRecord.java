/*
 * Logs a pop from a chain of free pages as a 31-byte record. It holds the type, the session's last
 * LSN as the previous LSN, the page id, and the next page id stored as 48 bits at offset 24. Undo
 * pushes the page back as free, and redo pops again using the stored next page.
 */
package minetra.engine;

/**
 * Log record that links a page to the next page of a chain.
 */
public final class StackPopRecord extends UndoableTreeSegmentLogRecord
{
	public static long logLink(DbSession session, long pageId, long nextPageId) {
		byte[] data = session.getRecordBuffer(31);
		setType(data, 37);
		setPrevLSN(data, session.getLastLsn());
		setPageId(data, pageId);
		Page.writeLong48(data, 24, nextPageId);
		return session.logRecord(data, 31);
	}

	@Override
	public int getType() {
		return 37;
	}

	@Override
	public void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageId, long undoNextLsn)
	{
		segment.pushFreePage(session, pageId, undoNextLsn);
	}

	@Override
	public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageId)
	{
		long nextPageId = Page.readLong48(record, 24);
		segment.redoPopFreePage(lsn, nextPageId);
	}
}
