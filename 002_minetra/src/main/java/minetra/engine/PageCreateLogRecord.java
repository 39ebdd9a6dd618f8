package minetra.engine;

/**
 * This record sets the contents of a newly created index page.
 * This record is not undone on transaction abort.
 *
 */


public final class PageCreateLogRecord extends IndexLogRecord
{
	/**
	 * Layout: common header, root page, a 2-byte length at offset 39, and the page data from
	 * offset 41. For a 4096-byte page, dataLength is 4077 and size is 4118.
	 */
	public static long encodePageCreate(DbSession session, long newpageid, long rootpage, byte[] newpagecontents, long prevLSN)
	{
		// the first 19 bytes of the page (its header) are not logged
		int dataLength = newpagecontents.length-19;
		int size = 41+dataLength;
		byte[] record = session.getRecordBuffer(size);
		setType(record, 24);
		setPrevLSN(record, prevLSN);
		setPageId(record, newpageid);
		setRootPage(record, rootpage);
		// The length is written as 2 bytes and read back unsigned in redoPage, so pages must keep
		// dataLength at or below 65535.
		Page.writeShort(record, 39, dataLength);
		System.arraycopy(newpagecontents, 19, record, 41, dataLength);
        return session.logRecord(record, size);
	}
	
    @Override
	public int getType() {
		return 24;
	};

	/**
	 * Deliberately empty, because a created page is not rolled back on abort.
	 */
	@Override
	public void undo(DbSession session, byte[] record, long prevLSN) {
	}
	
	@Override
	public void redoPage(DbSession session, byte[] record, long lsn, long pageid)
	{
		long rootpage = getRootPage(record);
		// The bytes hold the page without its 19-byte header. ConcurrentBTreeIndex.redoNewPage receives only
		// this part.
		int len = Page.readUnsignedShort(record, 39);
		byte[] newpagecontents = new byte[len];
		System.arraycopy(record, 41, newpagecontents, 0, len);

	    ConcurrentBTreeIndex tree = new ConcurrentBTreeIndex(session, rootpage);
	    tree.redoNewPage(pageid, newpagecontents, lsn);
	}
	
}
