/*
 * Log record for a byte-level delta between the old and new images of a page. encodeUpdate writes
 * the header, keeps the old page's LSN as the previous page LSN, and builds the delta. undo and
 * redoPage apply that delta in opposite directions. extractInto applies it to a caller's buffer.
 */
package minetra.engine;

import com.minetra.error.MinetraException;

/**
 * Logrecord for an update to a page
 */
public final class PageUpdateLogRecord extends PageDeltaUtil
{
	public static int encodeUpdate(byte[] record, byte[] newdata, byte[] olddata)
	{
		setType(record, 2);
		// The previous page LSN is read from olddata, so the record chains to the LSN the page
		// carried before this change.
		setPrevPageLSN(record, PageBuffer.readDataLsn(olddata));
		return createDelta(record, newdata, olddata);
	}

	@Override
	public int getType()
	{
		return 2;
	}

	@Override
	public void undo(DbSession session, byte[] record, long prevLSN)
	{
		final DatabaseServer server = session.getKernel();
		final long pageid = getPageId(record);

		// Does the page still belong to a data file ?
		if (server.getFileForPage(pageid) != null)
		{
			final PageBuffer pageImpl = session.getPageManager().fetchPageForUpdate(server, pageid);

			PageRedoRecord.logRecord(record);
			// The compensation record is logged first, so its LSN is known when the page is
			// restamped below.
			long clrLSN = session.logRecord(record, record.length);

			redoDelta(pageImpl.getDataForUpdate(), record);
			pageImpl.restampLsn(clrLSN);

			// The page was fetched latched for update and is unlatched only after the change and
			// the new LSN are both in place.
			pageImpl.unlatch(server);
		}

	}

	@Override
	public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
	{
		final DatabaseServer server = session.getKernel();
		final BufferPool bufferPool = session.getPageManager();
		final PageBuffer pageImpl = bufferPool.getPage(server, pageid);

		long pageLSN = pageImpl.getDataLsn();
		// The change is applied only if the page is older than the record; a page at LSN 0 is left
		// alone. For example, page LSN 0x100 and record LSN 0x180 apply, while page LSN 0x180
		// skips.
		if (lsn > pageLSN && pageLSN != 0)
		{
			long prevPageLSN = getPrevPageLSN(record);
			// The record must follow directly on the page's current state. A record with previous
			// page LSN 0x100 fits only a page at 0x100, and any other value stops recovery.
			if (prevPageLSN != pageLSN)
			{
				// If the page lsn does not match the previously mentioned lsn the log is badly corrupt.
				throw new MinetraException(MinetraException.INTERNAL_ERROR, "Log corrupt, trying to apply log record with LSN " + Long.toHexString(lsn) + " and prevPageLSN " + Long.toHexString(prevPageLSN) + " to page with id "
						+ Long.toHexString(pageid) + " and pageLSN " + Long.toHexString(pageLSN));
			}

			Page page = new Page(session, pageid);
			// The change goes into a writable copy, which is marked dirty, stamped with the
			// record's LSN and stored back before the temporary Page is invalidated.
			PageBuffer writable = bufferPool.copyPage(pageid, pageImpl, page);
			page.attach(writable);
			undoDelta(writable.getDataForUpdate(), record);
			bufferPool.markPageDirty(session, writable, lsn);
			writable.stampLsn(lsn);
			bufferPool.putPage(session, pageid, writable, true);
			page.invalidate();
		}
	}

	@Override
	public long extractInto(byte[] record, byte[] data)
	{
		// -1 signals that no data was given.
		if (data == null)
			return -1;
		redoDelta(data, record);
		// After applying the delta, this returns the LSN the page had before this record.
		return getPrevPageLSN(record);
	}

}
