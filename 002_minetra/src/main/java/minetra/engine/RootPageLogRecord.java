/*
 * Logs a change of B-tree root page as a 24-byte record holding its type, previous LSN and root
 * page id. Undo drops the tree at the logged page, and redo resets that page as the root.
 */
package minetra.engine;

public final class RootPageLogRecord extends LogRecord
{
	public static long logRoot(DbSession session, long rootPageId, long prevLSN) {
		byte[] data = session.getRecordBuffer(24);
		setType(data, 28);
		setPrevLSN(data, prevLSN);
		setPageId(data, rootPageId);
		return session.logRecord(data, 24);
	}

	@Override
	public int getType() {
		return 28;
	}

	@Override
	public void undo(DbSession session, byte[] record, long undoNextLsn)
	{
		long pageId = getPageId(record);
		new BTreeIndex(session, pageId).dropTree(undoNextLsn);
	}

	@Override
	public void redoPage(DbSession session, byte[] record, long lsn, long pageId)
	{
		BTreeIndex.resetRoot(session, lsn, pageId);
	}
}
