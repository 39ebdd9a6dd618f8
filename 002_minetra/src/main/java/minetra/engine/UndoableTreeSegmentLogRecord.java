package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Special baseclass for tree segment log records. This handles undoing a log record by
 * retrieving the tree segment and passing it to applyToSegment.
 */
public abstract class UndoableTreeSegmentLogRecord extends TreeSegmentLogRecord
{
	/**
	 * Final, so every subclass undoes through applyToSegment. When no file is registered for the
	 * page, undo does nothing and raises no error.
	 */
	@Override
	public final void undo(DbSession session, byte[] record, long prevLSN)
	{
		final DatabaseServer server = session.getKernel();
		final long pageid = getPageId(record);

		SegmentFile datafile = server.getFileForPage(pageid);
		if (datafile != null)
		{
			Segment segment = datafile.getSegment();
			if (!(segment instanceof ExtentTreeSegment))
			{
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log record for tree segment does not point to tree segment");
			}
			applyToSegment(session, (ExtentTreeSegment) segment, record, pageid, prevLSN);
		}

	}

	/**
	 * Receives the segment of the page's file, already checked to be an ExtentTreeSegment.
	 */
	public abstract void applyToSegment(DbSession session, ExtentTreeSegment segment, byte[] record, long pageid, long prevLSN);
}
