/*
 * Writes and replays a 27-byte log record that removes a key from a tree segment page. writeRecord
 * fills the common header fields, puts the key at offset 24 and a size-tree flag at offset 26, and
 * returns the LSN from the session. redoSegment reads those same offsets back and asks the segment
 * to remove the key.
 */
package minetra.engine;

/**
 * Log record for a tree key change on a tree segment page.
 */
public final class LeafDeleteUndoLog extends UndoFreeLogRecord
{
	public static long writeRecord(DbSession session, long pageid, int key, boolean isSizeTree, long prevLSN)
	{
		byte[] record = session.getRecordBuffer(27);
		setType(record, 49);
		setPrevLSN(record, prevLSN);
		setPageId(record, pageid);
		// The key is stored in two bytes and read back unsigned, so values from 0 to 65535
		// round-trip; for example, 40000 comes back as 40000.
		Page.writeShort(record, 24, key);
		Page.writeByte(record, 26, isSizeTree ? 1 : 0);
		return session.logRecord(record, 27);
	}

	@Override
	public int getType()
	{
		return 49;
	}

	@Override
	public void redoSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long lsn, long pageid)
	{
		final int key = Page.readUnsignedShort(record, 24);
		// Any nonzero byte counts as true, matching the 1 or 0 written above.
		final boolean isSizeTree = Page.readUnsignedByte(record, 26) != 0;
		segment.redoRemoveTreeKey(lsn, pageid, key, isSizeTree);
	}
}
